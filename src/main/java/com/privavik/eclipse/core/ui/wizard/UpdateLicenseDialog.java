/*
 * A dialog for entering a subscriber ID and subscription code. It first shows the stored licensee
 * and a masked stored code, then validates the pair and shows the result and the activation state
 * in two status labels, each styled through a CSS class. Until the user presses a key or a mouse
 * button in either text field, validation reads the stored values rather than the field text. The
 * first such edit clears the code field and switches validation to the typed values. The primary
 * button then closes the dialog, stores edited values and opens an ActivationDialog.
 */
package com.privavik.eclipse.core.ui.wizard;

import com.privavik.eclipse.core.PrivavikCoreLicenseDialog;
import com.privavik.eclipse.core.LicenseUtil;
import com.privavik.eclipse.core.gsdc.GSDCController;
import com.privavik.eclipse.core.portability.wizard.DialogField;
import com.privavik.eclipse.core.portability.wizard.SimpleStringDialogField;
import com.privavik.eclipse.core.util.PlatformUtil;
import com.privavik.eclipse.core.vU;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.e4.ui.css.swt.dom.WidgetElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog which allows the user to update their Licensee/Code
 */
@SuppressWarnings("restriction")
public class UpdateLicenseDialog extends PrivavikCoreLicenseDialog {

	public static final String FIND_KEY_URL = "http://www.vendor-site.example/Recommend_Us+Send_access_key.html"; //$NON-NLS-1$
	/**
	 * Button id shared by getPrimaryButtonDetails and the matching case in buttonPressed.
	 */
	private static final int ACTIVATE_BUTTON_ID = 20;
	
	/**
	 * Read once in the constructor, so later changes to the controller's state do not affect an
	 * open dialog.
	 */
	private boolean gsdcActive;
	
	private Label validationLabel;
	private SimpleStringDialogField licenseeField;
	private SimpleStringDialogField codeField;
	private boolean editStarted;
	/**
	 * Stays true until setEditStarted(true), so validate checks the stored license while the code
	 * field still shows its masked form.
	 */
	private boolean useStoredLicense = true;
	private LicenseFieldListener editListener;
	private Label activationLabel;
	
