/*
 * Plugs JDT's Java builder into the builder-path property page by naming it through
 * JavaCore.BUILDER_ID. Its settings are read through a BuilderPathPrefs stored under that same id
 * in the project's preferences, and the page gets one BuilderEnabler for it. The page may turn the
 * builder on and off and offers output folders for source paths. It adds no controls or settings
 * of its own, so those always compare as PREFS_EQUAL.
 */
package com.bea.workshop.common.builder.example;

import com.bea.workshop.common.builder.core.BuilderEnabler;
import com.bea.workshop.common.builder.core.BuilderPathPrefs;
import com.bea.workshop.common.builder.core.IBuilderPrefs;
import com.bea.workshop.common.builder.ui.BuilderPathPropertyPage;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.TabFolder;

/**
 * Example: the page of a builder plug-in, here for JDT's Java builder.
 */
public class JavaBuilderPropertyPage extends BuilderPathPropertyPage
{
    @Override
    protected String getBuilderId()
    {
        return JavaCore.BUILDER_ID;
    }

    @Override
    protected String getBuilderName()
    {
        return "Java Builder"; //$NON-NLS-1$
    }

    @Override
    protected IBuilderPrefs getPreferences()
    {
        // A new prefs object is made on each call, and its constructor reads the stored source
        // paths at once.
        return new BuilderPathPrefs(getProject(), JavaCore.BUILDER_ID);
    }

    @Override
    protected BuilderEnabler[] getBuilderEnablers()
    {
        return new BuilderEnabler[] { new BuilderEnabler(JavaCore.BUILDER_ID) };
    }

    @Override
    public boolean supportBuilderEnableDisable()
    {
        return true;
    }

    @Override
    protected boolean enableSrcPathOutputs()
    {
        return true;
    }

    @Override
    protected void createSubclassControls(final TabFolder folder, final BuilderPathPrefs oldPrefs)
    {
    }

    @Override
    protected void updateSubclassPrefsFromUI(final BuilderPathPrefs prefs)
    {
    }

    @Override
    public int compareSubclassPrefs(final BuilderPathPrefs prefs)
    {
        return PREFS_EQUAL;
    }
}
