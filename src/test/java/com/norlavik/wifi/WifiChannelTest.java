/*
 * Checks that WifiChannel.fromFrequency maps MHz to channel numbers across the 2.4 GHz and 5 GHz
 * bands, and returns 0 outside them.
 */
package com.norlavik.wifi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WifiChannelTest {

	@Test
	public void channelsOfBothBandsAndNone() {
		assertEquals(1, WifiChannel.fromFrequency(2412));
		assertEquals(13, WifiChannel.fromFrequency(2472));
		assertEquals(14, WifiChannel.fromFrequency(2484));
		assertEquals(36, WifiChannel.fromFrequency(5180));
		assertEquals(165, WifiChannel.fromFrequency(5825));
		// 2400 and 5950 lie outside every listed channel, so 0 marks "no channel".
		assertEquals(0, WifiChannel.fromFrequency(2400));
		assertEquals(0, WifiChannel.fromFrequency(5950));
	}
}
