package com.bea.workshop.common.builder.ui;

import com.bea.workshop.common.builder.core.IBuilderPrefs;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

/**
 * Interface for validating paths for a specific builder.
 */
public interface IPathValidator
{
    /**
     * Validates the given path, taking into account the given builder-
     * specific preferences.
     * 
     * @param path the path to validate
     * @param prefs the builder-specific preferences
     * 
     * @return a status object for the validation
     */
    IStatus validate(IPath path, IBuilderPrefs prefs);
}
