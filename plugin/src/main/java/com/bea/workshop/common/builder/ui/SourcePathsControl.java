/*
 * Shows a project's builder source folders in a table and lets the user add, remove and retarget
 * them through workspace folder dialogs. When showOutputs is set, it also shows an output column,
 * a Set Output button and a default-output text field. Every edit goes to the entries list, and
 * refresh rebuilds the table rows from it, so row indices match the list indices that
 * removeSelected and setSelectedOutput use. After each change, and on each edit of the
 * default-output field, the paths are checked and the first error found, or OK, goes to the
 * listener under the SOURCE_PATHS key. init loads stored values, and getRawClassPath and
 * getOutputLocation return the current edits.
 */
package com.bea.workshop.common.builder.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * Edits a builder's own source folders and, where the builder offers them, their output folders.
 */
public class SourcePathsControl
{
    /**
     * Plug-in id that is put on every status this control reports, both OK and error.
     */
    private static final String PLUGIN_ID = "com.bea.workshop.common.builder.ui"; //$NON-NLS-1$

    private final IJavaProject javaProject;
    private final IStatusListener listener;
    private final boolean showOutputs;
    /**
     * Model behind the table; after refresh, entry i is shown in row i.
     */
    private final List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>();
    private final Table table;
    /**
     * Stays null unless showOutputs is set, which is why init checks it for null.
     */
    private Text defaultOutputText;
    /**
     * Holds the loaded or typed default output, and may be null after init(null, ...). It is
     * validated only when showOutputs is set.
     */
    private IPath defaultOutput;

