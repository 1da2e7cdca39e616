package com.privavik.eclipse.core.util;

import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Helpers for the user interface thread.
 */
public class PlatformUIUtil {

    /** Returns the active shell, or the first visible one; may be called from any thread. */
    public static Shell getActiveShell() {
        final Display display = Display.getDefault();
        final Shell[] shell = new Shell[1];
        display.syncExec(new Runnable() {
            public void run() {
                shell[0] = display.getActiveShell();
                for (Shell s : display.getShells()) {
                    if (shell[0] == null && s.isVisible()) {
                        shell[0] = s;
                    }
                }
            }
        });
        return shell[0];
    }

    /** Opens the URL in the system browser; returns false when none opens. */
    public static boolean openLink(String url) {
        return url != null && Program.launch(url);
    }

    /** Runs the runnable later on the user interface thread. */
    public static void postOnDisplayQueue(Runnable runnable) {
        Display.getDefault().asyncExec(runnable);
    }
}
