package com.norlavik.service;

import android.os.Build;

import java.util.Locale;

/**
 * Describes the device the service runs on.
 */
public final class ServiceEnvironment {

	private ServiceEnvironment() {
	}

	/**
	 * The device's name in the form of the map devices, platform:model in lower case with every
	 * other character run as '_', so a model "TL-WN722N" on a pc would be "pc:tl_wn722n".
	 */
	public static String getDeviceName() {
		return "android:" + Build.MODEL.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_");
	}
}
