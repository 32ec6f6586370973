package com.bea.workshop.common.builder.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.internal.ui.dialogs.StatusUtil;
import org.eclipse.jface.dialogs.DialogPage;

/**
 * Keeps the latest status for each control and shows one of them on the page's status line.
 */
public class StatusListener implements IStatusListener
{
    private DialogPage fPage;
    /**
     * HashMap iteration order is unspecified, so which warning or status comes "first" is
     * arbitrary.
     */
    private Map<String, IStatus> codeToStatus = new HashMap<String, IStatus>();

    public StatusListener(final DialogPage page)
    {
        this.fPage = page;
    }

    /**
     * Find the status to display based on the current status of all controls.
     * 
     * @return true if no errors exist, false otherwise
     */
    public boolean currentStatus()
    {
        IStatus statusToDisplay = null;
        boolean error = false;
        boolean multiple_errors = false;

        // go through the map and find an error, or the first warning
        for (IStatus s : this.codeToStatus.values())
        {
            // The loop stops at the second error; only the first error found is shown.
            if (s.matches(IStatus.ERROR))
            {
                if (error)
                {
                    // more than one error
                    multiple_errors = true;
                    break;
                }
                else
                {
                    error = true;
                    statusToDisplay = s;
                }
            }
            else if (s.matches(IStatus.WARNING))
            {
                if (statusToDisplay == null)
                {
                    // it's a warning when there were none previously
                    // so keep track of it
                    statusToDisplay = s;
                }
            }
        }

        // didn't find anything wrong
        if ((statusToDisplay == null) && (this.codeToStatus.size() > 0))
        {
            // just show the first status that we find
            statusToDisplay = this.codeToStatus.values().iterator().next();
        }

        if (multiple_errors)
        {
            // add a multiple errors tag on...
            StringBuffer sb = new StringBuffer(statusToDisplay.getMessage());
            // The message becomes the first error's message, then ", ", then the multiple-errors
            // text.
            sb.append(", ").append( //$NON-NLS-1$
                    BuilderUIPlugin.getResourceString("multiple-errors")); //$NON-NLS-1$
            statusToDisplay = new Status(statusToDisplay.getSeverity(),
                    statusToDisplay.getPlugin(), statusToDisplay.getCode(), sb
                            .toString(), statusToDisplay.getException());
        }

        // With an empty map nothing is applied, and the status line keeps whatever it showed
        // before.
        if (statusToDisplay != null)
        {
            StatusUtil.applyToStatusLine(this.fPage, statusToDisplay);
        }

        // Only errors make the result false; warnings count as OK.
        return !error;
    }

    /**
     * Store the given status under the given control key.
     * 
     * @param controlId the control identifier
     * @param status the new status
     */
    protected void storeStatus(final String controlId, final IStatus status)
    {
        // A null id is ignored, so statusChanged(null, s) only re-evaluates the stored statuses.
        if (controlId != null)
        {
            // A later status replaces the earlier one for the same control. Entries are never
            // removed, so an error stays until that control reports again.
            this.codeToStatus.put(controlId, status);
        }
    }

    /**
     * Notify clients that the status of a control has changed.
     * 
     * @param controlId the control identifier
     * @param status the new status
     * 
     * @return true if everything is ok overall
     */
    public boolean statusChanged(final String controlId, final IStatus status)
    {
        storeStatus(controlId, status);
        return currentStatus();
    }
}
