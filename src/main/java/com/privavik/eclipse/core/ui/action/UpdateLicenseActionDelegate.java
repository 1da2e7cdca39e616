/*
 * Workbench action that opens the licence dialog, with the shell of the window handed to init as
 * its parent.
 */
package com.privavik.eclipse.core.ui.action;

import com.privavik.eclipse.core.ui.wizard.UpdateLicenseDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * The "Update License" action: opens the licence dialog.
 */
public class UpdateLicenseActionDelegate implements IWorkbenchWindowActionDelegate {

    /**
     * Set by init; while it is still null, run gives the dialog a null parent shell.
     */
    private IWorkbenchWindow window;

    public static void openLicenseDialog(Shell shell) {
        new UpdateLicenseDialog(shell).open();
    }

    public void run(IAction action) {
        openLicenseDialog(window == null ? null : window.getShell());
    }

    public void init(IWorkbenchWindow window) {
        this.window = window;
    }

    /**
     * The selection is ignored; the action works the same whatever is selected.
     */
    public void selectionChanged(IAction action, ISelection selection) {
    }

    public void dispose() {
    }
}
