package com.privavik.eclipse.core;

import com.privavik.eclipse.core.activation.ProductRegistrar;

import java.util.Date;

import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The trial and the activation grace period of each major version, kept in the plug-in's
 * configuration preferences as start times (millis as text) under TRIAL_START_&lt;major&gt; and
 * GRACE_START_&lt;major&gt;.
 */
class D {
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;
    private static final int TRIAL_DAYS = 30;

    private static final String TRIAL_START_KEY = "TRIAL_START_"; //$NON-NLS-1$
    private static final String GRACE_START_KEY = "GRACE_START_"; //$NON-NLS-1$

    private static final D INSTANCE = new D();

    static D getDefault() {
        return INSTANCE;
    }

    /** <p>Returns the end of the trial: its first day plus 30 days; today is recorded as the first
     * day when none is stored</p>
     */
    Date Ą(PluginVersionIdentifier v) {
        return new Date(getStart(TRIAL_START_KEY + v.getMajorComponent()) + TRIAL_DAYS * MILLIS_PER_DAY);
    }

    /** <p>Returns whether the trial is still running</p>
     */
    boolean Ĉ(PluginVersionIdentifier v) {
        return new Date().before(Ą(v));
    }

    /** <p>Returns the day the activation grace period began; today is recorded when none is stored</p>
     */
    Date ă(PluginVersionIdentifier v) {
        return new Date(getStart(GRACE_START_KEY + v.getMajorComponent()));
    }

    /** <p>Restarts the activation grace period today</p>
     */
    void Ć(PluginVersionIdentifier v) {
        store(GRACE_START_KEY + v.getMajorComponent(), System.currentTimeMillis());
    }

    /** <p>Returns the start stored under the key, storing now when there is none. A value that
     * cannot be read counts as a start long past.</p>
     */
    private long getStart(String key) {
        String value = ProductRegistrar.getPreferenceNode().get(key, null);
        if (value == null) {
            long now = System.currentTimeMillis();
            store(key, now);
            return now;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private void store(String key, long millis) {
        IEclipsePreferences node = ProductRegistrar.getPreferenceNode();
        node.put(key, String.valueOf(millis));
        try {
            node.flush();
        } catch (BackingStoreException e) {
            ViperCore.getDefault().log("Could not save " + key, e); //$NON-NLS-1$
        }
    }
}
