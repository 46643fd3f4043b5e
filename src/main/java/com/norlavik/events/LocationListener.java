package com.norlavik.events;

/**
 * Receives the result of each locating cycle.
 */
public interface LocationListener {

	LiveInfo onLocationUpdate(LiveInfo info);

}