    /**
     * Creates the control in the given composite.
     *
     * @param showOutputs true to offer a default output folder and each folder's own output
     */
    public SourcePathsControl(final IJavaProject javaProject, final IStatusListener listener,
            final Composite parent, final boolean showOutputs)
    {
        this.javaProject = javaProject;
        this.listener = listener;
        this.showOutputs = showOutputs;

        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // MULTI lets several rows be removed or given one output folder at once.
        this.table = new Table(composite, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
        this.table.setHeaderVisible(true);
        this.table.setLayoutData(new GridData(GridData.FILL_BOTH));
        new TableColumn(this.table, SWT.LEFT).setText(BuilderUIPlugin.getResourceString("source-folder")); //$NON-NLS-1$
        // The second column exists only with outputs, which matches refresh writing text to column
        // 1 only when showOutputs is set.
        if (showOutputs)
        {
            new TableColumn(this.table, SWT.LEFT).setText(BuilderUIPlugin.getResourceString("output-folder")); //$NON-NLS-1$
        }

        Composite buttons = new Composite(composite, SWT.NONE);
        buttons.setLayout(new GridLayout(1, true));
        buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        createButton(buttons, "add-source-folder").addSelectionListener(new SelectionAdapter() //$NON-NLS-1$
        {
            @Override
            public void widgetSelected(final SelectionEvent e)
            {
                for (IPath path : selectFolders("select-source-folder")) //$NON-NLS-1$
                {
                    addSourcePath(path);
                }
            }
        });
        createButton(buttons, "remove-source-folder").addSelectionListener(new SelectionAdapter() //$NON-NLS-1$
        {
            @Override
            public void widgetSelected(final SelectionEvent e)
            {
                removeSelected();
            }
        });

        if (showOutputs)
        {
            createButton(buttons, "set-output-folder").addSelectionListener(new SelectionAdapter() //$NON-NLS-1$
            {
                @Override
                public void widgetSelected(final SelectionEvent e)
                {
                    IPath[] paths = selectFolders("select-output-folder"); //$NON-NLS-1$
                    // Cancel gives an empty array, so nothing changes. Otherwise only the first
                    // chosen folder is used.
                    if (paths.length > 0)
                    {
                        setSelectedOutput(paths[0]);
                    }
                }
            });

            Composite outputRow = new Composite(composite, SWT.NONE);
            outputRow.setLayout(new GridLayout(2, false));
            outputRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            new Label(outputRow, SWT.LEFT).setText(BuilderUIPlugin.getResourceString("default-output-folder")); //$NON-NLS-1$
            this.defaultOutputText = new Text(outputRow, SWT.SINGLE | SWT.BORDER);
            this.defaultOutputText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            // Every edit replaces defaultOutput with the trimmed text and checks the paths again.
            // An empty field gives a path with no segments, which isValidOutput rejects.
            this.defaultOutputText.addModifyListener(e -> {
                this.defaultOutput = new Path(this.defaultOutputText.getText().trim());
                reportStatus();
            });
        }
    }

    private Button createButton(final Composite parent, final String key)
    {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(BuilderUIPlugin.getResourceString(key));
        button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return button;
    }

    /**
     * Opens a folder dialog rooted at this project. ContainerSelectionDialog returns workspace
     * paths, so arraycopy can store its Object results in an IPath array.
     */
    private IPath[] selectFolders(final String messageKey)
    {
        ContainerSelectionDialog dialog = new ContainerSelectionDialog(this.table.getShell(),
                this.javaProject.getProject(), false, BuilderUIPlugin.getResourceString(messageKey));
        // On cancel or close, callers get an empty array rather than null, so their loops simply
        // do nothing.
        if (dialog.open() != ContainerSelectionDialog.OK)
        {
            return new IPath[0];
        }
        Object[] result = dialog.getResult();
        IPath[] paths = new IPath[result.length];
        System.arraycopy(result, 0, paths, 0, result.length);
        return paths;
    }

    /**
     * Fills the control from the stored settings.
     */
    public void init(final IPath defaultOutput, final IClasspathEntry[] sourceEntries)
    {
        // Replaces the previous edits entirely. The given entries are added as they are, and
        // refresh then redraws and reports.
        this.defaultOutput = defaultOutput;
        this.entries.clear();
        for (IClasspathEntry entry : sourceEntries)
        {
            this.entries.add(entry);
        }
        if (this.defaultOutputText != null)
        {
            this.defaultOutputText.setText((defaultOutput == null) ? "" : defaultOutput.toString()); //$NON-NLS-1$
        }
        refresh();
    }

    /** Adds a source folder, as the Add button does with the folder the user chose. */
    void addSourcePath(final IPath path)
    {
        // The new entry has no exclusions and no own output, so its output cell stays empty. A
        // folder that is already listed is still added, and findMostSevereStatus then flags it.
        this.entries.add(JavaCore.newSourceEntry(path, new IPath[0], null));
        refresh();
    }

    private void removeSelected()
    {
        int[] indices = this.table.getSelectionIndices();
        // Removing from the highest index down keeps the lower indices valid for ascending
        // indices. For example, with {1, 3} removing 3 and then 1 is correct, whereas removing 1
        // first would shift the old entry 3 to index 2.
        for (int i = indices.length - 1; i >= 0; i--)
        {
            this.entries.remove(indices[i]);
        }
        refresh();
    }

    /** Sets the selected folders' own output folder, as the Output button does. */
    void setSelectedOutput(final IPath output)
    {
        for (int index : this.table.getSelectionIndices())
        {
            // Classpath entries are not changed in place, so a new source entry is built with the
            // same path and the new output. Any exclusion patterns are reset to none.
            this.entries.set(index, JavaCore.newSourceEntry(this.entries.get(index).getPath(),
                    new IPath[0], output));
        }
        refresh();
    }

    /**
     * @return the source entries as edited now, in order
     */
    public IClasspathEntry[] getRawClassPath()
    {
        return this.entries.toArray(new IClasspathEntry[this.entries.size()]);
    }

    /**
     * @return the default output folder as edited now
     */
    public IPath getOutputLocation()
    {
        return this.defaultOutput;
    }

    /**
     * @return the worst status of the paths shown now
     */
    public IStatus findMostSevereStatus()
    {
        // Returns the first error in list order, not a ranked one, since every failure has ERROR
        // severity. For example, /java/src1 listed twice is reported at its second occurrence,
        // before any output check for later entries.
        List<IPath> seen = new ArrayList<IPath>();
        for (IClasspathEntry entry : this.entries)
        {
            IPath path = entry.getPath();
            if (seen.contains(path))
            {
                return error("duplicate-source-folder", path); //$NON-NLS-1$
            }
            seen.add(path);
            IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
            // Rejects missing paths, files, other projects' folders and the project itself,
            // because a path such as /java resolves to a PROJECT rather than a FOLDER.
            if (resource == null || resource.getType() != IResource.FOLDER
                    || !resource.getProject().equals(this.javaProject.getProject()))
            {
                return error("not-a-source-folder", path); //$NON-NLS-1$
            }
            // An entry's own output is checked only when one is set, because null means it has
            // none.
            if (this.showOutputs && entry.getOutputLocation() != null && !isValidOutput(entry.getOutputLocation()))
            {
                return error("invalid-output-folder", entry.getOutputLocation()); //$NON-NLS-1$
            }
        }
        // A null or empty default output fails here whenever outputs are shown.
        if (this.showOutputs && !isValidOutput(this.defaultOutput))
        {
            return error("invalid-output-folder", this.defaultOutput); //$NON-NLS-1$
        }
        // The OK status carries an empty message.
        return new Status(IStatus.OK, PLUGIN_ID, ""); //$NON-NLS-1$
    }

    /** An output folder is a valid folder path inside the project; it need not exist yet. */
    private boolean isValidOutput(final IPath output)
    {
        // For project java, /java/classes has two segments, starts with the project name and
        // passes the workspace folder-path check, so it is valid. /java alone has one segment, and
        // /other/bin or a relative classes fails the name test, so these are invalid.
        return (output != null) && (output.segmentCount() > 1)
                && output.segment(0).equals(this.javaProject.getElementName())
                && ResourcesPlugin.getWorkspace().validatePath(output.toString(), IResource.FOLDER).isOK();
    }

    private IStatus error(final String key, final IPath path)
    {
        // The path fills the {0} placeholder of the message looked up by key.
        return new Status(IStatus.ERROR, PLUGIN_ID, BuilderUIPlugin.getString(key, path));
    }

    /**
     * Checks the paths again and redraws them.
     */
    public void refresh()
    {
        // Every row is dropped and rebuilt from entries, which keeps row and list indices aligned
        // after adds and removals.
        this.table.removeAll();
        for (IClasspathEntry entry : this.entries)
        {
            TableItem item = new TableItem(this.table, SWT.NONE);
            item.setText(0, entry.getPath().toString());
            if (this.showOutputs && entry.getOutputLocation() != null)
            {
                item.setText(1, entry.getOutputLocation().toString());
            }
        }
        // Each column is resized to fit its new contents.
        for (TableColumn column : this.table.getColumns())
        {
            column.pack();
        }
        reportStatus();
    }

    private void reportStatus()
    {
        this.listener.statusChanged(BuilderPathPropertyPage.SOURCE_PATHS, findMostSevereStatus());
    }
}
