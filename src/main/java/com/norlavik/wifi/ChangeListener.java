package com.norlavik.wifi;

/**
 * Told when a priority changes.
 */
public interface ChangeListener {
	void onChange();
}
