package com.bea.workshop.common.builder.core;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;

/**
 * Adds, updates and removes one builder on a project, and cleans what it produced.
 */
public class BuilderEnabler
{
    private final String builderId;

    /**
     * @param builderId the id of the builder this enabler stands for
     */
    public BuilderEnabler(final String builderId)
    {
        this.builderId = builderId;
    }

    /**
     * Makes sure the builder is in the project's build spec.
     */
    public void updateBuilder(final IProject project, final IBuilderPrefs oldPrefs,
            final IBuilderPrefs newPrefs, final IProgressMonitor monitor) throws CoreException
    {
        BuilderUtils.addBuilder(project, this.builderId, monitor);
    }

    /**
     * Removes the builder from the project's build spec.
     */
    public void removeBuilder(final IProject project, final IBuilderPrefs oldPrefs,
            final IProgressMonitor monitor) throws CoreException
    {
        BuilderUtils.removeBuilder(project, this.builderId, monitor);
    }

    /**
     * Deletes the derived resources in the old default output folder and in the old source
     * paths' own output folders.
     */
    public void cleanOldData(final IBuilderPrefs oldPrefs, final IProgressMonitor monitor)
            throws CoreException
    {
        if (oldPrefs instanceof BuilderPathPrefs)
        {
            BuilderPathPrefs prefs = (BuilderPathPrefs) oldPrefs;
            deleteDerived(prefs.getDefaultOutput(), monitor);
            for (IClasspathEntry entry : prefs.getSourcePaths())
            {
                deleteDerived(entry.getOutputLocation(), monitor);
            }
        }
    }

    private void deleteDerived(final IPath folder, final IProgressMonitor monitor)
            throws CoreException
    {
        IResource resource = (folder == null) ? null
                : ResourcesPlugin.getWorkspace().getRoot().findMember(folder);
        if (resource instanceof IContainer)
        {
            for (IResource member : ((IContainer) resource).members())
            {
                if (member.isDerived())
                {
                    member.delete(true, monitor);
                }
                else
                {
                    deleteDerived(member.getFullPath(), monitor);
                }
            }
        }
    }
}
