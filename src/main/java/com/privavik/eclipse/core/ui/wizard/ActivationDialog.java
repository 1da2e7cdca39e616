/*
 * Runs license activation as a chain of modal dialogs, with one ActivationDialog per step, each
 * built for a single ActivationDialogMode. setShellTitleMessage picks the texts for the mode.
 * createDetailsArea, createLinks and getPrimaryButtonDetails build the body, link row and main
 * button from those texts. buttonPressed usually closes the current dialog and opens a new one for
 * the next or previous mode. State moves forward only through parentDialog (the option chosen on
 * the options step) and setEnteredCode (a manually entered code). In ACTIVATION_IN_PROGRESS mode a
 * DelayJob runs the activation, and delayComplete installs the code and opens a success or failure
 * dialog.
 */
package com.privavik.eclipse.core.ui.wizard;

import com.privavik.eclipse.core.ActivationValidator;
import com.privavik.eclipse.core.PrivavikCoreLicenseDialog;
import com.privavik.eclipse.core.LicenseUtil;
import com.privavik.eclipse.core.ViperCore;
import com.privavik.eclipse.core.activation.ProductActivator;
import com.privavik.eclipse.core.activation.ProductRegistrar;
import com.privavik.eclipse.core.gsdc.GSDCController;
import com.privavik.eclipse.core.portability.wizard.DialogField;
import com.privavik.eclipse.core.portability.wizard.SimpleStringDialogField;
import com.privavik.eclipse.core.ui.util.MultilineTextDialogField;
import com.privavik.eclipse.core.ui.wizard.dialogfield.MESelectionButtonDialogFieldGroup;
import com.privavik.eclipse.core.util.PlatformUIUtil;
import com.privavik.eclipse.core.util.PlatformUtil;

import java.awt.Desktop;
import java.net.URI;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.e4.ui.css.swt.dom.WidgetElement;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;

@SuppressWarnings("restriction")
public class ActivationDialog extends PrivavikCoreLicenseDialog {

	/**
	 * Each value fixes the texts, detail area, links and primary button of one dialog. A dialog
	 * never changes its mode after construction; moving on means opening a new instance with
	 * another value.
	 */
	public enum ActivationDialogMode {
		ACTIVATION_OPTIONS,
		ACTIVATION_REGISTRATION,
		WEB_ACTIVATION,
		MANUAL_ACTIVATION,
		ACTIVATION_SUCCESS,
		ACTIVATION_FAILED,
		ACTIVATION_FAILED_COUNTERFEIT,
		ACTIVATION_FAILED_TOOMANY,
		ACTIVATION_IN_PROGRESS
	}
	
	/**
	 * These IDs must stay distinct from CONT_IDX, QUIT_IDX, BACK_IDX and LATER_IDX, which
	 * buttonPressed handles as separate cases.
	 */
	private static final int PRIMARY_BUTTON_ID = 24;
	private static final int ENTER_CODE_BUTTON_ID = 26;
	private static final int SETUP_NETWORK_BUTTON_ID = 28;
	private static final int CANCEL_BUTTON_ID = 30;
	private static final int SKIP_EMAIL_BUTTON_ID = 32;
	private static final int RESTART_BUTTON_ID = 34;
	private static final int CONTACT_SALES_BUTTON_ID = 36;
	private static final int COPY_BUTTON_ID = 38;
	
	private static final String MYECLIPSE_URL = "https://ide-home.example";
	private static final String FEEDBACK_URL = "http://feedback.vendor.example";
	private static final String BUY_NOW_URL = "https://www.vendor.example/go/buy-now";

	/**
	 * Set once in the constructor; every switch in the class reads it, so a dialog shows exactly
	 * one step.
	 */
	private ActivationDialogMode mode;
	
	/**
	 * Filled by setShellTitleMessage and read by the create*Area methods; a mode that sets none of
	 * the three leaves them null.
	 */
	private String message;
	private String secondaryMessage;
	private String tertiaryMessage;
	private Label validationLabel;
	private MultilineTextDialogField codeField;
	private String enteredCode;
	private DelayJob delayJob;
	private SimpleStringDialogField emailField;
	/**
	 * Set only by createNextDialog, so it is null for dialogs opened through openBackDialog or
	 * delayComplete. The registration step reads selectedOption from it to learn which activation
	 * route was picked before the email was asked for.
	 */
	private ActivationDialog parentDialog;
	private MESelectionButtonDialogFieldGroup selectionGroup;
	/**
	 * Copied from the radio group on each validate call in ACTIVATION_OPTIONS mode, so it outlives
	 * the closed options dialog for the registration step to read.
	 */
	private int selectedOption;
	/**
	 * A negative value means the activation window has elapsed; this switches the failure text,
	 * swaps Activate Later for Quit and blocks closing the shell.
	 */
	private int graceDaysLeft;
	private boolean sdcActive;
	
