/*
 * Calls LicenseValidator.checkLicense(true, false) once the trial is over and checks the dialogs
 * it opens, the addresses their links lead to, and that it returns false. A further test decodes
 * the renew data of both product expiration dialogs back into subscription id and code, using a
 * non-ASCII id. Handlers for shells opened later are registered with TestHost.expect before the
 * call and awaited after it.
 */
package com.privavik.eclipse.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What LicenseValidator.checkLicense shows once the trial is over. */
class ExpiredLicenseDialogsTest {

    @BeforeEach
    void reset() throws Exception {
        TestHost.reset();
    }

    @Test
    void expiredTrialOffersExtendTrialBuyNowAndEnterLicense() throws Exception {
        TestHost.trialStartedDaysAgo(40);
        // Registered before checkLicense runs, so the licence-key dialog that Enter License opens
        // is met and closed.
        TestHost.Seen license = TestHost.expect("Enter your license key", TestHost::dispose);
        List<String> pages = new ArrayList<String>();
        List<String> shown = TestHost.answer("Trial expired", shell -> {
            for (String link : new String[] { "Extend Trial", "Buy Now" }) {
                // Each link opens an address shell; its texts are collected and it is closed
                // before the next press.
                TestHost.Seen page = TestHost.expect("Open this address", TestHost::dispose);
                TestHost.press(shell, link);
                pages.addAll(page.texts);
            }
            TestHost.press(shell, "Enter License");
            // Enter License leaves the expired dialog open while no valid licence has been
            // entered, so the test disposes it itself.
            assertFalse(shell.isDisposed(), "closed with no valid licence entered");
            shell.dispose();
        }, () -> assertFalse(LicenseUtil.currentValidator(false).checkLicense(true, false)));
        TestHost.await(license);
        assertTrue(pages.contains("https://www.vendor.example/trial") && pages.contains("https://www.vendor.example/buy"), pages.toString());
        assertTrue(shown.contains("Trial expired 10 days ago"), shown.toString());
    }

    @Test
    void keyThatDoesNotDecodeAfterTheTrialOpensTheIpDialogOnce() throws Exception {
        // A key that validateSubscriptionKey reports as invalid, stored before the trial is aged.
        LicenseUtil.storeKey("acme", "R8ZC-1234-5678", null);
        TestHost.trialStartedDaysAgo(40);
        int[] opened = new int[1];
        // counts the dialog's openings; closes any further one so that a second open cannot hang the run
        Listener count = e -> {
            // Only shells showing the too-many-users text count; from the second one on they are
            // disposed asynchronously, after the Show event has finished.
            if (e.widget instanceof Shell && TestHost.texts((Shell) e.widget).contains("Too many users of license")
                    && ++opened[0] > 1) {
                TestHost.display.asyncExec(((Shell) e.widget)::dispose);
            }
        };
        // The filter sees every Show on the display, so it is removed in finally and no later test
        // inherits it.
        TestHost.display.addFilter(SWT.Show, count);
        TestHost.Seen renew = TestHost.expect("Open this address", TestHost::dispose);
        List<String> shown;
        try {
            shown = TestHost.answer("Too many users of license", shell -> {
                TestHost.press(shell, "Buy More");
                shell.dispose();
            }, () -> assertFalse(LicenseUtil.currentValidator(false).checkLicense(true, false)));
        } finally {
            TestHost.display.removeFilter(SWT.Show, count);
        }
        TestHost.await(renew);
        // One checkLicense call opened the dialog exactly once.
        assertEquals(1, opened[0]);
        // No IP list is available, so the dialog shows this error text in its place.
        assertTrue(shown.contains("IPs using this key: Error: IP list not available"), shown.toString());
        // The renew address carries the Base64 of subId and subCode joined as a query string.
        String data = Base64.getEncoder().encodeToString("subId=acme&subCode=R8ZC-1234-5678".getBytes(StandardCharsets.UTF_8));
        assertTrue(renew.texts.contains("https://www.vendor.example/renew?data=" + data), renew.texts.toString());
    }

    @Test
    void renewLinksCarryTheSubscriptionAsTheServerDecodesIt() {
        // A non-ASCII licensee checks that the id is encoded as UTF-8 bytes.
        LicenseUtil.storeKey("株式会社", "R8ZC-1234-5678", null);
        for (String link : new String[] { PrivavikProductExpirationDialog2.getProductPurchaseLink(),
                PrivavikProductExpirationDialog.getProductPurchaseLink() }) {
            // The data parameter is URL-decoded before Base64 decoding, so the assertion holds
            // whether or not the link percent-escapes the Base64 text.
            String data = URLDecoder.decode(link.substring(link.indexOf("?data=") + 6), StandardCharsets.UTF_8);
            assertEquals("subId=株式会社&subCode=R8ZC-1234-5678", new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
        }
    }
}
