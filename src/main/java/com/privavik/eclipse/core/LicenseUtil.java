package com.privavik.eclipse.core;

import com.privavik.eclipse.core.activation.ActivationCode;
import com.privavik.eclipse.core.activation.ProductRegistrar;
import com.privavik.eclipse.core.activation.SystemIdFactory;
import com.privavik.eclipse.core.util.PlatformUIUtil;
import com.privavik.eclipse.core.util.PlatformUtil;
import com.privavik.eclipse.core.util.StatusInfo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The stored licence of this installation (licensee, subscription code, activation data) and the
 * helpers the licence dialogs use around it.
 */
public class LicenseUtil {

    /** <p>The subscription tiers</p>
     */
    public enum LicenseType { STD, PRO, BLUE, SPRING, BLING }

    /** <p>What a thanks page is shown for</p>
     */
    public enum ThanksAction { TRIALREG, LICENSEREG, ACTIVATION }

    private static final String LICENSEE_KEY = "LICENSEE"; //$NON-NLS-1$
    private static final String LICENSE_CODE_KEY = "LICENSE_CODE"; //$NON-NLS-1$
    private static final String ACTIVATION_DATA_KEY = "ACTIVATION_DATA"; //$NON-NLS-1$

    /** <p>Stores the licensee, subscription code and activation data; null activation data removes it</p>
     */
    public static void storeKey(String licensee, String code, String activationData) {
        IEclipsePreferences node = ProductRegistrar.getPreferenceNode();
        node.put(LICENSEE_KEY, licensee == null ? "" : licensee); //$NON-NLS-1$
        node.put(LICENSE_CODE_KEY, code == null ? "" : code); //$NON-NLS-1$
        if (activationData == null) {
            node.remove(ACTIVATION_DATA_KEY);
        } else {
            node.put(ACTIVATION_DATA_KEY, activationData);
        }
        try {
            node.flush();
        } catch (BackingStoreException e) {
            ViperCore.getDefault().log("The licence could not be saved", e); //$NON-NLS-1$
        }
    }

    /** <p>Returns the stored licensee, "" when none</p>
     */
    public static String getCurrentLicensee() {
        return ProductRegistrar.getPreferenceNode().get(LICENSEE_KEY, ""); //$NON-NLS-1$
    }

    /** <p>Returns the stored subscription code, "" when none</p>
     */
    public static String getCurrentLicenseCode() {
        return ProductRegistrar.getPreferenceNode().get(LICENSE_CODE_KEY, ""); //$NON-NLS-1$
    }

    /** <p>Returns the stored activation data, null when none</p>
     */
    public static String getCurrentActivationData() {
        return ProductRegistrar.getPreferenceNode().get(ACTIVATION_DATA_KEY, null);
    }

    /** <p>Returns a validator of the stored licence and its activation code, if one is stored</p>
     */
    static LicenseValidator currentValidator(boolean promptIfNeeded) {
        String data = getCurrentActivationData();
        ActivationCode activationCode = data == null ? null
                : new ActivationValidator(data, getCurrentLicenseCode()).getActivationCode();
        return new LicenseValidator(getCurrentLicensee(), getCurrentLicenseCode(), activationCode,
                PlatformUtil.getProductVersion(), promptIfNeeded);
    }

    /** <p>Checks a licensee and subscription code as typed. The status code tells the result:
     * IStatus.WARNING the code is not a usable one, 3 it has expired, 100 it is valid but within
     * its warning term, otherwise OK.</p>
     */
    public static IStatus validateSubscriptionKey(String licensee, String key) {
        LicenseValidator v = new LicenseValidator(licensee, key, PlatformUtil.getProductVersion(), false);
        if (v.isKeyDecodeFailed()) {
            return new StatusInfo(IStatus.WARNING, "Invalid subscription code", IStatus.WARNING); //$NON-NLS-1$
        }
        if (v.isExpired()) {
            return new StatusInfo(IStatus.ERROR, "Subscription expired", 3); //$NON-NLS-1$
        }
        if (!v.isLicensed(false)) {
            return new StatusInfo(IStatus.WARNING, "Invalid subscription code", IStatus.WARNING); //$NON-NLS-1$
        }
        if (v.isWithinTerm(true)) {
            return new StatusInfo(IStatus.WARNING, "Subscription expires soon", 100); //$NON-NLS-1$
        }
        return StatusInfo.OK_STATUS;
    }

