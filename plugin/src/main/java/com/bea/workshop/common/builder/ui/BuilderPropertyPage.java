/*
 * Base property page that lets a user turn a project builder on or off and edit its settings.
 * createContents shows a plain label for closed projects and for projects that are not Java
 * projects. For an open Java project it caches the prefs and builds an optional enable checkbox
 * above a tab folder that subclasses fill. Control statuses pass through statusChanged to a
 * StatusListener, but they are stored without being shown while the builder is off. The Apply
 * button follows compareToOldPrefs. performOk saves the new prefs and schedules a workspace job
 * under the build rule. That job runs each enabler's update, with an optional clean, or removes
 * the builder.
 */
package com.bea.workshop.common.builder.ui;

import com.bea.workshop.common.builder.core.BuilderEnabler;
import com.bea.workshop.common.builder.core.BuilderUtils;
import com.bea.workshop.common.builder.core.IBuilderPrefs;
import com.bea.workshop.common.util.jdt.JavaProjectUtil;
import com.bea.workshop.common.util.logging.LoggingService;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.dialogs.StatusUtil;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Base property page for builders.
 */
public abstract class BuilderPropertyPage extends PropertyPage implements IStatusListener
{

    /**
     * The values combine with bitwise OR: DIFFER_CLEAN_REQ (3) contains the bit of DIFFER_NO_CLEAN
     * (1), so OR-ing two results keeps the stronger one.
     */
    public static final int PREFS_EQUAL = 0;
    public static final int DIFFER_NO_CLEAN = 1;
    public static final int DIFFER_CLEAN_REQ = 3;

    /** the checkbox for enabling/disabling this builder */
    protected Button fEnableDisableButton;

    /** the tab folder for configuration categories */
    protected TabFolder fFolder;

    /** if this builder is currently added to the project */
    protected boolean fHasBuilder;

    /** Caches the current configuration values. */
    protected IBuilderPrefs fOldPrefs;

    /** builder enablers */
    protected final BuilderEnabler[] enablers;

    /**
     * Cached by getProject on the first successful lookup; a null result is never cached.
     */
    private IProject fProject;

    /**
     * Set by setVisible once the checkbox has been synced to the real builder state; after that,
     * page shows keep the user's choices.
     */
    protected boolean controlsLoaded = false;

    /**
     * Set at the end of createContents; until then enableApplyButton does nothing, because the
     * prefs and controls are not ready.
     */
    private boolean contentsCreated = false;

    /*
     * subclasses should set this to the id of this builder (e.g.
     * "com.bea.workshop.jws.jwsbuilder")
     */
    protected abstract String getBuilderId();

    /* subclasses should set this to the name of this builder (e.g. "JWS Builder") */
    protected abstract String getBuilderName();

    /* subclasses should set this to get the appropriate preferences object */
    protected abstract IBuilderPrefs getPreferences();

    /* subclasses should use this method to create their builder-specific components */
    protected abstract void createBuilderControls(TabFolder folder, IBuilderPrefs oldPrefs);

    /* subclasses should update their preferences object from the UI components here */
    protected abstract void updateFromUI(IBuilderPrefs prefs);

    /* subclasses should return the enablers for this builder */
    protected abstract BuilderEnabler[] getBuilderEnablers();

    /* subclasses should return this to compare with the OLD prefs */
    public abstract int compareToOldPrefs(IBuilderPrefs oldPrefs);

    /* subclasses should return true if the builder may be enabled or disabled */

    public abstract boolean supportBuilderEnableDisable();

    /**
     * Holds the last status of each control, keyed by control id, and works out what the status
     * line shows.
     */
    protected final StatusListener statusListener;

    /* subclasses may override this to create Control with information about how to enable/disable
     * a builder, when builders are not simply enabled/disabled through a checkbox
     */
    public void createBuilderEnableInstructionsControl(final Composite composite)
    {
    }

    /**
     * Constructor.
     */
    public BuilderPropertyPage()
    {
        // getBuilderEnablers runs inside the base constructor, before any subclass field
        // initializers, so its result must not depend on subclass instance fields.
        this.statusListener = new StatusListener(this);
        this.enablers = getBuilderEnablers();
    }

