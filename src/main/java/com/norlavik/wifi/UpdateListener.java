package com.norlavik.wifi;

/**
 * A listener registered with {@link WifiService#addListener}.
 */
public interface UpdateListener {
}
