/*
 * Dialog that walks a user through starting a trial in four modes: an intro, an optional or
 * mandatory registration form, and a "preparing" screen. Each mode picks its texts, links, primary
 * button and body, and validation allows progress only when the form is filled in. Pressing the
 * primary button closes the current dialog and opens a new one in the next mode. The registration
 * values are handed to that new preparing dialog, which submits them when its contents are built,
 * waits a random delay and then opens a thanks page.
 */
package com.privavik.eclipse.core;

import com.privavik.eclipse.core.activation.ProductRegistrar;
import com.privavik.eclipse.core.portability.wizard.ComboDialogField;
import com.privavik.eclipse.core.portability.wizard.DialogField;
import com.privavik.eclipse.core.portability.wizard.IDialogFieldListener;
import com.privavik.eclipse.core.portability.wizard.SimpleStringDialogField;
import com.privavik.eclipse.core.util.PlatformUIUtil;

import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PrivavikTrialDialog extends PrivavikProductExpirationDialog2
		implements IDialogFieldListener {
	/**
	 * Set only in NEW_TRIAL mode, and only shown in that mode's details area.
	 */
	private String licenseMessage;
	private ComboDialogField sourceField;
	private ComboDialogField technologyField;
	private SimpleStringDialogField emailField;
	/**
	 * Copied in by setRegistrationDetails on a preparing-mode dialog; stays null in dialogs built
	 * any other way.
	 */
	private String email;
	private String technology;
	private String source;
	/**
	 * True when the preparing dialog came from the optional registration form; it adds a Cancel
	 * link there.
	 */
	private boolean fromRegistration;
	/**
	 * Entry 0 is a placeholder that validate rejects, so the user must pick a later entry.
	 */
	private static final String[] TECHNOLOGIES = new String[] {
			"(choose technology)", "Java EE", "Maven", "Spring",
			"Persistence", "Mobile", "Web Services", "Other" };
	private static final String[] SOURCES = new String[] { "(choose source)",
			"Friend", "Google", "Blog", "Twitter", "Team Standard", "Other" };

	public PrivavikTrialDialog(Shell parentShell,
			LicenseDialogMode dialogMode) {
		super(parentShell, dialogMode);
	}

	/**
	 * Fills the title and message texts from the mode; any other mode leaves the inherited values
	 * untouched.
	 */
	protected void setShellTitleMessage() {
		switch (mode) {
		case NEW_TRIAL:
			title = "Ready to kick the tires?";
			messageLine1 = "Are you ready to start your 30-day trial of MyEclipse?";
			messageLine2 = "Here at Acme Tools we're very proud of our software and we know you'll find it a great fit for your development. With over 16,000 companies and 70% of the Fortune 500 using MyEclipse, you've come to the right place.";
			messageLine3 = "If you have any questions, go to Help > MyEclipse Online for assistance!";
			licenseMessage = "Already one of our proud customers? Click below to enter your license.";
			break;
		case NEW_TRIAL_REGISTRATION:
			title = "Awesome, let's get going!";
			messageLine1 = "We just need three quick things from you to register and start your 30 day trial. You can use MyEclipse for up to 7 days without registering.";
			messageLine2 = "By giving us your email, we'll send you the MyEclipse Quick Reference guide! We'll follow that with periodic updates. You can unsubscribe at any time.";
			break;
		case NEW_TRIAL_REGISTRATION_MANDATORY:
			title = "Registration is now mandatory";
			messageLine1 = "We just need three quick things from you to register and continue your trial.";
			messageLine2 = "By giving us your email, we'll send you the MyEclipse Quick Reference guide! We'll follow that with periodic updates. You can unsubscribe at any time.";
			break;
		case NEW_TRIAL_PREPARE:
			title = "Preparing your trial...";
			messageLine1 = "We're getting everything up and going for you! Just give us a moment, and then you'll see why MyEclipse is the preferred full-spectrum IDE.";
			messageLine2 = "While you wait, did you know you can find out more at ide.vendor.example?";
			break;
		default:
			break;
		}
	}

	/**
	 * Must be called before open(), because createContents submits these values during opening.
	 */
	private void setRegistrationDetails(String email, String technology,
			String source, boolean fromRegistration) {
		this.email = email;
		this.technology = technology;
		this.source = source;
		this.fromRegistration = fromRegistration;
	}

	/**
	 * Counts each control it adds and sets the grid to one more column than that, e.g. NEW_TRIAL
	 * adds three controls and gets four columns.
	 */
	protected void createLinks(Composite container) {
		int cols = 0;
		if (mode == LicenseDialogMode.NEW_TRIAL) {
			createSpacer(container);
			cols++;
			createUpdateLicenseLink(container);
			cols++;
			createHyperlink(container, "Buy Now", BUYNOW_IDX);
			cols++;
		} else if (mode == LicenseDialogMode.NEW_TRIAL_REGISTRATION) {
			createHyperlink(container, "Back", BACK_IDX);
			cols++;
			createSpacer(container);
			cols++;
			createHyperlink(container, "Register Later", LATER_IDX);
			cols++;
		} else if (mode == LicenseDialogMode.NEW_TRIAL_REGISTRATION_MANDATORY) {
			createQuitLink(container);
			cols++;
			createSpacer(container);
			cols++;
			createUpdateLicenseLink(container);
			cols++;
		} else {
			if (fromRegistration) {
				createContinueLink(container, "Cancel");
				cols++;
			}
			createSpacer(container);
			cols++;
			createHyperlink(container, "Learn More",
					"https://www.vendor.example/go/ide-buy-now");
			cols++;
		}

		((GridLayout) container.getLayout()).numColumns = cols + 1;
	}

	/**
	 * Returns the primary button's label and id, or null when the mode has no primary button.
	 */
	protected Object[] getPrimaryButtonDetails() {
		if ((mode == LicenseDialogMode.NEW_TRIAL)
				|| (mode == LicenseDialogMode.NEW_TRIAL_REGISTRATION)
				|| (mode == LicenseDialogMode.NEW_TRIAL_REGISTRATION_MANDATORY)) {
			return new Object[] { "Start Trial", START_TRIAL_IDX };
		}
		if (mode == LicenseDialogMode.NEW_TRIAL_PREPARE) {
			return new Object[] { "Working...", 0 };
		}
		return null;
	}

	protected boolean canHandleShellCloseEvent() {
		return false;
	}

	/**
	 * Registration modes build a two-column grid for the email field and two combos; both combos
	 * report changes back to this dialog through dialogFieldChanged.
	 */
	protected void createDetailsArea(Composite container) {
		if (mode == LicenseDialogMode.NEW_TRIAL) {
			createWrappedLabel(container).setText(messageLine1);
			createWrappedLabel(container).setText(messageLine2);
			createWrappedLabel(container).setText(messageLine3);
			Label license = createWrappedLabel(container);
			license.setText(licenseMessage);
			addVerticalSpacing(license);
		} else if ((mode == LicenseDialogMode.NEW_TRIAL_REGISTRATION)
				|| (mode == LicenseDialogMode.NEW_TRIAL_REGISTRATION_MANDATORY)) {
			createWrappedLabel(container).setText(messageLine1);
			Composite detailsContainer = createGridLayoutComposite(container, 2);
			detailsContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			((GridLayout) detailsContainer.getLayout()).verticalSpacing = VERTICAL_SPACING;
			emailField = createEmailDF(detailsContainer, -1);
			technologyField = createCombo(detailsContainer, "Top technology:",
					TECHNOLOGIES);
			technologyField.setDialogFieldListener(this);
			sourceField = createCombo(detailsContainer, "How you found us:",
					SOURCES);
			sourceField.setDialogFieldListener(this);
			createWrappedLabel(container).setText(messageLine2);
		} else {
			createWrappedLabel(container).setText(messageLine1);
			ProgressIndicator progressIndicator = new ProgressIndicator(
					container, SWT.NONE);
			progressIndicator.beginAnimatedTask();
			progressIndicator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			createWrappedLabel(container).setText(messageLine2);
		}
	}

	/**
	 * Runs the field-change handling once with no field, so the initial state reflects the
	 * still-empty form.
	 */
	protected Control createContents(Composite parent) {
		Control control = super.createContents(parent);
		dialogFieldChanged(null);
		if (mode == LicenseDialogMode.NEW_TRIAL_PREPARE) {
			// Only the preparing dialog submits, using values copied from the form dialog that
			// opened it.
			ProductRegistrar.doTrialRegistration(email, technology, source);
			// keep the "preparing" dialog up for a random 9 to 15 seconds
			int delay = (int) (9 + Math.round(Math.random() * 6));
			new DelayJob(delay).schedule();
		}
		return control;
	}

	/**
	 * Runs the inherited completion step first, then opens the thanks page for the submitted
	 * email.
	 */
	protected void delayComplete() {
		super.delayComplete();
		LicenseUtil.openThanksPage(LicenseUtil.ThanksAction.TRIALREG, email);
	}

	/**
	 * In registration modes, true only if the trimmed email matches the pattern and neither combo
	 * is still on its placeholder entry. The preparing mode is never valid, and other modes always
	 * are.
	 */
	protected boolean validate(DialogField field) {
		boolean ok = true;
		if ((mode == LicenseDialogMode.NEW_TRIAL_REGISTRATION)
				|| (mode == LicenseDialogMode.NEW_TRIAL_REGISTRATION_MANDATORY)) {
			ok = (ProductRegistrar.EMAIL_PATTERN.matcher(
					emailField.getText().trim()).matches())
					&& (technologyField.getSelectionIndex() != 0)
					&& (sourceField.getSelectionIndex() != 0);
		} else if (mode == LicenseDialogMode.NEW_TRIAL_PREPARE) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Each branch closes this dialog before opening the next one, so only one trial dialog stays
	 * open. The inherited handler then runs for every id, including ids this switch ignores.
	 */
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		case QUIT_IDX:
			ViperCore.getDefault().shutdownProduct(true, getParentShell(),
					"Trial Registration Required");
			close();
			break;
		case BACK_IDX:
			close();
			// Back always returns to the intro, even from the mandatory form.
			openDialog(LicenseDialogMode.NEW_TRIAL);
			break;
		case START_TRIAL_IDX:
			close();
			if (mode == LicenseDialogMode.NEW_TRIAL) {
				openDialog(LicenseDialogMode.NEW_TRIAL_REGISTRATION);
			} else {
				// Only registration modes go on to the preparing dialog; other modes just leave
				// the switch.
				if ((mode != LicenseDialogMode.NEW_TRIAL_REGISTRATION)
						&& (mode != LicenseDialogMode.NEW_TRIAL_REGISTRATION_MANDATORY)) {
					break;
				}
				PrivavikTrialDialog dialog = new PrivavikTrialDialog(PlatformUIUtil.getActiveShell(),
						LicenseDialogMode.NEW_TRIAL_PREPARE);
				dialog.setRegistrationDetails(emailField.getText().trim(),
						technologyField.getText(), sourceField.getText(),
						mode == LicenseDialogMode.NEW_TRIAL_REGISTRATION);
				dialog.open();
			}

			break;
		default:
			break;
		}

		super.buttonPressed(buttonId);
	}

	protected boolean isLicenseOK() {
		// A license counts as acceptable once the core no longer reports it as a trial.
		return !ViperCore.getDefault().isLicenseTrial();
	}

	/**
	 * Each mode change opens a fresh dialog on the currently active shell.
	 */
	private void openDialog(
			LicenseDialogMode newMode) {
		new PrivavikTrialDialog(PlatformUIUtil.getActiveShell(), newMode)
				.open();
	}
}
