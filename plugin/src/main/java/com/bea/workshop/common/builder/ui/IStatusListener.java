package com.bea.workshop.common.builder.ui;

import org.eclipse.core.runtime.IStatus;

/**
 * A null control id means re-evaluate without storing a status.
 */
public interface IStatusListener
{
    /**
     * Notify clients that the status of a control has changed.
     * 
     * @param controlId the control identifier
     * @param status the new status
     * 
     * @return true if everything is ok overall
     */
    boolean statusChanged(String controlId, IStatus status);
}
