/*
 * A node that registers itself with any number of upstream listeners and forwards its own packets
 * to each of them. attach notifies the listener before recording it, and detach or detachAll
 * notify each listener of removal.
 */
package com.norlavik.routing;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every routing node may have multiple upstream {@link RouteListener RouteListeners}.
 * 
 *
 * @param <T> Child's message type
 * @param <U> This node's message type
 */
public abstract class RoutingNode<T extends Packet, U extends Packet> implements ChildKey<T, U> {

	/**
	 * A copy-on-write list, so propagate and detachAll iterate a snapshot while listeners are
	 * added or removed.
	 */
	protected CopyOnWriteArrayList<RouteListener<? super T, U>> parents;
	
	public RoutingNode(RouteListener<? super T, U> parent, Class<T> childKeyType) {
		this.parents = Lists.newCopyOnWriteArrayList();
		// A null parent leaves the node unattached.
		if(parent != null) this.attach(parent, childKeyType);
	}
	public void attach(RouteListener<? super T, U> listener, Class<T> childKeyType) {
		Preconditions.checkArgument(listener != null, "Argument parent must not be null");
		listener.onAttach(this, childKeyType);
		this.parents.add(listener);
	}
	
	public void detach(RouteListener<? super T, U> listener) {
		this.parents.remove(listener);
		listener.onDetach(this);
	}
	
	public void detachAll() {
		for(RouteListener<? super T, U> parent : this.parents) {
			parent.onDetach(this);
		}
		this.parents.clear();
	}
	
	protected void propagate(U packet) {
		for(RouteListener<? super T, U> listener : this.parents) {
			listener.onReceive(packet, this);
		}
	}
}
