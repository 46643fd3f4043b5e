package com.norlavik.routing;

/**
 * A RouteListener is attached to by child nodes and receives
 * the messages they propagate upstream.
 * 
 *
 * @param <T> Child's message type
 * @param <U> Own message type
 */
public interface RouteListener<T extends Packet, U extends Packet> {
	/**
	 * child is the node that propagated the packet.
	 */
	void onReceive(U packet, ChildKey<? extends T, U> child);
	/**
	 * messageType is the message class under which the child is registered.
	 */
	void onAttach(ChildKey<? extends T, U> child, Class<? extends T> messageType);
	void onDetach(ChildKey<? extends T, U> child);
}
