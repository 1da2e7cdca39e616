package com.privavik.eclipse.core.ui.dialog;

import org.eclipse.swt.widgets.Display;

/**
 * Runs internalRun on the UI thread, waits for it and hands back its value.
 */
public abstract class UISyncedRunnable {

    protected abstract Object internalRun();

    /** Runs internalRun directly on the UI thread, else through Display.syncExec. */
    public Object run() {
        Display display = Display.getDefault();
        if (display.getThread() == Thread.currentThread()) {
            return internalRun();
        }
        final Object[] result = new Object[1];
        display.syncExec(new Runnable() {
            public void run() {
                result[0] = internalRun();
            }
        });
        return result[0];
    }
}
