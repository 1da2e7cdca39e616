/*
 * Drives the activation dialogs through TestHost, with VendorServer answering in place of the
 * vendor. Each test first registers a handler for every shell it expects, keyed by a phrase of its
 * text, and only then lets answer open the options dialog. Afterwards it awaits each Seen and
 * checks the texts it gathered. The first test leaves the registrar's ID unset and so expects the
 * email form, while the others call registered first.
 */
package com.privavik.eclipse.core.ui.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.eclipse.core.LicenseUtil;
import com.privavik.eclipse.core.TestHost;
import com.privavik.eclipse.core.activation.ProductRegistrar;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Activation, from the options the plug-in opens to the result the stand-in's refusal gives. */
class ActivationDialogTest {

    /**
     * Stored for subscriber acme before each test and expected back both in the registration form
     * and in the web activation URL.
     */
    private static final String KEY = "R8ZC-1234-5678";

    /**
     * Phrase that identifies the options dialog for expect and answer.
     */
    private static final String OPTIONS = "How would you like to activate your license?";

    @BeforeEach
    void reset() throws Exception {
        TestHost.reset();
        LicenseUtil.storeKey("acme", KEY, null);
    }

    private static void open() {
        new ActivationDialog(TestHost.hostShell, ActivationDialog.ActivationDialogMode.ACTIVATION_OPTIONS).open();
    }

    private static void registered() {
        // Writing ID acme here is what the second and third tests do and the first does not; the
        // first then expects the email form.
        ProductRegistrar.getPreferenceNode().put("ID", "acme");
    }

    @Test
    void automatedActivationAsksForEmailRegistersAndReportsTheRefusedKey() {
        // Types the address into the form's first text field and submits it, so VendorServer's
        // /register records it.
        TestHost.Seen registration = TestHost.expect("Finalize license activation", shell -> {
            TestHost.all(shell, Text.class).get(0).setText("user@example.com");
            TestHost.press(shell, "Activate Now");
        });
        // VendorServer's /activate only ever answers DENIED, so a refusal dialog is expected; this
        // handler closes it.
        TestHost.Seen refused = TestHost.expect("either invalid or the key has been invalidated", TestHost::dispose);
        TestHost.answer(OPTIONS, TestHost.pressing("Activate Now"), ActivationDialogTest::open);
        TestHost.await(registration);
        TestHost.await(refused);
        assertTrue(refused.texts.contains("Activation has failed"), refused.texts.toString());
        TestHost.pump(() -> ProductRegistrar.registrationValid(false));
        // The first form posted to /register must hold the stored id and key and the typed email.
        Map<String, String> form = TestHost.vendor.registrations.get(0);
        assertEquals(List.of("acme", KEY, "user@example.com"), List.of(form.get("id"), form.get("key"), form.get("email")));
    }

    @Test
    void unansweredActivationOffersRetryAndGraceDays() throws Exception {
        registered();
        String url = System.getProperty("privavik.activation.url");
        // Port 0 gets a free port, and closing the socket at once leaves a port where nothing
        // listens, so the activation request cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("privavik.activation.url", "http://127.0.0.1:" + closed.getLocalPort() + "/activate");
        }
        // An array, so the handler below can store the Seen for the options dialog reopened by Try
        // Again. That expect runs before the press, so it is in place before the dialog opens.
        TestHost.Seen[] again = new TestHost.Seen[1];
        TestHost.Seen failed;
        try {
            failed = TestHost.expect("Do you have network issues", shell -> {
                again[0] = TestHost.expect(OPTIONS, TestHost::dispose);
                TestHost.press(shell, "Try Again");
            });
            TestHost.answer(OPTIONS, TestHost.pressing("Activate Now"), ActivationDialogTest::open);
            TestHost.await(failed);
        } finally {
            // The URL VendorServer set is put back even when waiting fails, so later tests reach
            // the server again.
            System.setProperty("privavik.activation.url", url);
        }
        TestHost.await(again[0]);
        // The network failure dialog is expected to offer 5 remaining grace days.
        assertTrue(String.join("\n", failed.texts).contains("you have 5 days remaining to complete activation"), failed.texts.toString());
        // With the ID set and the activation URL unreachable, nothing must reach /register.
        assertTrue(TestHost.vendor.registrations.isEmpty());
    }

    @Test
    void webActivationShowsAndCopiesTheUrlThenManualEntryChecksTheCode() {
        registered();
        // Index 0 is the URL shown in the dialog and index 1 the clipboard after Copy URL; the two
        // must be equal.
        String[] url = new String[2];
        List<List<String>> manual = new ArrayList<List<String>>();
        List<Boolean> enabled = new ArrayList<Boolean>();
        TestHost.Seen web = TestHost.expect("Retrieve your activation code", shell -> {
            url[0] = TestHost.all(shell, Text.class).get(0).getText();
            TestHost.press(shell, "Copy URL");
            Clipboard clipboard = new Clipboard(shell.getDisplay());
            url[1] = (String) clipboard.getContents(TextTransfer.getInstance());
            clipboard.dispose();
            TestHost.press(shell, "Enter Code");
        });
        TestHost.Seen entry = TestHost.expect("Enter your activation code", shell -> {
            Text code = TestHost.all(shell, Text.class).get(0);
            // An empty code, a key-like code and a 160-character code, each expected to give its
            // own message with Activate Now disabled.
            for (String typed : new String[] { "", "R8ZC-1234-5678-ACTIVATE", "x".repeat(160) }) {
                code.setText(typed);
                manual.add(TestHost.texts(shell));
                enabled.add(TestHost.control(shell, Button.class, "Activate Now").isEnabled());
            }
            shell.dispose();
        });
        TestHost.answer(OPTIONS, shell -> {
            List<Button> radios = TestHost.all(shell, Button.class);
            // In SWT, setSelection fires no Selection event, so one is sent by hand to let the
            // dialog see that the second option was chosen.
            radios.get(0).setSelection(false);
            radios.get(1).setSelection(true);
            radios.get(1).notifyListeners(SWT.Selection, new Event());
            TestHost.press(shell, "Activate Now");
        }, ActivationDialogTest::open);
        TestHost.await(web);
        TestHost.await(entry);
        // The URL must carry the stored key as code and this machine's system id.
        assertTrue(url[0].contains("code=" + KEY) && url[0].contains("systemId=" + LicenseUtil.getSystemId()), url[0]);
        assertEquals(url[0], url[1]);
        assertTrue(manual.get(0).contains("Please enter an activation code"), manual.get(0).toString());
        assertTrue(manual.get(1).contains("Activation code invalid"), manual.get(1).toString());
        assertTrue(manual.get(2).contains("Activation code could not be read"), manual.get(2).toString());
        assertEquals(List.of(false, false, false), enabled);
    }
}