    /** <p>Returns a one-line description of the status of a licensee and subscription code</p>
     */
    public static String getShortLicenseDescription(String licensee, String key) {
        return new LicenseValidator(licensee, key, PlatformUtil.getProductVersion(), false).getKeyStatusMessage();
    }

    /** <p>Returns whether the stored licence still has to be activated</p>
     */
    public static boolean isActivationRequired(boolean checkGraceDays) {
        LicenseValidator v = currentValidator(false);
        return !v.isTrial() && v.activationRequired(checkGraceDays);
    }

    /** <p>Returns the days left in the activation grace period (negative once it has ended)</p>
     */
    public static int getActivationGracePeriodDaysLeft() {
        return currentValidator(false).getGraceDays();
    }

    /** <p>Describes the activation grace period for the days left in it</p>
     */
    public static String getActivationDescription(int daysLeft) {
        ViperCore core = ViperCore.getDefault();
        if (daysLeft > 1) {
            return MessageFormat.format(core.getResourceString("LicenseUtil_activation_days_left"), daysLeft); //$NON-NLS-1$
        } else if (daysLeft >= 0) {
            return core.getResourceString("LicenseUtil_activation_today"); //$NON-NLS-1$
        }
        return core.getResourceString("LicenseUtil_activation_ended"); //$NON-NLS-1$
    }

    /** <p>Replaces all but the last n characters of the code by '*'</p>
     */
    public static String maskCode(String code, int n) {
        if (PlatformUtil.isNullOrEmpty(code)) {
            return ""; //$NON-NLS-1$
        }
        int shown = Math.max(0, Math.min(n, code.length()));
        int hidden = code.length() - shown;
        return "*".repeat(hidden) + code.substring(hidden); //$NON-NLS-1$
    }

    /** <p>Returns the code text of this machine's system id</p>
     */
    public static String getSystemId() {
        return SystemIdFactory.create().toString();
    }

    /** <p>Opens the vendor's trial request page</p>
     */
    public static void requestTrial(Shell shell) {
        openPage(shell, ViperCore.getDefault().getResourceString("web.link.trial")); //$NON-NLS-1$
    }

    /** <p>Opens the vendor's thanks page for the action; may be called from any thread</p>
     */
    public static void openThanksPage(ThanksAction action, String email) {
        String url = ViperCore.getDefault().getResourceString("web.link.thanks") //$NON-NLS-1$
                + "?action=" + action.name().toLowerCase(Locale.ENGLISH); //$NON-NLS-1$
        if (email != null) {
            url += "&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8); //$NON-NLS-1$
        }
        final String link = url;
        PlatformUIUtil.postOnDisplayQueue(new Runnable() {
            public void run() {
                openPage(PlatformUIUtil.getActiveShell(), link);
            }
        });
    }

    /** <p>Opens the URL in a browser, or shows it in a dialog when no browser opens</p>
     */
    private static void openPage(Shell shell, String url) {
        if (!PlatformUIUtil.openLink(url)) {
            ViperCore core = ViperCore.getDefault();
            new URLMessageDialog(shell, core.getResourceString("LicenseUtil_link_title"), //$NON-NLS-1$
                    core.getResourceString("LicenseUtil_link_message"), MessageDialog.INFORMATION, url).open(); //$NON-NLS-1$
        }
    }

    /** <p>Turns a subscription code as typed into the layout the key decoding reads: letters are
     * rotated 13 places within their case, digits 5 places, anything else stays.</p>
     */
    static String ā(String key) {
        StringBuilder sb = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c >= 'a' && c <= 'z') {
                c = (char) ('a' + (c - 'a' + 13) % 26);
            } else if (c >= 'A' && c <= 'Z') {
                c = (char) ('A' + (c - 'A' + 13) % 26);
            } else if (c >= '0' && c <= '9') {
                c = (char) ('0' + (c - '0' + 5) % 10);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** <p>Makes sure the first day of the trial of this version is recorded</p>
     */
    static void ą() {
        D.getDefault().Ą(PlatformUtil.getProductVersion());
    }
}
