package com.bea.workshop.common.builder.ui;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator of the builder UI plug-in; also serves the plug-in's texts.
 */
public class BuilderUIPlugin extends AbstractUIPlugin
{
    private static BuilderUIPlugin plugin;

    private static final ResourceBundle RESOURCES = ResourceBundle
            .getBundle("com.bea.workshop.common.builder.ui.BuilderUIPluginResources"); //$NON-NLS-1$

    /**
     * Constructor, called by the framework.
     */
    public BuilderUIPlugin()
    {
        plugin = this;
    }

    /**
     * @return the shared instance
     */
    public static BuilderUIPlugin getDefault()
    {
        return plugin;
    }

    /**
     * @return the text stored under the given key
     */
    public static String getResourceString(final String key)
    {
        return RESOURCES.getString(key);
    }

    /**
     * @return the text stored under the given key, with {0} replaced by the given argument
     */
    public static String getString(final String key, final Object arg)
    {
        return MessageFormat.format(getResourceString(key), arg);
    }
}
