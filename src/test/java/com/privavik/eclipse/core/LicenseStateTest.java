/*
 * Checks licence state as LicenseValidator, LicenseUtil and ViperCore report it, starting from a
 * configuration that TestHost.reset clears before every test. The trial's age comes from a start
 * time that TestHost.trialStartedDaysAgo writes into preferences, and a key comes from
 * LicenseUtil.storeKey. Each test then compares details, descriptions, types and validity flags
 * with strings built from the date that D.getDefault().Ą returns for the product version.
 */
package com.privavik.eclipse.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.eclipse.core.LicenseUtil.LicenseType;
import com.privavik.eclipse.core.util.PlatformUtil;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The seat check against the licence server and what other plug-ins learn of the licence. */
class LicenseStateTest {

    @BeforeEach
    void reset() throws Exception {
        // Every test starts with no stored key, trial or registration, so the validator sees a
        // fresh trial unless the test writes something else.
        TestHost.reset();
    }

    @Test
    void seatCheckReportsThisMachineAndIsRefused() throws Exception {
        A seats = new A("R8ZC-0008-0001", 0, false);
        // Ă is called before ć and Ć are read, once on an instance given a key and once on one
        // given an empty string, so the two results can be compared.
        seats.Ă();
        assertTrue(seats.ć());
        assertArrayEquals(new String[] { InetAddress.getLocalHost().getHostAddress() }, seats.Ć());
        A none = new A("", 0, false);
        none.Ă();
        assertFalse(none.ć());
        assertNull(none.Ć());
        // The property is saved and restored in finally, so later tests get the original URL back
        // even if ą throws.
        String url = System.getProperty("privavik.license.url");
        System.setProperty("privavik.license.url", "http://127.0.0.1:1/ipcheck");
        try {
            seats.ą();
        } finally {
            System.setProperty("privavik.license.url", url);
        }
        // After ą runs against that URL, ć is still expected true but Ć is expected to be cleared
        // to null.
        assertTrue(seats.ć());
        assertNull(seats.Ć());
    }

    @Test
    void overTrialFailsWithAnExceptionWhereAsked() throws Exception {
        // Forty days back is the same age that ViperCoreTest reads as ten days past the trial's
        // end.
        TestHost.trialStartedDaysAgo(40);
        LicenseValidator trial = LicenseUtil.currentValidator(false);
        // checkLicense with these arguments returns false here instead of throwing, while
        // ViperCore's isLicenseValid throws PrivavikCoreRTException only when its second argument
        // is true.
        assertFalse(trial.checkLicense(false, true));
        assertTrue(trial.isExpired());
        assertTrue(trial.getDetails(false)[1].contains("Your Privavik trial has expired."));
        assertFalse(ViperCore.getDefault().isLicenseValid(false, false));
        assertThrows(PrivavikCoreRTException.class, () -> ViperCore.getDefault().isLicenseValid(false, true));
        // Once a key that does not decode is stored over the expired trial, the same checkLicense
        // call throws, and its message is about the subscription, not the trial.
        LicenseUtil.storeKey("acme", "R8ZC-1234-5678", null);
        assertEquals("Privavik license is not valid. Please enter a valid subscription.", assertThrows(
                PrivavikCoreRTException.class, () -> LicenseUtil.currentValidator(false).checkLicense(false, true)).getMessage());
    }

    @Test
    void freshTrialIsAValidBlingTrial() {
        LicenseValidator v = LicenseUtil.currentValidator(false);
        // end is the date printed after "Trial period expires on". Each expected string formats it
        // as the matching getter does: the default SimpleDateFormat for the form markup, the
        // locale date instance for the description (the regex allows one or more spaces before it)
        // and "MMM dd, yyyy" for the info line.
        Date end = D.getDefault().Ą(PlatformUtil.getProductVersion());
        assertEquals("<form><p>Trial period expires on " + new SimpleDateFormat().format(end) + "</p></form>", v.getDetails(true)[1]);
        assertTrue(v.getLicenseDescription().matches("Trial period expires on +" + DateFormat.getDateInstance().format(end)));
        assertEquals("Trial period expires on " + new SimpleDateFormat("MMM dd, yyyy").format(end), v.getLicenseInfo());
        assertEquals("Privavik Bling Subscription", v.getSubscriptionName(true));
        assertEquals(LicenseType.BLING, v.getLicenseType());
        // A fresh trial is neither expired nor within a paid term, and its grace period is five
        // days.
        assertFalse(v.isExpired() || v.isWithinTerm(true));
        assertEquals(5, v.getGraceDays());
        assertTrue(v.checkValidLicense(false, true) && ViperCore.getDefault().isLicenseValid(false, true)
                && ViperCore.getDefault().isLicenseTrial());
        // The four vU methods are asserted true for a trial; the next test asserts each of them
        // false once a key is stored.
        assertTrue(vU.TP__11232323lkjasdf() && vU.TB__11232323lkjasdf() && vU.TS__20090319() && vU.TT__11232323lkjasdf());
    }

    @Test
    void keyThatDoesNotDecodeIsAStandardLicenceOnTheTrialsTime() {
        // A key stored in this shape does not decode, yet the validator still reports a Standard
        // licence with no seat count, dated by the trial's end.
        LicenseUtil.storeKey("acme", "R8ZC-1234-5678", null);
        LicenseValidator v = LicenseUtil.currentValidator(false);
        Date end = D.getDefault().Ą(PlatformUtil.getProductVersion());
        assertEquals("<form><p><span color = 'error'>Invalid subscription code</span></p></form>", v.getDetails(true)[1]);
        assertEquals("Standard expiring " + DateFormat.getDateInstance().format(end) + " (Seats: N/A)", v.getLicenseDescription());
        assertEquals("The subscription code could not be read. Trial period expires on "
                + new SimpleDateFormat("MMM dd, yyyy").format(end), v.getLicenseInfo());
        assertEquals("Privavik Standard Subscription", v.getSubscriptionName(true));
        assertEquals(LicenseType.STD, v.getLicenseType());
        // The licence counts as within term and not as a trial, although its expiry is still the
        // trial's date.
        assertFalse(v.isExpired() || v.isTrial());
        assertTrue(v.isWithinTerm(true));
        assertTrue(v.checkValidLicense(false, true) && ViperCore.getDefault().isLicenseValid(false, true));
        assertFalse(ViperCore.getDefault().isLicenseTrial() || vU.TP__11232323lkjasdf() || vU.TB__11232323lkjasdf()
                || vU.TS__20090319() || vU.TT__11232323lkjasdf());
    }
}
