package com.privavik.eclipse.core.ui.wizard;

import com.privavik.eclipse.core.activation.ProductRegistrar;
import com.privavik.pulse.client.trans.ui.DeliveryBrandingProvider;
import com.privavik.pulse.client.trans.ui.IPopupButtonListener;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Registration reminder: a message, an email field and the buttons Do Not Remind (0), Remind
 * Later (1) and Register (2), each of which closes the dialog and then tells the button listener.
 * Register is enabled only while the email is valid. The constructor creates no widgets, so the
 * dialog may be built off the UI thread and opened on it later.
 */
public class TransRegisterDialog extends Dialog {

	private static final int DO_NOT_REMIND_ID = 0;
	private static final int REMIND_LATER_ID = 1;
	private static final int REGISTER_ID = 2;

	private final String title;
	private final String message;
	private final boolean showDoNotRemind;
	private final Image image;

	private String email;
	private Text emailText;
	private IPopupButtonListener buttonListener;

	/**
	 * The branding is the look of the outside pop-up this dialog stands for; this plain dialog
	 * does not use it. The image, when not null, is shown beside the message.
	 */
	public TransRegisterDialog(DeliveryBrandingProvider branding, Shell shell, String title,
			String message, String email, boolean showDoNotRemind, Image image) {
		super(shell);
		this.title = title;
		this.message = message;
		this.email = email == null ? "" : email; //$NON-NLS-1$
		this.showDoNotRemind = showDoNotRemind;
		this.image = image;
	}

	public void setButtonListener(IPopupButtonListener buttonListener) {
		this.buttonListener = buttonListener;
	}

	/**
	 * The email typed when a button was pressed, trimmed (before that, the prefilled one); still
	 * answers after the dialog has closed.
	 */
	public String getEmail() {
		return email;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		((GridLayout) composite.getLayout()).numColumns = 2;

		if (image != null) {
			Label imageLabel = new Label(composite, SWT.NONE);
			imageLabel.setImage(image);
			imageLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		}
		Label messageLabel = new Label(composite, SWT.WRAP);
		messageLabel.setText(message);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = image != null ? 1 : 2;
		gd.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
		messageLabel.setLayoutData(gd);

		Label emailLabel = new Label(composite, SWT.NONE);
		emailLabel.setText("Your email:");
		emailText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		emailText.setText(email);
		emailText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		emailText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateRegisterButton();
			}
		});
		applyDialogFont(composite);
		return composite;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		if (showDoNotRemind)
			createButton(parent, DO_NOT_REMIND_ID, "Do Not Remind", false);
		createButton(parent, REMIND_LATER_ID, "Remind Later", false);
		createButton(parent, REGISTER_ID, "Register", true);
		updateRegisterButton();
	}

	private void updateRegisterButton() {
		Button register = getButton(REGISTER_ID);
		if (register != null)
			register.setEnabled(ProductRegistrar.EMAIL_PATTERN.matcher(emailText.getText().trim()).matches());
	}

	/** Keeps the email, closes, then tells the listener which button was pressed. */
	protected void buttonPressed(int buttonId) {
		email = emailText.getText().trim();
		setReturnCode(buttonId);
		close();
		if (buttonListener != null)
			buttonListener.clicked(buttonId);
	}
}
