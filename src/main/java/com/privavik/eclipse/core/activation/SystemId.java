package com.privavik.eclipse.core.activation;

import java.util.regex.Pattern;

/**
 * A machine fingerprint. Its code text is five fields joined by '-':
 * {@code <version>-<host>-<processor>-<mac>-<hd>}, where version is a decimal number, host two
 * hex digits, processor seven hex digits, mac twelve hex digits or empty (no MAC address found)
 * and hd {@link #HD_FIELD_LENGTH} hex digits or empty. For example
 * {@code 1-E8-6fa0960-00163E5A1B2C-4821}.
 */
public class SystemId {

	public static final int HD_FIELD_LENGTH = 4;

	private static final Pattern HOST = Pattern.compile("[0-9A-Fa-f]{2}"); //$NON-NLS-1$

	private static final Pattern PROCESSOR = Pattern.compile("[0-9A-Fa-f]{7}"); //$NON-NLS-1$

	private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{12})?"); //$NON-NLS-1$

	private static final Pattern HD = Pattern.compile("([0-9A-Fa-f]{" + HD_FIELD_LENGTH + "})?"); //$NON-NLS-1$ //$NON-NLS-2$

	private final int version;

	private final String host;

	private final String processor;

	private final String mac;

	private final String hdSerial;

	public SystemId(int version, String host, String processor, String mac, String hdSerial) {
		this.version = version;
		this.host = host;
		this.processor = processor;
		this.mac = mac == null ? "" : mac; //$NON-NLS-1$
		this.hdSerial = hdSerial == null ? "" : hdSerial; //$NON-NLS-1$
	}

	/**
	 * Reads a code made by {@link #toString()}.
	 *
	 * @throws IllegalArgumentException when the code does not have that layout
	 */
	public static SystemId fromCode(String code) {
		if (code == null) {
			throw new IllegalArgumentException("No system id code"); //$NON-NLS-1$
		}
		String[] fields = code.trim().split("-", -1); //$NON-NLS-1$
		if (fields.length != 5 || !fields[0].matches("[0-9]{1,9}") //$NON-NLS-1$
				|| !HOST.matcher(fields[1]).matches()
				|| !PROCESSOR.matcher(fields[2]).matches()
				|| !MAC.matcher(fields[3]).matches()
				|| !HD.matcher(fields[4]).matches()) {
			throw new IllegalArgumentException("Malformed system id code: " + code); //$NON-NLS-1$
		}
		return new SystemId(Integer.parseInt(fields[0]), fields[1], fields[2], fields[3],
				fields[4]);
	}

	/** Returns whether every field of the other id equals this one's (hex digits in any case). */
	public boolean matches(SystemId other) {
		return other != null && version == other.version
				&& host.equalsIgnoreCase(other.host)
				&& processor.equalsIgnoreCase(other.processor)
				&& mac.equalsIgnoreCase(other.mac)
				&& hdSerial.equalsIgnoreCase(other.hdSerial);
	}

	public boolean hasMACAddr() {
		return mac.length() > 0;
	}

	public String getMACAddr() {
		return mac;
	}

	public boolean hasHDSerialId() {
		return hdSerial.length() > 0;
	}

	public String getHDSerialId() {
		return hdSerial;
	}

	/** Returns the code text; {@link #fromCode(String)} reads it back. */
	@Override
	public String toString() {
		return version + "-" + host + "-" + processor + "-" + mac + "-" + hdSerial; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
