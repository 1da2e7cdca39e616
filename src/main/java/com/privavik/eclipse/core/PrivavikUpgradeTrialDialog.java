/*
 * Shows a trial-or-upgrade offer for a license type in one of four modes: trial available, trial
 * not available, trial expired, or email registration before a trial. The constructor loads the
 * current license through LicenseValidator and derives the trial type and the upgrade target. The
 * overridden hooks then supply mode-specific titles, details and links, with formatTitle filling
 * in type-specific wording. The primary button either opens the upgrade page or runs beginTrial,
 * which may open a nested registration-mode instance of this dialog, activates the trial and sends
 * the registration before closing; getFinalURL attaches license data to outgoing links.
 */
package com.privavik.eclipse.core;

import com.privavik.eclipse.core.LicenseUtil.LicenseType;
import com.privavik.eclipse.core.activation.ProductRegistrar;
import com.privavik.eclipse.core.portability.wizard.DialogField;
import com.privavik.eclipse.core.portability.wizard.SimpleStringDialogField;
import com.privavik.eclipse.core.util.Base64;
import com.privavik.eclipse.core.util.PlatformUIUtil;
import com.privavik.eclipse.core.util.PlatformUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

import org.eclipse.e4.ui.css.swt.dom.WidgetElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PrivavikUpgradeTrialDialog extends PrivavikCoreLicenseDialog {
	
	/**
	 * Button IDs returned by getPrimaryButtonDetails and matched in buttonPressed: 20 starts a
	 * trial, and 22 opens the upgrade order page.
	 */
	public static final int BEGIN_UT_IDX	 = 20;
	public static final int BEGIN_UPGRADE_IDX = 22;
	public static final String LINK_BEGIN_UPGRADE = "http://www.vendor.example/upgrade_order_product";
	public static final String LINK_MORE_INFO = "https://www.vendor.example/go/buy-now";
	
	/** What's the target license they want */
	private LicenseType upgradeType;
	/**
	 * The license type being tried. init sets it from the constructor argument before upgradeType
	 * may be replaced.
	 */
	private LicenseType trialType;
	
	/**
	 * License state for the current licensee and code, read in init; it supplies the current type
	 * and expiry shown in the details.
	 */
	private LicenseValidator licenseInfo;
	/**
	 * Created only by createDetailsArea in registration mode, so getEmail and the prefill in
	 * createContents rely on that mode.
	 */
	private SimpleStringDialogField emailField;
	
	public PrivavikUpgradeTrialDialog(Shell parentShell, LicenseType upgradeType, LicenseDialogMode mode) {
		super(parentShell, mode);
		this.setShellStyle( getShellStyle() | SWT.NO_TRIM );
		this.upgradeType = upgradeType; 
		// init runs after the superclass constructor, so trialType, upgradeType and licenseInfo
		// are set before the dialog is opened and its contents built.
		init();
	}
	
	protected void init() {
		licenseInfo = new LicenseValidator( LicenseUtil.getCurrentLicensee(), LicenseUtil.getCurrentLicenseCode(), 
				PlatformUtil.getProductVersion(), false);

		// What's the current license
		LicenseType currentType = licenseInfo.getLicenseType();  
		// What trial is the user trying out
		trialType = upgradeType;
		
		// tweak, if the current license is BLUE or SPRING we link them to BLING
		if(currentType == LicenseType.BLUE || currentType == LicenseType.SPRING)
			upgradeType = LicenseType.BLING;
	}
	
	protected void setShellTitleMessage() {
		switch(mode) {
			case UPGRADE_TRIAL_REGISTRATION:
				// Registration mode changes only title and leaves shellTitle as it is.
				title = "Whoops, registration is required";
				break;
			case UPGRADE_TRIAL_NA:
				shellTitle = MessageFormat.format("Time to upgrade to {0}", new Object[] { upgradeType });
				// {2} is activeDescription, so a SPRING trial reads "Advanced Spring is not
				// available".
				title = formatTitle("{2} not available", trialType);
				break;
			case UPGRADE_TRIAL_EXPIRED:
				shellTitle = "Whoops! Looks like it is time to upgrade!";
				title = formatTitle("Trial of {0} expired", trialType);
				break;
			case UPGRADE_TRIAL_AVAILABLE:
				shellTitle = "Ready to explore something new?";
				title = formatTitle("Ready to try {0}?", trialType);
				break;
		}
	}
	
	private String formatTitle(String format, LicenseType licenseTrialType) {
		// Placeholders {0} to {4} map to brief, description, activeDescription, shortForm and
		// activeCap. Only BLUE and SPRING get their own wording; PRO, BLING and any other type
		// keep these generic defaults.
		String brief = "advanced enterprise features", generic = "advanced enterprise features", activeCap ="Advanced Enterprise features";
		String description = generic, activeDescription="Advanced enterprise features are", shortForm="advanced enterprise";
		
		switch(licenseTrialType) {
			case BLUE:
				brief = "WebSphere";
				description = "WebSphere support";
				activeDescription = "WebSphere is";
				shortForm = brief;
				activeCap = "Advanced WebSphere support";
				break;
			case SPRING:
				brief = "advanced Spring";
				description = "advanced Spring support";
				activeDescription = "Advanced Spring is";
				shortForm = brief;
				activeCap = "Advanced Spring support";
				break;
		}
		
		return MessageFormat.format(format, new Object[] { brief, description, activeDescription, shortForm, activeCap});
	}

	/**
	 * Returns a label and button ID pair. Trial-available and registration modes start a trial;
	 * the other two modes begin an upgrade.
	 */
	protected Object[] getPrimaryButtonDetails() {
		if(mode == LicenseDialogMode.UPGRADE_TRIAL_AVAILABLE || mode == LicenseDialogMode.UPGRADE_TRIAL_REGISTRATION)
			return new Object[] { "Start Trial", BEGIN_UT_IDX };
		else
			return new Object[] { "Begin Upgrade", BEGIN_UPGRADE_IDX };
	}
	
	protected void buttonPressed(int buttonId) {
		// we have to set the return code
		// before closing the dialog
		if(buttonId == BEGIN_UPGRADE_IDX)
			new LicenseActionListener(LINK_BEGIN_UPGRADE).widgetSelected(null);
		else if(buttonId == BEGIN_UT_IDX) {
			beginTrial();
		}
		// The base handling runs last, after beginTrial may already have set the return code and
		// closed the dialog.
		super.buttonPressed(buttonId);
	}
	
	protected Control createButtonBar(Composite parent) {
		// No standard JFace button bar is built.
		return null;
	}
	
	protected void createLinkSeparator(Composite parent) {
		Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData data = new GridData();
		// The separator is 35 pixels tall and spans two grid rows.
		data.heightHint = 35;
		data.verticalSpan = 2;
		separator.setLayoutData(data);
	}
	
	protected void createLinks(Composite parent) {
		// Five columns by default; registration mode omits the update-license link and drops to
		// four. The parent must use a GridLayout, or the cast below fails.
		int columns = 5;
		if(mode == LicenseDialogMode.UPGRADE_TRIAL_AVAILABLE)
			createContinueLink(parent, "Not Now");
		else if(mode == LicenseDialogMode.UPGRADE_TRIAL_REGISTRATION)
			createContinueLink(parent, "Back");
		else
			createContinueLink(parent);
		createSpacer(parent);
		if(mode == LicenseDialogMode.UPGRADE_TRIAL_AVAILABLE)
			createHyperlink(parent, "Upgrade License", LINK_BEGIN_UPGRADE);
		else
			createHyperlink(parent, "Learn More", LINK_MORE_INFO);
		
		if(mode != LicenseDialogMode.UPGRADE_TRIAL_REGISTRATION)
			createUpdateLicenseLink(parent);
		else
			columns--;
		
		GridLayout parentGridLayout = (GridLayout)parent.getLayout();
		parentGridLayout.numColumns = columns;
	}
	
	protected Control createContents(Composite parent) {
		Control c = super.createContents(parent);
		// The email field exists only after super.createContents has built the details area, so
		// the prefill must come after it.
		if(mode == LicenseDialogMode.UPGRADE_TRIAL_REGISTRATION) {
			String email = ProductRegistrar.getSavedEmail();
			if(email != null) {
				emailField.setText(email);
			}
		}
		
		// Runs the field-change handling once, with no field, so the initial state reflects any
		// prefilled email.
		dialogFieldChanged(null);
		
		return c;
	}
	
	protected void createDetailsArea(Composite parent) {
		String detailTxt = null;
		String intro =null, header=null;

		// line 1
		String txt = formatTitle("Want to know more about {1}?  Click below to learn more.", trialType);
		if(mode == LicenseDialogMode.UPGRADE_TRIAL_NA) {
			intro = formatTitle("Unfortunately the feature you are trying to access requires the {3} capabilities of MyEclipse, but you already completed your 30-day trial.", trialType);
			header = formatTitle("Now is a great time to upgrade to {0}! Click below to quickly upgrade to {0} and keep using the best MyEclipse has to offer.", trialType);
			detailTxt = txt;
		}
		else if(mode == LicenseDialogMode.UPGRADE_TRIAL_EXPIRED) {
			intro = formatTitle("Uh oh! Your {0} trial has expired. Are you ready to take advantage of {1} and upgrade your license?", trialType);
			header = txt;
			detailTxt = formatTitle("You can always continue using your current " + licenseInfo.getLicenseType() + " license and upgrade to {0} in the future.", trialType);
		}
		else if(mode == LicenseDialogMode.UPGRADE_TRIAL_AVAILABLE) {
			intro = "Sweet, you just stumbled into features of MyEclipse that go beyond your current license level. You can try out these new features for 30 days for free.";
			header = formatTitle("Are you ready to try {0}?", trialType);
			detailTxt = "After the trial, your original license will continue to be activated.";
		}
		else {
			intro = formatTitle("Before we start your {0} trial,  you must provide your email address to complete your license registration.", trialType);
			detailTxt = "Registering gives you access to discounts and important information. We will never share your details. You can unsubscribe at any time.";
		}
		
		Label introLbl = createWrappedLabel(parent);
		introLbl.setText(intro);
		
		// Not-available and expired modes show intro, header and detail. Registration shows intro,
		// an email field and detail, with no header. Every other mode, in practice
		// trial-available, adds a two-column comparison of the current and trial licenses.
		if(mode==LicenseDialogMode.UPGRADE_TRIAL_NA || mode == LicenseDialogMode.UPGRADE_TRIAL_EXPIRED) {
			Label headerLbl = createWrappedLabel(parent);
			headerLbl.setText( header );
			
			// ok and last line
			Label txtLbl = createWrappedLabel(parent);
			txtLbl.setText(detailTxt);
		}
		else if(mode == LicenseDialogMode.UPGRADE_TRIAL_REGISTRATION) {
			Composite compositeEmail = createGridLayoutComposite(parent, 2);
			compositeEmail.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			emailField = createEmailDF(compositeEmail, HORIZONTAL_INDENT);

			// ok and last line
			Label txtLbl = createWrappedLabel(parent);
			txtLbl.setText(detailTxt);
		}
		else {
			Label headerLbl = createWrappedLabel(parent);
			headerLbl.setText( header );
			// this is the view to ask the user if they want to try out a feature of a different license
			Composite compositeGrid = createGridLayoutComposite(parent, 2);
			GridLayout gridLayout = (GridLayout)compositeGrid.getLayout();
			// Equal-width columns keep the "have now" and "about to try" rows side by side at the
			// same width.
			gridLayout.makeColumnsEqualWidth = true;
			GridData grayData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
			compositeGrid.setLayoutData(grayData);
			
			LicenseType type = licenseInfo.getLicenseType();
			Date expiration = licenseInfo.getExpiry(false);
			// The expiry is formatted in the default locale's long date style.
			createInfoRow(compositeGrid, "What you have now:", type.toString(), MessageFormat.format("expiring {0}", DateFormat.getDateInstance(DateFormat.LONG).format(expiration)));
			
			// {4} yields activeCap, for example "Advanced Spring support", and the row names
			// upgradeType as the license that includes it.
			createInfoRow(compositeGrid, "What you are about to try:", formatTitle("{4}", trialType), MessageFormat.format("included in {0}", upgradeType));
			createWrappedLabel(parent).setText(detailTxt);
		}
		
	}
	
	private String describeLicense(LicenseType type, boolean trialPhase) {
		switch(type) {
			case PRO:
				return "Designed for the broad technology range that most of today's developers require. Includes all standard JEE capabilities, plus additional features for reporting, modeling, Swing/SWT design, debugging, REST and advanced Maven tooling.";
			case BLUE:
				return "The clear alternative to IBM's Rational, with first-class WebSphere support, rapid deployment and advanced editors. Easy off-ramping of IBM tool technologies and/or migration to other app servers of your choice.";
			case SPRING:
				return "Designed for developers that are entrenched in Spring-based development, includes everything in the Professional Edition, but adds advanced Spring editing, bootstrapping, scaffolding and code-assist capabilities.";
			case BLING:
				return "Designed for developers that need advanced Spring features and WebSphere support. It's got a flashy name, and can take IBM shops to the next level.";
			default:
				return "The base version of MyEclipse is designed to serve the basic needs of a Java EE developer who isn't doing any advanced tasks. Basic editors, persistence tools, database tools are included.";
		}
	}
	
	private void createInfoRow(Composite composite, String label1, String label2, String label3) {
		// Each row is a one-column stack of three labels, styled through CSS classes for caption,
		// banner value and detail.
		Composite col1 = createGridLayoutComposite(composite, 1);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		data.grabExcessHorizontalSpace = true;
		col1.setLayoutData(data);
		
		Label title = new Label(col1, SWT.NONE);
		title.setText(label1);
		WidgetElement.setCSSClass(title, "labelStyleItalic");
		
		Label revised = new Label(col1, SWT.NONE);
		revised.setText(label2);
		WidgetElement.setCSSClass(revised, "bannerLabelStyle");
		addVerticalSpacing(revised);
		
		Label expires = new Label(col1, SWT.NONE);
		expires.setText(label3);
		WidgetElement.setCSSClass(expires, "labelStyle");
	}
	
	private void beginTrial() {
		String email = null;
		
		// In trial-available mode, an unregistered user first gets a nested dialog in registration
		// mode; any result other than PROCEED_CODE cancels the trial.
		if(mode == LicenseDialogMode.UPGRADE_TRIAL_AVAILABLE) {
			if(!ProductRegistrar.registrationValid(false)) {
				PrivavikUpgradeTrialDialog emailDialog = new PrivavikUpgradeTrialDialog(PlatformUIUtil.getActiveShell(), trialType, LicenseDialogMode.UPGRADE_TRIAL_REGISTRATION );
				if(emailDialog.open() != PROCEED_CODE)
					return;
				
				email = emailDialog.getEmail();
			}
		}
		else if(mode == LicenseDialogMode.UPGRADE_TRIAL_REGISTRATION) {
			// Inside the nested registration dialog, starting the trial only confirms the email.
			// Closing with PROCEED_CODE hands control back to the outer beginTrial, which then
			// reads getEmail.
			setReturnCode(PROCEED_CODE);
			close();
			return;
		}
	
		// if they haven't changed it, then we take what was previously saved.
		if(email == null) {
			email = ProductRegistrar.getSavedEmail();
		}
		
		UnifiedInstallationRegistry.getDefault_2().activateTrial(trialType);
		// The return code is set before close so the caller of open sees PROCEED_CODE.
		setReturnCode(PROCEED_CODE);
		ProductRegistrar.doRegistration(LicenseUtil.getCurrentLicensee(), LicenseUtil.getCurrentLicenseCode(), 
				email, 	UnifiedInstallationRegistry.getDefault_2().Ċ(),
			requestedTrialCode());
		
		close();
	}
	
	public String getEmail() {
		// Trimmed so surrounding spaces do not fail the email pattern in validate.
		return emailField.getText().trim();
	}
	
	protected boolean validate(DialogField field) {
		if(mode == LicenseDialogMode.UPGRADE_TRIAL_REGISTRATION) {
			String email = getEmail();
			// Registration mode accepts only a trimmed email matching
			// ProductRegistrar.EMAIL_PATTERN; every other mode always validates.
			return ProductRegistrar.EMAIL_PATTERN.matcher(email).matches();
		}
		return true;
	}
	
	private int requestedTrialCode() {
		// PRO maps to 2, BLUE to 4, and SPRING, BLING or any other type to 8. The same number goes
		// to doRegistration and into getFinalURL.
		return trialType == LicenseType.PRO ? 2 : trialType == LicenseType.BLUE ? 4 : 8;
	}
	
	protected boolean isLicenseOK() {
		boolean ok = false;
		switch(trialType) {
		case PRO:
			ok = vU.TP__11232323lkjasdf();
			break;
		case BLUE:
			ok = vU.TB__11232323lkjasdf();
			break;
		case SPRING:
			ok = vU.TS__20090319();
			break;
		case BLING:
			// BLING passes only when both the checks used for SPRING and BLUE pass; a type not
			// listed here stays false.
			if(vU.TS__20090319() && vU.TB__11232323lkjasdf()) 
				ok = true;
			break;
		}
		return ok;
	}

	protected String getFinalURL(String url) {
		String licensee = LicenseUtil.getCurrentLicensee();
		String code = LicenseUtil.getCurrentLicenseCode();
		int activatedTrials = UnifiedInstallationRegistry.getDefault_2().Ċ();
		// The query pairs subId, subCode, activatedTrials and requestedTrial; a BLUE trial, for
		// example, carries requestedTrial=4.
		String info = MessageFormat.format("subId={0}&subCode={1}&activatedTrials={2}&requestedTrial={3}", licensee, code, 
				activatedTrials, requestedTrialCode());
		String encoded;
		try {
			// Every Java platform must support UTF-8, so the default-charset branch is not
			// expected to run.
			encoded  = Base64.encodeToString(info.getBytes("UTF-8"), false);
		}
		catch(UnsupportedEncodingException uee) {
			encoded  = Base64.encodeToString(info.getBytes(), false);
		}
		// The whole query string goes out Base64-encoded, then URL-encoded, in a single data parameter.
		return url + "?data=" + URLEncoder.encode(encoded, StandardCharsets.UTF_8);
	}
	
	
}
