package com.bea.workshop.common.builder.ui;

import com.bea.workshop.common.builder.core.BuilderEnabler;
import com.bea.workshop.common.builder.core.BuilderPathPrefs;
import com.bea.workshop.common.builder.core.IBuilderPrefs;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

/**
 * A builder's page as a builder plug-in writes it, with helpers for the tests.
 */
public class TestPage extends BuilderPathPropertyPage
{
    static final String BUILDER_ID = "com.bea.workshop.common.builder.ui.tests.builder"; //$NON-NLS-1$

    /** the enablers of the next page made */
    static BuilderEnabler[] nextEnablers = { new BuilderEnabler(BUILDER_ID) };

    @Override
    protected String getBuilderId()
    {
        return BUILDER_ID;
    }

    @Override
    protected String getBuilderName()
    {
        return "Test Builder"; //$NON-NLS-1$
    }

    @Override
    protected IBuilderPrefs getPreferences()
    {
        return new BuilderPathPrefs(getProject(), BUILDER_ID);
    }

    @Override
    protected BuilderEnabler[] getBuilderEnablers()
    {
        return nextEnablers;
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

    Button apply()
    {
        return getApplyButton();
    }

    /** Clicks the button as a user does. */
    static void click(final Button button, final boolean selection)
    {
        button.setSelection(selection);
        button.notifyListeners(SWT.Selection, new Event());
    }

    /** Clicks the "use the project's Java source paths" box. */
    void clickUseJavaSrcPaths(final boolean selection)
    {
        click((Button) ((Composite) this.srcPathsComposite.getParent()).getChildren()[0], selection);
    }

    /** Makes the page for the project and shows it, as the properties dialog does. */
    static TestPage open(final IProject project)
    {
        TestPage page = new TestPage();
        page.setElement(project);
        page.createControl(new Shell());
        page.setVisible(true);
        return page;
    }

    /** Makes an open project, with the Java nature if asked. */
    static IProject project(final String name, final boolean java) throws CoreException
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(null);
        project.open(null);
        if (java)
        {
            IProjectDescription description = project.getDescription();
            description.setNatureIds(new String[] { JavaCore.NATURE_ID });
            project.setDescription(description, null);
        }
        return project;
    }

    /** Deletes every project of the workspace. */
    static void deleteProjects() throws CoreException
    {
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
        {
            project.delete(IResource.FORCE | IResource.ALWAYS_DELETE_PROJECT_CONTENT, null);
        }
    }
}
