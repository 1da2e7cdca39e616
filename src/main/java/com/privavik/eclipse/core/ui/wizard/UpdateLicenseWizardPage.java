package com.privavik.eclipse.core.ui.wizard;

import com.privavik.eclipse.core.LicenseUtil;
import com.privavik.eclipse.core.ViperCore;
import com.privavik.eclipse.core.portability.wizard.DialogField;
import com.privavik.eclipse.core.portability.wizard.IDialogFieldListener;
import com.privavik.eclipse.core.portability.wizard.SimpleStringDialogField;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Page of UpdateLicenseWizard: the subscriber id and the subscription code, prefilled with the
 * stored licensee and the masked stored code. The typed values are kept in fields updated on each
 * change, so the wizard can read them from the thread its finish runs in.
 */
public class UpdateLicenseWizardPage extends WizardPage implements IDialogFieldListener {

	private final String storedCode;
	private final String maskedCode;

	private SimpleStringDialogField licenseeField;
	private SimpleStringDialogField codeField;

	private volatile String licensee;
	private volatile String code;

	public UpdateLicenseWizardPage() {
		super("UpdateLicenseWizardPage"); //$NON-NLS-1$
		setTitle(ViperCore.getDefault().getResourceString("UpdateLicenseWizardPage_title")); //$NON-NLS-1$
		setDescription(ViperCore.getDefault().getResourceString("UpdateLicenseWizardPage_description")); //$NON-NLS-1$
		storedCode = LicenseUtil.getCurrentLicenseCode();
		maskedCode = LicenseUtil.maskCode(storedCode, 4);
		licensee = LicenseUtil.getCurrentLicensee();
		code = maskedCode;
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		licenseeField = new SimpleStringDialogField();
		licenseeField.setLabelText(ViperCore.getDefault().getResourceString("UpdateLicenseWizardPage_label_licensee")); //$NON-NLS-1$
		licenseeField.doFillIntoGrid(composite, 2);
		licenseeField.setTextWithoutUpdate(licensee);
		licenseeField.setDialogFieldListener(this);

		codeField = new SimpleStringDialogField();
		codeField.setLabelText(ViperCore.getDefault().getResourceString("UpdateLicenseWizardPage_label_code")); //$NON-NLS-1$
		codeField.doFillIntoGrid(composite, 2);
		codeField.setTextWithoutUpdate(code);
		codeField.setDialogFieldListener(this);

		setControl(composite);
		setPageComplete(isComplete());
	}

	public void dialogFieldChanged(DialogField field) {
		licensee = licenseeField.getText();
		code = codeField.getText();
		setPageComplete(isComplete());
	}

	private boolean isComplete() {
		return licensee.trim().length() > 0 && code.trim().length() > 0;
	}

	/** The typed subscriber id, trimmed. */
	public String getLicensee() {
		return licensee.trim();
	}

	/**
	 * The stored code while the masked code shown is untouched, else the typed code, trimmed.
	 */
	public String getUnmaskedKey() {
		if (code.equals(maskedCode))
			return storedCode;
		return code.trim();
	}
}
