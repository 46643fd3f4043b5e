package com.norlavik.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link ConcurrentHashSet} is a {@link Set} whose operations are backed by a
 * {@link ConcurrentHashMap}. All operations are weakly consistent.
 * 
 * <p>
 * Note: weakly consistent means: (from
 * {@link java.util.concurrent.ConcurrentHashMap}): "various query operations
 * work on the state of the map as it existed at the beginning of the operation."
 * 
 * @param <E>
 *            the element type in this {@link ConcurrentHashSet}
 * 
 * @see java.util.concurrent.ConcurrentHashMap
 * @see java.util.Set
 * 
 */

public class ConcurrentHashSet<E> extends AbstractSet<E> implements
		Serializable, Set<E> {
	private static final long serialVersionUID = 6990175794115639962L;

	/**
	 * Each element is stored as both key and value, so the key set and the values view hold the
	 * same elements.
	 */
	private final ConcurrentHashMap<E, E> map;
	private transient Collection<E> view;

	public ConcurrentHashSet() {
		this(new ConcurrentHashMap<E, E>());
	}

	/**
	 * The backing map must start empty, because existing entries need not have key equal to value.
	 */
	public ConcurrentHashSet(ConcurrentHashMap<E, E> backingMap) {
		if (!backingMap.isEmpty()) {
			throw new IllegalArgumentException("Map is non-empty");
		}
		map = backingMap;
		// The key set is the view: it holds the elements and, unlike values(), compares and hashes
		// as a set. readObject rebuilds it the same way.
		view = backingMap.keySet();
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	@Override
	public boolean remove(Object o) {
		// ConcurrentHashMap rejects null, so add(null) and remove(null) throw
		// NullPointerException.
		return (map.remove(o) != null);
	}

	@Override
	public boolean add(E e) {
		return (map.put(e, e) == null);
	}

	@Override
	public Iterator<E> iterator() {
		return view.iterator();
	}

	@Override
	public Object[] toArray() {
		return view.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return view.toArray(a);
	}

	@Override
	public String toString() {
		return view.toString();
	}

	@Override
	public int hashCode() {
		return view.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return (o == this || view.equals(o));
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return view.containsAll(c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		// The view writes through, so removals here delete the entries from the backing map.
		return view.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return view.retainAll(c);
	}

	/**
	 * Unlike add, returns null when e was inserted, or the equal element already present.
	 */
	public E addIfAbsent(E e) {
		return map.putIfAbsent(e, e);
	}

	private void readObject(java.io.ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// map is final
		view = map.keySet();
	}

}
