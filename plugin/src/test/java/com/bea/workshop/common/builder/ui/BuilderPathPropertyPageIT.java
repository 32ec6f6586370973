/*
 * Integration tests that open a TestPage on a fresh workspace project and drive its widgets by
 * clicking and setting values. They then check which parts are visible, whether the page is valid,
 * its error text, whether Apply is enabled and what a new BuilderPathPrefs reads back after
 * saving. Each test makes its own projects through the TestPage helpers, and tearDown deletes them
 * all, so names such as "java" and "other" are free again. The custom editor's widgets are reached
 * by child index: table first, button row second, default output row third.
 */
package com.bea.workshop.common.builder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.builder.core.BuilderPathPrefs;
import com.bea.workshop.common.builder.core.BuilderUtils;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

/**
 * Jobs 4 to 6: the source paths tab, the custom source paths editor and saving the settings.
 */
public class BuilderPathPropertyPageIT
{
    /**
     * Workspace paths of the two folders that javaProject creates inside project "java".
     */
    private static final IPath SRC1 = new Path("/java/src1"); //$NON-NLS-1$
    private static final IPath SRC2 = new Path("/java/src2"); //$NON-NLS-1$

    @After
    public void tearDown() throws Exception
    {
        // Forced delete with contents, so the next test can create projects of the same names
        // again.
        TestPage.deleteProjects();
    }

    /** A Java project "java" with the folders src1 and src2. */
    private static IProject javaProject() throws Exception
    {
        IProject project = TestPage.project("java", true); //$NON-NLS-1$
        // The folders must exist, because a path with no folder behind it is reported as not a
        // folder of the project.
        project.getFolder("src1").create(true, true, null); //$NON-NLS-1$
        project.getFolder("src2").create(true, true, null); //$NON-NLS-1$
        return project;
    }

    private static Composite editor(final TestPage page)
    {
        // The custom source paths editor is the first child of srcPathsComposite, and the tests
        // index into its children from here.
        return (Composite) page.srcPathsComposite.getChildren()[0];
    }

    @Test
    public void javaSourcePathsBoxHidesTheEditorAndMasksItsErrors() throws Exception
    {
        // The page opens with the builder off, and turning it on leaves the Java source paths box
        // checked, so the editor stays hidden.
        TestPage page = TestPage.open(javaProject());
        TestPage.click(page.fEnableDisableButton, true);
        assertTrue(page.useJavaSrcPaths.getBooleanValue());
        assertFalse(page.srcPathsComposite.getVisible());

        // An entry with no folder is added while the editor is hidden; the page stays valid
        // because the hidden editor's errors do not count.
        page.sourcePathsControl.addSourcePath(new Path("/java/missing")); //$NON-NLS-1$
        assertTrue(page.isValid());

        // Unchecking the box shows the editor, and the pending error now makes the page invalid.
        page.clickUseJavaSrcPaths(false);
        assertTrue(page.srcPathsComposite.getVisible());
        assertFalse(page.isValid());
        assertEquals("/java/missing is not a folder of the project.", page.getErrorMessage()); //$NON-NLS-1$

        page.clickUseJavaSrcPaths(true);
        assertFalse(page.srcPathsComposite.getVisible());
        assertTrue(page.isValid());
    }

    @Test
    public void addingAndRemovingFoldersDrivesApply() throws Exception
    {
        IProject project = javaProject();
        // Adding the builder and storing use_java_src_paths as false makes the page open with the
        // editor visible, without clicking the enable box.
        BuilderUtils.addBuilder(project, TestPage.BUILDER_ID, null);
        BuilderPathPrefs stored = new BuilderPathPrefs(project, TestPage.BUILDER_ID);
        stored.getPrefsStore().setValue("use_java_src_paths", false); //$NON-NLS-1$
        assertTrue(stored.save());

        TestPage page = TestPage.open(project);
        assertTrue(page.srcPathsComposite.getVisible());
        page.sourcePathsControl.addSourcePath(SRC1);
        page.sourcePathsControl.addSourcePath(SRC2);
        assertEquals(2, page.sourcePathsControl.getRawClassPath().length);
        // Two entries differ from the stored empty list, so Apply is enabled.
        assertTrue(page.apply().getEnabled());

        Table table = (Table) editor(page).getChildren()[0];
        // Remove is the second button in the editor's second child, the button row.
        Button remove = (Button) ((Composite) editor(page).getChildren()[1]).getChildren()[1];
        // Removing row 0 (src1) leaves src2 as the only entry, both in the control and in the
        // table.
        table.setSelection(0);
        TestPage.click(remove, false);
        assertEquals(SRC2, page.sourcePathsControl.getRawClassPath()[0].getPath());
        assertEquals("/java/src2", table.getItem(0).getText()); //$NON-NLS-1$
        assertTrue(page.apply().getEnabled());

        table.setSelection(0);
        TestPage.click(remove, false);
        // Removing the last entry brings the list back to the stored empty state, so Apply turns
        // off, and an empty list is still valid.
        assertFalse(page.apply().getEnabled());
        assertTrue(page.isValid());
    }

