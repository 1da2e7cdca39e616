/*
 * Opens expiration dialogs that the plug-in itself never shows and checks what each variant offers
 * and returns. Each test goes through TestHost.answer, which gets the text to wait for, the steps
 * to take on the matching shell and the call that opens the dialog; the list of texts it returns
 * is checked afterwards. TestHost.expect registers steps for a further shell a button opens, such
 * as the address shell or the trial-ended notice. Dialog results and captured text leave the
 * lambdas through one-element arrays.
 */
package com.privavik.eclipse.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The expiration screens of the API that nothing in the plug-in opens. */
class ExpirationDialogsTest {

    /**
     * Ten days back, so each dialog describes an end already passed; the product dialog then reads
     * 10 days ago.
     */
    private static final Date PAST = new Date(System.currentTimeMillis() - 10 * TestHost.DAY);

    @BeforeEach
    void reset() throws Exception {
        TestHost.reset();
    }

    /**
     * Button labels in widget order, so a check also fixes the order each variant shows them in.
     */
    private static List<String> buttons(org.eclipse.swt.widgets.Shell shell) {
        return TestHost.all(shell, Button.class).stream().map(Button::getText).toList();
    }

    @Test
    void expirationDialogOffersTrialOrSubscriberActions() {
        // open() runs inside the lambda given to answer, so its result is written into this array.
        int[] result = new int[2];
        String[] url = new String[1];
        List<String> trial = TestHost.answer("Your trial has ended", shell -> {
            assertEquals(List.of("Buy Now", "Enter Subscription Code", "Extend Trial", "Close"), buttons(shell));
            // Buy Now opens a further shell whose first text field holds the address; that text is
            // kept and the shell disposed.
            TestHost.expect("vendor.example", link -> {
                url[0] = TestHost.all(link, Text.class).get(0).getText();
                link.dispose();
            });
            TestHost.press(shell, "Buy Now");
            // Close ends the trial dialog with Window.CANCEL.
            TestHost.press(shell, "Close");
        }, () -> result[0] = new ExpirationDialog(TestHost.hostShell, "Trial expired", "Your trial has ended", "acme",
                "Trial", PAST, 1, true, false, true).open());
        List<String> subscriber = TestHost.answer("Your subscription has ended", shell -> {
            assertEquals(List.of("Upgrade or Renew", "Enter Subscription Code", "Close"), buttons(shell));
            // Sending Selection straight to the button makes open return UPGRADE_RENEW_IDX.
            TestHost.control(shell, Button.class, "Upgrade or Renew").notifyListeners(SWT.Selection, new Event());
        }, () -> result[1] = new ExpirationDialog(TestHost.hostShell, "Subscription expired", "Your subscription has ended",
                "acme", "Professional", PAST, 5, false, false, true).open());
        assertEquals(Window.CANCEL, result[0]);
        assertEquals(ExpirationDialog.UPGRADE_RENEW_IDX, result[1]);
        assertEquals(ViperCore.getDefault().getResourceString("web.link.purchase"), url[0]);
        // The trial variant shows Trial user in place of a licensee; the subscriber variant shows
        // the licensee and the 5 passed to its constructor.
        assertTrue(trial.contains("Trial user") && subscriber.contains("acme") && subscriber.contains("5"), subscriber.toString());
    }

    @Test
    void productExpirationDialogQuitsOrContinues() throws Exception {
        // The trial is set forty days old before the product dialog opens.
        TestHost.trialStartedDaysAgo(40);
        int before = TestHost.shutdowns;
        // Quit shows a further notice with the trial-ended reason, closed as soon as it is seen.
        TestHost.Seen reason = TestHost.expect("Free trial period has ended", TestHost::dispose);
        List<String> quit = TestHost.answer("Your free trial expired 10 days ago.", TestHost.pressing("Quit"),
                () -> new PrivavikProductExpirationDialog(TestHost.hostShell, "Trial expired", null, "Privavik", PAST, 1,
                        true, true, false).open());
        TestHost.await(reason);
        // The shutdown count changes asynchronously, so events are pumped until it moves; the
        // exact one more shows Quit shut down once.
        TestHost.pump(() -> TestHost.shutdowns > before);
        assertEquals(before + 1, TestHost.shutdowns);
        assertTrue(quit.containsAll(List.of("Extend Trial", "Enter License", "Buy")), quit.toString());
        List<String> going = TestHost.answer("Upgrade or Renew", TestHost.pressing("Continue"),
                () -> new PrivavikProductExpirationDialog(TestHost.hostShell, "License expiring", null, "Privavik",
                        new Date(System.currentTimeMillis() + 3 * TestHost.DAY), 1, false, false, false).open());
        // A date three days ahead reads as expires in 3 days; this variant has Continue and no
        // Quit, so the shutdown count stays put.
        assertTrue(String.join("", going).contains("Your license expires in 3 days."), going.toString());
        assertFalse(going.contains("Quit"));
        assertEquals(before + 1, TestHost.shutdowns);
    }
}
