/*
 * Builds a SystemId for this machine from a host-name hash, CPU fields, a MAC address and a
 * disk-serial or environment hash, and checks saved IDs against the machine. A whole-ID comparison
 * is tried first, then the MAC address and the disk component on their own, so one component that
 * still matches is enough. hdSerialCode and matchesHdSerial derive the disk component the same way
 * and must stay in step. MAC lookups share one static MACAddressUtil.
 */
package com.privavik.eclipse.core.activation;

import com.privavik.eclipse.core.PrivavikCoreException;
import com.privavik.eclipse.core.util.PlatformUtil;
import com.jniwrapper.util.ProcessorInfo;
import com.jniwrapper.win32.io.FileSystem;

import java.io.File;
import java.net.InetAddress;

public class SystemIdFactory {

	private static final int DEFAULT_VALUE = 0;

	private static MACAddressUtil macAddressUtil = new MACAddressUtil();

	public static SystemId create() {

		return new SystemId(1, hostCode(), processorCode(),
				macAddress(), hdSerialCode());
	}

	/**
	 * Any parse failure is rethrown wrapped, so callers only need to handle PrivavikCoreException.
	 */
	public static SystemId fromCode(String systemIdCode)
			throws PrivavikCoreException {

		SystemId systemId = null;

		try {
			systemId = SystemId.fromCode(systemIdCode);
		} catch (Exception e) {
			// Any parse failure is wrapped, so callers only need to handle PrivavikCoreException.
			throw new PrivavikCoreException(e);
		}

		return systemId;
	}

	/**
	 * A code that cannot be parsed, or any exception while matching, gives false.
	 */
	public static boolean matches(final String systemIdCode) {
		SystemId savedSystemId;
		boolean matches = false;

		try {
			savedSystemId = SystemId.fromCode(systemIdCode);
			matches = matches(savedSystemId);
		} catch (Exception e) {
		}

		return matches;
	}

	public static boolean matches(final SystemId savedSystemId) {

		// create() reads the current hardware again on every call.
		if (create().matches(savedSystemId)) {
			return true;
		}

		if (savedSystemId.hasMACAddr()) {
			if (macAddressMatches(savedSystemId.getMACAddr())) {
				return true;
			}
		}

		if (savedSystemId.hasHDSerialId()) {
			if (matchesHdSerial(savedSystemId.getHDSerialId())) {
				return true;
			}
		}

		return false;
	}

	private static String hostCode() {
		String hostName = null;

		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
		}

		// With no host name the code is "00"; otherwise the absolute hash is reduced modulo 256,
		// e.g. 300 gives 44, formatted "2C".
		final int nameSum = PlatformUtil.isNullOrEmpty(hostName) ? DEFAULT_VALUE
				: Math.abs(hostName.hashCode());

		/* two hex digits taken from the host name hash */
		return String.format("%02X", new Integer(nameSum % 256)); //$NON-NLS-1$
	}

	private static String processorCode() {
		final ProcessorInfo cpuInfo = ProcessorInfo.getInstance();
		if (cpuInfo != null) {
			// Family, model and stepping each give one hex digit and the frequency four, seven
			// characters in all like the fallback: family 6, model 15, stepping 10, frequency 2400
			// give "6fa0960".
			String family = Integer.toHexString(cpuInfo.getFamily() % 16);
			String model = Integer.toHexString(cpuInfo.getModel() % 16);
			String stepping = Integer.toHexString(cpuInfo.getStepping() % 16);
			String frequency = String.format("%04X", new Long(cpuInfo //$NON-NLS-1$
					.getFrequency() % 65536));
			return family + model + stepping + frequency;
		}
		return "0000000"; //$NON-NLS-1$
	}

	private static String hdSerialCode() {
		String windir = System.getenv("windir"); /* Environment variable - Path to WINDOWS directory. */ //$NON-NLS-1$
		final String defaultHDSerialCode = "0000"; //$NON-NLS-1$
		String result = ""; //$NON-NLS-1$
		// On Windows the first three characters of windir name the system drive, e.g. "C:\", whose
		// volume serial is used; elsewhere the first set variable among HOME, USER, LOGNAME and
		// SHELL is hashed to a decimal string.
		if (windir != null && windir.length() >= 3) {
			final String partition = windir.substring(0, 3);
			final long serialNum = FileSystem.getSerialNumber(new File(
					partition));
			result = formatHdSerial(serialNum);
		} else {
			
			String value = System.getenv("HOME");
			if (value != null) {
				result = Integer.toString(Math.abs(value.hashCode()));
			} else {
				value = System.getenv("USER");
				if (value != null) {
					result = Integer.toString(Math.abs(value.hashCode()));
				} else {
					value = System.getenv("LOGNAME");
					if (value != null) {
						result = Integer.toString(Math.abs(value.hashCode()));
					} else {
						value = System.getenv("SHELL");
						if (value != null) {
							result = Integer.toString(Math.abs(value.hashCode()));
						} else {
							result = defaultHDSerialCode;
						}
					}
				}
			}
		}

		// The result is cut or padded to SystemId.HD_FIELD_LENGTH; padding takes a prefix of
		// "FEED", so a result two characters short gets "FE" appended.
		final int len = result.length();
		if (len > SystemId.HD_FIELD_LENGTH) {
			result = result.substring(0, SystemId.HD_FIELD_LENGTH);
		} else if (len < SystemId.HD_FIELD_LENGTH) {
			result = result
					+ "FEED".substring(0, SystemId.HD_FIELD_LENGTH - len); //$NON-NLS-1$
		}

		return result;
	}

	/**
	 * Keeps the low 16 bits as four uppercase hex digits, e.g. 0x1A2B3C4D gives "3C4D".
	 */
	private static String formatHdSerial(long serialNum) {
		/* lower 16 bits of the serial number as four hex digits */
		return String.format("%04X", serialNum % 65536);
	}

	private static String macAddress() {
		return macAddressUtil.getMACAddress();
	}

	private static boolean macAddressMatches(final String systemIdMACAddr) {
		return macAddressUtil.hasMACAddress(systemIdMACAddr);
	}

	private static boolean matchesHdSerial(final String systemIdHDSerialId) {

		if (PlatformUtil.isNullOrEmpty(systemIdHDSerialId)) {
			return false;
		}

		String windir = System.getenv("windir");//$NON-NLS-1$
		if (windir != null && windir.length() >= 3) { /* We are on Windows... */

			/* Lets check all our drives... */

			for (File file : File.listRoots()) {
				if (systemIdHDSerialId.equals(formatHdSerial(FileSystem
						.getSerialNumber(file)))) {
					return true;
				}
			}

		} else {

			// Uses startsWith because the stored value was cut to the field length; each variable
			// is tried, not only the first one set, as hdSerialCode does.
			String value = System.getenv("HOME");
			if (value != null
					&& Integer.toString(Math.abs(value.hashCode()))
							.startsWith(systemIdHDSerialId)) {
				return true;
			}
			value = System.getenv("USER");
			if (value != null
					&& Integer.toString(Math.abs(value.hashCode()))
							.startsWith(systemIdHDSerialId)) {
				return true;
			}
			value = System.getenv("LOGNAME");
			if (value != null
					&& Integer.toString(Math.abs(value.hashCode()))
							.startsWith(systemIdHDSerialId)) {
				return true;
			}
			value = System.getenv("SHELL");
			if (value != null
					&& Integer.toString(Math.abs(value.hashCode()))
							.startsWith(systemIdHDSerialId)) {
				return true;
			}

		}

		return false;
	}
}
