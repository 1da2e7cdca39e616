/*
 * Opens the Update License dialog through its action delegate with subscriber acme and a key
 * already stored. It reads the two fields the dialog starts with, then edits them and records the
 * dialog's texts after each change. The stored key is expected to appear masked. An empty id is
 * expected to give one message and an unknown key another, and Enable Now must stay disabled.
 */
package com.privavik.eclipse.core.ui.wizard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.eclipse.core.LicenseUtil;
import com.privavik.eclipse.core.TestHost;
import com.privavik.eclipse.core.ui.action.UpdateLicenseActionDelegate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Update License action and what its dialog says of what is typed. */
class UpdateLicenseDialogTest {

    @BeforeEach
    void reset() throws Exception {
        TestHost.reset();
    }

    @Test
    void showsStoredLicenseMaskedAndRefusesWhatIsTyped() {
        // The 14-character key is expected back as 10 asterisks followed by its last four
        // characters, 5678.
        LicenseUtil.storeKey("acme", "R8ZC-1234-5678", null);
        List<String> stored = new ArrayList<String>();
        List<String> noId = new ArrayList<String>();
        List<String> wrongKey = new ArrayList<String>();
        boolean[] enabled = new boolean[1];
        TestHost.answer("Enter your license key", shell -> {
            List<Text> fields = TestHost.all(shell, Text.class);
            stored.add(fields.get(0).getText());
            stored.add(fields.get(1).getText());
            fields.get(0).notifyListeners(SWT.KeyDown, new Event());
            fields.get(0).setText("");
            // With the id field emptied and a different key typed, the message is expected to ask
            // for the subscriber ID.
            fields.get(1).setText("R8ZC-9999-0000");
            noId.addAll(TestHost.texts(shell));
            // Once acme is restored, the id is present, so the wrong key itself is expected to be
            // refused.
            fields.get(0).setText("acme");
            wrongKey.addAll(TestHost.texts(shell));
            // Read only after the last edit, when the key is still wrong.
            enabled[0] = TestHost.control(shell, Button.class, "Enable Now").isEnabled();
            shell.dispose();
        }, () -> UpdateLicenseActionDelegate.openLicenseDialog(TestHost.hostShell));
        assertTrue(stored.get(0).equals("acme") && stored.get(1).equals("**********5678"), stored.toString());
        assertTrue(noId.contains("Please provide your subscriber ID"), noId.toString());
        assertTrue(wrongKey.contains("Invalid license, please double check your ID and code"), wrongKey.toString());
        assertFalse(enabled[0]);
    }
}
