/*
 * Registers a license or trial with a remote server by posting URL-encoded form data, and decides
 * when to ask the user to register. The static entry points build a ProductRegistrar, optionally
 * append trial fields, and run it in a background RegistrationJob, which records the outcome.
 * CheckRegistrationJob, scheduled five minutes out by showRegistrationPopupIfReq, asks
 * needsRegistration whether to show a TransRegisterDialog, then reacts to its buttons by
 * registering, postponing or opting out. All registration state (email, id, success flag,
 * next-attempt time, opt-out flag) lives in the one configuration-scope preference node that every
 * static helper reads and writes.
 */
package com.privavik.eclipse.core.activation;

import com.privavik.eclipse.core.LicenseUtil;
import com.privavik.eclipse.core.ViperCore;
import com.privavik.eclipse.core.gsdc.GSDCController;
import com.privavik.eclipse.core.ui.util.SafeUIJob;
import com.privavik.eclipse.core.ui.wizard.TransRegisterDialog;
import com.privavik.eclipse.core.util.PlatformUIUtil;
import com.privavik.eclipse.core.util.PlatformUtil;
import com.privavik.eclipse.core.util.StatusInfo;
import com.privavik.eclipse.core.vU;
import com.privavik.pulse.client.trans.ui.DeliveryBrandingProvider;
import com.privavik.pulse.client.trans.ui.IPopupButtonListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

public class ProductRegistrar extends ProductActivator {

	private static final String REGISTRATION_URL = "https://registrar.example/product-registration.php"; //$NON-NLS-1$

	private static final String EMAIL_KEY = "EMAIL"; //$NON-NLS-1$

	private static final String ID_KEY = "ID"; //$NON-NLS-1$

	private static final String REGISTRATION_TIME_KEY = "REGISTRATION_TIME"; //$NON-NLS-1$

	private static final String DO_NOT_REGISTER_KEY = "DO_NOT_REGISTER"; //$NON-NLS-1$

	private static final String REGISTRATION_SUCCESSFUL_KEY = "REGISTRATION_SUCCESSFUL"; //$NON-NLS-1$

	/**
	 * 86,400,000 ms; the factors are ints but the product fits in an int before widening to long.
	 */
	private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

	private static final long FIVE_MINUTES_MILLIS = 5 * 60 * 1000;

	/**
	 * Matches an address-like token whose last label has two to four letters, bounded by word
	 * boundaries on both sides.
	 */
	public static final Pattern EMAIL_PATTERN = Pattern
			.compile("\\b[a-zA-Z0-9._%+-]+@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,4}\\b"); //$NON-NLS-1$

	// form data to post
	private String requestData;

	/**
	 * Also the value the server must echo back for sendRegistration to report success.
	 */
	private String email;

	/**
	 * Saved under ID_KEY, where registrationValid compares it with the current licensee.
	 */
	private String id;

	/**
	 * Values are URL-encoded. The set*Data methods only append, so they must run before
	 * prepareConnection, because Content-Length is computed there.
	 */
	public ProductRegistrar(String id, String key, String email) {
		this.id = id;
		this.email = email;
		this.requestData = "id=" + encode(id) + "&key=" + encode(key) + "&email=" + encode(email); //$NON-NLS-1$
		this.requestData += "&version=" //$NON-NLS-1$
				+ PlatformUtil.getBundle("com.privavik.eclipse.core").getVersion(); //$NON-NLS-1$
	}

	

	/**
	 * Both counts are appended as plain decimal numbers, without encoding.
	 */
	public void setUpgradeTrialData(int activatedTrials, int requestedTrial) {
		requestData += "&activatedTrials=" + activatedTrials + //$NON-NLS-1$
				"&requestedTrial=" + requestedTrial;//$NON-NLS-1$ 
	}

	public void setNewTrialData(String technology, String foundUs) {
		requestData += "&technology=" + encode(technology) + "&foundUs=" //$NON-NLS-1$
				+ encode(foundUs);
	}

