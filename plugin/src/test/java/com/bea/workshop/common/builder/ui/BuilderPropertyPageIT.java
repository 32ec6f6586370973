/*
 * Tests how the page opens for Java, closed and non-Java projects, and how the enable checkbox
 * shows and hides the tab folder. They also cover how statuses reported through statusChanged
 * under a key decide validity and the message shown. Statuses are kept per key, so reporting OK
 * under a key clears only that key. While the builder is off, the statuses are hidden.
 */
package com.bea.workshop.common.builder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.junit.After;
import org.junit.Test;

/**
 * Jobs 1 to 3: opening the page, the enable checkbox, the status line and page validity.
 */
public class BuilderPropertyPageIT
{
    /**
     * Plug-in id used when building the Status objects below.
     */
    private static final String ID = "com.bea.workshop.common.builder.ui"; //$NON-NLS-1$

    @After
    public void tearDown() throws Exception
    {
        TestPage.deleteProjects();
    }

    private static String labelText(final TestPage page)
    {
        // For a closed or non-Java project, the page control holds a message label as its first
        // child.
        return ((Label) ((Composite) page.getControl()).getChildren()[0]).getText();
    }

    @Test
    public void openJavaProjectGetsCheckboxAndSourcePathsTabFirst() throws Exception
    {
        TestPage page = TestPage.open(TestPage.project("java", true));

        assertEquals("Enable Test Builder", page.fEnableDisableButton.getText()); //$NON-NLS-1$
        // A new project starts with the builder off, so the tab folder exists but is hidden.
        assertFalse(page.fEnableDisableButton.getSelection());
        assertEquals("Source Paths", page.fFolder.getItem(0).getText()); //$NON-NLS-1$
        assertFalse(page.fFolder.getVisible());
    }

    @Test
    public void closedAndNonJavaProjectsGetTheirMessage() throws Exception
    {
        IProject closed = TestPage.project("closed", true);
        closed.close(null);
        assertEquals("The project is closed.", labelText(TestPage.open(closed))); //$NON-NLS-1$

        TestPage page = TestPage.open(TestPage.project("plain", false));
        assertEquals("The project is not a Java project.", labelText(page)); //$NON-NLS-1$
        // A non-Java project gets no tab folder, and performOk still returns true.
        assertNull(page.fFolder);
        assertTrue(page.performOk());
    }

    @Test
    public void checkboxShowsTabsAndMasksStatusesWhileOff() throws Exception
    {
        TestPage page = TestPage.open(TestPage.project("java", true));
        IStatus error = new Status(IStatus.ERROR, ID, "bad value"); //$NON-NLS-1$

        // The error is recorded while the builder is off, but it neither invalidates the page nor
        // shows.
        assertTrue(page.statusChanged("control", error)); //$NON-NLS-1$
        assertTrue(page.isValid());
        assertNull(page.getErrorMessage());

        // Turning the builder on brings back the error recorded earlier.
        TestPage.click(page.fEnableDisableButton, true);
        assertTrue(page.fFolder.getVisible());
        assertFalse(page.isValid());
        assertEquals("bad value", page.getErrorMessage()); //$NON-NLS-1$

        TestPage.click(page.fEnableDisableButton, false);
        assertFalse(page.fFolder.getVisible());
        assertTrue(page.isValid());
        assertNull(page.getErrorMessage());
    }

    @Test
    public void errorsMakeThePageInvalidAndWarningsShow() throws Exception
    {
        TestPage page = TestPage.open(TestPage.project("java", true));
        TestPage.click(page.fEnableDisableButton, true);

        // A warning keeps the page valid and appears as a warning message.
        page.statusChanged("a", new Status(IStatus.WARNING, ID, "take care")); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(page.isValid());
        assertEquals("take care", page.getMessage()); //$NON-NLS-1$
        assertEquals(IMessageProvider.WARNING, page.getMessageType());

        page.statusChanged("b", new Status(IStatus.ERROR, ID, "first")); //$NON-NLS-1$ //$NON-NLS-2$
        assertFalse(page.isValid());
        assertEquals("first", page.getErrorMessage()); //$NON-NLS-1$

        page.statusChanged("c", new Status(IStatus.ERROR, ID, "second")); //$NON-NLS-1$ //$NON-NLS-2$
        // With two errors, the message names one of them and ends with this suffix.
        assertTrue(page.getErrorMessage().endsWith(", and other errors")); //$NON-NLS-1$

        // Clearing b and c leaves only the warning under a, so the page is valid with no error.
        page.statusChanged("b", Status.OK_STATUS); //$NON-NLS-1$
        page.statusChanged("c", Status.OK_STATUS); //$NON-NLS-1$
        assertTrue(page.isValid());
        assertNull(page.getErrorMessage());
    }
}
