package com.melnenix.util.etc;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Allows for creation of a {@link MemorySensitiveMap} without the notion of 
 * a "value" object. This class simply accepts {@link Object}s that implement
 * a {@link java.io.Serializable} interface.
 */
public class MemorySensitiveSet<K> implements Set<K>
{
	private MemorySensitiveMap<K, Object> theMap;
	/**
	 * Keys need consistent equals and hashCode.
	 */
	private final Class<? extends Map> backingMapType = HashMap.class;

	private static final String DEFAULT_PREFIX = "MemorySensitiveSet";

	/**
	 * The common value that every key in
	 * {@link MemorySensitiveSet#theMap} maps to.
	 */
	private static final String theEntry = "";

	public MemorySensitiveSet(boolean useWeakRef, boolean persistent, String file, int limit, double thresh, boolean autoRecover)
	{
		this.theMap = new MemorySensitiveMap<K, Object>(backingMapType, useWeakRef, persistent, file, limit, thresh, autoRecover);
	}

	public MemorySensitiveSet(boolean useWeakRef, boolean persistent, String file, boolean autoRecover)
	{
		this.theMap = new MemorySensitiveMap<K, Object>(backingMapType, useWeakRef, persistent, file, autoRecover);
	}

	public MemorySensitiveSet(boolean useWeakRef, boolean persistent, boolean autoRecover)
	{
		this.theMap = new MemorySensitiveMap<K, Object>(backingMapType, useWeakRef, persistent, DEFAULT_PREFIX, autoRecover);
	}

	// default parameters
	public MemorySensitiveSet()
	{
		this.theMap = new MemorySensitiveMap<K, Object>(backingMapType, true, false, DEFAULT_PREFIX, false);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean add(K o)
	{
		// Checking first keeps an existing key from being written again, and gives Set.add's
		// return value.
		if (!theMap.keySet().contains(o)) {
			theMap.put(o, theEntry);
			return true;
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean addAll(Collection<? extends K> c)
	{
		Iterator<? extends K> ittr = c.iterator();
		Set<K> keys = theMap.keySet();

		// Only new keys are gathered, so one putAll writes them all through one writer.
		HashMap<K, Object> toAdd = null;

		while (ittr.hasNext()) {
			K aKey = ittr.next();
			if (!keys.contains(aKey)) {
				toAdd = toAdd != null ? toAdd : new HashMap<K, Object>();
				toAdd.put(aKey, theEntry);
			}
		}

		if (toAdd != null) {
			theMap.putAll(toAdd);
			return true;
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public void clear()
	{
		theMap.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean contains(Object o)
	{
		return theMap.keySet().contains(o);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean containsAll(Collection<?> c)
	{
		return theMap.keySet().containsAll(c);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEmpty()
	{
		return theMap.keySet().isEmpty();
	}

	/**
	 * {@inheritDoc}
	 */
	public Iterator<K> iterator()
	{
		// A copy of the keys is iterated, so removing through this iterator goes through the map's
		// remove and is written to the backing file.
		final Iterator<K> keys = new Vector<K>(theMap.keySet()).iterator();
		return new Iterator<K>() {
			private K last;
			public boolean hasNext() { return keys.hasNext(); }
			public K next() { return last = keys.next(); }
			public void remove() { keys.remove(); theMap.remove(last); }
		};
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean remove(Object o)
	{
		if (theMap.keySet().contains(o)) {
			theMap.remove(o);
			return true;
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean removeAll(Collection<?> c)
	{
		// This is the same monitor MemorySensitiveMap locks, so no other map operation runs
		// between the two size reads.
		synchronized (theMap) {
			Set<K> keys = theMap.keySet();
			int initialSetSize = keys.size();

			// All keys go in one varargs call, producing a single removal record.
			theMap.remove(c.toArray());

			return theMap.keySet().size() != initialSetSize;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean retainAll(Collection<?> c)
	{
		Set<?> keys = theMap.keySet();

		// When every key is in c, nothing is removed.
		if (c.containsAll(keys)) {
			return false;
		}

		// Keys are collected first and removed afterwards, so the key set is not changed while it
		// is being iterated.
		Iterator<?> ittr = keys.iterator();
		Vector<Object> toRemove = new Vector<Object>();

		while (ittr.hasNext()) {
			Object aKey = ittr.next();
			if (!c.contains(aKey)) {
				toRemove.add(aKey);
			}
		}

		if (toRemove.size() > 0) {
			removeAll(toRemove);
			return true;
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public int size()
	{
		return theMap.keySet().size();
	}

	/**
	 * {@inheritDoc}
	 */
	public Object[] toArray()
	{
		return theMap.keySet().toArray();
	}

	/**
	 * {@inheritDoc}
	 */
	public Object[] toArray(Object[] a)
	{
		return theMap.keySet().toArray(a);
	}

	/**
	 * Clears this set's in memory state, a reference to which is stored
	 * by a weak or soft reference. Warning, this has the potential to affect ALL
	 * references to the wrapped Set as well.
	 */
	public void clearMem()
	{
		theMap.clearMem();
	}	
	
	/**
	 * Returns a {@link String} representation of the wrapped {@link Set}
	 * 
	 * @return
	 *			{@inheritDoc}
	 */
	public String toString()
	{
		return theMap.keySet().toString();
	}
}
