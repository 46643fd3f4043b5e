package com.norlavik.util;

/**
 * Settings of the application.
 */
public enum ApplicationSettings {

	INSTANCE;

	/**
	 * Whether DeviceId takes the device's ANDROID_ID rather than a random id.
	 */
	public volatile boolean useAndroidId = true;

}
