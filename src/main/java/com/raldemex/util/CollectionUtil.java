package com.raldemex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Helpers for collections.
 */
public class CollectionUtil {

	private CollectionUtil() {}

	/**
	 * @return true if value equals (or, for null, is) one of the items of list
	 */
	@SafeVarargs
	public static <T> boolean isInList(T value, T... list) {
		// A null array itself, as opposed to a null item, throws NullPointerException here.
		for (T item: list) {
			if (Objects.equals(value, item)) return true;
		}
		return false;
	}

	/**
	 * @return a new list of the items of the collection in their natural order
	 * @deprecated sort in the caller where possible
	 */
	@Deprecated
	public static <T extends Comparable<? super T>> List<T> sortedList(Collection<T> collection) {
		List<T> result = new ArrayList<T>(collection);
		// Stable sort; a null item throws NullPointerException.
		java.util.Collections.sort(result);
		return result;
	}

	/**
	 * @return a new list of the map entries, sorted by key
	 */
	public static <K extends Comparable<? super K>, V> List<Map.Entry<K, V>> sortedMapEntrySet(Set<Map.Entry<K, V>> entries) {
		List<Map.Entry<K, V>> result = new ArrayList<Map.Entry<K, V>>(entries);
		// Stable, so entries with equal keys keep the set's iteration order; a null key throws
		// NullPointerException.
		result.sort((a, b) -> a.getKey().compareTo(b.getKey()));
		return result;
	}
}
