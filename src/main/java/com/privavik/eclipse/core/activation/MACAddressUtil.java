package com.privavik.eclipse.core.activation;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Hardware (MAC) addresses of this machine's network interfaces, as twelve upper-case hex digits.
 */
public class MACAddressUtil {

	/**
	 * Returns the hardware address of the first interface that is up and not a loopback, or an
	 * empty string when there is none.
	 */
	public String getMACAddress() {
		for (NetworkInterface ni : interfaces()) {
			try {
				if (ni.isUp() && !ni.isLoopback()) {
					String mac = format(ni.getHardwareAddress());
					if (mac.length() > 0) {
						return mac;
					}
				}
			} catch (SocketException e) {
				// try the next interface
			}
		}
		return ""; //$NON-NLS-1$
	}

	/** Returns whether any interface of this machine has the given hardware address. */
	public boolean hasMACAddress(String mac) {
		if (mac == null || mac.length() == 0) {
			return false;
		}
		for (NetworkInterface ni : interfaces()) {
			try {
				if (mac.equalsIgnoreCase(format(ni.getHardwareAddress()))) {
					return true;
				}
			} catch (SocketException e) {
				// try the next interface
			}
		}
		return false;
	}

	private static Iterable<NetworkInterface> interfaces() {
		try {
			Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
			if (all != null) {
				return Collections.list(all);
			}
		} catch (SocketException e) {
		}
		return Collections.emptyList();
	}

	/** Returns the address as twelve upper-case hex digits, or "" unless it has six bytes. */
	private static String format(byte[] address) {
		if (address == null || address.length != 6) {
			return ""; //$NON-NLS-1$
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : address) {
			sb.append(String.format("%02X", b & 0xFF)); //$NON-NLS-1$
		}
		return sb.toString();
	}
}
