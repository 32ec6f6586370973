/*
 * Adds a source-paths tab to the builder property page of a Java project: a checkbox chooses
 * whether the builder follows the project's own Java source paths, and a custom source-paths
 * control is shown only while that checkbox is off. The checkbox reads and writes the preference
 * store of the cached old prefs. updateFromUI copies the control's raw classpath into the prefs
 * only when custom paths are in use. compareToOldPrefs decides whether a change needs a clean,
 * then ORs in the subclass's own comparison. statusChanged masks source-path errors while project
 * paths are used.
 */
package com.bea.workshop.common.builder.ui;

import com.bea.workshop.common.builder.core.BuilderPathPrefs;
import com.bea.workshop.common.builder.core.IBuilderPrefs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public abstract class BuilderPathPropertyPage extends BuilderPropertyPage {
    /**
     * Control id under which the source-paths control's status is stored, and the id that
     * statusChanged checks when deciding whether to mask that status.
     */
    protected final static String SOURCE_PATHS = "source.paths"; //$NON-NLS-1$

    protected BooleanFieldEditor useJavaSrcPaths;
    protected SourcePathsControl   sourcePathsControl;
    protected Composite     srcPathsComposite;

    protected abstract void createSubclassControls(final TabFolder folder, final BuilderPathPrefs oldPrefs);
    protected abstract boolean enableSrcPathOutputs();
    protected abstract void updateSubclassPrefsFromUI(final BuilderPathPrefs prefs);
    /**
     * The result is ORed into compareToOldPrefs, so it should be one of PREFS_EQUAL,
     * DIFFER_NO_CLEAN or DIFFER_CLEAN_REQ; for example 1 | 3 gives 3, so the stronger outcome
     * wins.
     */
    public abstract int compareSubclassPrefs(BuilderPathPrefs prefs);

    /**
     * @see com.bea.workshop.common.builder.ui.BuilderPropertyPage#createBuilderControls(org.eclipse.swt.widgets.TabFolder,
     *      com.bea.workshop.common.builder.core.IBuilderPrefs)
     */
    @Override
    protected void createBuilderControls(final TabFolder folder, final IBuilderPrefs oldPrefs) {
        // Reads fOldPrefs rather than the parameter; the base page sets fOldPrefs just before
        // calling this. The store must be in place before the field editor below is created and
        // loaded.
        setPreferenceStore(((BuilderPathPrefs) fOldPrefs).getPrefsStore());

        // Without a Java project no tabs are built and useJavaSrcPaths stays null, which
        // compareToOldPrefs, setVisible and statusChanged all test for.
        if (getJavaProject() == null) {
            statusChanged("not-java-project", new Status(IStatus.ERROR, "com.bea.workshop.common.builder.ui", IStatus.OK, //$NON-NLS-1$ //$NON-NLS-2$
                    BuilderUIPlugin.getResourceString("not-java-project"), null)); //$NON-NLS-1$
            return;
        }

        // The source-paths tab is created first, so it becomes tab 0, the tab the base page
        // selects.
        createSourcePathsTab(folder, (BuilderPathPrefs) oldPrefs);
        createSubclassControls(folder, (BuilderPathPrefs) oldPrefs);

    }

    protected void createSourcePathsTab(final TabFolder folder, final BuilderPathPrefs cfg)
    {
        Composite container = new Composite(folder, SWT.NONE);
        GridLayout layout;
        {
            layout = new GridLayout();
            layout.marginHeight = 5;
            layout.marginWidth = 5;
            container.setLayout(layout);
        }

        Composite composite = new Composite(container, SWT.NONE);
        // The tab shows the outer container, which supplies the 5-pixel margins around the inner
        // composite.
        TabItem tab = new TabItem(folder, SWT.NONE);
        tab.setControl(container);
        tab.setText(BuilderUIPlugin.getResourceString("source-paths")); //$NON-NLS-1$

        layout = new GridLayout(1, false);
        composite.setLayout(layout);

        IJavaProject javaProject = getJavaProject();

        //
        // use project's source paths preference
        //
        getPreferenceStore().setDefault("use_java_src_paths", true); //$NON-NLS-1$
        // Because the default is set to true first, load() shows the box checked when no value has
        // been stored.
        this.useJavaSrcPaths = new BooleanFieldEditor("use_java_src_paths", //$NON-NLS-1$
                BuilderUIPlugin.getString("use-java-src-path", getBuilderName()), //$NON-NLS-1$
                composite);

        this.useJavaSrcPaths.setPreferenceStore(getPreferenceStore());
        this.useJavaSrcPaths.setPage(this);
        // Copies the stored value into the checkbox; nothing is written back until updateFromUI
        // calls store().
        this.useJavaSrcPaths.load();

        //
        // custom source paths control
        //
        {
            this.srcPathsComposite = new Composite(composite, SWT.NONE);
            layout = new GridLayout();
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            layout.numColumns = 1;
            this.srcPathsComposite.setLayout(layout);
            // The subclass flag from enableSrcPathOutputs is also what updateFromUI checks before
            // it writes the default output.
            this.sourcePathsControl = new SourcePathsControl(
                    javaProject,
                    this,
                    this.srcPathsComposite,
                    enableSrcPathOutputs());

            // Seeds the control from the saved default output and the saved custom source paths.
            this.sourcePathsControl.init(
                    cfg.getDefaultOutput(),
                    cfg.getSourcePaths().toArray(new IClasspathEntry[0]));

            // The custom paths are visible exactly when the project's Java source paths are not
            // used.
            this.srcPathsComposite.setVisible(!this.useJavaSrcPaths.getBooleanValue());

            // On each toggle the custom paths are shown or hidden, and their current worst status
            // is re-reported so that statusChanged can mask it or reveal it again.
            this.useJavaSrcPaths.setPropertyChangeListener(new IPropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent event)
                {
                    boolean useJavaSrcPaths = ((Boolean) event.getNewValue()).booleanValue();
                    srcPathsComposite.setVisible(!useJavaSrcPaths);
                    statusChanged(SOURCE_PATHS, sourcePathsControl.findMostSevereStatus());
                }
            });
        }
    }

    /**
     * @see com.bea.workshop.common.builder.ui.BuilderPropertyPage#updateFromUI(com.bea.workshop.common.builder.core.IBuilderPrefs)
     */
    @Override
    protected void updateFromUI(final IBuilderPrefs p) {
        final BuilderPathPrefs prefs = (BuilderPathPrefs) p;

        // Writes the checkbox to the preference store before the rest of the prefs are updated.
        this.useJavaSrcPaths.store();
        boolean useJavaSrcPaths = this.useJavaSrcPaths.getBooleanValue();
        // Custom paths are copied only when they are in use; otherwise the saved custom list is
        // left unchanged. The list is cleared and refilled in place rather than replaced.
        if (!useJavaSrcPaths) {
            List<IClasspathEntry> sps = prefs.getSourcePaths();
            sps.clear();

            IClasspathEntry[] cps = this.sourcePathsControl
                    .getRawClassPath();
            for (IClasspathEntry cp : cps) {
                sps.add(cp);
            }

            if (enableSrcPathOutputs()) {
                // The default output is written only when the subclass enables source-path
                // outputs.
                prefs.setPrefFromPath("default_output", this.sourcePathsControl.getOutputLocation()); //$NON-NLS-1$
            }
        }

        // Subclass prefs are updated last, after the source-path state.
        updateSubclassPrefsFromUI(prefs);
    }

    /**
     * @see com.bea.workshop.common.builder.ui.BuilderPropertyPage#compareToOldPrefs(com.bea.workshop.common.builder.core.IBuilderPrefs)
     */
    @Override
    public int compareToOldPrefs(final IBuilderPrefs oldPrefs) {
        BuilderPathPrefs prefs = (BuilderPathPrefs) oldPrefs;

        // //
        // //
        // // If the check box hasn't been created yet, just pretend
        // // that everything is the same as it was before...
        // //
        if (this.useJavaSrcPaths == null) {
            return PREFS_EQUAL;
        }

        boolean useJavaSrcPaths = this.useJavaSrcPaths.getBooleanValue();
        boolean prefsChanged = false;
        boolean clean = false;

        // Turning the builder on or off always counts as a change that needs a clean.
        if (this.fHasBuilder != isBuilderSelected()) {
            prefsChanged = true;
            clean = true;
        }

        //
        // check for changes in project source paths
        //
        prefs.ensurePrefsNode();

        List<IClasspathEntry> sp = prefs.getSourcePaths();
        List<IClasspathEntry> controlPaths = new ArrayList<IClasspathEntry>();
        // A missing control returns equal without checking the remaining fields, and this
        // overrides the builder-toggle result above.
        if (this.sourcePathsControl == null) {
            return PREFS_EQUAL;
        }
        IClasspathEntry[] cp = this.sourcePathsControl.getRawClassPath();

        for (IClasspathEntry c : cp) {
            controlPaths.add(c);
        }

        // List.equals compares element by element in order, so reordering the paths also counts as
        // a change. A change in unused custom paths marks the prefs changed but does not ask for a
        // clean.
        if (!controlPaths.equals(sp)) {
            prefsChanged = true;

            if (!useJavaSrcPaths) {
                clean = true;
            }
        }

        // Switching between project paths and custom paths always asks for a clean.
        if (useJavaSrcPaths != prefs.useJavaSrcPaths()) {
            prefsChanged = true;
            clean = true;
        }

        // Example: custom paths edited while project paths are in use gives changed=true and
        // clean=false, so the result is 1; if the subclass returns 3, the method returns 1 | 3 =
        // 3.
        int result = getResult(prefsChanged, clean);
        return result | compareSubclassPrefs(prefs);
    }

    /**
     * Maps the two flags to a constant: changed and clean gives DIFFER_CLEAN_REQ (3), changed
     * alone gives DIFFER_NO_CLEAN (1), and anything else gives PREFS_EQUAL (0), including clean
     * without a change.
     */
    private int getResult(boolean prefsChanged, boolean clean)
    {
        if (prefsChanged && clean)
        {
            return DIFFER_CLEAN_REQ;
        }
        else
        {
            int result = PREFS_EQUAL;
            if (prefsChanged)
            {
                if (clean)
                {
                    result = DIFFER_CLEAN_REQ;
                }
                else
                {
                    result = DIFFER_NO_CLEAN;
                }
            }
            return result;
        }
    }
    /**
     * @see org.eclipse.jface.dialogs.DialogPage#performDefaults()
     */
    @Override
    public void performDefaults() {
        // Resets no field; it only re-evaluates whether the Apply button should be enabled.
        enableApplyButton();
    }

    /**
     * @see com.bea.workshop.common.builder.ui.BuilderPropertyPage#setVisible(boolean)
     */
    @Override
    public void setVisible(boolean visible) {
        // Skipped when the controls were never built, for example when the project is not a Java
        // project.
        if (visible && this.useJavaSrcPaths != null) {
            // The stored value is reloaded only until the base page marks the controls as loaded,
            // so later shows keep the user's unsaved checkbox edits.
            if (!this.controlsLoaded) {
                this.useJavaSrcPaths.load();
            }

            boolean javaSrcPathsSelected = false;
            try {
                javaSrcPathsSelected =
                        this.useJavaSrcPaths.getBooleanValue();
            }
            //
            // WARNING: the field editor may throw an NPE if its check box
            // has not been created yet; in that case the custom source
            // paths control is treated as selected and shown.
            //
            catch (NullPointerException npe) {
                // swallow this
            }

            this.srcPathsComposite.setVisible(!javaSrcPathsSelected);

            // Refreshes the source-paths control each time the page is shown.
            this.sourcePathsControl.refresh();
        }

        // The base call runs last; it re-checks the builder and sets controlsLoaded after this
        // method has read it.
        super.setVisible(visible);
    }

    /**
     * @see com.bea.workshop.common.builder.ui.IStatusListener#statusChanged(String,
     *      org.eclipse.core.runtime.IStatus)
     */
    @Override
    public boolean statusChanged(final String controlId, IStatus status) {
        // //
        // //
        // // if using java src paths, we have to 'OK'
        // // the source paths control status, since we
        // // don't want to show any errors in that case.
        // //
        if ((controlId != null && controlId.equals(SOURCE_PATHS)) && (this.useJavaSrcPaths == null || this.useJavaSrcPaths.getBooleanValue())) {
            // Source-path errors are replaced by an OK status while project paths are used, or
            // while the checkbox does not exist yet.
            status = new Status(IStatus.OK, "com.bea.workshop.common.builder.ui", IStatus.OK, //$NON-NLS-1$
                    getBuilderName(), null);
        } // end if

        return super.statusChanged(controlId, status);
    }
}
