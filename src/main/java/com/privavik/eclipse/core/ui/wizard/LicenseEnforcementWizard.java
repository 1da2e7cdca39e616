package com.privavik.eclipse.core.ui.wizard;

import org.eclipse.jface.wizard.Wizard;

/**
 * Base of the wizards that enter or change licence data. Such wizards finish their work through
 * getContainer().run(...), so they ask for a progress monitor.
 */
public abstract class LicenseEnforcementWizard extends Wizard {

	public LicenseEnforcementWizard() {
		super();
		setNeedsProgressMonitor(true);
	}
}
