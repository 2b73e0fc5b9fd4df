package com.galletro.caf.util.cache;

/**
 * A keyed cache.
 *
 * @param <K> key type
 * @param <V> value type
 */
public interface Cache<K, V> {

	/**
	 * @param key the key
	 * @return the cached value, or null
	 */
	V getFromCache(K key);

	/**
	 * @param key the key
	 * @param value the value to keep
	 */
	void addToCache(K key, V value);
}
