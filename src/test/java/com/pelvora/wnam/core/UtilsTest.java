/*
 * Checks Utils' static helpers with fixed inputs: number parsing that falls back to zero, MAC
 * normalisation and validation, and IPv4 conversion and subnet list parsing.
 */
package com.pelvora.wnam.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvora.wnam.utils.Utils;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Utils' parsing, which settings, licence limits and subnet checks depend on. */
class UtilsTest {

    @Test
    void numbersParseOrFallBackToZero() {
        assertEquals(42, Utils.parseInt("42"));
        assertEquals(0, Utils.parseInt(null));
        // A partly numeric string gives 0, not 4.
        assertEquals(0, Utils.parseInt("4x"));
        // A comma is accepted as the decimal separator.
        assertEquals(2.5, Utils.parseDouble("2,5"));
        assertFalse(Utils.isData(""));
        assertTrue(Utils.isData("a"));
    }

    @Test
    void addressesAndMacs() {
        assertEquals("aa:bb:cc:dd:ee:ff", Utils.macAddressNormalize("aa-bb-cc-dd-ee-ff"));
        // The dotted groups-of-four form is also normalised to colon pairs; the letter case of the
        // input is kept, as the dashed lowercase input above shows.
        assertEquals("AA:BB:CC:DD:EE:FF", Utils.macAddressNormalize("AABB.CCDD.EEFF"));
        assertTrue(Utils.isMac("00:11:22:33:44:55"));
        assertFalse(Utils.isMac("00:11:22:33:44"));
        long ip = Utils.stringToLong("10.0.0.1");
        assertEquals(167772161L, ip);
        assertEquals("10.0.0.1", Utils.longToString(ip));
        Map<Long, Long> subnets = Utils.getMatchingSubnetsMap("10.1.0.0/16, 192.168.1.5, bad");
        // Entries are comma-separated: the /16 network and the single address each give one entry,
        // and "bad" is dropped, leaving 2.
        assertEquals(2, subnets.size());
    }
}
