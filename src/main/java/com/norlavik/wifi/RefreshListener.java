package com.norlavik.wifi;

/**
 * Told when the set of known device names changes.
 */
public interface RefreshListener {
	void refresh();
}
