package com.bea.workshop.common.util.jdt;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaCore;

/**
 * Java project helpers.
 */
public final class JavaProjectUtil
{
    private JavaProjectUtil()
    {
    }

    /**
     * @return true if the project is open and has the Java nature
     */
    public static boolean isJavaProject(final IProject project)
    {
        try
        {
            return project.hasNature(JavaCore.NATURE_ID);
        }
        catch (final CoreException e)
        {
            return false;
        }
    }
}