    /**
     * Override in subclasses as necessary.
     *
     * @return the java project for the selected resource
     */
    protected IJavaProject getJavaProject()
    {
        return JavaCore.create(getProject());
    }

    /*
     * subclasses may override this to change the basic UI creation sequence...
     */
    @Override
    protected Control createContents(final Composite parent)
    {
        // @see DialogPage#createControl
        IProject project = getProject();
        Control result;

        // A missing or closed project gets the closed-project label.
        if ((project != null) && (project.isOpen()))
        {
            if (!JavaProjectUtil.isJavaProject(project))
            {
                result = createForNonJavaProject(parent);
            }
            else
            {
                // fOldPrefs is set only on this path, and before createForOpenProject, which
                // passes it to createBuilderControls.
                fOldPrefs = getPreferences();
                result = createForOpenProject(parent);
            }
        }
        else
        {
            result = createForClosedProject(parent);
        }

        Dialog.applyDialogFont(result);
        // Marks the contents as built; this happens only after the subclass controls exist, which
        // is when enableApplyButton may start comparing prefs.
        contentsCreated = true;
        return result;
    }

    /**
     * Subclasses can override this if necessary.
     *
     * @param parent
     * @return Control
     */
    protected Control createForClosedProject(final Composite parent)
    {
        Label label = new Label(parent, SWT.LEFT);
        label.setText(BuilderUIPlugin.getResourceString("closed-project")); //$NON-NLS-1$

        return label;
    }

    /**
     * Subclasses can override this if necessary.
     *
     * @param parent
     * @return Control
     */
    protected Control createForNonJavaProject(final Composite parent)
    {
        Label label = new Label(parent, SWT.LEFT);
        label.setText(BuilderUIPlugin.getResourceString("non-java-project")); //$NON-NLS-1$

        return label;
    }

