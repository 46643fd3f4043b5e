/*
 * Routes packets down to children keyed by the message class they registered with, and relays
 * children's packets up through filter callbacks to this router's own parents. onAttach and
 * onDetach maintain the class-to-child map that dispatch scans.
 */
package com.norlavik.routing;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.norlavik.wifi.PriorityCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class supports specializing message types as they are propagate
 * up an upstream through a chain of node. 
 * 
 * @param <T> Child's message type
 * @param <U> Own message type
 */
public class TypedRouter<T extends Packet, U extends Packet> 
	extends RoutingNode<T, U> implements RouteListener<T, U> {
	private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
	/**
	 * One class may map to several children, and a child appears once for each class it registered
	 * under; HashMultimap ignores a repeated class-child pair.
	 */
	private Multimap<Class<? extends T>, ChildKey<? extends T, U>> handlers;
	
	private List<PriorityCallback<T, U>> filters;
	
	public TypedRouter(
			RouteListener<? super T, U> parent, Class<T> childKeyType) {
		super(parent, childKeyType);
		
		this.handlers = Multimaps.synchronizedMultimap(HashMultimap.<Class<? extends T>, ChildKey<? extends T, U>>create()); 
		this.filters = new CopyOnWriteArrayList<PriorityCallback<T, U>>();
	}

	public Multimap<Class<? extends T>, ChildKey<? extends T, U>> getHandlers() {
		return handlers;
	}

	public List<PriorityCallback<T, U>> getFilters() {
		return filters;
	}

	@Override
	public boolean dispatch(T packet) {
		boolean dispatched = false;
		// Iterating a view of a synchronized multimap requires holding its lock, otherwise a
		// concurrent attach or detach may break the iteration.
		synchronized (handlers) {
			for(Map.Entry<Class<? extends T>, ChildKey<? extends T, U>> entry : handlers.entries()) {
				Class<? extends T> key = entry.getKey();
				// A packet matches every registered class it is an instance of, including
				// supertypes, so one packet can reach several children.
				if(key.isInstance(packet)) {
					ChildKey<T, U> handler = (ChildKey<T, U>) entry.getValue();
					handler.dispatch(key.cast(packet));
					dispatched = true;
				}
			}
		}
		return dispatched;
	}
	@Override
	public void onReceive(U packet, ChildKey<? extends T, U> child) {
		for(PriorityCallback<T, U> filter : filters) {
			packet = filter.beforeReceive(packet, child);
			// A filter that returns null drops the packet, and the later filters, the parents and
			// all afterReceive calls are skipped.
			if(packet == null) return;
		}
		
		super.propagate(packet);
		for(PriorityCallback<T, U> filter : filters) {
			filter.afterReceive(packet, child);
		}
	}
	
	@Override
	public void onAttach(ChildKey<? extends T, U> child, Class<? extends T> messageType) {
		this.handlers.put(messageType, child);
	}
	@Override
	public void onDetach(ChildKey<? extends T, U> child) {
		synchronized (handlers) {
			this.handlers.values().remove(child);
		}
	}
}
