/*
 * Tests the start-up check in the plug-in's activator, run again by restarting the bundle after a
 * trial start has been written a given number of days back. Each case names the dialog text it
 * expects: the new-trial dialog on the very first start, the mandatory-registration dialog after a
 * week unregistered, an expiry warning late in a registered trial, and an expired notice whose
 * Quit asks the host to shut down.
 */
package com.privavik.eclipse.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The start-up check that the plug-in's activator runs. */
class ViperCoreTest {

    @BeforeEach
    void reset() throws Exception {
        TestHost.reset();
    }

    @Test
    void freshConfigurationStartsTrialAndOpensNewTrial() {
        // firstStart was captured once, when TestHost booted on an empty configuration, before any
        // reset.
        assertTrue(TestHost.firstStart.contains("Ready to kick the tires?"), TestHost.firstStart.toString());
        assertTrue(ViperCore.getDefault().isLicenseTrial());
    }

    @Test
    void unregisteredTrialPastSevenDaysMakesRegistrationMandatory() throws Exception {
        TestHost.trialStartedDaysAgo(8);
        // The mandatory-registration dialog is expected to offer Quit.
        assertTrue(TestHost.answer("Registration is now mandatory", TestHost::dispose, TestHost::restartPlugin)
                .contains("Quit"));
    }

    @Test
    void registeredTrialInItsLastWeekWarnsOfExpiry() throws Exception {
        TestHost.trialStartedDaysAgo(26);
        // A saved email marks the trial as registered, so the mandatory-registration dialog does
        // not appear.
        ConfigurationScope.INSTANCE.getNode("com.privavik.eclipse.core").put("EMAIL", "user@example.com");
        // At 26 days the warning reads four days left.
        assertTrue(TestHost.answer("Trial expires in", TestHost::dispose, TestHost::restartPlugin)
                .contains("Trial expires in 4 days!"));
    }

    @Test
    void expiredTrialQuitShutsTheProductDown() throws Exception {
        TestHost.trialStartedDaysAgo(40);
        int before = TestHost.shutdowns;
        // The reason dialog follows Quit, so it is expected before the trigger runs.
        TestHost.Seen reason = TestHost.expect("Free trial period has ended", TestHost::dispose);
        assertTrue(TestHost.answer("Trial expired", TestHost.pressing("Quit"), TestHost::restartPlugin)
                .contains("Trial expired 10 days ago"));
        TestHost.await(reason);
        // The shutdown request arrives later through the event loop; pumping waits for the counter
        // that the host window's vetoing Close listener raises.
        TestHost.pump(() -> TestHost.shutdowns > before);
        assertEquals(before + 1, TestHost.shutdowns);
    }

    @Test
    void shutdownClosesWindowsWhoseChildWindowsCloseWithThem() {
        Shell window = new Shell(TestHost.display);
        // A child shell is added so that the window has a child window that closes with it.
        new Shell(window);
        ViperCore.getDefault().shutdownProduct(false, null, "test");
        TestHost.pump(window::isDisposed);
        assertTrue(window.isDisposed());
    }
}