	@Override
	protected String getRegistrationUrl() {
		// A "privavik.registration.url" system property, when set, replaces the built-in address.
		return System.getProperty("privavik.registration.url", REGISTRATION_URL); //$NON-NLS-1$
	}

	@Override
	protected String formatMessage(String message) {
		// MessageFormat fills placeholder {0} with "Registration" and {1} with "registration", so
		// shared message templates read correctly for this activator.
		return MessageFormat.format(message, "Registration", "registration"); //$NON-NLS-1$
	}

	@Override
	protected void prepareConnection(HttpURLConnection connection) {
		super.prepareConnection(connection);

		try {
			// If POST is refused, the exception is ignored and the remaining headers are still
			// set.
			connection.setRequestMethod("POST");
		} catch (ProtocolException e) {

		}

		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		connection.setRequestProperty("charset", "utf-8");
		connection.setRequestProperty("Content-Length",
				Integer.toString(requestData.getBytes().length));
		// Required so that sendRegistration can call getOutputStream on this connection.
		connection.setDoOutput(true);
	}

	@Override
	protected IStatus sendRegistration(URLConnection connection) {
		// Send Post Data
		BufferedReader reader;
		try {
			// Send the request
			DataOutputStream wr = new DataOutputStream(connection
					.getOutputStream());
			wr.writeBytes(requestData);
			wr.flush();
			wr.close();

			// Get the response
			reader = new BufferedReader(new InputStreamReader(connection
					.getInputStream()));

			// Only the first line of the response is read; if there is none, trim throws and the
			// catch below turns it into the network-error status.
			String result = reader.readLine();

			reader.close();

			// The server confirms a registration by echoing the email, compared after trimming
			// whitespace.
			if (email.equals(result.trim())) {
				return Status.OK_STATUS;
			}
		} catch (Exception e) {
			ViperCore.getDefault().log("Registration error", e); //$NON-NLS-1$
			// Any failure while writing or reading is logged and reported as an error status with
			// code 1.
			return new StatusInfo(IStatus.ERROR,
					"Network error - Error communicating with registration server.",
					1);
		} finally {
			((HttpURLConnection) connection).disconnect();
		}

		// Reached when the server answers but does not echo the email; a non-OK status makes
		// RegistrationJob save a failed registration and retry in seven days.
		return Status.CANCEL_STATUS;
	}

	public static IEclipsePreferences getPreferenceNode() {
		return ConfigurationScope.INSTANCE
				.getNode("com.privavik.eclipse.core"); //$NON-NLS-1$
	}

	public static String getSavedEmail() {
		IEclipsePreferences node = getPreferenceNode();
		return node.get(EMAIL_KEY, null);
	}

	/**
	 * Trial-upgrade fields are added only when requestedTrial is non-null, and activatedTrials is
	 * unboxed there, so it must then be non-null too; new-trial fields are added only when
	 * technology is non-null.
	 */
	private static void register(final String id, final String key,
			final String email,
			final Integer activatedTrials, final Integer requestedTrial,
			final String technology, final String foundUs) {

		ProductRegistrar registrar = new ProductRegistrar(id, key, email);
		if (requestedTrial != null) {
			registrar.setUpgradeTrialData(activatedTrials, requestedTrial);
		}
		if (technology != null) {
			registrar.setNewTrialData(technology, foundUs);
		}

		Job job = new RegistrationJob(registrar);
		job.schedule();
	}

	public static void doTrialRegistration(String email, String technology, String foundUs) {
		// Trial registrations have no license, so the id is "SYSTEMID_" plus the system id and the
		// key is "N/A".
		register("SYSTEMID_" + LicenseUtil.getSystemId(), "N/A", email, null, null, technology, foundUs);

	}

