/* Stand-in for com.jniwrapper.win32.io.FileSystem (outside native library not available here) */
package com.jniwrapper.win32.io;

import java.io.File;

/**
 * Windows volume information. The volume serial number needs the native library, which is not
 * available here, so this stand-in only refuses.
 */
public class FileSystem {

	/** Windows only: always throws UnsupportedOperationException here. */
	public static long getSerialNumber(File root) {
		throw new UnsupportedOperationException(
				"Volume serial numbers need the Windows native library"); //$NON-NLS-1$
	}
}
