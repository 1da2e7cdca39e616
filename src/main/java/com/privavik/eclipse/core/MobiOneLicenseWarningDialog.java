package com.privavik.eclipse.core;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Licence warning of the mobile product variant: "Continue" (0) or "Update License" (1), where open()
 * returning 1 means the user wants to update the licence.
 */
public class MobiOneLicenseWarningDialog extends LicenseWarningDialog {

	public MobiOneLicenseWarningDialog(Shell parentShell, String title, String message) {
		super(parentShell, title, null, message, MessageDialog.WARNING,
				new String[] { "Continue", "Update License" }, 0, 0, null);
	}
}
