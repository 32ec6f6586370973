/*
 * Integration tests that drive a builder property page from end to end. Each opens a page on a
 * test project, changes the enable box or the source paths, presses OK through ok(), waits for the
 * manual-build job family and checks the job results gathered by resultCollector. They cover
 * deleting old derived output and running a clean build when paths change, adding and removing the
 * builder in the build spec, and the error statuses and log entry when an enabler fails. tearDown
 * restores TestPage.nextEnablers, which one test replaces, and deletes the projects so the tests
 * stay independent.
 */
package com.bea.workshop.common.builder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.builder.core.BuilderEnabler;
import com.bea.workshop.common.builder.core.BuilderPathPrefs;
import com.bea.workshop.common.builder.core.BuilderUtils;
import com.bea.workshop.common.builder.core.IBuilderPrefs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.junit.After;
import org.junit.Test;

/**
 * Jobs 6 to 8: the jobs that Apply/OK runs to add, update and remove the builder, and failures.
 */
public class BuilderEnablerIT
{
    /**
     * Results are kept in job completion order, so index 0 is the first OK pressed in a test.
     */
    private final List<IStatus> results = new ArrayList<IStatus>();

    /**
     * Only jobs in the manual-build family are recorded. The listener is added in ok() and removed
     * in tearDown.
     */
    private final JobChangeAdapter resultCollector = new JobChangeAdapter()
    {
        @Override
        public void done(final IJobChangeEvent event)
        {
            if (event.getJob().belongsTo(ResourcesPlugin.FAMILY_MANUAL_BUILD))
            {
                BuilderEnablerIT.this.results.add(event.getResult());
            }
        }
    };

    @After
    public void tearDown() throws Exception
    {
        Job.getJobManager().removeJobChangeListener(this.resultCollector);
        // The failure test swaps this static field, so it is reset to a plain enabler for the next
        // test.
        TestPage.nextEnablers = new BuilderEnabler[] { new BuilderEnabler(TestPage.BUILDER_ID) };
        TestPage.deleteProjects();
    }

    /**
     * Starts a project with the test builder already in its build spec, which the removal and
     * path-change tests need.
     */
    private static IProject projectWithBuilder(final String name) throws CoreException
    {
        IProject project = TestPage.project(name, true);
        BuilderUtils.addBuilder(project, TestPage.BUILDER_ID, null);
        return project;
    }

    /** A builder's page with no settings of its own, written on the base page alone. */
    private static final class PlainPage extends BuilderPropertyPage
    {
        @Override
        protected String getBuilderId()
        {
            return TestPage.BUILDER_ID;
        }

        @Override
        protected String getBuilderName()
        {
            return "Plain Builder"; //$NON-NLS-1$
        }

        @Override
        protected IBuilderPrefs getPreferences()
        {
            return new BuilderPathPrefs(getProject(), TestPage.BUILDER_ID);
        }

        @Override
        protected void createBuilderControls(final TabFolder folder, final IBuilderPrefs oldPrefs)
        {
        }

        @Override
        protected void updateFromUI(final IBuilderPrefs prefs)
        {
        }

        @Override
        protected BuilderEnabler[] getBuilderEnablers()
        {
            // The static field is read on each call, so a test can swap the enablers before it
            // opens a page.
            return TestPage.nextEnablers;
        }

        @Override
        public int compareToOldPrefs(final IBuilderPrefs oldPrefs)
        {
            // Reports no settings change, so only the enable box drives what OK does in these
            // tests.
            return PREFS_EQUAL;
        }

        @Override
        public boolean supportBuilderEnableDisable()
        {
            return true;
        }

        /**
         * Exposes the protected Apply button so tests can check whether a change is pending.
         */
        Button apply()
        {
            return getApplyButton();
        }
    }

    /** Presses OK and waits for the job it runs. */
    private void ok(final BuilderPropertyPage page) throws Exception
    {
        // The listener is registered before performOk so the job's done event cannot be missed.
        // join then blocks until the family finishes, so the assertions see the final state.
        Job.getJobManager().addJobChangeListener(this.resultCollector);
        assertTrue(page.performOk());
        Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
    }

    private static IFile file(final IProject project, final String path, final boolean derived)
            throws CoreException
    {
        // Only the direct parent folder is created, so out1/sub/notes.txt must come after out1
        // exists.
        IFile file = project.getFile(path);
        ((org.eclipse.core.resources.IFolder) file.getParent()).create(true, true, null);
        file.create(new java.io.ByteArrayInputStream(new byte[0]), true, null);
        // The derived flag is what cleanOldData tests to decide between deleting a member and
        // descending into it.
        file.setDerived(derived, null);
        return file;
    }

