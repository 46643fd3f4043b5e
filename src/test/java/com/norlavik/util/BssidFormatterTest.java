/*
 * Checks that formatBssid writes six lower-case hex bytes that BssidParser reads back as the same
 * value, and refuses 1 << 48, the first value above 48 bits.
 */
package com.norlavik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class BssidFormatterTest {

	@Test
	public void formatsWhatTheParserReads() {
		assertEquals("00:1a:2b:0c:4d:5e", BssidFormatter.formatBssid(0x001A2B0C4D5EL));
		for (long bssid : new long[] { 0L, 0x001A2B0C4D5EL, 0xFFFFFFFFFFFFL })
			assertEquals(bssid, BssidParser.parse(BssidFormatter.formatBssid(bssid)));
		assertThrows(IllegalArgumentException.class, () -> BssidFormatter.formatBssid(1L << 48));
	}
}
