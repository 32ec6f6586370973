package com.bea.workshop.common.util.logging;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Writes errors to a plug-in's log.
 */
public final class LoggingService
{
    private LoggingService()
    {
    }

    /**
     * Writes the exception with the message as an error to the plug-in's log.
     */
    public static void logException(final Plugin plugin, final Throwable t, final String message)
    {
        plugin.getLog().log(new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(),
                message, t));
    }

    /**
     * A status that can also be written to the log of its plug-in when it is made.
     */
    public static class WlwStatus extends Status
    {
        /**
         * @param log true to write this status to the plug-in's log now
         */
        public WlwStatus(final int severity, final String pluginId, final int code,
                final String message, final Throwable exception, final boolean log)
        {
            super(severity, pluginId, code, message, exception);
            if (log)
            {
                Platform.getLog(LoggingService.class).log(this);
            }
        }
    }
}
