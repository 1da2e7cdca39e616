/*
 * Checks the refusal message ActivationValidator gives for each kind of bad activation code, and
 * that ProductActivator installs neither a refused code nor a missing one. Codes are built by
 * pastCode as subscription code, system id, last day and padding joined by bars, then a check
 * value. Each test starts from TestHost.reset, and refusal reads the message from validate() after
 * asserting isValid is false.
 */
package com.privavik.eclipse.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.eclipse.core.activation.ProductActivator;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The activation rules: which activation codes ActivationValidator refuses, and that a refused code is not installed. */
class ActivationValidatorTest {

    static final String KEY = "R8ZC-1234-5678";

    /** An activation code in the documented layout with a right check value; its last day is long past. */
    static String pastCode(String subscriptionCode, String systemId) {
        // The last day is fixed at 20000101, so every code built here has expired; the 120 sevens
        // pad the content.
        String content = subscriptionCode + "|" + systemId + "|20000101|" + "7".repeat(120);
        int h = 0;
        for (char c : content.toCharArray()) {
            // The same formula as String.hashCode, wrapping silently on int overflow; for content
            // "ab" it gives 31 * 97 + 98 = 3105. Math.abs turns a negative hash positive, except
            // Integer.MIN_VALUE.
            h = 31 * h + c;
        }
        return content + "|" + Math.abs(h);
    }

    /**
     * Returning the message lets each case in the first test name exactly which rule refused its
     * code.
     */
    private static String refusal(String code) {
        ActivationValidator validator = new ActivationValidator(code, KEY);
        assertFalse(validator.isValid(), code);
        return validator.validate().getMessage();
    }

    @BeforeEach
    void reset() throws Exception {
        TestHost.reset();
    }

    @Test
    void refusesCodesThatAreShortUnreadableDamagedForeignOrExpired() {
        String mine = LicenseUtil.getSystemId();
        String expired = pastCode(KEY, mine);
        // A bare subscription code fails to decode, and the next assertion shows it is reported as
        // too short.
        assertTrue(new ActivationValidator(KEY, KEY).isDecodeFailed());
        assertEquals("Activation code is too short", refusal(KEY));
        assertEquals("Activation code could not be read", refusal("x".repeat(150)));
        // Month 13 is no valid date; the check value is also wrong here, so the date rule runs
        // before the check value rule.
        assertEquals("Activation code has no valid expiry date", refusal(expired.replace("|20000101|", "|20001301|")));
        // Only the last padding seven sits before a bar, so just it changes: the layout holds but
        // the check value no longer fits.
        assertEquals("Activation code is damaged (check value wrong)", refusal(expired.replace("777|", "778|")));
        assertEquals("Activation code was issued for another subscription code", refusal(pastCode("R8ZC-9999-0000", mine)));
        assertEquals("Activation code was issued for another machine", refusal(pastCode(KEY, "1-00-0000001-0A0B0C0D0E0F-ABCD")));
        // A leading space and a line break mid-code still reach the expiry rule, so such
        // whitespace is dropped before any check.
        assertEquals("Activation code has expired", refusal(" " + expired.substring(0, 70) + "\n" + expired.substring(70)));
    }

    @Test
    void refusedCodeIsNotInstalled() {
        LicenseUtil.storeKey("acme", KEY, null);
        ProductActivator activator = ProductActivator.getDefault();
        activator.setManuallyEnteredActivationCode(new ActivationValidator(pastCode(KEY, LicenseUtil.getSystemId()), KEY).getActivationCode());
        IStatus status = activator.installActivationCode();
        assertEquals("Activation code has expired", status.getMessage());
        assertFalse(status.isOK());
        // With no entered code the install fails too.
        activator.setManuallyEnteredActivationCode(null);
        assertFalse(activator.installActivationCode().isOK());
        // Neither attempt stored activation data or replaced the stored subscription code.
        assertNull(LicenseUtil.getCurrentActivationData());
        assertEquals(KEY, LicenseUtil.getCurrentLicenseCode());
    }
}
