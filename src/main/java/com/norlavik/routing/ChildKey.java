package com.norlavik.routing;

/**
 * The handle under which a child node is attached to its parents. Parents hand packets down
 * through it.
 *
 * @param <T> Child's message type
 * @param <U> Message type the child propagates upstream
 */
public interface ChildKey<T extends Message2, U extends Message2> {
	/**
	 * @return true if the packet was handled
	 */
	boolean dispatch(T packet);
}
