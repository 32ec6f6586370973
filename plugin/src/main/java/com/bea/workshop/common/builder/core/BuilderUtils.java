package com.bea.workshop.common.builder.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads and changes the builders in a project's build spec.
 */
public final class BuilderUtils
{
    private BuilderUtils()
    {
    }

    /**
     * @return true if the project's build spec has a command for the builder
     */
    public static boolean hasBuilder(final IProject project, final String builderId)
            throws CoreException
    {
        for (ICommand command : project.getDescription().getBuildSpec())
        {
            if (command.getBuilderName().equals(builderId))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the builder to the project's build spec unless it is there already.
     */
    public static void addBuilder(final IProject project, final String builderId,
            final IProgressMonitor monitor) throws CoreException
    {
        if (hasBuilder(project, builderId))
        {
            return;
        }
        IProjectDescription description = project.getDescription();
        List<ICommand> commands = new ArrayList<ICommand>(Arrays.asList(description.getBuildSpec()));
        ICommand command = description.newCommand();
        command.setBuilderName(builderId);
        commands.add(command);
        description.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
        project.setDescription(description, monitor);
    }

    /**
     * Removes the builder's commands from the project's build spec.
     */
    public static void removeBuilder(final IProject project, final String builderId,
            final IProgressMonitor monitor) throws CoreException
    {
        IProjectDescription description = project.getDescription();
        List<ICommand> commands = new ArrayList<ICommand>();
        for (ICommand command : description.getBuildSpec())
        {
            if (!command.getBuilderName().equals(builderId))
            {
                commands.add(command);
            }
        }
        description.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
        project.setDescription(description, monitor);
    }
}
