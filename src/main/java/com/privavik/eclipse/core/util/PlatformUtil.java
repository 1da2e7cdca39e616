package com.privavik.eclipse.core.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Platform helpers that need no user interface.
 */
@SuppressWarnings("deprecation")
public class PlatformUtil {

    /** The value of the eclipse.product property that marks the mobile product variant. */
    public static final String MOBILE_PRODUCT_ID = "com.privavik.mobile.product"; //$NON-NLS-1$

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /** Returns whether the running product is the mobile variant. */
    public static boolean isMobiOne() {
        return MOBILE_PRODUCT_ID.equals(System.getProperty("eclipse.product")); //$NON-NLS-1$
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static Bundle getBundle(String symbolicName) {
        return Platform.getBundle(symbolicName);
    }

    /** Returns the version of this plug-in's bundle. */
    public static PluginVersionIdentifier getProductVersion() {
        return new PluginVersionIdentifier(getBundle("com.privavik.eclipse.core").getVersion().toString()); //$NON-NLS-1$
    }

    public static IStatus getOKStatus() {
        return Status.OK_STATUS;
    }
}