    @Test
    public void badPathsAreErrors() throws Exception
    {
        IProject project = javaProject();
        // Project "other" really has src, so the error below is about which project owns the
        // folder, not about whether it exists.
        TestPage.project("other", true).getFolder("src").create(true, true, null); //$NON-NLS-1$ //$NON-NLS-2$
        TestPage page = TestPage.open(project);
        TestPage.click(page.fEnableDisableButton, true);
        page.clickUseJavaSrcPaths(false);
        SourcePathsControl control = page.sourcePathsControl;

        control.addSourcePath(new Path("/other/src")); //$NON-NLS-1$
        assertEquals("/other/src is not a folder of the project.", page.getErrorMessage()); //$NON-NLS-1$

        // init resets the output to /java/bin with no entries, which clears the /other/src error.
        control.init(new Path("/java/bin"), new IClasspathEntry[0]); //$NON-NLS-1$
        control.addSourcePath(SRC1);
        assertTrue(page.isValid());
        control.addSourcePath(SRC1);
        assertEquals("/java/src1 is listed twice.", page.getErrorMessage()); //$NON-NLS-1$

        // An output folder in another project is an error even with no entries listed.
        control.init(new Path("/other/bin"), new IClasspathEntry[0]); //$NON-NLS-1$
        assertEquals("/other/bin is not a valid output folder of the project.", page.getErrorMessage()); //$NON-NLS-1$
        assertFalse(page.isValid());
    }

    @Test
    public void okSavesTheSettingsAndAddsTheBuilder() throws Exception
    {
        IProject project = javaProject();
        TestPage page = TestPage.open(project);
        TestPage.click(page.fEnableDisableButton, true);
        page.clickUseJavaSrcPaths(false);
        page.sourcePathsControl.addSourcePath(SRC1);
        page.sourcePathsControl.addSourcePath(SRC2);
        ((Table) editor(page).getChildren()[0]).setSelection(1);
        page.sourcePathsControl.setSelectedOutput(new Path("/java/out2")); //$NON-NLS-1$
        // The default output field is the second child of the editor's third child.
        Text defaultOutput = (Text) ((Composite) editor(page).getChildren()[2]).getChildren()[1];
        defaultOutput.setText("/java/classes"); //$NON-NLS-1$
        assertTrue(page.isValid());

        assertTrue(page.performOk());
        // join returns once no job of the manual build family is running or waiting, so the checks
        // below see the finished state.
        Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);

        assertTrue(BuilderUtils.hasBuilder(project, TestPage.BUILDER_ID));
        // The settings are saved as .settings/<builder id>.prefs inside the project.
        assertTrue(project.getFile(".settings/" + TestPage.BUILDER_ID + ".prefs").exists()); //$NON-NLS-1$ //$NON-NLS-2$
        BuilderPathPrefs saved = new BuilderPathPrefs(project, TestPage.BUILDER_ID);
        assertFalse(saved.useJavaSrcPaths());
        assertEquals(Arrays.asList(JavaCore.newSourceEntry(SRC1, new IPath[0], null),
                JavaCore.newSourceEntry(SRC2, new IPath[0], new Path("/java/out2"))), //$NON-NLS-1$
                saved.getSourcePaths());
        assertEquals(new Path("/java/classes"), saved.getDefaultOutput()); //$NON-NLS-1$
        // After saving, the UI matches the stored prefs, so Apply is off again.
        assertFalse(page.apply().getEnabled());
    }

    @Test
    public void cachedPrefsKeepTheirValuesWhileTheStoreChanges() throws Exception
    {
        IProject project = javaProject();
        BuilderPathPrefs old = new BuilderPathPrefs(project, TestPage.BUILDER_ID);
        // old caches its values before another instance changes the store.
        old.cachePrefs();

        BuilderPathPrefs changed = new BuilderPathPrefs(project, TestPage.BUILDER_ID);
        changed.getPrefsStore().setValue("use_java_src_paths", false); //$NON-NLS-1$
        changed.setPrefFromPath("default_output", new Path("/java/classes")); //$NON-NLS-1$ //$NON-NLS-2$
        changed.getSourcePaths().add(JavaCore.newSourceEntry(SRC1));
        assertTrue(changed.save());

        // Even after ensurePrefsNode, old still returns its cached defaults (true, /java/bin, no
        // entries), while a new instance reads the one saved entry.
        old.ensurePrefsNode();
        assertTrue(old.useJavaSrcPaths());
        assertEquals(new Path("/java/bin"), old.getDefaultOutput()); //$NON-NLS-1$
        assertTrue(old.getSourcePaths().isEmpty());
        assertEquals(1, new BuilderPathPrefs(project, TestPage.BUILDER_ID).getSourcePaths().size());
    }
}
