package com.norlavik.wifi;

/**
 * Told when the listeners of the wifi service change.
 */
public interface UpdateNotifier {
	void update();
}
