package com.norlavik.wifi;

import com.norlavik.routing.ChildKey;
import com.norlavik.routing.Packet;

/**
 * Filter of a TypedRouter, called for every packet a child propagates.
 *
 * @param <T> Child's message type
 * @param <U> Own message type
 */
public interface PriorityCallback<T extends Packet, U extends Packet> {
	/**
	 * @return the packet to pass on, or null to stop it
	 */
	U beforeReceive(U packet, ChildKey<? extends T, U> child);

	/** Called after the packet was passed on. */
	void afterReceive(U packet, ChildKey<? extends T, U> child);
}
