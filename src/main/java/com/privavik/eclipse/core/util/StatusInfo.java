package com.privavik.eclipse.core.util;

import org.eclipse.core.runtime.Status;

/**
 * A status of this plug-in with a severity, message and code.
 */
public class StatusInfo extends Status {

    public StatusInfo(int severity, String message, int code) {
        super(severity, "com.privavik.eclipse.core", code, message, null); //$NON-NLS-1$
    }
}
