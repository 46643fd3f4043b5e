package com.norlavik.wifi;

import com.norlavik.routing.ChildKey;
import com.norlavik.routing.Message2;

/**
 * Filter of a TypedRouter, called for every packet a child propagates.
 *
 * @param <T> Child's message type
 * @param <U> Own message type
 */
public interface PriorityCallback<T extends Message2, U extends Message2> {
	/**
	 * @return the packet to pass on, or null to stop it
	 */
	U beforeReceive(U packet, ChildKey<? extends T, U> child);

	/** Called after the packet was passed on. */
	void afterReceive(U packet, ChildKey<? extends T, U> child);
}
