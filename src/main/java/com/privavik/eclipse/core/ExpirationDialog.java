/*
 * Shows a modal warning that a subscription or trial has expired, with the subscriber,
 * subscription, expiry date and license count, plus links to purchase, upgrade or FAQ pages. If
 * the browser cannot be opened, a link falls back to a warning dialog that shows the same URL. The
 * constructor only stores values; JFace later calls createDialogArea, which builds the detail
 * grid, and createButtonBar, whose buttons depend on the trial and extension flags. Shell close
 * events are refused, so the dialog ends only through buttonPressed. That method returns the
 * chosen button id from open(), or for Close waits up to two seconds and cancels. The window is
 * also shifted by a random offset when first sized.
 */
package com.privavik.eclipse.core;

import com.privavik.eclipse.core.portability.wizard.Separator;
import com.privavik.eclipse.core.util.PlatformUIUtil;
import com.privavik.eclipse.core.util.PlatformUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class ExpirationDialog extends TitleAreaDialog {

	/**
	 * Button ids 10 to 14 become the return code of open() through buttonPressed, except
	 * CLOSE_IDX, which ends in cancelPressed and so yields the cancel code instead.
	 */
	public static final int BUYNOW_IDX = 10;
	public static final int UPGRADE_RENEW_IDX = 11;
	public static final int SUBSCRIPTION_CODE_IDX = 12;
	public static final int EXTEND_TRIAL_IDX = 13;
	public static final int CLOSE_IDX = 14;
	private String title;
	private String message;
	private String subscriberId;
	private String subscription;
	private Date expirationDate;
	private int numLicenses;
	private boolean trial;
	private boolean trialExtended;
	private boolean upgradable;

	public ExpirationDialog(Shell shell, String title, String message, String subscriberId, String subscription, Date expirationDate, int numLicenses, boolean trial, boolean trialExtended, boolean upgradable) {
		super(shell);
		// XOR flips the close bit, so when the inherited style includes SWT.CLOSE the title-bar
		// close control is removed.
		setShellStyle(getShellStyle() ^ SWT.CLOSE);
		setTitleImage(ViperCore.getDefault().getImage("icons/subscription_warning.png"));
		this.title = title;
		this.message = message;
		this.subscriberId = subscriberId;
		this.subscription = subscription;
		this.expirationDate = expirationDate;
		this.numLicenses = numLicenses;
		this.trial = trial;
		this.trialExtended = trialExtended;
		this.upgradable = upgradable;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Shell shell = composite.getShell();
		shell.setText(title);

		setTitle(title);
		setMessage(message);
		Composite workArea = new Composite(composite, SWT.NONE);
		workArea.setLayout(new GridLayout());
		workArea.setLayoutData(new GridData(GridData.FILL_BOTH));
		workArea.setFont(composite.getFont());

		// The detail grid goes first, so the reminder label and the bottom separator appear below
		// it in the single-column work area.
		createExpirationArea(workArea);

		Label padding = new Label(workArea, SWT.NONE);
		padding.setText(getString("ExpirationDialog_avoid_interruption")); //$NON-NLS-1$
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalIndent = convertHorizontalDLUsToPixels(3);
		padding.setLayoutData(gd);

		createSeparator(workArea, 1); // just a line at the bottom
		return composite;
	}

	protected Control createExpirationArea(Composite parent) {
		Composite workArea = new Composite(parent, SWT.NONE);
		// Three columns per row: caption, read-only value, and an optional hyperlink; rows without
		// a link leave the third cell to a span or empty.
		workArea.setLayout(new GridLayout(3, false));
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 150;
		workArea.setLayoutData(gd);
		workArea.setFont(parent.getFont());

		new Label(workArea, SWT.NONE).setText(getString("ExpirationDialog_subscriber_id")); //$NON-NLS-1$
		Text idText = new Text(workArea, SWT.BORDER);
		idText.setEditable(false);
		idText.setText(subscriberIdText());
		// This row has no link, so the ID field spans two columns to fill the row.
		idText.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 2, 1));

		new Label(workArea, SWT.NONE).setText(getString("ExpirationDialog_subscription")); //$NON-NLS-1$
		Text subText = new Text(workArea, SWT.BORDER);
		subText.setEditable(false);
		subText.setText(subscriptionText());
		subText.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 1, 1));

		Hyperlink upgradeRenew = new Hyperlink(workArea, SWT.NONE);
		upgradeRenew.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		// Trial users get a purchase link; others get the upgrade page when upgradable, otherwise
		// the purchase page as well.
		if (isTrial()) {
			upgradeRenew.setText(getString("ExpirationDialog_buy_now")); //$NON-NLS-1$
			upgradeRenew.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					if (!PlatformUIUtil.openLink(ViperCore.getDefault().getResourceString("web.link.purchase"))) {
						new URLMessageDialog(getShell(), 
												ViperCore.getDefault().getResourceString("LicenseValidator_dialog_buynowlink_title"), 
												ViperCore.getDefault().getResourceString("LicenseValidator_dialog_subscriptionlink_message"), 
												MessageDialog.WARNING,
												ViperCore.getDefault().getResourceString("web.link.purchase"))
								.open();
					}
				}
			});
		} else {
			upgradeRenew.setText(getString("ExpirationDialog_upgrade_renew")); //$NON-NLS-1$
			upgradeRenew.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					// The same upgradable check picks the URL both for opening and for the
					// fallback dialog, so the user sees the link that failed.
					if (!PlatformUIUtil.openLink(ViperCore.getDefault().getResourceString(upgradable ? "web.link.upgrade" : "web.link.purchase"))) {
						new URLMessageDialog(getShell(), 
														ViperCore.getDefault().getResourceString("LicenseValidator_dialog_subscriptionlink_title"), 
														ViperCore.getDefault().getResourceString("LicenseValidator_dialog_subscriptionlink_message"), 
														MessageDialog.WARNING,
														ViperCore.getDefault().getResourceString(upgradable ? "web.link.upgrade" : "web.link.purchase"))
								.open();
					}
				}
			});
		}
		upgradeRenew.setUnderlined(true);

		new Label(workArea, SWT.NONE).setText(getString("ExpirationDialog_exp_date")); //$NON-NLS-1$
		Text expText = new Text(workArea, SWT.BORDER);
		expText.setEditable(false);
		expText.setText(expirationDateText());
		expText.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 1, 1));

		Hyperlink lostCode = new Hyperlink(workArea, SWT.NONE);
		lostCode.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		lostCode.setText(getString("ExpirationDialog_lost_sub")); //$NON-NLS-1$
		lostCode.setUnderlined(true);
		lostCode.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				if (!PlatformUIUtil.openLink(ViperCore.getDefault().getResourceString("web.link.access.code.faq"))) {
					new URLMessageDialog(getShell(), 
									ViperCore.getDefault().getResourceString("UpdateLicenseWizardPage_dialog_subscriptionlink_title"), 
									ViperCore.getDefault().getResourceString("UpdateLicenseWizardPage_dialog_subscriptionlinkerror_message"), 
									MessageDialog.WARNING,
									ViperCore.getDefault().getResourceString("web.link.access.code.faq"))
							.open();
				}
			}
		});

		new Label(workArea, SWT.NONE).setText(getString("ExpirationDialog_num_licenses")); //$NON-NLS-1$
		Text numText = new Text(workArea, SWT.BORDER);
		numText.setEditable(false);
		// No layout data is set here, so the count field keeps its natural width and the row's
		// third cell stays empty.
		numText.setText(numLicensesText());
		return workArea;
	}

	/**
	 * For example, numLicenses 5 shows as "5"; zero or negative values are shown unchanged.
	 */
	private String numLicensesText() {
		return String.valueOf(numLicenses);
	}

	private String expirationDateText() {
		// Uses the default locale: full month name, day without padding, four-digit year.
		return new SimpleDateFormat("MMMM d, yyyy").format(expirationDate); //$NON-NLS-1$
	}

	private String subscriptionText() {
		return subscription;
	}

	private String subscriberIdText() {
		// For trials the raw subscriber ID is replaced by a localized trial-user label.
		return isTrial() ? getString("ExpirationDialog_trial_user") : subscriberId; //$NON-NLS-1$
	}

	protected Control createButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout workLayout = new GridLayout();
		// Starts at zero because JFace's createButton adds one column for each button it creates,
		// so all buttons land in one row.
		workLayout.numColumns = 0;
		workLayout.makeColumnsEqualWidth = false;
		workLayout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		workLayout.marginHeight = 0;
		workLayout.marginTop = 0;
		workLayout.marginBottom = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		workLayout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		workLayout.verticalSpacing = 0;
		composite.setLayout(workLayout);
		composite.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		composite.setFont(parent.getFont());

		createButtonsForButtonBar(composite);
		return composite;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// Buttons are added left to right; none is the default, so pressing Enter does not
		// activate any of them.
		if (isTrial())
			createButton(parent, BUYNOW_IDX, getString("ExpirationDialog_buy_now"), false); //$NON-NLS-1$
		else
			createButton(parent, UPGRADE_RENEW_IDX, getString("ExpirationDialog_upgrade_renew"), false); //$NON-NLS-1$
		createButton(parent, SUBSCRIPTION_CODE_IDX, getString("ExpirationDialog_enter_code"), false); //$NON-NLS-1$
		// Extend Trial appears only once: a trial that was already extended gets three buttons
		// instead of four.
		if (isTrial() && !isTrialExtended())
			createButton(parent, EXTEND_TRIAL_IDX, getString("ExpirationDialog_extend_trial"), false); //$NON-NLS-1$
		createButton(parent, CLOSE_IDX, getString("ExpirationDialog_close"), false); //$NON-NLS-1$
	}

	private boolean isTrial() {
		return trial;
	}

	private boolean isTrialExtended() {
		return trialExtended;
	}

	protected void createSeparator(Composite parent, int columns) {
		Separator separator = new Separator(SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.doFillIntoGrid(parent, columns, 3);
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// random delta of less than 80 px in each direction
		Random random = new Random(System.currentTimeMillis());
		// nextLong() % 2 is -1, 0 or 1, so any odd value chooses +1 and any even value chooses -1;
		// the y sign uses the opposite mapping.
		long xSign = random.nextLong() % 2 != 0 ? 1 : -1;
		long ySign = random.nextLong() % 2 != 0 ? -1 : 1;
		// The remainder is already between -79 and 79, so the sign flip keeps that range; e.g. -35
		// with xSign -1 gives an xDelta of 35.
		long xDelta = random.nextLong() % 80 * xSign;
		long yDelta = random.nextLong() % 80 * ySign;

		Rectangle bounds = getShell().getBounds();
		bounds.x += xDelta;
		bounds.y += yDelta;

		// The whole shift is dropped if either coordinate ends up at zero or below; e.g. x 40
		// moved by -50 becomes -10, and the original bounds stay.
		if (bounds.x > 0 && bounds.y > 0) {
			// otherwise the window would be at least partly off screen
			getShell().setBounds(bounds);
		}
	}

	/**
	 * Returning false makes JFace veto shell close requests such as Escape or the window manager's
	 * close, so only the buttons can end the dialog.
	 */
	protected boolean canHandleShellCloseEvent() {
		return false;
	}

	protected void buttonPressed(int buttonId) {
		if (buttonId == CLOSE_IDX) {
			// The remainder is 0, 1 or 2, giving a pause of 0 to 2000 ms before the dialog
			// cancels.
			long timeout = System.currentTimeMillis() % 3L;
			PlatformUtil.sleep(timeout * 1000L);
			cancelPressed();
		} else {
			// Other buttons store their own id, so the caller of open() can tell which action was
			// chosen after close.
			setReturnCode(buttonId);
			close();
		}
	}

	protected String getString(String key) {
		// All labels come from the core plugin's resource strings, looked up by key each time a
		// widget is built.
		return ViperCore.getDefault().getResourceString(key);
	}
}
