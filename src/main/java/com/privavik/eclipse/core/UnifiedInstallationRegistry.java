package com.privavik.eclipse.core;

import com.privavik.eclipse.core.LicenseUtil.LicenseType;
import com.privavik.eclipse.core.activation.ProductRegistrar;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The 30-day upgrade trials of the subscription tiers, kept in the plug-in's configuration
 * preferences as start times (millis as text) under UPGRADE_TRIAL_&lt;TYPE&gt;.
 */
class UnifiedInstallationRegistry {
    private static final long TRIAL_MILLIS = 30 * 24 * 60 * 60 * 1000L;
    private static final String UPGRADE_TRIAL_KEY = "UPGRADE_TRIAL_"; //$NON-NLS-1$

    private static final UnifiedInstallationRegistry INSTANCE = new UnifiedInstallationRegistry();

    static UnifiedInstallationRegistry getDefault_2() {
        return INSTANCE;
    }

    /** <p>Starts a 30-day upgrade trial of the type now; a trial of a type is had only once, so
     * one already recorded is kept</p>
     */
    void activateTrial(LicenseType type) {
        IEclipsePreferences node = ProductRegistrar.getPreferenceNode();
        if (node.get(UPGRADE_TRIAL_KEY + type.name(), null) != null) {
            return;
        }
        node.put(UPGRADE_TRIAL_KEY + type.name(), String.valueOf(System.currentTimeMillis()));
        try {
            node.flush();
        } catch (BackingStoreException e) {
            ViperCore.getDefault().log("Could not save the upgrade trial", e); //$NON-NLS-1$
        }
    }

    /** <p>Returns whether an upgrade trial of the type is running</p>
     */
    boolean ā(LicenseType type) {
        Long start = getStart(type);
        return start != null && System.currentTimeMillis() < start.longValue() + TRIAL_MILLIS;
    }

    /** <p>Returns whether an upgrade trial of the type was had and is over</p>
     */
    boolean Ă(LicenseType type) {
        Long start = getStart(type);
        return start != null && System.currentTimeMillis() >= start.longValue() + TRIAL_MILLIS;
    }

    /** <p>Returns how many upgrade trials were ever activated</p>
     */
    int Ċ() {
        int count = 0;
        for (LicenseType type : LicenseType.values()) {
            if (getStart(type) != null) {
                count++;
            }
        }
        return count;
    }

    /** <p>Returns the start of the type's upgrade trial, null when none was activated; a value
     * that cannot be read counts as a start long past</p>
     */
    private Long getStart(LicenseType type) {
        String value = ProductRegistrar.getPreferenceNode().get(UPGRADE_TRIAL_KEY + type.name(), null);
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return Long.valueOf(0L);
        }
    }
}
