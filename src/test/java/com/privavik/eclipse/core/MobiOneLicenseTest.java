/*
 * Runs the licence check as the mobile product with a trial 40 days old, and answers both dialogs
 * it opens: the licence warning, by pressing Update License, and the update wizard, by filling in
 * licensee and key and pressing Finish. eclipse.product is switched for the test and restored in
 * finally, so later tests run as the default product. The key is typed with surrounding spaces and
 * is expected back from LicenseUtil trimmed.
 */
package com.privavik.eclipse.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.eclipse.core.util.PlatformUtil;

import java.util.List;

import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mobile product variant warns of an unusable key and lets the user update it. */
class MobiOneLicenseTest {

    @BeforeEach
    void reset() throws Exception {
        TestHost.reset();
    }

    @Test
    void undecodableKeyAfterTrialWarnsAndUpdateLicenseStoresTheTypedKey() throws Exception {
        TestHost.trialStartedDaysAgo(40);
        String product = System.getProperty("eclipse.product", "");
        System.setProperty("eclipse.product", PlatformUtil.MOBILE_PRODUCT_ID);
        try {
            // Both expectations are registered before the check runs, because checkLicense blocks
            // in the dialogs' event loops and the timers that expect sets act inside those loops.
            TestHost.Seen warning = TestHost.expect("Privavik License", TestHost.pressing("Update License"));
            TestHost.Seen wizard = TestHost.expect("Update Privavik Subscription", shell -> {
                List<Text> fields = TestHost.all(shell, Text.class);
                fields.get(0).setText("mobile user");
                fields.get(1).setText(" R8ZC-9999-0000 ");
                TestHost.press(shell, "&Finish");
            });
            // The validator is built directly for the undecodable key; with true as its first
            // argument the check shows the warning and still returns false.
            assertFalse(new LicenseValidator("acme", "R8ZC-1234-5678", PlatformUtil.getProductVersion(), false).checkLicense(true, false));
            TestHost.await(warning);
            TestHost.await(wizard);
            // Besides Update License, the warning is expected to offer a Continue choice.
            assertTrue(warning.texts.contains("Continue"), warning.texts.toString());
        } finally {
            System.setProperty("eclipse.product", product);
        }
        assertEquals("mobile user", LicenseUtil.getCurrentLicensee());
        assertEquals("R8ZC-9999-0000", LicenseUtil.getCurrentLicenseCode());
    }
}
