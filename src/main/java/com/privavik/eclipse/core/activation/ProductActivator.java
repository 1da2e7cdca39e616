package com.privavik.eclipse.core.activation;

import com.privavik.eclipse.core.ActivationValidator;
import com.privavik.eclipse.core.LicenseUtil;
import com.privavik.eclipse.core.ViperCore;
import com.privavik.eclipse.core.util.PlatformUtil;
import com.privavik.eclipse.core.util.StatusInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Asks the activation server for an activation code for a subscription code and system id, and
 * installs a received or manually entered code. The server is posted
 * {@code code=&systemId=&version=} as form data and answers {@code OK} with the activation code
 * text on the next line, or {@code DENIED <status code> <message>}. Subclasses post other data
 * through the same steps (getRegistrationUrl, prepareConnection, sendRegistration).
 */
public class ProductActivator {

	private static final String ACTIVATION_URL = "https://activation.vendor.example/activate"; //$NON-NLS-1$

	/** The web activation page, for activating from a browser. */
	public static final String WEBPAGE_URL = "https://www.vendor.example/activate"; //$NON-NLS-1$

	private static final int TIMEOUT_MILLIS = 5000;

	private static final ProductActivator DEFAULT = new ProductActivator();

	private String code;

	private String systemId;

	private IStatus status = new StatusInfo(IStatus.ERROR, "No activation has been attempted", 0); //$NON-NLS-1$

	// the code received from the server or entered by hand, whichever came last
	private ActivationCode activationCode;

	public ProductActivator() {
	}

	public static ProductActivator getDefault() {
		return DEFAULT;
	}

	/**
	 * Asks the server for an activation code. The status is also kept for {@link #getStatus()}.
	 */
	public IStatus doAutoActivation(String code, String systemId) {
		this.code = code;
		this.systemId = systemId;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(getRegistrationUrl())
					.openConnection();
			prepareConnection(connection);
			status = sendRegistration(connection);
		} catch (Exception e) {
			ViperCore.getDefault().log(formatMessage("{0} error"), e); //$NON-NLS-1$
			status = networkError();
		}
		return status;
	}

	/** Returns the status of the last {@link #doAutoActivation(String, String)}. */
	public IStatus getStatus() {
		return status;
	}

	protected String getRegistrationUrl() {
		return System.getProperty("privavik.activation.url", ACTIVATION_URL); //$NON-NLS-1$
	}

	/** Fills {0} with "Activation" and {1} with "activation". */
	protected String formatMessage(String message) {
		return MessageFormat.format(message, "Activation", "activation"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected void prepareConnection(HttpURLConnection connection) {
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		try {
			connection.setRequestMethod("POST"); //$NON-NLS-1$
		} catch (Exception e) {
		}
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Posts the activation request and reads the server's answer. */
	protected IStatus sendRegistration(URLConnection connection) {
		try {
			String request = "code=" + encode(code) + "&systemId=" + encode(systemId) //$NON-NLS-1$ //$NON-NLS-2$
					+ "&version=" //$NON-NLS-1$
					+ encode(String.valueOf(PlatformUtil.getBundle("com.privavik.eclipse.core").getVersion())); //$NON-NLS-1$
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.getBytes(StandardCharsets.UTF_8));
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), StandardCharsets.UTF_8))) {
				String answer = reader.readLine();
				if (answer != null && answer.trim().equals("OK")) { //$NON-NLS-1$
					try {
						activationCode = ActivationCode.parse(reader.readLine());
					} catch (IllegalArgumentException e) {
						return new StatusInfo(IStatus.ERROR, formatMessage(
								"The {1} server sent an activation code that could not be read."), 2); //$NON-NLS-1$
					}
					return Status.OK_STATUS;
				}
				if (answer != null && answer.startsWith("DENIED ")) { //$NON-NLS-1$
					String[] parts = answer.split(" ", 3); //$NON-NLS-1$
					try {
						return new StatusInfo(IStatus.ERROR, parts.length > 2 ? parts[2]
								: formatMessage("{0} denied."), Integer.parseInt(parts[1])); //$NON-NLS-1$
					} catch (NumberFormatException e) {
					}
				}
				return new StatusInfo(IStatus.ERROR,
						formatMessage("Unexpected answer from the {1} server."), 2); //$NON-NLS-1$
			}
		} catch (Exception e) {
			ViperCore.getDefault().log(formatMessage("{0} error"), e); //$NON-NLS-1$
			return networkError();
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}

	public void setManuallyEnteredActivationCode(ActivationCode code) {
		this.activationCode = code;
	}

	/**
	 * Validates the received or manually entered activation code against the current subscription
	 * code and, when it holds, stores it with the current licensee and code.
	 */
	public IStatus installActivationCode() {
		if (activationCode == null) {
			return new StatusInfo(IStatus.ERROR, "No activation code has been received or entered", 0); //$NON-NLS-1$
		}
		IStatus result = new ActivationValidator(activationCode, LicenseUtil.getCurrentLicenseCode())
				.validate();
		if (result.isOK()) {
			LicenseUtil.storeKey(LicenseUtil.getCurrentLicensee(), LicenseUtil.getCurrentLicenseCode(),
					activationCode.toString());
		}
		return result;
	}

	/**
	 * Returns the web activation page URL for a subscription code and system id; n is the format
	 * version of the query.
	 */
	public static String createURL(String base, String code, String systemId, int n) {
		return base + "?code=" + encode(code) + "&systemId=" + encode(systemId) + "&v=" + n; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private IStatus networkError() {
		return new StatusInfo(IStatus.ERROR,
				formatMessage("Network error - error communicating with the {1} server."), 1); //$NON-NLS-1$
	}

	protected static String encode(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8); //$NON-NLS-1$
	}
}