	/**
	 * Grace days and whether GSDCController is active are read once here, so each step reflects
	 * the state at the moment that dialog was created.
	 */
	public ActivationDialog(Shell shell, ActivationDialogMode mode) {
		super(shell);
		this.mode = mode;
		setShellStyle(getShellStyle() | SWT.NO_TRIM);
		graceDaysLeft = LicenseUtil.getActivationGracePeriodDaysLeft();
		sdcActive = GSDCController.getInstance().isActive();		
	}
	
	@Override
	protected void setShellTitleMessage() {
		switch (mode) {
		case ACTIVATION_OPTIONS:
			this.title = "Activate your license";
			this.message =
				"Activation of your license is required within 5 days of enabling your license key. " +
				"How would you like to activate your license?";
			break;
		case ACTIVATION_REGISTRATION:
			this.title = "Finalize license activation";
			this.message =
				"Before we complete your activation, provide your Email address to complete your " +
				"license registration at the same time.";
			this.secondaryMessage =
				"Registering gives you access to discounts and important information. We will never share " +
				"your details. You can unsubscribe at any time.";
			break;
		case WEB_ACTIVATION:
			this.title = "Retrieve your activation code";
			// With the controller active, the URL points at its server, and the copied text also
			// carries the license code and system ID (see getCopyText).
			if (! sdcActive) {
				this.message =
					"To retrieve your activation code from a browser, click Open in Browser below or copy the URL " +
					"below and paste manually into a browser.";
			}else {
				this.message = 
						"To manually activate this secure version of MyEclipse, you must access the following URL from a " +
						"machine that has connectivity to the SDC server, with the following details:";
			}
			// The same text that Copy places on the clipboard, so what the user sees and what they
			// paste match.
			this.secondaryMessage = getCopyText();
			this.tertiaryMessage =
				"After you have retrieved your activation code from your browser, click Enter Code to complete manual activation.";
			break;
		case MANUAL_ACTIVATION:
			this.title = "Enter your activation code";
			break;
		case ACTIVATION_SUCCESS:
			this.title = "Activation successful!";
			this.message =
				"Congratulations, your license has been fully activated. You can now continue to take advantage " +
				"of the many features that MyEclipse provides.";
			this.secondaryMessage = "Looking for some inspiration on what to do next?";
			this.tertiaryMessage =
				"Check out ide-home.example where you can find tutorials and videos, and get involved in our community forums.";
			break;
		case ACTIVATION_FAILED:
			this.title = "Activation has failed";
			this.message = "Oh no! Activation could not be completed at this time.";
			this.secondaryMessage =
				"Do you have network issues perhaps disrupting activation of your license? If you need a proxy, click below to set up your network.";
			// Zero still counts as remaining time. For example, 1 gives "1 day", and 0 or 3 give
			// "0 days" or "3 days". Only a negative count picks the elapsed-window text below.
			if (graceDaysLeft >= 0) {
				String days = graceDaysLeft + (graceDaysLeft == 1 ? " day" : " days");
				this.tertiaryMessage =
					MessageFormat.format(
							"If you are unable to establish network connectivity, you have {0} remaining to complete activation, " +
							"after which MyEclipse will be unusable until completed.", days);
			}else {
				this.tertiaryMessage =
						"If you are unable to establish network connectivity at this time, you will no longer be able " +
						"to use MyEclipse as your 5 day activation window has elapsed";
			}
			break;
		case ACTIVATION_FAILED_COUNTERFEIT:
			this.title = "Activation has failed";
			this.message = "Oh no! Activation could not be completed at this time.";
			this.secondaryMessage =
				"The license details you have entered are either invalid or the key has been invalidated. Verify your " +
				"license details and retry.";
			this.tertiaryMessage =
				"If you are having issues entering valid license details, contact sales with information on your license, " +
				"purchasing email, and any other details you believe relevant.";
			break;
		case ACTIVATION_FAILED_TOOMANY:
			this.title = "Activation not available";
			this.message = "The activations for this license have reached the limit for excess usage.";
			this.secondaryMessage =
				"If you need additional activations under this license, contact sales below. Alternatively, you can " +
				"purchase additional licenses.";
			this.tertiaryMessage =
				"We appreciate your support of Example Corp and are always available at ide-home.example for any questions you may " +
				"have.";
			break;
		case ACTIVATION_IN_PROGRESS:
			this.title = "Activating your license...";
			this.message =
				"Thank you for being a valuable customer of MyEclipse! We're so proud that you and 16,000 other " +
				"companies choose MyEclipse as their preferred IDE.";
			this.secondaryMessage = "While waiting, have some feedback? Share it at " + FEEDBACK_URL;
			break;
		}
	}
	
