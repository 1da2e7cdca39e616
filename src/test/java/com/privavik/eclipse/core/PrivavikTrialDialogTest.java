/*
 * Drives the new-trial flow. A restarted bundle opens the "Ready to kick the tires?" dialog, Start
 * Trial there leads to the registration page, and each test acts on that page through
 * onRegistrationPage. The checks cover when Start Trial is enabled, what a finished registration
 * posts to the vendor server and saves in ProductRegistrar's preferences, and where Back, Register
 * Later and Quit lead.
 */
package com.privavik.eclipse.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.eclipse.core.activation.ProductRegistrar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The new trial and its registration, from the dialog the start-up check opens. */
class PrivavikTrialDialogTest {

    /**
     * Text that picks out the registration page among the open shells.
     */
    private static final String REGISTRATION = "Awesome, let's get going!";

    @BeforeEach
    void reset() throws Exception {
        TestHost.reset();
    }

    /** Runs the action on the registration page reached from NEW_TRIAL's Start Trial. */
    private static TestHost.Seen onRegistrationPage(Consumer<Shell> action) {
        // The page is expected first, so its timer is already polling when the restart opens the
        // first dialog; answer returns once Start Trial on that dialog has been pressed, and await
        // then waits for the page action.
        TestHost.Seen page = TestHost.expect(REGISTRATION, action);
        TestHost.answer("Ready to kick the tires?", TestHost.pressing("Start Trial"), TestHost::restartPlugin);
        TestHost.await(page);
        return page;
    }

    private static void choose(Combo combo, int index) {
        // In SWT, select changes the selection without sending a Selection event, so the listener
        // is notified by hand to run the dialog's validation.
        combo.select(index);
        combo.notifyListeners(SWT.Selection, new Event());
    }

    @Test
    void startTrialNeedsEmailTechnologyAndSource() {
        // The enabled state is sampled after each step: blank form, email with spaces, first combo
        // set, second combo set, email without a dot in its domain, then second combo back to
        // index 0. Only the fourth step enables the button, so the spaces are tolerated,
        // "user@example" is rejected and index 0 of the second combo leaves it disabled.
        List<Boolean> enabled = new ArrayList<Boolean>();
        onRegistrationPage(shell -> {
            Button start = TestHost.control(shell, Button.class, "Start Trial");
            Text email = TestHost.all(shell, Text.class).get(0);
            List<Combo> combos = TestHost.all(shell, Combo.class);
            enabled.add(start.isEnabled());
            email.setText(" user@example.com ");
            enabled.add(start.isEnabled());
            choose(combos.get(0), 3);
            enabled.add(start.isEnabled());
            choose(combos.get(1), 2);
            enabled.add(start.isEnabled());
            email.setText("user@example");
            enabled.add(start.isEnabled());
            email.setText("user@example.com");
            choose(combos.get(1), 0);
            enabled.add(start.isEnabled());
            // Disposing the shell ends the page's event loop, so onRegistrationPage can return.
            shell.dispose();
        });
        assertEquals(List.of(false, false, false, true, false, false), enabled);
    }

    @Test
    void registrationIsPostedSavedAndThanked() {
        // A one-slot array lets the lambda hand back the Seen it creates once the preparing dialog
        // shows.
        TestHost.Seen[] thanks = new TestHost.Seen[1];
        // The thanks page is only looked for after "Preparing your trial..." appears, since it
        // opens from there.
        TestHost.Seen prepare = TestHost.expect("Preparing your trial...",
                shell -> thanks[0] = TestHost.expect("action=trialreg", TestHost::dispose));
        onRegistrationPage(shell -> {
            TestHost.all(shell, Text.class).get(0).setText("user@example.com");
            choose(TestHost.all(shell, Combo.class).get(0), 3);
            choose(TestHost.all(shell, Combo.class).get(1), 2);
            TestHost.press(shell, "Start Trial");
        });
        TestHost.await(prepare);
        TestHost.await(thanks[0]);
        // The thanks URL carries the email percent-encoded, with '@' sent as %40.
        assertTrue(thanks[0].texts.contains("https://www.vendor.example/thanks?action=trialreg&email=user%40example.com"),
                thanks[0].texts.toString());
        assertEquals(1, TestHost.vendor.registrations.size());
        Map<String, String> form = TestHost.vendor.registrations.get(0);
        // Index 3 of the first combo and index 2 of the second are posted as Spring and Google; a
        // trial posts N/A as its key.
        assertEquals("user@example.com|Spring|Google|N/A",
                form.get("email") + "|" + form.get("technology") + "|" + form.get("foundUs") + "|" + form.get("key"));
        assertTrue(form.get("id").startsWith("SYSTEMID_"), form.toString());
        assertEquals("true", ProductRegistrar.getPreferenceNode().get("REGISTRATION_SUCCESSFUL", null));
        assertEquals("user@example.com", ProductRegistrar.getSavedEmail());
    }

    @Test
    void backRegisterLaterAndQuitDoWhatTheirCodeSays() throws Exception {
        // Back is expected to reopen the first dialog, which the follow-up expectation then
        // disposes.
        TestHost.Seen[] again = new TestHost.Seen[1];
        onRegistrationPage(shell -> {
            again[0] = TestHost.expect("Ready to kick the tires?", TestHost::dispose);
            TestHost.press(shell, "Back");
        });
        TestHost.await(again[0]);

        // Register Later closes the page with nothing posted, no email saved and no dialog left
        // open.
        onRegistrationPage(TestHost.pressing("Register Later"));
        assertEquals(List.of(), TestHost.openTexts());
        assertTrue(TestHost.vendor.registrations.isEmpty() && ProductRegistrar.getSavedEmail() == null);

        // An unregistered trial eight days old makes registration mandatory. Quit there shows the
        // reason dialog first, then asks the host to shut down, which TestHost counts and vetoes.
        TestHost.trialStartedDaysAgo(8);
        int before = TestHost.shutdowns;
        TestHost.Seen reason = TestHost.expect("Trial Registration Required", TestHost::dispose);
        TestHost.answer("Registration is now mandatory", TestHost.pressing("Quit"), TestHost::restartPlugin);
        TestHost.await(reason);
        TestHost.pump(() -> TestHost.shutdowns > before);
        assertEquals(before + 1, TestHost.shutdowns);
    }
}
