package com.privavik.eclipse.core.ui.dialog;

import org.eclipse.swt.widgets.Display;

/**
 * Runs internalRun on the UI thread, waits for it and hands back its value.
 */
public abstract class UISyncedRunnable {

    protected abstract Object internalRun();

    /** Runs internalRun through Display.syncExec, which runs it at once on the UI thread. */
    public Object run() {
        final Object[] result = new Object[1];
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                result[0] = internalRun();
            }
        });
        return result[0];
    }
}