	public static void doRegistration(String id, String key, String email,
			Integer activatedTrials, Integer requestedTrial) {
		register(id, key, email, activatedTrials, requestedTrial, null, null);
	}

	public static void doRegistration(String id, String key, String email) {
		register(id, key, email, null, null, null, null);
	}

	/**
	 * Re-sends the current license using whatever email was saved earlier, possibly null.
	 */
	private static void registerSavedLicense() {
		doRegistration(LicenseUtil.getCurrentLicensee(),
				LicenseUtil.getCurrentLicenseCode(),
				getSavedEmail());
	}

	public static void showRegistrationPopupIfReq() {
		GSDCController gsdcController = GSDCController.getInstance();
		// Returns without scheduling anything when either check holds, so no prompt can appear in
		// those cases.
		if (gsdcController.isActive() || vU.TT__11232323lkjasdf()) {
			return;
		}

		CheckRegistrationJob job = new CheckRegistrationJob();
		job.schedule(FIVE_MINUTES_MILLIS);
	}

	/**
	 * A trial counts as registered once any email is saved; a licensed copy counts only if the
	 * saved ID equals the current licensee, so changing license makes it invalid again.
	 */
	public static boolean registrationValid(boolean isTrialCopy) {
		IEclipsePreferences node = getPreferenceNode();
		if (isTrialCopy) {
			String email = node.get(EMAIL_KEY, null);
			return email != null;
		} else {
			String accountId = node.get(ID_KEY, null);
			return LicenseUtil.getCurrentLicensee().equals(accountId);
		}
	}

	/**
	 * Returns true only when the user should be prompted: registration is invalid and either this
	 * is a trial or the retry time has passed. Licensed copies are skipped entirely if the user
	 * opted out or activation is still required. When registration is valid but the last attempt
	 * failed and the time has passed, it retries silently in the background and still returns
	 * false.
	 */
	public static boolean needsRegistration() {
		boolean isTrial = vU.TT__11232323lkjasdf();
		IEclipsePreferences node = getPreferenceNode();
		
		// if trial, we always try to register if stored id is not valid, else
		// check the time against the registration time reached.
		// If not trial, we want to respect the do not register. We also have the complication that
		// a trial user might have possed before us therefore we dont want to register anymore

		if (isTrial
				|| (!node.getBoolean(DO_NOT_REGISTER_KEY, false) && !LicenseUtil
						.isActivationRequired(false))) {

			// not valid, quickly check the time. if not reached we'll delay
			// the registration
			if (!registrationValid(isTrial)) {
				if (isTrial) {
					return true;
				} else {
					return isRegistrationTimeReached();
				}
			} else {
				if (!node.getBoolean(REGISTRATION_SUCCESSFUL_KEY, false)) {
					// Trial activator can run on installation without the user ever running MyEclipse
					// so at that point we dont have the license and therefore cant register as well.
					// Theoretically for the pro registration that should be available already --- 
					// may prompt us too much in advance ... ie not wait for the specified days.
					if (isRegistrationTimeReached()) {
						registerSavedLicense();
					}
				}
			}
		}

		return false;
	}