	/**
	 * Constructor
	 * @param parentShell
	 */
	public UpdateLicenseDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.NO_TRIM);
		gsdcActive = GSDCController.getInstance().isActive();
	}

	/*
	 * (non-Javadoc)
	 * @see com.privavik.eclipse.core.PrivavikCoreLicenseDialog#setShellTitleMessage()
	 */
	protected void setShellTitleMessage() {
		this.title = "Enter your license key";
	}
	

	/*
	 * (non-Javadoc)
	 * @see com.privavik.eclipse.core.PrivavikCoreLicenseDialog#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		// Fields must be created by super.createContents before they are populated. The explicit
		// dialogFieldChanged(null) then sets the labels and button text once for the initial
		// values.
		populateFields();
		dialogFieldChanged(null);
		return contents;
	}
	
	
	protected void createDetailsArea(Composite parent) {
		
		Label description = createWrappedLabel(parent);
		description.setText("Enter or update your license subscription details to get the most from MyEclipse.");

		Composite licenseComp = createGridLayoutComposite(parent, 2);
		licenseComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		((GridLayout)licenseComp.getLayout()).verticalSpacing = VERTICAL_SPACING;
		
		licenseeField = createStringDF("Your subscriber ID:",  
		 licenseComp, SWT.DEFAULT);
		WidgetElement.setCSSClass(licenseeField.getLabelControl(null), "labelStyle");
		
		codeField = createStringDF("Subscription code:", licenseComp, SWT.DEFAULT);
		WidgetElement.setCSSClass(codeField.getLabelControl(null), "labelStyle");
		// With the controller active, the text controls are disabled; the "Find Your Code" link is
		// also left out in createLinks.
		if (gsdcActive) {
			licenseeField.getTextControl(null).setEnabled(false);
			codeField.getTextControl(null).setEnabled(false);
		}
		
		Label validationLabelTitle = new Label(licenseComp, SWT.WRAP);
		validationLabelTitle.setText("Validation of License:");
		WidgetElement.setCSSClass(validationLabelTitle, "labelStyle");

		validationLabel = new Label(licenseComp, SWT.WRAP);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		validationLabel.setLayoutData(gd);
		WidgetElement.setCSSClass(validationLabel, "labelStyle");

		Label activationLabelTitle = new Label(licenseComp, SWT.WRAP);
		activationLabelTitle.setText("Activation Status:");
		WidgetElement.setCSSClass(activationLabelTitle, "labelStyle");
		
		activationLabel = new Label(licenseComp, SWT.WRAP);
		GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
		activationLabel.setLayoutData(gd2);
		activationLabel.setText("N/A");
		WidgetElement.setCSSClass(activationLabel, "labelStyle");
	}
	
	/**
	 * Populate the dialog fields
	 */
	protected void populateFields() {
		// The code is shown only in masked form, so the field text cannot serve as the real code
		// until the user retypes it.
		licenseeField.setTextWithoutUpdate(LicenseUtil.getCurrentLicensee());
		codeField.setTextWithoutUpdate(LicenseUtil
				.maskCode(LicenseUtil.getCurrentLicenseCode(), 4));
		editListener = new LicenseFieldListener();
		licenseeField.getTextControl(null).addKeyListener(editListener);
		licenseeField.getTextControl(null).addMouseListener(editListener);
		codeField.getTextControl(null).addKeyListener(editListener);
		codeField.getTextControl(null).addMouseListener(editListener);
	}
	
	/**
	 * Creates the dialog links
	 * @param parent
	 */
	protected void createLinks(Composite parent) {
		// Id 18 is the same value that buttonPressed handles by closing the dialog.
		createHyperlink(parent, "Close", Integer.valueOf(18));
		
		createSpacer(parent);
		
		// The parent grid gets 3 columns, or 4 when the "Find Your Code" link is added.
		int links = 3;
		if (!gsdcActive) {
			createHyperlink(parent, "Find Your Code", FIND_KEY_URL);
			links++;
		}
		((GridLayout)parent.getLayout()).numColumns = links;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.privavik.eclipse.core.PrivavikCoreLicenseDialog#getPrimaryButtonDetails()
	 */
	protected Object[] getPrimaryButtonDetails() {
		// Label and button id pair; validate later switches the label to "Activate" when the
		// entered pair matches the stored license.
		return new Object[] { "Enable Now", ACTIVATE_BUTTON_ID };
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.privavik.eclipse.core.PrivavikCoreLicenseDialog#validate(com.privavik.eclipse.core.portability.wizard.DialogField)
	 */
	@Override
	protected boolean validate(DialogField field) {
		String lic, key;
		// Trace: before any edit, the stored licensee and unmasked stored code are validated, not
		// the masked text in the field.
		if (!useStoredLicense) {
			lic = licenseeField.getText();
			key = codeField.getText();
		} else {
			// use the stored license/code
			lic = LicenseUtil.getCurrentLicensee();
			key = LicenseUtil.getCurrentLicenseCode();
		}
		boolean licenseeEmpty = PlatformUtil.isNullOrEmpty(lic);
		boolean licenseEmpty = PlatformUtil.isNullOrEmpty(key);
		boolean valid = true;
		if (!licenseeEmpty && !licenseEmpty) {
			// Only a non-empty pair is checked; a WARNING status marks it invalid and skips the
			// short description.
			IStatus status = LicenseUtil.validateSubscriptionKey(lic, key);
			if (status.getCode() == IStatus.WARNING) {
				validationLabel.setText("Invalid license, please double check your ID and code");
				WidgetElement.setCSSClass(validationLabel, "labelStyleError");
				cssEngine.applyStyles(validationLabel, true);

				valid = false;
			} else {
				//show short description
				validationLabel.setText(LicenseUtil.getShortLicenseDescription(lic, key));
				int code = status.getCode();
				
				// Code 100 keeps the pair valid but uses the warning style. Code 3 uses the error
				// style and makes it invalid. Any other code gets the OK style.
				if(code == 100){
					WidgetElement.setCSSClass(validationLabel, "labelStyleWarning");
				}else if(code == 3){
					WidgetElement.setCSSClass(validationLabel, "labelStyleError");
					valid = false;
				}else{
					WidgetElement.setCSSClass(validationLabel, "labelStyleOK");
				}
				
				cssEngine.applyStyles(validationLabel, true);
			}
		} else {
			// Licensee emptiness is tested first. With both empty and the vU check false, the
			// label asks for the subscriber ID.
			if (vU.TT__11232323lkjasdf() && licenseeEmpty && licenseEmpty){
				validationLabel.setText(LicenseUtil.getShortLicenseDescription(lic, key));
			}else if (licenseeEmpty)
				validationLabel.setText("Please provide your subscriber ID");
			else
				validationLabel.setText("Please provide your subscription code");
				
				
			WidgetElement.setCSSClass(validationLabel, "labelStyle");
			cssEngine.applyStyles(validationLabel, true);

			valid = false;
		}
		
		//print activation information
		boolean isCurrentLicense = isCurrentLicense(lic, key);
		// Activation info is shown only when the pair passed validation.
		boolean activationNeeded = updateActivationStatus(valid, isCurrentLicense);
		
		//set button text
		if (isCurrentLicense) {
			primaryButton.setButtonText("Activate");
		} else {
			primaryButton.setButtonText("Enable Now");
		}
		
		// Example: a valid, already activated stored pair gives false here, while the same pair
		// still needing activation gives true; a pair that differs from the stored one returns its
		// validity.
		return isCurrentLicense ? activationNeeded : valid;
	}

	/**
	 * Three outcomes: "N/A" when the pair is not valid. "Product activated" when it is the stored
	 * license and no activation is required. Otherwise the grace-period description, which returns
	 * true.
	 */
	private boolean updateActivationStatus(boolean displayActivationInfo,
			boolean isCurrentLicense) {
		boolean activationNeeded = false;
		
		if (!displayActivationInfo) {
			activationLabel.setText("N/A");
			WidgetElement.setCSSClass(activationLabel, "labelStyle");
		} else if (isCurrentLicense && !LicenseUtil.isActivationRequired(false)) {
			//activation is not needed
			activationLabel.setText("Product activated");
			WidgetElement.setCSSClass(activationLabel, "labelStyleOK");
			
			activationNeeded = false;
		} else {
			int daysLeft = LicenseUtil.getActivationGracePeriodDaysLeft();
			activationLabel.setText(LicenseUtil.getActivationDescription(daysLeft));
			WidgetElement.setCSSClass(activationLabel, "labelStyleError");
			
			activationNeeded = true;
		}
		
		cssEngine.applyStyles(activationLabel, true);
		return activationNeeded;
	}

	private boolean isCurrentLicense(String lic, String key) {
		// Both values are trimmed before an exact comparison with the stored licensee and code;
		// either mismatch means not current.
		if (!lic.trim().equals(LicenseUtil.getCurrentLicensee()) || !key.trim().equals(LicenseUtil.getCurrentLicenseCode())) {
			return false;
		}
		return true;
	}
	
	/**
	 * All buttons should be handled by this one
	 */
	protected void buttonPressed(int buttonId) {
		// The return code is set before any close so callers of open() see which button ended the
		// dialog. Every id, handled here or not, also reaches super.buttonPressed.
		setReturnCode(buttonId);
		switch (buttonId) {
		case 18:
			close();
			break;
		case ACTIVATE_BUTTON_ID:

			// The key is stored only after a user edit, so an untouched dialog never writes the
			// masked code back; the existing activation data is kept with it.
			close();
			
			//store the license
			if (isEditStarted())
				LicenseUtil
						.storeKey(licenseeField.getText().trim(),
								codeField.getText().trim(),
								LicenseUtil.getCurrentActivationData());
				
			ActivationDialog dlg = new ActivationDialog(getShell(), ActivationDialog.ActivationDialogMode.ACTIVATION_OPTIONS);
			dlg.open();
			break;
		}
		super.buttonPressed(buttonId);
	}

	public boolean isEditStarted() {
		return editStarted;
	}

	public void setEditStarted(boolean editStarted) {
		// Repeated key and mouse events change nothing once editing has started; the reset below
		// runs only on the first transition to true.
		if (this.editStarted == editStarted)
			return;
		this.editStarted = editStarted;
		if (this.editStarted) {
			useStoredLicense = false;
			// Clearing the field removes the masked stored code so it cannot be validated or
			// stored as the typed code.
			codeField.setText(""); //$NON-NLS-1$
		}
	}

	/**
	 * Both a key press and a mouse press in either text field start editing; the other callbacks
	 * do nothing.
	 */
	private class LicenseFieldListener implements KeyListener, MouseListener {

		public void keyPressed(KeyEvent e) {
			if (!isEditStarted())
				setEditStarted(true);
		}

		public void keyReleased(KeyEvent e) {
			// nothing to do
		}

		public void mouseDoubleClick(MouseEvent e) {
			// nothing to do
		}

		public void mouseDown(MouseEvent e) {
			if (!isEditStarted())
				setEditStarted(true);
		}
		
		public void mouseUp(MouseEvent e) {
			// nothing to do
		}
	}
}
