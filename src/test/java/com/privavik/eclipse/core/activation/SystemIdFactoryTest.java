/*
 * Checks the id SystemIdFactory builds for the running machine: its printed code, parsing that
 * code back, and which saved codes are expected to match. The helper changed builds a code whose
 * second and third fields always differ from this machine's and which carries a chosen mac and
 * serial. With it the tests can tell whether the mac field alone, or the serial field alone, is
 * expected to be enough for a match.
 */
package com.privavik.eclipse.core.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.eclipse.core.PrivavikCoreException;

import org.junit.jupiter.api.Test;

/** The system id of this machine and how a saved one is matched. */
class SystemIdFactoryTest {

    /** This machine's id with the host and processor fields changed and the given mac and serial. */
    private static String changed(SystemId mine, String mac, String hd) {
        // The -1 limit keeps trailing empty fields, so a code with an empty mac field, such as
        // "1-E8-6fa0960--ABCD", still splits into five entries, with index 3 empty.
        String[] f = mine.toString().split("-", -1);
        // Each replacement is picked to differ from the current value: "00" becomes "01" and
        // anything else, such as "E8", becomes "00".
        String host = f[1].equalsIgnoreCase("00") ? "01" : "00";
        String processor = f[2].equalsIgnoreCase("0000001") ? "0000002" : "0000001";
        return new SystemId(1, host, processor, mac, hd).toString();
    }

    @Test
    void codeRoundTripsAndMatchesOnlyThisMachine() throws Exception {
        SystemId mine = SystemIdFactory.create();
        String code = mine.toString();
        // Expected form: version 1, two upper-case hex digits, seven hex digits in either case, an
        // optional twelve-digit mac and four upper-case characters.
        assertTrue(code.matches("1-[0-9A-F]{2}-[0-9a-fA-F]{7}-([0-9A-F]{12})?-[0-9A-Z]{4}"), code);
        assertEquals(code, SystemIdFactory.fromCode(code).toString());
        assertTrue(SystemIdFactory.matches(code));
        assertTrue(SystemIdFactory.matches(SystemIdFactory.fromCode(code.toLowerCase())));
        // Changed fields plus a foreign mac and a foreign serial must not match.
        assertFalse(SystemIdFactory.matches(changed(mine, "0A0B0C0D0E0F", "ABCD")));
    }

    @Test
    void savedIdSurvivesChangeOfOtherPartsByMacOrSerial() {
        SystemId mine = SystemIdFactory.create();
        // Keeping only the real mac is expected to match only when the machine has one; with no
        // mac, the copied value must not match.
        assertEquals(mine.hasMACAddr(), SystemIdFactory.matches(changed(mine, mine.getMACAddr(), "ABCD")));
        assertTrue(SystemIdFactory.matches(changed(mine, "0A0B0C0D0E0F", mine.getHDSerialId())));
    }

    @Test
    void malformedCodeIsRefused() {
        // An empty code, too few fields, a five-character last field, and a non-digit version with
        // an empty last field.
        for (String code : new String[] { "", "1-E8-6fa0960", "1-E8-6fa0960-00163E5A1B2C-48211", "x-E8-6fa0960--" }) {
            assertThrows(PrivavikCoreException.class, () -> SystemIdFactory.fromCode(code), code);
            assertFalse(SystemIdFactory.matches(code), code);
        }
        // A null code is expected to throw, not to parse.
        assertThrows(PrivavikCoreException.class, () -> SystemIdFactory.fromCode(null));
    }
}
