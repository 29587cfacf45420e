package com.melnenix.util.etc;

import java.util.Collection;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Utility methods for common operations on {@link Collection}s
 */
public class CollectionUtil
{
	/**
	 * Sort a {@link Collection} into a {@link SortedSet} with an optional
	 * {@link Comparator}. Any elements that can be added to your
	 * {@link Collection} can be added to a {@link SortedSet}.
	 * 
	 * @param c
	 *			the {@link Collection} to sort
	 * @param comp
	 *			the optional {@link Comparator}, may be null
	 * @return
	 *			a {@link SortedSet} representing the value of the 
	 *			sorted {@link Collection}
	 */
	public static final <V> SortedSet<V> sort(Collection<V> c, Comparator<V> comp)
	{
		// A null comparator means natural ordering, so the elements must then be Comparable.
		// Elements that compare equal collapse into one.
		TreeSet<V> sorted = comp == null ? new TreeSet<V>() : new TreeSet<V>(comp);
		sorted.addAll(c);
		// first() throws on an empty set, so an empty input returns before it.
		if (sorted.isEmpty()) {
			return sorted;
		}
		// The tail set from the first element holds every element; it is a view backed by the
		// TreeSet.
		return sorted.tailSet(sorted.first());
	}

	/**
	 * Sort a {@link Collection} into a {@link SortedSet}. Any elements that can
	 * be added to your {@link Collection} can be added to a {@link SortedSet}.
	 * To use a {@link Comparator} with this method call see
	 * {@link #sort(Collection, Comparator)}.
	 * 
	 * @param c
	 *			the {@link Collection} to sort
	 * @return
	 *			a {@link SortedSet} representing the value of the 
	 *			sorted {@link Collection}
	 */
	public static final <V> SortedSet<V> sort(Collection<V> c)
	{
		return sort(c, null);
	}
}
