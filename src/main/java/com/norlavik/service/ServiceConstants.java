package com.norlavik.service;

/**
 * Constants of the service.
 */
public final class ServiceConstants {

	/** Log tag of the service. */
	public static final String TAG = "IndoorsService";

	private ServiceConstants() {
	}
}
