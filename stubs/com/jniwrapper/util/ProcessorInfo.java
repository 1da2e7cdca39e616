/* Stand-in for com.jniwrapper.util.ProcessorInfo (outside native library not available here) */
package com.jniwrapper.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Processor family, model, stepping and frequency of the first processor, read from
 * /proc/cpuinfo. A field the file does not name (e.g. on Arm) is 0.
 */
public class ProcessorInfo {

	private int family;

	private int model;

	private int stepping;

	private long frequency;

	private ProcessorInfo() {
	}

	/** Returns the processor information, or null when /proc/cpuinfo cannot be read. */
	public static ProcessorInfo getInstance() {
		ProcessorInfo info = new ProcessorInfo();
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) { //$NON-NLS-1$
			String line;
			// the first processor's block ends at the first blank line
			while ((line = reader.readLine()) != null && line.trim().length() > 0) {
				int colon = line.indexOf(':');
				if (colon < 0) {
					continue;
				}
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				try {
					if ("cpu family".equals(name)) { //$NON-NLS-1$
						info.family = Integer.parseInt(value);
					} else if ("model".equals(name)) { //$NON-NLS-1$
						info.model = Integer.parseInt(value);
					} else if ("stepping".equals(name)) { //$NON-NLS-1$
						info.stepping = Integer.parseInt(value);
					} else if ("cpu MHz".equals(name)) { //$NON-NLS-1$
						info.frequency = (long) Double.parseDouble(value);
					}
				} catch (NumberFormatException e) {
					// an unreadable field stays 0
				}
			}
		} catch (IOException e) {
			return null;
		}
		return info;
	}

	public int getFamily() {
		return family;
	}

	public int getModel() {
		return model;
	}

	public int getStepping() {
		return stepping;
	}

	/** Returns the frequency in MHz. */
	public long getFrequency() {
		return frequency;
	}
}
