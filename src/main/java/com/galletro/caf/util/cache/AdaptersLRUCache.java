package com.galletro.caf.util.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded cache that drops the least recently used entry. The bound is the system property
 * <code>com.galletro.caf.cache.&lt;cacheName&gt;.size</code> (default 100).
 *
 * @param <K> key type
 * @param <V> value type
 */
public class AdaptersLRUCache<K, V> implements Cache<K, V> {

	private final String cacheName;
	private final Map<K, V> map;
	private boolean threadSafe = true;

	/**
	 * @param cacheName the name of the cache
	 */
	public AdaptersLRUCache(String cacheName) {
		this.cacheName = cacheName;
		// Integer.getInteger falls back to 100 when the property is missing or not an integer. A
		// bound of zero or less leaves the map empty after every put.
		final int maxSize = Integer.getInteger("com.galletro.caf.cache." + cacheName + ".size", 100);
		// Access order (the true flag) moves an entry to the end on get. removeEldestEntry
		// therefore evicts the least recently read or written entry, not the oldest inserted.
		this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxSize;
			}
		};
	}

	/**
	 * @param threadSafe whether access from several threads is guarded
	 */
	public void setThreadSafe(boolean threadSafe) {
		this.threadSafe = threadSafe;
	}

	@Override
	public V getFromCache(K key) {
		if (threadSafe) {
			// The lock is needed for get too, because in access order a get reorders the linked
			// list.
			synchronized (map) {
				return map.get(key);
			}
		}
		return map.get(key);
	}

	@Override
	public void addToCache(K key, V value) {
		if (threadSafe) {
			synchronized (map) {
				map.put(key, value);
			}
		} else {
			map.put(key, value);
		}
	}

	@Override
	public String toString() {
		return "AdaptersLRUCache[" + cacheName + "]";
	}
}
