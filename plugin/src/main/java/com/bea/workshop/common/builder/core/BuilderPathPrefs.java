package com.bea.workshop.common.builder.core;

import com.bea.workshop.common.builder.ui.BuilderUIPlugin;
import com.bea.workshop.common.util.logging.LoggingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The settings of a builder that takes source paths, stored in the project's preferences under
 * the builder's qualifier.
 */
public class BuilderPathPrefs implements IBuilderPrefs
{
    private static final String USE_JAVA_SRC_PATHS = "use_java_src_paths"; //$NON-NLS-1$
    private static final String SOURCE_PATHS = "source_paths"; //$NON-NLS-1$
    private static final String DEFAULT_OUTPUT = "default_output"; //$NON-NLS-1$

    /** separates the stored entries, and an entry's path from its own output */
    private static final String ENTRY_SEPARATOR = "\n"; //$NON-NLS-1$
    private static final String OUTPUT_SEPARATOR = "\t"; //$NON-NLS-1$

    private final IProject project;
    private final ScopedPreferenceStore store;
    private final List<IClasspathEntry> sourcePaths = new ArrayList<IClasspathEntry>();

    /** set by cachePrefs: from then on the values below are answered */
    private boolean cached = false;
    private boolean cachedUseJavaSrcPaths;
    private IPath cachedDefaultOutput;

    /**
     * @param project the project whose preferences hold the settings
     * @param qualifier the preference qualifier, such as the builder id
     */
    public BuilderPathPrefs(final IProject project, final String qualifier)
    {
        this.project = project;
        this.store = new ScopedPreferenceStore(new ProjectScope(project), qualifier);
        this.store.setDefault(USE_JAVA_SRC_PATHS, true);
        ensurePrefsNode();
    }

    /**
     * @return the store of the project's preferences for this builder
     */
    public IPreferenceStore getPrefsStore()
    {
        return this.store;
    }

    /**
     * @return true if the builder uses the Java project's source paths
     */
    public boolean useJavaSrcPaths()
    {
        return this.cached ? this.cachedUseJavaSrcPaths : this.store.getBoolean(USE_JAVA_SRC_PATHS);
    }

    /**
     * @return the custom source paths, in order; changes are stored by save
     */
    public List<IClasspathEntry> getSourcePaths()
    {
        return this.sourcePaths;
    }

    /**
     * @return the default output folder, or the Java project's output folder if none is stored
     */
    public IPath getDefaultOutput()
    {
        if (this.cached)
        {
            return this.cachedDefaultOutput;
        }
        String value = this.store.getString(DEFAULT_OUTPUT);
        if (value.length() > 0)
        {
            return new Path(value);
        }
        try
        {
            return JavaCore.create(this.project).getOutputLocation();
        }
        catch (final JavaModelException e)
        {
            return null;
        }
    }

    /**
     * Stores the path under the given key; a null path removes the value.
     */
    public void setPrefFromPath(final String key, final IPath path)
    {
        this.store.setValue(key, (path == null) ? "" : path.toString()); //$NON-NLS-1$
    }

    /**
     * Reads the stored source paths again, unless the values are cached.
     */
    public void ensurePrefsNode()
    {
        if (this.cached)
        {
            return;
        }
        this.sourcePaths.clear();
        for (String line : this.store.getString(SOURCE_PATHS).split(ENTRY_SEPARATOR))
        {
            if (line.length() > 0)
            {
                String[] parts = line.split(OUTPUT_SEPARATOR);
                IPath output = (parts.length > 1) ? new Path(parts[1]) : null;
                this.sourcePaths.add(JavaCore.newSourceEntry(new Path(parts[0]), new IPath[0], output));
            }
        }
    }

    /**
     * @see com.bea.workshop.common.builder.core.IBuilderPrefs#cachePrefs()
     */
    public void cachePrefs()
    {
        this.cachedUseJavaSrcPaths = useJavaSrcPaths();
        this.cachedDefaultOutput = getDefaultOutput();
        this.cached = true;
    }

    /**
     * @see com.bea.workshop.common.builder.core.IBuilderPrefs#save()
     */
    public boolean save()
    {
        StringBuilder value = new StringBuilder();
        for (IClasspathEntry entry : this.sourcePaths)
        {
            value.append(entry.getPath());
            if (entry.getOutputLocation() != null)
            {
                value.append(OUTPUT_SEPARATOR).append(entry.getOutputLocation());
            }
            value.append(ENTRY_SEPARATOR);
        }
        this.store.setValue(SOURCE_PATHS, value.toString());
        try
        {
            this.store.save();
            return true;
        }
        catch (final IOException e)
        {
            LoggingService.logException(BuilderUIPlugin.getDefault(), e,
                    BuilderUIPlugin.getResourceString("error-saving-prefs")); //$NON-NLS-1$
            return false;
        }
    }
}