	@Override
	protected Control createContents(Composite parent) {
		// In ACTIVATION_IN_PROGRESS mode activation is started only after the contents exist, so
		// the progress area is on screen while the DelayJob runs.
		Control contents = super.createContents(parent);
		dialogFieldChanged(null);
		if (mode == ActivationDialogMode.ACTIVATION_IN_PROGRESS)
			startActivation();
		return contents;
	}
	
	@Override
	protected void createDetailsArea(Composite parent) {
		switch (mode) {
		case ACTIVATION_OPTIONS:
			createOptionsArea(parent);
			break;
		case ACTIVATION_REGISTRATION:
			createRegistrationArea(parent);
			break;
		case WEB_ACTIVATION:
			createWebActivationArea(parent);
			break;
		case MANUAL_ACTIVATION:
			createManualActivationArea(parent);
			break;
		case ACTIVATION_FAILED:
		case ACTIVATION_FAILED_COUNTERFEIT:
		case ACTIVATION_FAILED_TOOMANY:
		case ACTIVATION_SUCCESS:
			createMessagesArea(parent);
			break;
		case ACTIVATION_IN_PROGRESS:
			createProgressArea(parent);
			break;
		}
	}
	
	/**
	 * Radio buttons with empty texts go in buttonComposite, and their captions are separate
	 * wrapped labels in labelsComposite. The length of options must match the number of caption
	 * labels so each button lines up with its text.
	 */
	private void createOptionsArea(Composite parent) {
		createWrappedLabel(parent).setText(message);
		Composite mainComposite = createGridLayoutComposite(parent, 3);
		mainComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridLayout) mainComposite.getLayout()).verticalSpacing = VERTICAL_SPACING;
		Composite buttonComposite = createGridLayoutComposite(mainComposite, 2);
		Composite labelsComposite = createGridLayoutComposite(mainComposite, 1);
		String[] options;
		// Under the active controller without manual activation, only one option exists, index 0,
		// which getModeForOption maps to automatic activation.
		if (sdcActive) {
			createWrappedLabel(labelsComposite).setText("Automated activation using configured Secure Delivery Center server");
			if (GSDCController.getInstance().isManualActivationAllowed()) {
				createWrappedLabel(labelsComposite).setText("Web activation (Information for your SDC server will be provided)");
				createWrappedLabel(labelsComposite).setText("I already have an activation code - previously retrieved");
				options = new String[] { "", "", "" };
			}else {
				options = new String[] { "" };
			}
		}else {
			createWrappedLabel(labelsComposite).setText("Automated activation - requires an Internet connection");
			createWrappedLabel(labelsComposite).setText("Web activation - retrieve an activation code from a web browser");
			createWrappedLabel(labelsComposite).setText("I already have an activation code - previously retrieved");
			options = new String[] { "", "", "" };
		}
		selectionGroup =
			new MESelectionButtonDialogFieldGroup(SWT.RADIO, options, 1);
		selectionGroup.setDialogFieldListener(this);
		selectionGroup.doFillIntoGrid(buttonComposite, 2);
		// Styles every radio button, however many options were created.
		for (int i = 0; i < options.length; ++i)
			WidgetElement.setCSSClass(selectionGroup.getSelectionButton(i), "labelStyle");
	}
	

	private void createMessagesArea(Composite parent) {
		createWrappedLabel(parent).setText(message);
		createWrappedLabel(parent).setText(secondaryMessage);
		createWrappedLabel(parent).setText(tertiaryMessage);
	}
	
	private void createManualActivationArea(Composite parent) {
		createWrappedLabel(parent).setText("Enter the activation code you retrieved manually.");
		Composite codeComposite = createGridLayoutComposite(parent, 2);
		codeComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridLayout) codeComposite.getLayout()).verticalSpacing = VERTICAL_SPACING;
		// validate reads this field and writes to validationLabel, so both must be built before
		// any validation runs in MANUAL_ACTIVATION mode.
		codeField = new MultilineTextDialogField(this, SWT.BORDER | SWT.H_SCROLL | SWT.MULTI | SWT.WRAP);
		codeField.setLabelText("Activation code:");
		codeField.doFillIntoGrid(codeComposite, 2);
		WidgetElement.setCSSClass(codeField.getLabelControl(null), "labelStyle");
		GridData gd = new GridData();
		gd.verticalAlignment = GridData.VERTICAL_ALIGN_FILL;
		codeField.getLabelControl(null).setLayoutData(gd);
		// The box is sized to 80 characters by 6 lines and given the block-selection font and a
		// white background.
		configureTextField(codeField.getTextControl(null), 80, 6);
		Label validationCaptionLabel = createWrappedLabel(codeComposite);
		validationCaptionLabel.setText("Validation of code:");
		validationCaptionLabel.setLayoutData(new GridData());
		validationLabel = createWrappedLabel(codeComposite);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		validationLabel.setLayoutData(gd);
	}
	
	private void createRegistrationArea(Composite parent) {
		createWrappedLabel(parent).setText(message);
		Composite mainComposite = createGridLayoutComposite(parent, 2);
		mainComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridLayout) mainComposite.getLayout()).verticalSpacing = VERTICAL_SPACING;
		emailField = createEmailDF(mainComposite, -1);
		// Prefills a previously saved address without firing an update; a null result leaves the
		// field empty.
		String email = ProductRegistrar.getSavedEmail();
		if (email != null)
			emailField.setTextWithoutUpdate(email);
		createWrappedLabel(parent).setText(secondaryMessage);
	}
	
	
	private void createProgressArea(Composite parent) {
		createWrappedLabel(parent).setText(message);
		ProgressIndicator progress = new ProgressIndicator(parent, SWT.NONE);
		progress.beginAnimatedTask();
		progress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createWrappedLabel(parent).setText(secondaryMessage);
	}
	
	private void createWebActivationArea(Composite parent) {
		createWrappedLabel(parent).setText(this.message);
		MultilineTextDialogField urlField = new MultilineTextDialogField(this, SWT.BORDER | SWT.H_SCROLL | SWT.READ_ONLY | SWT.MULTI | SWT.WRAP);
		// One extra line of height is given when the controller is active, because the text then
		// also holds the code and system ID.
		configureTextField(urlField.getTextControl(parent), 100, sdcActive ? 6 : 5);
		urlField.setTextWithoutUpdate(this.secondaryMessage);
		createWrappedLabel(parent).setText(this.tertiaryMessage);
	}
	
	/**
	 * Width and height hints come from character counts converted with the dialog font, so the box
	 * scales with font size rather than fixed pixels.
	 */
	private void configureTextField(Text text, int chars, int lines) {
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
		gd.widthHint = convertWidthInCharsToPixels(chars);
		gd.heightHint = convertHeightInCharsToPixels(lines);
		text.setLayoutData(gd);
		text.setFont(JFaceResources.getFont("org.eclipse.ui.workbench.texteditor.blockSelectionModeFont"));
		text.setBackground(Display.getCurrent().getSystemColor( SWT.COLOR_WHITE) );
	}
	
	private String getActivationUrl() {
		// Without the controller, the URL is built from the current license code and system ID.
		// With the controller active, its manual activation URL is used instead.
		if (! sdcActive) {
			return ProductActivator.createURL(ProductActivator.WEBPAGE_URL, LicenseUtil.getCurrentLicenseCode(), LicenseUtil.getSystemId(), 
				2);
		}
		return GSDCController.getInstance().getActivationServerManualURL();
		
	}
	
	@Override
	protected void createLinks(Composite dialogModeLinksComposite) {
		// Counts the cells added in the chosen branch. For example, ACTIVATION_OPTIONS without the
		// controller adds the later/quit link, a spacer, Get Help and Setup Network, so columns
		// goes from 3 to 4.
		int columns = 0;
		// A mode not listed below adds no links and leaves columns at 0, giving a one-column
		// layout.
		if (mode == ActivationDialogMode.ACTIVATION_OPTIONS || mode == ActivationDialogMode.ACTIVATION_FAILED) {
			columns = 3;
			createQuitOrLaterLink(dialogModeLinksComposite);
			createSpacer(dialogModeLinksComposite);
			if (! sdcActive) {
				createHyperlink(dialogModeLinksComposite, "Get Help", "https://www.vendor.example/go/howtoactivate");
				columns++;
			}
			createHyperlink(dialogModeLinksComposite, "Setup Network", SETUP_NETWORK_BUTTON_ID);
		} else if (mode == ActivationDialogMode.ACTIVATION_REGISTRATION) {
			createHyperlink(dialogModeLinksComposite, "Back", BACK_IDX);
			createSpacer(dialogModeLinksComposite);
			createHyperlink(dialogModeLinksComposite, "Skip Email", SKIP_EMAIL_BUTTON_ID);
			columns = 3;
		} else if (mode == ActivationDialogMode.WEB_ACTIVATION) {
			createHyperlink(dialogModeLinksComposite, "Restart", RESTART_BUTTON_ID);
			createSpacer(dialogModeLinksComposite);
			createHyperlink(dialogModeLinksComposite, ! sdcActive ? "Copy URL" : "Copy", COPY_BUTTON_ID);
			createHyperlink(dialogModeLinksComposite, "Open in Browser", getActivationUrl());
			columns = 4;
		} else if (mode == ActivationDialogMode.MANUAL_ACTIVATION) {
			createHyperlink(dialogModeLinksComposite, "Restart", RESTART_BUTTON_ID);
			createSpacer(dialogModeLinksComposite);
			createHyperlink(dialogModeLinksComposite, "Retrieve Code", getActivationUrl());
			columns = 3;
		} else if (mode == ActivationDialogMode.ACTIVATION_SUCCESS) {
			createSpacer(dialogModeLinksComposite);
			createHyperlink(dialogModeLinksComposite, "Open Browser", MYECLIPSE_URL);
			columns = 2;
		} else if (mode == ActivationDialogMode.ACTIVATION_FAILED_TOOMANY || mode == ActivationDialogMode.ACTIVATION_FAILED_COUNTERFEIT) {
			createQuitOrLaterLink(dialogModeLinksComposite);
			createSpacer(dialogModeLinksComposite);
			createHyperlink(dialogModeLinksComposite, "Contact Sales", CONTACT_SALES_BUTTON_ID);
			columns = 3;
		} else if (mode == ActivationDialogMode.ACTIVATION_IN_PROGRESS) {
			createHyperlink(dialogModeLinksComposite, "Cancel", CANCEL_BUTTON_ID);
			createSpacer(dialogModeLinksComposite);
			createHyperlink(dialogModeLinksComposite, "Give Feedback", FEEDBACK_URL);
			columns = 3;
		} 
		
		((GridLayout) dialogModeLinksComposite.getLayout()).numColumns = columns + 1;
	}
	
	/**
	 * Once the grace period is over, the only way out is Quit, which ends the product; otherwise
	 * the dialog can simply be deferred.
	 */
	private void createQuitOrLaterLink(Composite parent) {
		if (this.graceDaysLeft < 0)
			createHyperlink(parent, "Quit", QUIT_IDX);
		else
			createHyperlink(parent, "Activate Later", LATER_IDX);
	}
	
	@Override
	protected boolean canHandleShellCloseEvent() {
		// Refusing the shell close event with an elapsed window leaves Quit and the activation
		// steps as the only exits.
		if (this.graceDaysLeft < 0)
			return false;
		return super.canHandleShellCloseEvent();
	}

	@Override
	protected Object[] getPrimaryButtonDetails() {
		// The second element is either a button ID handled in buttonPressed or, in the default
		// case, a URL string. The default covers ACTIVATION_FAILED_COUNTERFEIT and
		// ACTIVATION_FAILED_TOOMANY. ACTIVATION_FAILED reuses RESTART_BUTTON_ID, so Try Again goes
		// back to the options step.
		switch (mode) {
		case ACTIVATION_OPTIONS:
		case ACTIVATION_REGISTRATION:
		case MANUAL_ACTIVATION:
			return new Object[] { "Activate Now", PRIMARY_BUTTON_ID };
		case WEB_ACTIVATION:
			return new Object[] { "Enter Code", ENTER_CODE_BUTTON_ID };
		case ACTIVATION_IN_PROGRESS:
			return new Object[] { "Working...", 0 };
		case ACTIVATION_SUCCESS:
			return new Object[] { "Close", CONT_IDX };
		case ACTIVATION_FAILED:
			return new Object[] { "Try Again", RESTART_BUTTON_ID };
		default:
			return new Object[] { "Buy More", BUY_NOW_URL };
		}
	}
	
	/**
	 * Maps the radio index to a route: 0 is automatic activation (progress dialog), 1 is web
	 * retrieval, and any other value, negative ones included, falls to manual code entry.
	 */
	private ActivationDialogMode getModeForOption(int option) {
		switch (option) {
		case 0:
			return ActivationDialogMode.ACTIVATION_IN_PROGRESS;
		case 1:
			return ActivationDialogMode.WEB_ACTIVATION;
		default:
			return ActivationDialogMode.MANUAL_ACTIVATION;
		}
	}
	
	/**
	 * Without the controller and without a valid saved registration, the options step detours
	 * through ACTIVATION_REGISTRATION first. That step then reads the option saved on parentDialog
	 * to finish the route.
	 */
	private ActivationDialogMode getNextMode() {
		switch (mode) {
		case ACTIVATION_OPTIONS:
			if (! sdcActive && ! ProductRegistrar.registrationValid(false))
				return ActivationDialogMode.ACTIVATION_REGISTRATION;
			return getModeForOption(selectionGroup.getSelectedIndex());
		case ACTIVATION_REGISTRATION:
			return getModeForOption(parentDialog.selectedOption);
		case WEB_ACTIVATION:
			return ActivationDialogMode.MANUAL_ACTIVATION;
		case MANUAL_ACTIVATION:
			return ActivationDialogMode.ACTIVATION_IN_PROGRESS;
		case ACTIVATION_FAILED:
			return ActivationDialogMode.ACTIVATION_OPTIONS;
		}
		// Modes without a successor here (success, in-progress and the two other failure modes)
		// never reach getNextMode through buttonPressed's forward branches.
		return null;
	}
	
	/**
	 * Every mode, including Back, Restart and Cancel, returns to the options step.
	 */
	private ActivationDialogMode getBackMode() {
		switch (this.mode) {
		default:
			return ActivationDialogMode.ACTIVATION_OPTIONS;
		}
	}
	
	/**
	 * Links the new dialog back to this one so a registration step can read selectedOption after
	 * this dialog is closed.
	 */
	private ActivationDialog createNextDialog() {
		ActivationDialogMode next = getNextMode();
		ActivationDialog dialog = new ActivationDialog(getShell(), next);
		dialog.parentDialog = this;
		return dialog;
	}
	
	private void openNextDialog() {
		createNextDialog().open();
	}
	
	private void openBackDialog() {
		ActivationDialogMode back = getBackMode();
		new ActivationDialog(getShell(), back).open();
	}

	@Override
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		case PRIMARY_BUTTON_ID:
			// The current dialog is closed before the next one opens, so only one step is shown at
			// a time.
			close();
			if (mode == ActivationDialogMode.MANUAL_ACTIVATION) {
				ActivationDialog dialog = createNextDialog();
				// The code must be set before open(), because opening the progress dialog starts
				// activation, which checks enteredCode.
				dialog.setEnteredCode(codeField.getText().trim());
				dialog.open();
			}else if (mode == ActivationDialogMode.ACTIVATION_REGISTRATION) {
				// Registration is sent with the licensee, license code and trimmed email before
				// the chosen activation route continues.
				ProductRegistrar.doRegistration(
						LicenseUtil.getCurrentLicensee(),
						LicenseUtil.getCurrentLicenseCode(),
						emailField.getText().trim());
				openNextDialog();
			} else {
				openNextDialog();
			}
			break;
		case ENTER_CODE_BUTTON_ID:
			close();
			openNextDialog();
			break;
		case SETUP_NETWORK_BUTTON_ID:
			// Opens only the network preference page over the active shell and leaves this dialog
			// open.
			PreferencesUtil.createPreferenceDialogOn(PlatformUIUtil.getActiveShell(), "org.eclipse.ui.net.NetPreferences", //$NON-NLS-1$
					new String[] { "org.eclipse.ui.net.NetPreferences" }, null).open(); //$NON-NLS-1$
			break;
		case CANCEL_BUTTON_ID:
			close();
			// Cancelling the job makes the automatic job's run skip delayComplete, so no result
			// dialog appears after returning to the options step.
			if (delayJob != null)
				delayJob.cancel();
			openBackDialog();
			break;
		case SKIP_EMAIL_BUTTON_ID:
			close();
			// Skipping records a registration time and continues along the route selected on the
			// options step.
			ProductRegistrar.saveRegistrationTime(14);
			openNextDialog();
			break;
		case BACK_IDX:
		case RESTART_BUTTON_ID:
			close();
			openBackDialog();
			break;
		case COPY_BUTTON_ID:
			copyToClipboard();
			break;
		case CONTACT_SALES_BUTTON_ID:
			try {
				// Any failure to launch the mail client, including an unsupported desktop, is
				// caught and only logged.
				Desktop.getDesktop().mail(new URI("mailto:sales@vendor.example?subject=Liense%20Activation%20Issue"));
			}catch (Exception ex) {
				ViperCore.getDefault().log("Could not send email. Please mail: sales@vendor.example", IStatus.ERROR);
			}
			break;
		case CONT_IDX:
		case LATER_IDX:
			close();
			break;
		case QUIT_IDX:
			close();
			// Closes first, then lets ViperCore shut the product down with the given reason.
			ViperCore.getDefault().shutdownProductIfNeeded(true, getParentShell(), "Activation required to continue");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Without the controller this is just the URL. Otherwise it is the URL, license code and
	 * system ID, separated by blank lines.
	 */
	private String getCopyText() {
		if (! sdcActive)
			return getActivationUrl();
		return getActivationUrl() + "\n\n"
				+ "Subscription Code: " + LicenseUtil.getCurrentLicenseCode()
				+ "\n\n" + "System ID: " + LicenseUtil.getSystemId();
	}
	
	private void copyToClipboard() {
		Clipboard cb = null;
		try {
			String url = getCopyText();
			// The clipboard handle is disposed in finally even if setContents throws. Only a
			// plain-text transfer is offered.
			cb = new Clipboard(getShell().getDisplay());
			cb.setContents(new Object[] { url }, new Transfer[] { TextTransfer.getInstance() } );
		}finally {
			if (cb != null)
				cb.dispose();
		}
	}

	private void setEnteredCode(String enteredCode) {
		this.enteredCode = enteredCode;
	}

	@Override
	protected boolean validate(DialogField field) {
		// A trimmed code under 150 characters fails without calling ActivationValidator. Empty
		// input is shown as an info prompt; any other short input, for example 149 characters, is
		// shown as an error.
		if (mode == ActivationDialogMode.MANUAL_ACTIVATION) {
			String code = codeField.getText().trim();
			if (code.length() < 150) {
				if (PlatformUtil.isNullOrEmpty(code))
					setValidationStatus("Please enter an activation code", IStatus.INFO);
				else
					setValidationStatus("Activation code invalid", IStatus.ERROR);
				return false;
			}
			// Longer codes are checked against the current license code, and the validator's
			// message is shown on failure.
			IStatus status = new ActivationValidator(code, LicenseUtil.getCurrentLicenseCode()).validate();
			if (! status.isOK()) {
				setValidationStatus(status.getMessage(), IStatus.ERROR);
				return false;
			}else {
				setValidationStatus("Activation code valid", IStatus.OK);
			}
		} else if (mode == ActivationDialogMode.ACTIVATION_IN_PROGRESS) {
			// The in-progress step never validates, since activation is driven by the job rather
			// than user input.
			return false;
		} else if (mode == ActivationDialogMode.ACTIVATION_OPTIONS) {
			// Records the current radio choice each time validation runs, for use by getNextMode
			// and the registration step.
			selectedOption = selectionGroup.getSelectedIndex();
		}else if (mode == ActivationDialogMode.ACTIVATION_REGISTRATION) {
			// Registration is valid only when the trimmed email matches
			// ProductRegistrar.EMAIL_PATTERN.
			return ProductRegistrar.EMAIL_PATTERN.matcher(emailField.getText().trim()).matches();
		}
		return true;
	}
	
	private void setValidationStatus(String status, int severity) {
		this.validationLabel.setText(status);
		// ERROR maps to labelStyleError, INFO to labelStyle, and any other severity, such as OK,
		// to labelStyleOK. applyStyles then restyles the label immediately.
		String styleClass = "labelStyleOK";
		if (severity == IStatus.ERROR)
			styleClass = "labelStyleError";
		else if (severity == IStatus.INFO)
			styleClass = "labelStyle";
		WidgetElement.setCSSClass(validationLabel, styleClass);
		this.cssEngine.applyStyles(validationLabel, false);
	}
	
	private void startActivation() {
		// Random delay of 11 to 15 seconds
		int activationDelay = (int) (11 + Math.round(Math.random() * 4));
		// With a manual code, the plain DelayJob only waits; the code itself is installed in
		// delayComplete.
		if (this.enteredCode != null) {
			delayJob = new DelayJob(activationDelay);
			delayJob.schedule();
		}else {
			this.delayJob = new DelayJob(activationDelay) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					long activationStartTime = System.currentTimeMillis();
					IStatus status = ProductActivator.getDefault().doAutoActivation(LicenseUtil.getCurrentLicenseCode(), LicenseUtil.getSystemId());
					long activationFinishTime = System.currentTimeMillis();
					// Treats delay as seconds. For example, a delay of 13 with an auto-activation
					// taking 4000 ms leaves 9000 ms to sleep.
					long delayLeft = (delay * 1000) - (activationFinishTime - activationStartTime);
					// It sleeps only after a successful activation with more than one second left,
					// so a failure reports at once. An interrupt just ends the sleep early.
					if (status.isOK() && delayLeft > 1000L) {
						try {
							Thread.sleep(delayLeft);
						}catch (InterruptedException ex) {}
					}
					// A Cancel during the call or the sleep sets the monitor, so no result dialog
					// is opened after the user has left.
					if (! monitor.isCanceled())
						ActivationDialog.this.delayComplete();
					return PlatformUtil.getOKStatus();
				}
			};
			delayJob.schedule();
		}
	}
	
	@Override
	protected void delayComplete() {
		IStatus status;
		// For a manual code, the activation code extracted by ActivationValidator is installed.
		// Otherwise the outcome of the automatic request is checked, and only an OK status leads
		// to installing the code.
		if (this.enteredCode != null) {
			ActivationValidator aValidator = new ActivationValidator(this.enteredCode, LicenseUtil.getCurrentLicenseCode());
			ProductActivator.getDefault().setManuallyEnteredActivationCode(aValidator.getActivationCode());
			status = ProductActivator.getDefault().installActivationCode();
		}else {
			status = ProductActivator.getDefault().getStatus();
			if (status.isOK())
				status = ProductActivator.getDefault().installActivationCode();
		}
		super.delayComplete();
		ActivationDialogMode resultMode;
		// On success without the controller, a thanks page is also opened.
		if (status.isOK()) {
			resultMode = ActivationDialogMode.ACTIVATION_SUCCESS;
			if (! sdcActive) {
				LicenseUtil.openThanksPage(LicenseUtil.ThanksAction.ACTIVATION, null);
			}			
		} else {
			// Code 5 maps to ACTIVATION_FAILED_COUNTERFEIT and 6 to ACTIVATION_FAILED_TOOMANY. Any
			// other failure code gives the generic ACTIVATION_FAILED with its network and
			// grace-period text.
			switch (status.getCode()) {
			case 5:
				resultMode = ActivationDialogMode.ACTIVATION_FAILED_COUNTERFEIT;
				break;
			case 6:
				resultMode = ActivationDialogMode.ACTIVATION_FAILED_TOOMANY;
				break;
			default:
				resultMode = ActivationDialogMode.ACTIVATION_FAILED;
				break;				
			}
		}
		// In the automatic path this runs inside the job's run method, off the SWT UI thread, so
		// the result dialog is posted to the display queue rather than opened here.
		PlatformUIUtil.postOnDisplayQueue(new Runnable() {
			@Override
			public void run() {
				new ActivationDialog(getShell(), resultMode).open();
			}
		});
	}
}
