package com.privavik.eclipse.core.ui.util;

import com.privavik.eclipse.core.ViperCore;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * A job whose work runs later on the UI thread. Whatever the work throws is logged, not passed
 * on to the display's event loop.
 */
public abstract class SafeUIJob extends Job {

    public SafeUIJob(String name) {
        super(name);
    }

    /** Posts the work to the UI thread and returns at once. */
    protected IStatus run(final IProgressMonitor monitor) {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                try {
                    runSafelyInUIThread(monitor);
                } catch (Exception e) {
                    ViperCore.getDefault().log("UI job \"" + getName() + "\" failed", e); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        });
        return Status.OK_STATUS;
    }

    /** The work; runs on the UI thread. */
    protected abstract IStatus runSafelyInUIThread(IProgressMonitor monitor);
}
