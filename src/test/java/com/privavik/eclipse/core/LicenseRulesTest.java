/*
 * Checks the licence rules against the dates kept in the core bundle's configuration-scope
 * preference node, under keys ending in the product's major version. Tests write TRIAL_START_ and
 * GRACE_START_ as milliseconds to set how old the trial is or when grace began, then compare
 * validateSubscriptionKey status codes, short descriptions and grace days left. Other cases show
 * that an undecodable key and a revoked key get the same status code and differ only in their
 * description.
 */
package com.privavik.eclipse.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.eclipse.core.util.PlatformUtil;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

/** The rules the licence state rests on: trial end and warning term, grace days, refused keys, key layout. */
class LicenseRulesTest {

    private Preferences node;

    private PluginVersionIdentifier version;

    @BeforeEach
    void reset() throws Exception {
        TestHost.reset();
        // The node LicenseUtil reads its dates from, so values put here change what it reports.
        node = ConfigurationScope.INSTANCE.getNode("com.privavik.eclipse.core");
        version = PlatformUtil.getProductVersion();
    }

    @Test
    void trialEndsThirtyDaysAfterItsFirstDayAndWarnsInItsLastWeek() throws Exception {
        long before = System.currentTimeMillis();
        LicenseUtil.ą();
        // The start in milliseconds since the epoch, read under the major-version key; the test
        // assumes it was written just now.
        long start = Long.parseLong(node.get("TRIAL_START_" + version.getMajorComponent(), "0"));
        assertTrue(start >= before && start <= System.currentTimeMillis());
        assertEquals(start + 30 * TestHost.DAY, D.getDefault().Ą(version).getTime());
        // days since the first day -> code of validateSubscriptionKey for no key, and the short description
        Object[][] days = { { 22, IStatus.OK, "Trial period expires on" }, { 24, 100, "Trial period expires on" },
                { 31, 3, "Your Privavik trial has expired." } };
        // Day 22 is OK, day 24 gives code 100 with the same text, and day 31 gives code 3 with the
        // expired text, so the warning begins between days 22 and 24.
        for (Object[] day : days) {
            TestHost.trialStartedDaysAgo((Integer) day[0]);
            assertEquals(day[1], LicenseUtil.validateSubscriptionKey("", "").getCode(), "day " + day[0]);
            assertTrue(LicenseUtil.getShortLicenseDescription("", "").startsWith((String) day[2]), "day " + day[0]);
            assertEquals((Integer) day[0] < 30, D.getDefault().Ĉ(version), "day " + day[0]);
        }
    }

    @Test
    void graceDaysCountFromTheGraceStartAndAFutureStartIsResetToToday() {
        // With no grace start stored, all five days are left.
        assertEquals(5, LicenseUtil.getActivationGracePeriodDaysLeft());
        String key = "GRACE_START_" + version.getMajorComponent();
        // Each pair is grace start in days from now and the days expected left: 2.5 days ago
        // leaves 3, 7.5 days ago leaves -3, so the count goes negative; a start 10 days ahead
        // leaves the full 5.
        double[][] cases = { { -2.5, 3 }, { -7.5, -3 }, { 10, 5 } };
        for (double[] c : cases) {
            node.put(key, Long.toString(System.currentTimeMillis() + (long) (c[0] * TestHost.DAY)));
            assertEquals((int) c[1], LicenseUtil.getActivationGracePeriodDaysLeft(), "grace start " + c[0]);
        }
        // The future start has been rewritten to no later than now.
        assertTrue(Long.parseLong(node.get(key, null)) <= System.currentTimeMillis());
    }

    @Test
    void keysThatDoNotDecodeOrAreStolenAreRefused() {
        // An undecodable key yields a status whose code is IStatus.WARNING, described as invalid.
        assertEquals(IStatus.WARNING, LicenseUtil.validateSubscriptionKey("acme", "R8ZC-1234-5678").getCode());
        assertEquals("Invalid subscription code", LicenseUtil.getShortLicenseDescription("acme", "R8ZC-1234-5678"));
        String stolen = "jLR8ZC-444-55-4467865481680090";
        // A revoked key gets the same WARNING code as an undecodable one; only the description
        // tells them apart.
        assertEquals(IStatus.WARNING, LicenseUtil.validateSubscriptionKey("acme", stolen).getCode());
        assertEquals("This subscription code has been revoked.", LicenseUtil.getShortLicenseDescription("acme", stolen));
        // Once stored, the revoked key appears in the validator's details and makes the date check
        // fail.
        LicenseUtil.storeKey("acme", stolen, null);
        LicenseValidator validator = LicenseUtil.currentValidator(false);
        assertTrue(validator.getDetails(false)[1].contains("This subscription code has been revoked."));
        assertFalse(validator.isDateValid(false));
    }

    @Test
    void typedCodeIsRotatedIntoTheDecodedLayout() {
        assertEquals("E3MP-6789-0123 nom", LicenseUtil.ā("R8ZC-1234-5678 abz"));
    }
}