    @Test
    public void changedPathsCleanTheOldDataAndRunACleanBuild() throws Exception
    {
        IProject project = projectWithBuilder("java"); //$NON-NLS-1$
        project.getFolder("src1").create(true, true, null); //$NON-NLS-1$
        project.getFolder("src2").create(true, true, null); //$NON-NLS-1$
        BuilderPathPrefs stored = new BuilderPathPrefs(project, TestPage.BUILDER_ID);
        // Writes the keys that BuilderPathPrefs reads: custom paths instead of Java's, default
        // output /java/classes, and src1 with its own output /java/out1.
        stored.getPrefsStore().setValue("use_java_src_paths", false); //$NON-NLS-1$
        stored.setPrefFromPath("default_output", new Path("/java/classes")); //$NON-NLS-1$ //$NON-NLS-2$
        stored.getSourcePaths().add(JavaCore.newSourceEntry(new Path("/java/src1"), new IPath[0], //$NON-NLS-1$
                new Path("/java/out1"))); //$NON-NLS-1$
        assertTrue(stored.save());
        // A.class is derived in the old default output and B.class in src1's own output, so both
        // should go. notes.txt is not derived, so the recursion into sub keeps it.
        IFile oldDefault = file(project, "classes/A.class", true); //$NON-NLS-1$
        IFile oldOwn = file(project, "out1/B.class", true); //$NON-NLS-1$
        IFile kept = file(project, "out1/sub/notes.txt", false); //$NON-NLS-1$
        final List<Integer> buildKinds = new ArrayList<Integer>();
        // Records the build kind of every PRE_BUILD event, so the test can see that a clean build
        // ran.
        IResourceChangeListener buildListener = e -> buildKinds.add(e.getBuildKind());
        ResourcesPlugin.getWorkspace().addResourceChangeListener(buildListener, IResourceChangeEvent.PRE_BUILD);

        TestPage page = TestPage.open(project);
        // Adding src2 changes the source paths, and that is expected to require a clean build.
        page.sourcePathsControl.addSourcePath(new Path("/java/src2")); //$NON-NLS-1$
        assertEquals(BuilderPropertyPage.DIFFER_CLEAN_REQ, page.compareToOldPrefs(page.fOldPrefs));
        ok(page);
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(buildListener);

        assertTrue(this.results.get(0).isOK());
        assertFalse(oldDefault.exists());
        assertFalse(oldOwn.exists());
        assertTrue(kept.exists());
        assertTrue(buildKinds.contains(IncrementalProjectBuilder.CLEAN_BUILD));
        assertTrue(BuilderUtils.hasBuilder(project, TestPage.BUILDER_ID));
    }

    @Test
    public void checkingTheBoxAloneAddsTheBuilder() throws Exception
    {
        IProject project = TestPage.project("java", true); //$NON-NLS-1$
        PlainPage page = new PlainPage();
        page.setElement(project);
        page.createControl(new Shell());
        page.setVisible(true);

        // Checking the box makes Apply enabled because a change is pending. After OK succeeds, the
        // button is disabled again.
        TestPage.click(page.fEnableDisableButton, true);
        assertTrue(page.apply().getEnabled());
        ok(page);

        assertTrue(this.results.get(0).isOK());
        assertTrue(BuilderUtils.hasBuilder(project, TestPage.BUILDER_ID));
        assertFalse(page.apply().getEnabled());
    }

    @Test
    public void uncheckingTheBoxRemovesTheBuilder() throws Exception
    {
        IProject project = projectWithBuilder("java"); //$NON-NLS-1$
        TestPage page = TestPage.open(project);
        assertTrue(page.fEnableDisableButton.getSelection());

        // Unchecking removes only the commands whose builder id matches, so the Java builder stays
        // in the build spec.
        TestPage.click(page.fEnableDisableButton, false);
        ok(page);

        assertTrue(this.results.get(0).isOK());
        assertFalse(BuilderUtils.hasBuilder(project, TestPage.BUILDER_ID));
        assertTrue(BuilderUtils.hasBuilder(project, JavaCore.BUILDER_ID));
    }

    @Test
    public void failuresEndTheJobWithTheirErrorAndAreLogged() throws Exception
    {
        // This enabler fails in both updateBuilder and removeBuilder, so the add path and the
        // remove path each end with an error.
        TestPage.nextEnablers = new BuilderEnabler[] { new BuilderEnabler(TestPage.BUILDER_ID)
        {
            @Override
            public void updateBuilder(final IProject project, final IBuilderPrefs oldPrefs,
                    final IBuilderPrefs newPrefs, final IProgressMonitor monitor) throws CoreException
            {
                throw new CoreException(Status.error("cannot add")); //$NON-NLS-1$
            }

            @Override
            public void removeBuilder(final IProject project, final IBuilderPrefs oldPrefs,
                    final IProgressMonitor monitor) throws CoreException
            {
                throw new CoreException(Status.error("cannot remove")); //$NON-NLS-1$
            }
        } };

        TestPage adding = TestPage.open(TestPage.project("off", true)); //$NON-NLS-1$
        TestPage.click(adding.fEnableDisableButton, true);
        ok(adding);
        TestPage removing = TestPage.open(projectWithBuilder("on")); //$NON-NLS-1$
        TestPage.click(removing.fEnableDisableButton, false);
        ok(removing);

        // Result 0 comes from the adding page and result 1 from the removing page. Each wraps the
        // enabler's exception under a message naming the builder.
        assertEquals(IStatus.ERROR, this.results.get(0).getSeverity());
        assertEquals("Could not add or update Test Builder.", this.results.get(0).getMessage()); //$NON-NLS-1$
        assertEquals("cannot add", this.results.get(0).getException().getMessage()); //$NON-NLS-1$
        assertEquals(IStatus.ERROR, this.results.get(1).getSeverity());
        assertEquals("Could not remove Test Builder.", this.results.get(1).getMessage()); //$NON-NLS-1$

        final List<String> logged = new ArrayList<String>();
        ILogListener logListener = (status, plugin) -> logged.add(status.getPlugin() + ": " + status.getMessage()); //$NON-NLS-1$
        Platform.addLogListener(logListener);
        // The project is closed so that the page's builder check, run when the page becomes
        // visible, cannot read it. The assertion expects that failure to be logged under the UI
        // plug-in's id.
        removing.getProject().close(null);
        removing.setVisible(true);
        Platform.removeLogListener(logListener);
        assertTrue(logged.contains("com.bea.workshop.common.builder.ui: Could not check the project for the builder.")); //$NON-NLS-1$
    }
}