	/**
	 * The stored value is a future deadline, not a past check; true when none is stored, it cannot
	 * be parsed, or the current time is after it.
	 */
	private static boolean isRegistrationTimeReached() {
		IEclipsePreferences node = getPreferenceNode();
		String lastCheckTime = node.get(REGISTRATION_TIME_KEY, null);
		if (lastCheckTime != null) {
			try {
				Date lastCheck = new Date(Long.parseLong(lastCheckTime));
				if ((new Date()).after(lastCheck)) {
					return true;
				}
			} catch (NumberFormatException e) {
				// do check again.
				ViperCore.getDefault()
						.log("Could not load registration time"); //$NON-NLS-1$
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * Stores a deadline rather than a delay: days=10 stores now + 864,000,000 ms, and
	 * isRegistrationTimeReached stays false until that moment.
	 */
	public static void saveRegistrationTime(int days) {
		IEclipsePreferences node = getPreferenceNode();
		long registrationTime = System.currentTimeMillis() + days
				* ONE_DAY_MILLIS;
		node.put(REGISTRATION_TIME_KEY, Long.toString(registrationTime));
		try {
			node.flush();
		} catch (BackingStoreException e) {
			ViperCore.getDefault().log("Error saving registration time", e); //$NON-NLS-1$
		}
	}

	/**
	 * ID and email are saved even on failure, so registrationValid then passes and
	 * needsRegistration takes the silent-retry path instead of prompting again.
	 */
	public void saveRegistration(boolean success) {
		IEclipsePreferences node = getPreferenceNode();
		node.put(ID_KEY, id);
		node.put(EMAIL_KEY, email);
		node.put(REGISTRATION_SUCCESSFUL_KEY, Boolean.toString(success));
		try {
			node.flush();
		} catch (BackingStoreException e) {
			ViperCore.getDefault().log("Error saving registration information",
					e); //$NON-NLS-1$
		}

	}

	public static void setDoNotRegister() {
		IEclipsePreferences node = getPreferenceNode();
		node.putBoolean(DO_NOT_REGISTER_KEY, true);
		try {
			node.flush();
		} catch (BackingStoreException e) {
			ViperCore.getDefault().log("Error setting do_not_register", e); //$NON-NLS-1$
		}
	}

	private static class RegistrationJob extends Job {

		private ProductRegistrar registrar;

		public RegistrationJob(ProductRegistrar registrar) {
			super("Registering MyEclipse"); //$NON-NLS-1$
			this.registrar = registrar;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// The status this returns decides what is saved as success or failure.
			IStatus activate = registrar.doAutoActivation("dummy", "dummy"); //$NON-NLS-1$
			registrar.saveRegistration(activate.isOK());
			if (!activate.isOK()) {
				// wait until next week
				ProductRegistrar.saveRegistrationTime(7);
			}
			return StatusInfo.OK_STATUS;
		}
	}

	/**
	 * Runs as a low-priority system job; the dialog is built here, but it is opened from a
	 * separate SafeUIJob.
	 */
	static class CheckRegistrationJob extends Job implements IPopupButtonListener {

		/**
		 * Kept as a field so clicked can read the email the user typed.
		 */
		TransRegisterDialog dialog;

		public CheckRegistrationJob() {
			super("Check registration"); //$NON-NLS-1$
			setSystem(true);
			setPriority(Job.LONG);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			if (needsRegistration()) {
				String email = getSavedEmail();

				dialog = new TransRegisterDialog(
						new DeliveryBrandingProvider(), PlatformUIUtil.getActiveShell(),
						"Complete MyEclipse Activation",
						"Register now to stay up to date on the latest news and MyEclipse promotions.",
						email, true, null);

				dialog.setButtonListener(this);

				new SafeUIJob("MyEclipse Registration") { //$NON-NLS-1$
					@Override
					protected IStatus runSafelyInUIThread(IProgressMonitor monitor) {

						dialog.open();

						return StatusInfo.OK_STATUS;
					}
				}.schedule();
			}
			return Status.OK_STATUS;
		}

		/**
		 * Button 2 registers and then falls into case 1, so it also postpones the next prompt by
		 * ten days; 1 only postpones; 0 sets the opt-out flag; any other code does nothing.
		 */
		public void clicked(int button) {
			switch (button) {
			case 2: // register
				doRegistration(LicenseUtil.getCurrentLicensee(),
						LicenseUtil.getCurrentLicenseCode(),
						dialog.getEmail());
				LicenseUtil.openThanksPage(LicenseUtil.ThanksAction.LICENSEREG, dialog.getEmail());
				// fall through for the base setting
			case 1: // remind later
				saveRegistrationTime(10);
				break;
			case 0: // do not remind
				setDoNotRegister();
			}
		}
	}
}
