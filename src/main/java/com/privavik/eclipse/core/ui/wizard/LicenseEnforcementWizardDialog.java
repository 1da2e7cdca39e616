/*
 * A wizard dialog for licence wizards that only passes its parent shell and wizard on to
 * WizardDialog.
 */
package com.privavik.eclipse.core.ui.wizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog that shows a licence wizard.
 */
public class LicenseEnforcementWizardDialog extends WizardDialog {

	public LicenseEnforcementWizardDialog(Shell parentShell, IWizard wizard) {
		super(parentShell, wizard);
	}
}
