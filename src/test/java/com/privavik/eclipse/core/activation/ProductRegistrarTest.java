/*
 * Tests the registration reminder that ProductRegistrar.CheckRegistrationJob opens, and the
 * preference keys behind it: REGISTRATION_TIME holds when the next reminder is due,
 * DO_NOT_REGISTER stops reminders, and REGISTRATION_SUCCESSFUL records the server's answer. Each
 * test starts from a cleared configuration with the acme key stored. Posting runs in the
 * background, so tests pump events until the expected key appears.
 */
package com.privavik.eclipse.core.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.eclipse.core.LicenseUtil;
import com.privavik.eclipse.core.TestHost;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The registration reminder, and the registration rules it rests on. */
class ProductRegistrarTest {

    /**
     * Text that picks out the reminder dialog.
     */
    private static final String REMINDER = "Register now to stay up to date";

    private final IEclipsePreferences node = ProductRegistrar.getPreferenceNode();

    @BeforeEach
    void reset() throws Exception {
        TestHost.reset();
        LicenseUtil.storeKey("acme", "R8ZC-1234-5678", null);
    }

    /** Milliseconds from now until the next reminder is due. */
    private long due() {
        // REGISTRATION_TIME is stored as epoch milliseconds; a missing value reads as 0, which
        // gives a large negative result.
        return Long.parseLong(node.get("REGISTRATION_TIME", "0")) - System.currentTimeMillis();
    }

    @Test
    void reminderRegisterPostsThanksAndRemindsInTenDays() throws Exception {
        boolean[] enabled = new boolean[2];
        // Expected before the reminder opens, so that the thanks page reached by pressing Register
        // is caught.
        TestHost.Seen thanks = TestHost.expect("action=licensereg", TestHost::dispose);
        TestHost.answer(REMINDER, shell -> {
            Button register = TestHost.control(shell, Button.class, "Register");
            enabled[0] = register.isEnabled();
            TestHost.all(shell, Text.class).get(0).setText("user@example.com");
            enabled[1] = register.isEnabled();
            TestHost.press(shell, "Register");
        }, () -> new ProductRegistrar.CheckRegistrationJob().schedule());
        TestHost.await(thanks);
        // The flag is written once the post returns, which can be later than the thanks page
        // appears.
        TestHost.pump(() -> node.get("REGISTRATION_SUCCESSFUL", null) != null);
        assertTrue(!enabled[0] && enabled[1]);
        assertTrue(thanks.texts.contains("https://www.vendor.example/thanks?action=licensereg&email=user%40example.com"),
                thanks.texts.toString());
        assertEquals("acme|R8ZC-1234-5678|user@example.com", TestHost.vendor.registrations.get(0).get("id") + "|"
                + TestHost.vendor.registrations.get(0).get("key") + "|" + TestHost.vendor.registrations.get(0).get("email"));
        assertEquals("true", node.get("REGISTRATION_SUCCESSFUL", null));
        // After a successful registration the next reminder is about ten days out; one minute of
        // slack covers the test's own running time.
        assertTrue(Math.abs(due() - 10 * TestHost.DAY) < 60000, Long.toString(due()));
    }

    @Test
    void remindLaterWaitsTenDaysAndDoNotRemindStops() throws Exception {
        // Remind Later puts the due time ten days ahead without setting DO_NOT_REGISTER.
        TestHost.answer(REMINDER, TestHost.pressing("Remind Later"), () -> new ProductRegistrar.CheckRegistrationJob().schedule());
        assertTrue(Math.abs(due() - 10 * TestHost.DAY) < 60000, Long.toString(due()));
        assertFalse(node.getBoolean("DO_NOT_REGISTER", false));

        // With the due time removed, the job shows the reminder again.
        node.remove("REGISTRATION_TIME");
        // Do Not Remind sets the flag and removes the due time, and nothing is posted.
        TestHost.answer(REMINDER, TestHost.pressing("Do Not Remind"), () -> new ProductRegistrar.CheckRegistrationJob().schedule());
        assertTrue(node.getBoolean("DO_NOT_REGISTER", false));
        assertNull(node.get("REGISTRATION_TIME", null));
        assertTrue(TestHost.vendor.registrations.isEmpty());
    }

    @Test
    void needsRegistrationFollowsTrialDoNotRegisterAndDueTime() throws Exception {
        // saveRegistrationTime takes days from now. With a licence, DO_NOT_REGISTER alone
        // suppresses the reminder; without it, a due time in the future still does, and one in the
        // past makes registration needed.
        ProductRegistrar.setDoNotRegister();
        ProductRegistrar.saveRegistrationTime(10);
        assertFalse(ProductRegistrar.needsRegistration(), "licence, do not register");
        node.remove("DO_NOT_REGISTER");
        assertFalse(ProductRegistrar.needsRegistration(), "licence, due in 10 days");
        ProductRegistrar.saveRegistrationTime(-1);
        assertTrue(ProductRegistrar.needsRegistration(), "licence, due yesterday");

        // With no key stored the product is on a trial, and neither the flag nor a future due time
        // stops needsRegistration returning true.
        LicenseUtil.storeKey(null, null, null);
        ProductRegistrar.setDoNotRegister();
        ProductRegistrar.saveRegistrationTime(10);
        assertTrue(ProductRegistrar.needsRegistration(), "unregistered trial");

        // saved but not confirmed, and due: sent again without asking
        LicenseUtil.storeKey("acme", "R8ZC-1234-5678", null);
        node.remove("DO_NOT_REGISTER");
        node.put("ID", "acme");
        node.put("EMAIL", "user@example.com");
        node.put("REGISTRATION_SUCCESSFUL", "false");
        ProductRegistrar.saveRegistrationTime(-1);
        // Here needsRegistration returns false but resends the saved ID and email in the
        // background, which the pump then waits for.
        assertFalse(ProductRegistrar.needsRegistration());
        TestHost.pump(() -> "true".equals(node.get("REGISTRATION_SUCCESSFUL", null)));
        assertEquals("user@example.com", TestHost.vendor.registrations.get(0).get("email"));
    }

    @Test
    void refusedAnswerSavesFailureAndRetriesInSevenDays() throws Exception {
        String url = System.getProperty("privavik.registration.url");
        // the activation path answers a refusal, not the posted email
        System.setProperty("privavik.registration.url", url.replace("/register", "/activate"));
        try {
            ProductRegistrar.doRegistration("acme", "R8ZC-1234-5678", "user@example.com");
            TestHost.pump(() -> node.get("REGISTRATION_TIME", null) != null);
        } finally {
            System.setProperty("privavik.registration.url", url);
        }
        // A refusal stores false and puts the retry seven days out.
        assertEquals("false", node.get("REGISTRATION_SUCCESSFUL", null));
        assertTrue(Math.abs(due() - 7 * TestHost.DAY) < 60000, Long.toString(due()));
    }

    @Test
    void registrationSendsValuesUrlEncoded() throws Exception {
        // The ampersand and the non-ASCII letter in the id, and the plus in the email, must be
        // URL-encoded to reach the server intact; the id is expected back unchanged.
        ProductRegistrar.doRegistration("Müller & Co", "R8ZC-1234-5678", "user+ide@example.com");
        TestHost.pump(() -> node.get("REGISTRATION_SUCCESSFUL", null) != null);
        assertEquals("true", node.get("REGISTRATION_SUCCESSFUL", null));
        assertEquals("Müller & Co", TestHost.vendor.registrations.get(0).get("id"));
    }
}
