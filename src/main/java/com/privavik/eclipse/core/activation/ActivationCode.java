package com.privavik.eclipse.core.activation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An activation code as the activation server issues it: five fields joined by '|',
 * <pre>
 * &lt;subscription code&gt;|&lt;system id code&gt;|&lt;expiry yyyyMMdd&gt;|&lt;activation id&gt;|&lt;check value&gt;
 * </pre>
 * The subscription code is the one the code was issued for, the system id code is this machine's
 * {@link SystemId} text, the expiry date is the last day the activation holds, and the activation
 * id is the server's identifier for this activation (any text without '|'). The check value is a
 * decimal number: the absolute value of s[0]*31^(n-1) + s[1]*31^(n-2) + ... + s[n-1] in int
 * arithmetic over the text before the last '|' (the way LicenseValidator.decodeKey makes its
 * hash). A whole code is at least 150 characters long; whitespace and line breaks typed around or
 * inside it are ignored.
 * <p>
 * This class only reads codes; it makes none.
 */
public class ActivationCode {

	/** The fewest characters an activation code has (whitespace not counted). */
	public static final int MIN_LENGTH = 150;

	private static final String DATE_FORMAT = "yyyyMMdd"; //$NON-NLS-1$

	private final String text;

	private final String content;

	private final String subscriptionCode;

	private final String systemIdCode;

	private final Date expirationDate;

	private final String checkValue;

	private ActivationCode(String text, String content, String[] fields, Date expirationDate) {
		this.text = text;
		this.content = content;
		this.subscriptionCode = fields[0];
		this.systemIdCode = fields[1];
		this.expirationDate = expirationDate;
		this.checkValue = fields[4];
	}

	/**
	 * Reads an activation code. The check value is read but not compared; see
	 * {@link #isCheckValueCorrect()}.
	 *
	 * @throws IllegalArgumentException with a message for the user when the text is not an
	 *             activation code
	 */
	public static ActivationCode parse(String code) {
		String text = code == null ? "" : code.replaceAll("\\s+", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (text.length() < MIN_LENGTH) {
			throw new IllegalArgumentException("Activation code is too short"); //$NON-NLS-1$
		}
		String[] fields = text.split("\\|", -1); //$NON-NLS-1$
		if (fields.length != 5 || fields[0].length() == 0 || fields[1].length() == 0
				|| fields[3].length() == 0 || !fields[4].matches("[0-9]{1,10}")) { //$NON-NLS-1$
			throw new IllegalArgumentException("Activation code could not be read"); //$NON-NLS-1$
		}
		Date expirationDate;
		try {
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
			format.setLenient(false);
			if (fields[2].length() != DATE_FORMAT.length()) {
				throw new ParseException(fields[2], 0);
			}
			expirationDate = format.parse(fields[2]);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Activation code has no valid expiry date"); //$NON-NLS-1$
		}
		String content = text.substring(0, text.lastIndexOf('|'));
		return new ActivationCode(text, content, fields, expirationDate);
	}

	/** Returns whether the check value is the one computed over the content. */
	public boolean isCheckValueCorrect() {
		int h = 0;
		for (char c : content.toCharArray()) {
			h = 31 * h + c;
		}
		return checkValue.equals(Integer.toString(Math.abs(h)));
	}

	/** Returns the subscription code the activation code was issued for. */
	public String getSubscriptionCode() {
		return subscriptionCode;
	}

	/** Returns the system id code of the machine the activation code was issued for. */
	public String getSystemIdCode() {
		return systemIdCode;
	}

	/** Returns the last day the activation holds (its start, 00:00 local time). */
	public Date getExpirationDate() {
		return new Date(expirationDate.getTime());
	}

	/** Returns the code text (whitespace removed), as it is stored. */
	@Override
	public String toString() {
		return text;
	}
}
