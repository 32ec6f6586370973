package com.bea.workshop.common.builder.core;

/**
 * The settings of one builder for one project.
 */
public interface IBuilderPrefs
{
    /**
     * Keeps the current values, so that later changes to the stored settings do not show
     * through this object.
     */
    void cachePrefs();

    /**
     * Writes the settings to the project's preferences.
     *
     * @return true on success
     */
    boolean save();
}
