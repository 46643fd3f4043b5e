package com.norlavik.wifi;

/**
 * Wi-Fi channel numbers.
 */
public final class WifiChannel {

	private WifiChannel() {
	}

	/**
	 * @param frequency in MHz
	 * @return the channel of the 2.4 or 5 GHz band, or 0 if the frequency lies in neither
	 */
	public static int fromFrequency(int frequency) {
		if (frequency == 2484) {
			return 14;
		}
		if (frequency >= 2412 && frequency < 2484) {
			return (frequency - 2407) / 5;
		}
		if (frequency >= 5000 && frequency <= 5900) {
			return (frequency - 5000) / 5;
		}
		return 0;
	}
}
