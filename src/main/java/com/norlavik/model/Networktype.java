package com.norlavik.model;

/**
 * Stored in the map by ordinal, so this order is the map format's.
 */
public enum Networktype {
	WLAN
}
