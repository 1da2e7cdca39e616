/*
 * Exercises the upgrade trials with a stored key that does not decode, so the PRO, Blue and Spring
 * feature checks each open a trial offer. The first test accepts the PRO offer, supplies the email
 * that the follow-up dialog requires, and checks the registry and the form posted to the vendor
 * server. It then moves the PRO trial start back 31 days and checks that the offer turns into an
 * upgrade link. The second test declines the other two offers.
 */
package com.privavik.eclipse.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.eclipse.core.LicenseUtil.LicenseType;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The upgrade trials offered when a feature asks for a higher licence. */
class UpgradeTrialTest {

    private final UnifiedInstallationRegistry registry = UnifiedInstallationRegistry.getDefault_2();

    /**
     * Set by lambdas that run as dialog triggers, so it is a field and not a local.
     */
    private boolean granted;

    @BeforeEach
    void reset() throws Exception {
        TestHost.reset();
        LicenseUtil.storeKey("acme", "R8ZC-1234-5678", null);
    }

    @Test
    void startTrialAsksForEmailActivatesAndRegistersThenOffersTheUpgrade() throws Exception {
        boolean[] enabled = new boolean[2];
        // Registered before the offer so that it catches the email dialog opened by Start Trial;
        // the button is expected disabled until an email is typed.
        TestHost.Seen email = TestHost.expect("Whoops, registration is required", shell -> {
            Button start = TestHost.control(shell, Button.class, "Start Trial");
            enabled[0] = start.isEnabled();
            TestHost.all(shell, Text.class).get(0).setText("user@example.com");
            enabled[1] = start.isEnabled();
            TestHost.press(shell, "Start Trial");
        });
        List<String> offer = TestHost.answer("enterprise features", TestHost.pressing("Start Trial"),
                () -> granted = LicenseUtil.currentValidator(false).checkProLicense(true, false));
        TestHost.await(email);
        assertTrue(offer.contains("Ready to try advanced enterprise features?"), offer.toString());
        assertTrue(granted && !enabled[0] && enabled[1]);
        assertTrue(registry.ā(LicenseType.PRO) && registry.Ċ() == 1);
        // The registration is posted in the background, so events are pumped until the server
        // records it.
        TestHost.pump(() -> !TestHost.vendor.registrations.isEmpty());
        Map<String, String> form = TestHost.vendor.registrations.get(0);
        // For this single PRO trial the server receives activatedTrials 1 and requestedTrial 2,
        // with the stored key's id.
        assertEquals("acme|user@example.com|1|2", form.get("id") + "|" + form.get("email") + "|"
                + form.get("activatedTrials") + "|" + form.get("requestedTrial"));

        // With UPGRADE_TRIAL_PRO moved 31 days back, registry.Ă is expected true and ā false for
        // PRO, and the next check is expected to refuse.
        ConfigurationScope.INSTANCE.getNode("com.privavik.eclipse.core").put("UPGRADE_TRIAL_PRO",
                Long.toString(System.currentTimeMillis() - 31 * TestHost.DAY));
        assertTrue(registry.Ă(LicenseType.PRO) && !registry.ā(LicenseType.PRO));
        String[] url = new String[1];
        List<String> over = TestHost.answer("enterprise features", shell -> {
            // getFinalURL is read from the dialog held in the shell's data before Begin Upgrade is
            // pressed.
            url[0] = ((PrivavikUpgradeTrialDialog) shell.getData()).getFinalURL(PrivavikUpgradeTrialDialog.LINK_BEGIN_UPGRADE);
            TestHost.press(shell, "Begin Upgrade");
            shell.dispose();
        }, () -> granted = LicenseUtil.currentValidator(false).checkProLicense(true, false));
        assertFalse(granted);
        assertTrue(over.contains("Advanced enterprise features are not available"), over.toString());
        // The expected query is Base64 of the UTF-8 bytes, then URL-encoded, because Base64 output
        // can contain '+', '/' and '='.
        assertEquals(PrivavikUpgradeTrialDialog.LINK_BEGIN_UPGRADE + "?data=" + URLEncoder.encode(Base64.getEncoder().encodeToString(
                "subId=acme&subCode=R8ZC-1234-5678&activatedTrials=1&requestedTrial=2".getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8), url[0]);
    }

    @Test
    void blueAndSpringOffersCanBeDeclined() {
        LicenseValidator validator = LicenseUtil.currentValidator(false);
        // Not Now declines each offer; both the Blue and Spring checks then return false and Ċ
        // stays 0.
        assertTrue(TestHost.answer("Ready to try", TestHost.pressing("Not Now"),
                () -> granted = validator.checkBlueLicense(true, false)).contains("Ready to try WebSphere?"));
        assertFalse(granted);
        assertTrue(TestHost.answer("Ready to try", TestHost.pressing("Not Now"),
                () -> granted = validator.checkSpringLicense(true, false)).contains("Ready to try advanced Spring?"));
        assertFalse(granted);
        assertEquals(0, registry.Ċ());
    }
}
