package com.norlavik.routing;

/**
 * The handle under which a child node is attached to its parents. Parents hand packets down
 * through it.
 *
 * @param <T> Child's message type
 * @param <U> Message type the child propagates upstream
 */
public interface ChildKey<T extends Packet, U extends Packet> {
	/**
	 * @return true if the packet was handled
	 */
	boolean dispatch(T packet);
}
