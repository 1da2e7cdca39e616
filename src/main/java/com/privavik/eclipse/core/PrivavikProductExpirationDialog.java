/*
 * Shows a modal license-expiration notice for trial, licensed or activation-pending use, and turns
 * the user's choice into a return code plus a follow-up action. The constructor captures the
 * license state and decides whether a status line is shown. setShellTitleMessage then fills that
 * line, and createDetailsArea builds the explanatory text. createLinks, getPrimaryButtonDetails
 * and createButtonsForButtonBar pick the available actions from the same flags, and buttonPressed
 * maps each action id to opening a link, a license wizard, activation, a trial request or
 * shutdown. The gsdcActive flag, read once at construction, hides purchase and code-entry actions
 * and points the text at the distribution server instead.
 */
package com.privavik.eclipse.core;

import com.privavik.eclipse.core.gsdc.GSDCController;
import com.privavik.eclipse.core.portability.wizard.DialogField;
import com.privavik.eclipse.core.portability.wizard.Separator;
import com.privavik.eclipse.core.ui.wizard.ActivationDialog;
import com.privavik.eclipse.core.ui.wizard.LicenseEnforcementWizardDialog;
import com.privavik.eclipse.core.ui.wizard.UpdateLicenseWizard;
import com.privavik.eclipse.core.util.Base64;
import com.privavik.eclipse.core.util.PlatformUIUtil;
import com.privavik.eclipse.core.util.PlatformUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.e4.ui.css.swt.dom.WidgetElement;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class PrivavikProductExpirationDialog extends PrivavikCoreLicenseDialog {
	/**
	 * Action ids shared by the buttons, the hyperlinks and buttonPressed; whichever one is chosen
	 * is also stored as the dialog's return code.
	 */
	public static final int BUYNOW_IDX = 10;
	public static final int UNLOCK_IDX = 12;
	public static final int EXTEND_TRIAL_IDX = 13;
	public static final int ACTIVATE_IDX = 14;
	public static final int CONT_IDX = 16;
	public static final int QUIT_IDX = 18;

	private String productName;
	private Date expirationDate;
	private String statusMessage;
	private int count;
	private boolean trial;
	private boolean activationRequired;
	/**
	 * Decides whether the exit action quits the product or just continues with the dialog closed.
	 */
	private boolean quitMode;
	private boolean showStatusMessage;
	private boolean isMobiOne;
	/**
	 * When set, this text replaces the whole details text and statusMessage keeps the value passed
	 * to the constructor.
	 */
	private String ipMode;
	private boolean gsdcActive;
	
	public PrivavikProductExpirationDialog(Shell shell, String title, String statusMessage, String productName, Date expirationDate, int count, boolean trial, boolean quit, boolean activationRequired) {

		super(shell, LicenseDialogMode.LICENSE_EXPIRED);
		// XOR clears the close-box bit when the inherited style has it, so the user must pick an
		// action; canHandleShellCloseEvent backs this up.
		setShellStyle(getShellStyle() ^ SWT.CLOSE);
		this.title = title;
		this.statusMessage = statusMessage;
		this.productName = productName;
		this.expirationDate = expirationDate;
		this.count = count;
		this.trial = trial;
		this.quitMode = quit;
		this.activationRequired = activationRequired;
		isMobiOne = PlatformUtil.isMobiOne();
		
		// The status line is hidden only for a trial in quit mode that still has days left; e.g. a
		// trial with 3 days left and quit=true gets no status line, but at 0 days it shows again.
		showStatusMessage = !isTrial() || !quitMode || daysUntilExpiration() <= 0;
		
		// Read once, so later changes to the server state do not change this dialog's text or
		// actions.
		gsdcActive = GSDCController.getInstance().isActive();
	}
	
	public void setIPMode (String ipMode) {
		this.ipMode = ipMode;
	}
	
	// update the shell title and the status message
	@Override
	protected void setShellTitleMessage () { 
		shellTitle = ViperCore.getDefault().getResourceString("Privavik_License_Manager_Title");
		// Without braces each else binds to the nearest if, so with ipMode set only the shell
		// title changes.
		if (ipMode == null)
			if (showStatusMessage)
				if (isTrial())
					statusMessage = "Your free trial " + expirationMessage(daysUntilExpiration());
				else {
					if (activationRequired) {
						// Example: 36 hours left rounds up to 2 and gives "You have 2 days
						// remaining"; exactly 1 gives the singular "day"; 0 or less falls through
						// to the expiry wording.
						int daysLeft = (int)daysUntilExpiration();
						if (daysLeft < 1)
							statusMessage = "Your unactivated use of " + productLabel()
									+ unactivatedExpirationMessage(daysLeft);
						else
							statusMessage = "You have " + daysLeft + ((daysLeft > 1) ? " days" : " day") + 
								" remaining to activate " + productLabel();
					}
					else
						statusMessage = "Your license " + expirationMessage(daysUntilExpiration());
				}
			else
				if (isTrial())
					statusMessage = "Your free product trial has expired.";
				else
					if (activationRequired)
						statusMessage = "You must activate " + productLabel();
					else
						statusMessage = "Your license has expired.";
		
	}
	
	/**
	 * The label ends with a space, so callers append the next word directly.
	 */
	private String productLabel() {
		return isMobiOne ? "MobiOne Studio " : "MyEclipse ";
	}

	public static String getProductPurchaseLink(){
		if (PlatformUtil.isMobiOne()) {
			return ViperCore.getDefault().getResourceString("mobione.web.link.purchase");
		} else {
			String subscription = LicenseUtil.getCurrentLicensee();
			String key = LicenseUtil.getCurrentLicenseCode();
			
			// Only when both licensee and code are non-empty does the link carry them; otherwise
			// the plain purchase link is returned.
			if (!PlatformUtil.isNullOrEmpty(subscription) && !PlatformUtil.isNullOrEmpty(key)){
				String data = "subId="+subscription+"&subCode="+key;
				String encodedData = null;
				try{
					// The query pair is Base64-encoded from UTF-8 bytes; the catch falls back to
					// the platform default charset.
					encodedData = Base64.encodeToString(data.getBytes("UTF-8"), false);
				}catch(UnsupportedEncodingException e){
					encodedData = Base64.encodeToString(data.getBytes(), false);
				}
				// The encoded data is URL-encoded and appended to the end of the renew resource string.
				return ViperCore.getDefault().getResourceString("web.link.renew") + URLEncoder.encode(encodedData, StandardCharsets.UTF_8);
			}
			return ViperCore.getDefault().getResourceString("web.link.purchase");
			}
		}
	
	@Override
	protected void createDetailsArea (Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Three columns; the single wrapping label below takes the first cell and its width hint
		// comes from WIDTH.
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		String introText = "Thank you for " + 
			(isTrial() ? ("evaluating " + productLabel()) : 
				("choosing " + productLabel()));
		introText += "\n\n";
		// The status line is indented with spaces and appears only when the constructor allowed
		// it.
		introText += showStatusMessage ? "        " + statusMessage + "\n\n" : "";
		String subText; 
		if (ipMode != null)
			subText = ipMode;
		else {
			// Quit mode speaks of resuming use, the other mode of avoiding interruption.
			// Activation-pending licenses are told to Activate, others to Buy, Unlock or Upgrade
			// or Renew. With the distribution server active the text names its URL instead of
			// offering code entry.
			if (quitMode) {
				if (!isTrial() && activationRequired) {
					subText = "To continue use of " + productLabel()
						+ "please choose \"Activate\" to enable "
						+ productLabel() +	"to use your current license. ";
					if (!gsdcActive)
						subText += "If you have a new " + productLabel() + "license code choose \"Update License\" "
	           				+ "to enter your license details and resume use of " + productLabel();					
				}
				else {
					if (gsdcActive)
						subText = "To continue use of " + productLabel()
							+ "an updated license pack with a later expiration date must be installed into the Secure Distribution Server "
						+ "located at:\n" + GSDCController.getInstance().getActivationServerURL() 
						+ "\nPlease ask your administrator to contact Privavik so we can help to resolve this immediately.";
					else {
				        subText = "To continue use of " + productLabel()
					        + "please choose " 
					        + "\"Buy\" to purchase a " + productLabel() + "license. ";
	
	        			subText += "If you already have a " + productLabel() + "license code choose \"Unlock\" "
	           				+ "to enter your license details and resume use of " + productLabel();
			        }
				}
			}
			else {
				if (!isTrial() && activationRequired) {
					subText = "You must activate your " + productLabel()
						+ "license to avoid interruption of service. Please "
						+ "choose \"Activate\" to initiate this quick and easy process. ";
					if (!gsdcActive)
						subText += "If have a new " + productLabel() +	"license code choose \"Update License\" "
		        			+ "to enter your license details and resume use of " + productLabel();				
				}
				else {
					if (gsdcActive)
						subText = "To continue uninterrupted use of " + productLabel()
							+ "an updated license pack must be installed into the Secure Distribution Server prior to the exipiration date."
							+ " The distribution server currently in use is located at:\n"
							+ GSDCController.getInstance().getActivationServerURL();				
					else {
				        subText = isTrial() ?
				        	"To avoid interruption of service at the end of your free trial period please choose \"Buy\" to purchase " + productLabel()
				        		: ("To continue uninterrupted use of " + productLabel() 
						        		+ "please choose " 
						        		+ "\"Upgrade or Renew\" to upgrade or renew your " + productLabel() + "license. ");
	
	        			subText += "If you already have a " + productLabel() + "license code choose \"Unlock\" "
	           				+ "to enter your license details and resume use of " + productLabel();
					}
				}
			}
		}
		
		Label messageLabel = new Label (composite, SWT.WRAP);
		// in IP mode the given text is shown on its own
		messageLabel.setText(ipMode != null ? subText : introText + subText);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = WIDTH;
		messageLabel.setLayoutData(data);
		WidgetElement.setCSSClass(messageLabel, "labelStyle");
	}

	private String countText() {
		return String.valueOf(count);
	}
	
	private String formattedExpirationDate() {
	    // A new formatter is made on each call because SimpleDateFormat holds mutable state; the
	    // pattern gives the full month name, the day and a four-digit year.
	    SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy");
	    return formatter.format(expirationDate);
	}
	
	// whole days left until the expiration date, rounded up
	private long daysUntilExpiration() {
		long currentDate = System.currentTimeMillis();
		// The millisecond difference is divided by a float day length and rounded up: 12 hours
		// left gives 1. 12 hours past gives ceil(-0.5), which casts to 0 and reads as "expires
		// today". 36 hours past gives -1.
		return (long)Math.ceil((expirationDate.getTime()-currentDate) / (1000*60*60*24f));
	}
	
	private String expirationMessage(long days) {
		String message = "";
		// Below -1 the absolute count is printed, e.g. -5 gives "expired 5 days ago."; -1, 0 and 1
		// map to yesterday, today and tomorrow.
		if (days < -1){
			message += "expired " + Math.abs(days) + " days ago.";
		}else if (days == -1){
			message += "expired yesterday.";
		}else if (days == 0){
			message += "expires today.";
		}else if (days == 1){
			message += "expires tomorrow.";
		}else if (days > 1){
			message += "expires in " + days + " days.";
		}
		return message;
	}
	
	/**
	 * Gives the same wording as expirationMessage; it is used for the unactivated case, where the
	 * count is already below 1.
	 */
	private String unactivatedExpirationMessage(long days) {
		String message = "";
		if (days < -1){
			message += "expired " + Math.abs(days) + " days ago.";
		}else if (days == -1){
			message += "expired yesterday.";
		}else if (days == 0){
			message += "expires today.";
		}else if (days == 1){
			message += "expires tomorrow.";
		}else if (days > 1){
			message += "expires in " + days + " days.";
		}
		return message;
	}
		
	private String productDisplayName(){
		return isTrial() ? getString("ExpirationDialog_trial_user") : productName;
	}
	
	protected Control createButtonBar(Composite parent) {
		// Builds no button bar here and returns no control; actions are offered through
		// createLinks and getPrimaryButtonDetails.
		return null;
	}

	@Override
	protected void createLinks(Composite parent) {
		// With the distribution server active, no links are added at all.
		if (!gsdcActive) {
			if (activationRequired)
				createUpdateLicenseLink(parent);
			else {
				if (isTrial()){
					Hyperlink link = new Hyperlink(parent, SWT.NONE);
					link.setText("Extend Trial");
					link.addHyperlinkListener(new LicenseActionListener(EXTEND_TRIAL_IDX));
					WidgetElement.setCSSClass(link, "linkStyle");
					// An empty cell after a link keeps it apart from the next one in the parent
					// grid.
					DialogField.createEmptySpace(parent);
				}
				createUpdateLicenseLink(parent);
				DialogField.createEmptySpace(parent);
			}
			if(quitMode){
				Hyperlink link = new Hyperlink (parent, SWT.NONE);
				link.setText("Quit");
				link.addHyperlinkListener(new LicenseActionListener(QUIT_IDX));
				WidgetElement.setCSSClass(link, "linkStyle");
			} else
				createContinueLink(parent);
		}
	}

	@Override
	protected Object[] getPrimaryButtonDetails() {
		// Returns a label and action-id pair. Activation takes precedence, then purchase when the
		// server is inactive, else quit or continue depending on mode.
		if (activationRequired)
			return new Object[] {"Activate", ACTIVATE_IDX};
		if (!gsdcActive) {
			String purchaseLabel = isTrial() ? getString("PrivavikProduct_ExpirationDialog_buy_now") : getString("ExpirationDialog_upgrade_renew");
			return new Object[] {purchaseLabel, BUYNOW_IDX};
		}
		else 
			if(quitMode)
				return new Object[] {"Quit", QUIT_IDX};
			else
				return new Object[] {"Continue", CONT_IDX};
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// Activation-pending licenses get Activate, optionally Update License, and an exit action.
		// Others get purchase, code entry and, for trials, Extend Trial; these three are left out
		// when the server is active.
		if (activationRequired) {
			createButton(parent, ACTIVATE_IDX, "Activate", false);
			if (!gsdcActive)
				createButton(parent, UNLOCK_IDX, "Update License", false);
			if (quitMode)
				createButton(parent, QUIT_IDX, getString("PrivavikProduct_ExpirationDialog_quit"), false);
			else
				createButton(parent, CONT_IDX, getString("PrivavikProduct_ExpirationDialog_continue"), false);
		}
		else {
			String purchaseLabel = isTrial() ? getString("PrivavikProduct_ExpirationDialog_buy_now") : getString("ExpirationDialog_upgrade_renew");
			if (!gsdcActive) {
				createButton(parent, BUYNOW_IDX, purchaseLabel, false);
				createButton(parent, UNLOCK_IDX, getString("PrivavikProduct_ExpirationDialog_enter_code"), false);
				if(isTrial())
					createButton(parent, EXTEND_TRIAL_IDX, getString("ExpirationDialog_extend_trial"), false);
			}
			if (quitMode)
				createButton(parent, QUIT_IDX, getString("PrivavikProduct_ExpirationDialog_quit"), false);
			else
				createButton(parent, CONT_IDX, isTrial() ? getString("PrivavikProduct_ExpirationDialog_continue_trial") : getString("PrivavikProduct_ExpirationDialog_continue"), false);
		}
	}

	private boolean isTrial() {
		return trial;
	}
	
	protected void createSeparator(Composite parent, int columns) {
		new Separator(SWT.SEPARATOR | SWT.HORIZONTAL).doFillIntoGrid(parent, columns, 3);		
	}

	@Override
	protected boolean canHandleShellCloseEvent() {
		// Refusing shell-close events keeps the dialog open until an action button or link is
		// chosen.
		return false;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Recording the id first lets the opener read which action ended the dialog, even after
		// close.
		setReturnCode(buttonId);
		switch (buttonId) {
		case BUYNOW_IDX:
			// If no browser opens, a warning dialog shows the same link so it can be copied; the
			// expiration dialog stays open either way.
			if (!PlatformUIUtil.openLink(getProductPurchaseLink())){
				URLMessageDialog dialog = new URLMessageDialog(getParentShell(),
						ViperCore.getDefault().getResourceString("LicenseValidator_dialog_buynowlink_title"),
						ViperCore.getDefault().getResourceString("LicenseValidator_dialog_subscriptionlink_message"),
						MessageDialog.WARNING,
						getProductPurchaseLink());
						dialog.open();
			}
			
			break;
		case UNLOCK_IDX:
			// The wizard is queued on the display thread and this dialog closes right after, so
			// the wizard runs once it is gone. If the license still fails afterwards, validation
			// runs again with the first flag true.
			PlatformUIUtil.postOnDisplayQueue(new Runnable() {
				@Override
				public void run() {
					UpdateLicenseWizard wizard = new UpdateLicenseWizard();
					LicenseEnforcementWizardDialog dialog = new LicenseEnforcementWizardDialog(getParentShell(), wizard);
					dialog.open();
					if (!isLicenseOK()) {
						ViperCore.getDefault().isLicenseValid(true, false);
					}
				}
			});
			close();
			break;
		case CONT_IDX:
			close();
			break;
		case EXTEND_TRIAL_IDX:
			// The trial request keeps this dialog open, so the user can still choose another
			// action.
			LicenseUtil.requestTrial(getParentShell());
			break;
		case ACTIVATE_IDX:
			// Same deferral as the unlock path, here with the activation options dialog; a failing
			// check with both flags false is repeated with the first flag true.
			PlatformUIUtil.postOnDisplayQueue(new Runnable() {
				@Override
				public void run() {
					new ActivationDialog(getParentShell(), ActivationDialog.ActivationDialogMode.ACTIVATION_OPTIONS).open();
					if (!ViperCore.getDefault().isLicenseValid(false, false)) {
						ViperCore.getDefault().isLicenseValid(true, false);
					}
				}
			});
			close();
			break;
		case QUIT_IDX:
	        // The reason passed to shutdown is chosen by trial first, then activation, then the
	        // plain license case.
	        ViperCore.getDefault().shutdownProductIfNeeded(true, getParentShell(), isTrial() ? "Free trial period has ended" : 
	        	(activationRequired ? "Activation required to continue" : productLabel() + "license required to continue"));
			close();
			break;
		default:
			// Any other id just records itself as the return code and closes.
			close();
			break;
		}

	}

	protected String getString(String key) {
		return ViperCore.getDefault().getResourceString(key);
	}

	@Override
	protected boolean isLicenseOK() {
		// Validation with both flags false, the same check buttonPressed makes after activation.
		return ViperCore.getDefault().isLicenseValid(false, false);
	}
}