    protected Control createForOpenProject(final Composite parent)
    {
        // Reset first so that, if checkForBuilder fails and only logs the error, the page treats
        // the builder as absent.
        fHasBuilder = false; // assume we don't have a builder
        checkForBuilder();

        Composite composite = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.numColumns = 1;
        composite.setLayout(layout);

        // Builders that cannot be toggled get a subclass instructions control instead of a
        // checkbox; isBuilderSelected then follows fHasBuilder.
        if (supportBuilderEnableDisable())
        {
            // add 'enable' checkbox
            this.fEnableDisableButton = new Button(composite, SWT.CHECK);
            this.fEnableDisableButton.setText(BuilderUIPlugin.getString(
                    "enable-builder", getBuilderName())); //$NON-NLS-1$
            this.fEnableDisableButton.setSelection(fHasBuilder);
            this.fEnableDisableButton
                    .setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }
        else
        {
            createBuilderEnableInstructionsControl(composite);
        }

        // categorize configuration settings
        this.fFolder = new TabFolder(composite, SWT.LEFT);
        this.fFolder.setLayoutData(new GridData(GridData.FILL_BOTH
                | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
        this.fFolder.setFont(composite.getFont());
        // The settings tabs stay hidden until the builder is on.
        this.fFolder.setVisible(fHasBuilder);

        createBuilderControls(this.fFolder, fOldPrefs);

        // Selects the first tab, which subclasses such as the source-path page fill first.
        this.fFolder.setSelection(0);

        // hook listener if enabled checkbox exists
        if (this.fEnableDisableButton != null)
        {
            // On toggle the folder is shown or hidden, and statusChanged is called with a null id.
            // A null id is never stored, so the call only recomputes the status line, validity and
            // the Apply button for the new checkbox state.
            this.fEnableDisableButton.addSelectionListener(new SelectionListener()
            {
                public void widgetDefaultSelected(final SelectionEvent e)
                {
                    // nothing
                }

                public void widgetSelected(final SelectionEvent e)
                {
                    if (BuilderPropertyPage.this.fEnableDisableButton.getSelection())
                    {
                        BuilderPropertyPage.this.fFolder.setVisible(true);
                        statusChanged(null, Status.OK_STATUS);
                    }
                    else
                    {
                        statusChanged(null, Status.OK_STATUS);
                        BuilderPropertyPage.this.fFolder.setVisible(false);
                    }
                }
            });
        }

        return composite;
    }

    /**
     * Check whether the builder is already added to the project.
     */
    protected boolean checkForBuilder()
    {
        try
        {
            // On CoreException the failure is logged and fHasBuilder keeps its previous value.
            this.fHasBuilder = BuilderUtils.hasBuilder(getProject(),
                    getBuilderId());
        }
        catch (final CoreException ce)
        {
            LoggingService.logException(BuilderUIPlugin.getDefault(), ce,
                    BuilderUIPlugin.getResourceString("error-checking-builder")); //$NON-NLS-1$
        }
        return this.fHasBuilder;
    }

    /**
     *
     * @return boolean
     */
    protected boolean isBuilderSelected()
    {
        // Without a checkbox the selection always equals the current builder state, so this page
        // alone cannot register a toggle.
        return (this.fEnableDisableButton != null) ? this.fEnableDisableButton
                .getSelection() : this.fHasBuilder;
    }

    /**
     * Check to see if the builder is enabled and enable the controls.
     */
    @Override
    public void setVisible(final boolean visible)
    {
        super.setVisible(visible);

        if (visible)
        {
            // Re-reads the builder state on every show, because it may have changed outside the
            // page.
            checkForBuilder();

            if (this.fEnableDisableButton != null)
            {
                // On the first show the checkbox and folder are synced to the real state; later
                // shows keep whatever the user selected.
                if (!this.controlsLoaded)
                {
                    this.fEnableDisableButton.setSelection(this.fHasBuilder);

                    if (this.fFolder != null)
                    {
                        this.fFolder.setVisible(this.fHasBuilder);
                    }
                }
                else
                {
                    if (this.fFolder != null)
                    {
                        this.fFolder.setVisible(this.fEnableDisableButton
                                .getSelection());
                    }
                }

                this.controlsLoaded = true;
            }
            else
            {
                if (this.fFolder != null)
                {
                    this.fFolder.setVisible(this.fHasBuilder);
                }

                // Without a checkbox, the controls count as loaded only once the builder is
                // present.
                if (this.fHasBuilder)
                {
                    this.controlsLoaded = true;
                }
            }

        }

        // Clear any status shown while the builder is not added
        // to the project.
        if (!this.fHasBuilder)
        {
            // Re-reports with a null id, so no status is stored and statusChanged only refreshes
            // the display. The status line shows OK unless the user has checked the box.
            statusChanged(null, Status.OK_STATUS);
        }
    }


    /**
     * @see org.eclipse.jface.preference.IPreferencePage#performOk()
     */
    @Override
    public boolean performOk()
    {
        // No folder means the page showed only a label, so there is nothing to apply.
        if (this.fFolder == null)
        {
            return true;
        }

        // nothing to do if the builder state changed outside this page
        boolean currentHasBuilder = this.fHasBuilder;

        // checkForBuilder also updates fHasBuilder. If the builder was added or removed elsewhere,
        // the page returns without saving.
        if (checkForBuilder() != currentHasBuilder)
        {
            return true;
        }

        // see if the state of the preferences changed
        boolean builderSelected = isBuilderSelected();
        if (builderSelected)
        {
            int result = compareToOldPrefs(this.fOldPrefs);
            // With the builder already on, no change means nothing is saved and no job runs.
            if ((result == PREFS_EQUAL) && this.fHasBuilder)
            {
                return true;
            }

            // The UI is written into a fresh prefs object. cachePrefs is called on the old prefs
            // before that write, and the old prefs are then passed to the job with the new ones.
            IBuilderPrefs newPrefs = getPreferences();
            this.fOldPrefs.cachePrefs();
            updateFromUI(newPrefs);

            // If saving fails, the page still closes, but no job is scheduled.
            if (!newPrefs.save())
            {
                return true;
            }
            // A clean is requested only when the builder was already on. Example: result 3 with
            // fHasBuilder false gives no clean, because newly adding the builder does not clean.
            boolean requiresClean = (this.fHasBuilder)
                    && (result == DIFFER_CLEAN_REQ);
            EnableBuilderJob enableBuilderJob = new EnableBuilderJob(
                    getProject(), getBuilderName(),
                    requiresClean, newPrefs, this.fOldPrefs, this.enablers);
            enableBuilderJob.setUser(true);
            // The workspace build rule runs the job one at a time with other builds.
            enableBuilderJob.setRule(ResourcesPlugin.getWorkspace()
                    .getRuleFactory().buildRule());
            enableBuilderJob.schedule();

            // The page state is updated at once, without waiting for the job to finish.
            this.fOldPrefs = newPrefs;
            this.fHasBuilder = true;
        }
        else if (this.fHasBuilder)
        {
            // Builder unchecked while present: the enablers remove it, using the old prefs.
            DisableBuilderJob disableBuilderJob = new DisableBuilderJob(
                    getProject(), getBuilderName(), this.fOldPrefs, this.enablers);
            disableBuilderJob.setUser(true);
            disableBuilderJob.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
            disableBuilderJob.schedule();

            this.fHasBuilder = false;
        }

        // Apply is disabled after a save or removal; the early returns above leave it as it was.
        getApplyButton().setEnabled(false);
        return super.performOk();
    }

    private static final class EnableBuilderJob extends WorkspaceJob
    {

        private final IProject _project;
        private final String _builderName;
        private final IBuilderPrefs _newPrefs;
        private final IBuilderPrefs _oldPrefs;
        private final BuilderEnabler[] _enablers;
        private final boolean _requiresClean;

        EnableBuilderJob(final IProject project, final String builderName,
                final boolean requiresClean, final IBuilderPrefs newPrefs,
                final IBuilderPrefs oldPrefs, final BuilderEnabler[] enablers)
        {
            super(BuilderUIPlugin.getString("add-or-update-builder", builderName)); //$NON-NLS-1$

            this._project = project;
            this._builderName = builderName;
            this._newPrefs = newPrefs;
            this._oldPrefs = oldPrefs;
            this._enablers = enablers;
            this._requiresClean = requiresClean;
        }

        @Override
        public IStatus runInWorkspace(final IProgressMonitor monitor)
                throws CoreException
        {
            if (monitor.isCanceled())
            {
                return Status.CANCEL_STATUS;
            }

            try
            {
                // Work units: three per enabler with a clean (clean old data, update, clean build)
                // and one without. Example: 2 enablers with a clean gives 6 units.
                monitor.beginTask(BuilderUIPlugin.getString("add-or-update-builder", this._builderName), (this._requiresClean ? (3 * this._enablers.length) : this._enablers.length)); //$NON-NLS-1$

                try
                {
                    // All enablers clean their old data before any update starts. A clean build
                    // then follows each enabler's update.
                    if (this._requiresClean)
                    {
                        for (BuilderEnabler enabler : this._enablers)
                        {
                            enabler.cleanOldData(
                                    this._oldPrefs,
                                    new SubProgressMonitor(monitor, 1));
                        }
                    }

                    for (BuilderEnabler enabler : this._enablers)
                    {
                        enabler.updateBuilder(
                                this._project,
                                this._oldPrefs,
                                this._newPrefs,
                                new SubProgressMonitor(monitor, 1));

                        if (this._requiresClean)
                        {
                            this._project.build(
                                    IncrementalProjectBuilder.CLEAN_BUILD,
                                    new SubProgressMonitor(monitor, 1));
                        }
                    }
                }
                catch (final CoreException ce)
                {
                    // The first CoreException stops the loop, so later enablers are not updated,
                    // and the job reports an error status.
                    String msg = BuilderUIPlugin.getString(
                            "error-adding-or-updating-builder", this._builderName); //$NON-NLS-1$
                    return new LoggingService.WlwStatus(IStatus.ERROR,
                            "com.bea.workshop.common.builder.ui", IStatus.OK, msg, ce, //$NON-NLS-1$
                            false);
                }
            }
            finally
            {
                // Runs on both normal and error exits, so the monitor is always closed after
                // beginTask.
                monitor.done();
            }

            return Status.OK_STATUS;
        }

        @Override
        public boolean belongsTo(final Object family)
        {
            // Joins the manual-build family, so anything that waits for or cancels that family
            // also covers this job.
            return ResourcesPlugin.FAMILY_MANUAL_BUILD == family;
        }
    }

    private static final class DisableBuilderJob extends WorkspaceJob
    {

        private final IProject _project;
        private final String _builderName;
        private final IBuilderPrefs _oldPrefs;
        private final BuilderEnabler[] _enablers;

        DisableBuilderJob(final IProject project, final String builderName, final IBuilderPrefs oldPrefs,
                          final BuilderEnabler[] enablers)
        {
            super(BuilderUIPlugin.getString("disable-builder", builderName)); //$NON-NLS-1$
            this._project = project;
            this._builderName = builderName;
            this._oldPrefs = oldPrefs;
            this._enablers = enablers;
        }

        @Override
        public IStatus runInWorkspace(
                final IProgressMonitor monitor) throws CoreException
        {
            if (monitor.isCanceled())
            {
                return Status.CANCEL_STATUS;
            }

            // One unit per enabler, used by each removeBuilder call.
            monitor.beginTask(BuilderUIPlugin.getString("disable-builder", this._builderName), //$NON-NLS-1$
                    this._enablers.length);

            try
            {
                for (BuilderEnabler enabler : this._enablers)
                {
                    enabler.removeBuilder(
                            this._project,
                            this._oldPrefs,
                            new SubProgressMonitor(monitor, 1));
                }
            }
            catch (final CoreException ce)
            {
                // The first failing enabler stops the removal; the remaining enablers keep their
                // builder.
                String msg = BuilderUIPlugin.getString("error-removing-builder", this._builderName); //$NON-NLS-1$
                return new LoggingService.WlwStatus(IStatus.ERROR,
                        "com.bea.workshop.common.builder.ui", IStatus.OK, msg, ce, //$NON-NLS-1$
                        false);
            }
            finally
            {
                monitor.done();
            }

            return Status.OK_STATUS;
        }

        @Override
        public boolean belongsTo(final Object family)
        {
            return ResourcesPlugin.FAMILY_MANUAL_BUILD == family;
        }
    }

    public boolean statusChanged(final String controlId, final IStatus status)
    {
        // The builder is off when the checkbox is cleared, or, without a checkbox, when the
        // project lacks the builder.
        if ((this.fEnableDisableButton != null) ? !this.fEnableDisableButton
                .getSelection() : !this.fHasBuilder)
        {

            // While the builder is turned off, control status is stored
            // but not shown, and the page stays valid.
            this.statusListener.storeStatus(controlId, status);
            // The status line then shows only the builder name at OK, and the page stays valid
            // whatever the stored errors are.
            IStatus statusToDisplay = new Status(IStatus.OK,
                    "com.bea.workshop.common.builder.ui", IStatus.OK, getBuilderName(), null); //$NON-NLS-1$
            StatusUtil.applyToStatusLine(this, statusToDisplay);
            setValid(true);
            enableApplyButton();
            return true;
        }
        // Returns false when any stored control status is an error. The page becomes invalid, and
        // Apply is updated only while the page is valid.
        boolean valid = this.statusListener.statusChanged(controlId, status);
        setValid(valid);
        if (valid)
        {
            enableApplyButton();
        }

        return valid;
    }

    protected void enableApplyButton()
    {
        // Before the contents exist, compareToOldPrefs could read null prefs or controls that were
        // never built.
        if (this.contentsCreated)
        {
            Button button = getApplyButton();
            if (button != null)
            {
                // Apply stays disabled only when the prefs compare equal and the checkbox matches
                // the builder's actual state.
                if ((compareToOldPrefs(this.fOldPrefs) == PREFS_EQUAL)
                        && (isBuilderSelected() == this.fHasBuilder))
                {
                    button.setEnabled(false);
                }
                else
                {
                    button.setEnabled(true);
                }
            }
        }
    }

    protected IProject getProject()
    {
        if (this.fProject != null)
        {
            return this.fProject;
        }

        IAdaptable adaptable = getElement();
        if (adaptable != null)
        {
            // A Java element that is not a project returns null here, without trying the IProject
            // adapter.
            IJavaElement elem = adaptable
                    .getAdapter(IJavaElement.class);
            if (elem != null)
            {
                if (elem instanceof IJavaProject)
                {
                    this.fProject = ((IJavaProject) elem).getProject();
                    return this.fProject;
                }
            }
            else
            {
                // Non-Java elements fall back to the IProject adapter; the result is kept only
                // when it is not null.
                this.fProject = adaptable
                        .getAdapter(IProject.class);

                if (this.fProject != null)
                {
                    return this.fProject;
                }
            }
        }

        return null;
    }
}
