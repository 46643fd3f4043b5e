/*
 * Holds one 64-bit device id per process, fixed when the enum is first used. It is the ANDROID_ID
 * parsed as hex when ApplicationSettings enables that; otherwise, or on any failure, it is a
 * random long. hash mixes that id with a nonce through 128-bit Murmur3 and keeps 64 bits, so equal
 * nonces give equal results. getId uses a fresh random nonce, so its result differs per call.
 */
package com.norlavik.util;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides useful device-specific IDs.
 * 
 */
public enum DeviceId {

	INSTANCE;

	private final Logger log = LoggerFactory.getLogger( new Object() {
	}.getClass().getEnclosingClass() );

	/**
	 * Hash function applied to the device id together with a nonce.
	 */
	private static HashFunction idFactory = Hashing.murmur3_128();
	/**
	 * The device id, taken from ANDROID_ID or chosen at random.
	 */
	public final long value;

	private DeviceId() {
		long id;
		if (ApplicationSettings.INSTANCE.useAndroidId) {
			String androidId = readAndroidId();
			try {
				// longValue keeps only the low 64 bits of the parsed number, so a longer hex
				// string is truncated; non-hex text throws NumberFormatException and lands in the
				// catch.
				id = (androidId != null) ? new BigInteger(androidId, 16).longValue() : randomId();
				if (androidId == null) {
					log.warn("ANDROID_ID is NULL, falling back to random id.");
				}
			} catch (NumberFormatException e) {
				// no hex
				log.warn("unable to parse ANDROID_ID (" + androidId
						+ "), falling back to random id.");
				id = randomId();
			}
		} else {
			id = randomId();
		}
		this.value = id;
	}

	public final long hash(long nonce) {
		return idFactory.newHasher().putLong(this.value).putLong(nonce).hash().asLong();
	}

	public final long getId() {
		return hash(randomId());
	}

	private static long randomId() {
		Random generator = new Random();
		return generator.nextLong();
	}

	/**
	 * Reaches Worker.getContext(), the content resolver and Settings.Secure.getString(cr,
	 * ANDROID_ID) purely by reflection; a missing class, method or field, or any invocation error,
	 * is logged and turns into a null result.
	 */
	private String readAndroidId() {
		String id = null;
		try {
			// get Worker.getContext(), wait for non-null return
			final Class<?> workerClass = Class.forName("com.norlavik.service.Worker");
			final Method getContextMethod = findMethod(workerClass.getMethods(), "getContext");
			Object context = null;
			// Polls getContext without pause until it returns non-null, so construction blocks
			// until a context exists.
			while (context == null) {
				context = getContextMethod.invoke(null);
			}
			// context.getContentResolver(); as cr
			final Method getContentResolverMethod = findMethod(context.getClass().getMethods(),
					"getContentResolver");
			final Object cr = getContentResolverMethod.invoke(context);
			// Setting.Secure as setting
			final Class<?> settingsClass = Class.forName("android.provider.Settings");
			final Class<?>[] settingsClasses = settingsClass.getClasses();
			final String lookingFor = "Secure";
			Class<?> settingsDotSecure = null;
			for (final Class<?> c : settingsClasses) {
				if (lookingFor.equals(c.getSimpleName())) {
					settingsDotSecure = c;
					break;
				}
			}
			// setting.getString(cr, setting.ANDROID_ID)
			final Method getStringMethod = findMethod(settingsDotSecure.getMethods(), "getString");
			final Field f = settingsDotSecure.getField("ANDROID_ID");
			System.out.println(Arrays.toString(getStringMethod.getParameterTypes()));
			id = (String) getStringMethod.invoke(null, cr, f.get(null));
		} catch (Exception e) {
			log.warn("Could not get ANDROID_ID with reflection.", e);
		}
		return id;
	}

	/**
	 * Returns the first public method with that name, whatever its parameters, or null when none
	 * matches.
	 */
	private static Method findMethod(final Method[] methods, final String name) {
		for (final Method m : methods) {
			if (name.equals(m.getName())) {
				return m;
			}
		}
		return null;
	}

}
