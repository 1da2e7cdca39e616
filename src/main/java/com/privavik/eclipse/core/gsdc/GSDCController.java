package com.privavik.eclipse.core.gsdc;

import com.privavik.eclipse.core.util.PlatformUtil;

/**
 * The Secure Delivery Center setup of this installation, read from system properties:
 * privavik.gsdc.server (the activation server; the center is active only when it is set),
 * privavik.gsdc.manualUrl, privavik.gsdc.expiryWarnDays and privavik.gsdc.manualActivation.
 */
public class GSDCController {

    private static final GSDCController INSTANCE = new GSDCController();

    public static GSDCController getInstance() {
        return INSTANCE;
    }

    /** <p>Returns whether a Secure Delivery Center server is configured</p>
     */
    public boolean isActive() {
        return !PlatformUtil.isNullOrEmpty(getActivationServerURL());
    }

    /** <p>Returns the URL of the activation server, null when none is configured</p>
     */
    public String getActivationServerURL() {
        return System.getProperty("privavik.gsdc.server"); //$NON-NLS-1$
    }

    /** <p>Returns the URL of the manual activation page (default: the server URL)</p>
     */
    public String getActivationServerManualURL() {
        return System.getProperty("privavik.gsdc.manualUrl", getActivationServerURL()); //$NON-NLS-1$
    }

    /** <p>Returns how many days before expiry the user is warned (default 30)</p>
     */
    public int getExpiryWarnDays() {
        return Integer.getInteger("privavik.gsdc.expiryWarnDays", 30).intValue(); //$NON-NLS-1$
    }

    /** <p>Returns whether activation codes may be entered by hand</p>
     */
    public boolean isManualActivationAllowed() {
        return Boolean.getBoolean("privavik.gsdc.manualActivation"); //$NON-NLS-1$
    }
}
