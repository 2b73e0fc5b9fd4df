package com.zallador.connectivity.util;

import com.zallador.connectivity.MapHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads values from a configuration map and remembers which keys were read, so that
 * {@link #checkNoItemsRemaining()} can reject keys nobody asked for (for example a misspelt
 * option). Values are converted as {@link MapHelper} converts them.
 */
@SuppressWarnings("deprecation")
public class MapExtractor {

	private final Map<?, ?> map;
	private final String description;
	/**
	 * A key is recorded on every get, even when it is absent and the default is returned.
	 * checkNoItemsRemaining therefore reports only keys that are present but were never asked for.
	 */
	private final Set<Object> readKeys = new HashSet<Object>();

	/**
	 * @param map the map to read (not copied; may be unmodifiable).
	 * @param description what the map is, used in error messages, e.g. "Chain Manager Config".
	 */
	public MapExtractor(Map<?, ?> map, String description) {
		// A null map is treated as empty: every get returns its default and no key is left over.
		this.map = map == null ? Collections.emptyMap() : map;
		this.description = description;
	}

	/**
	 * @return the String value of the key (other simple values are converted to text), or
	 *         defaultValue if there is none.
	 * @throws IllegalArgumentException if the value is a map or a list.
	 */
	public String get(String key, String defaultValue) {
		readKeys.add(key);
		return MapHelper.getString(map, key, defaultValue);
	}

	/**
	 * @return a modifiable copy of the map value of the key, or of defaultValue if there is none
	 *         (null if defaultValue is null).
	 * @throws IllegalArgumentException if the value is not a map.
	 */
	public Map<Object, Object> get(String key, Map<?, ?> defaultValue) {
		readKeys.add(key);
		Map<Object, Object> value = MapHelper.getMap(map, key, defaultValue);
		// The copy lets callers change the result without touching the configuration, which may be
		// unmodifiable.
		return value == null ? null : new HashMap<Object, Object>(value);
	}

	/**
	 * @return the value of the key, or defaultValue if there is none.
	 * @throws IllegalArgumentException if the value is not of the given type.
	 */
	public <T> T get(String key, Class<T> type, T defaultValue) {
		readKeys.add(key);
		Object value = map.get(key);
		// A key present with a null value counts as missing.
		if (value == null) return defaultValue;
		if (!type.isInstance(value)) {
			throw new IllegalArgumentException("Wrong type for " + type.getSimpleName() + " value of '" + key + "' in " + description
					+ " (" + value.getClass().getSimpleName() + ")");
		}
		return type.cast(value);
	}

	/**
	 * @return the non-empty String value of the key.
	 * @throws IllegalArgumentException if the value is missing or empty.
	 */
	public String getStringDisallowEmpty(String key) {
		readKeys.add(key);
		String value = MapHelper.getString(map, key, null);
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("Missing or empty value for '" + key + "' in " + description);
		}
		return value;
	}

	/**
	 * @param emptyIfMissing whether a missing value gives an extractor over an empty map (true) or
	 *            an exception (false).
	 * @return an extractor over the map value of the key.
	 * @throws IllegalArgumentException if the value is not a map, or is missing and emptyIfMissing is false.
	 */
	public MapExtractor getMap(String key, boolean emptyIfMissing) {
		readKeys.add(key);
		// The child extractor keeps its own read set, so its keys are checked only when
		// checkNoItemsRemaining is called on it. Its description extends the path, e.g. "Chain
		// Manager Config.foo".
		Map<Object, Object> value = emptyIfMissing ? MapHelper.getMap(map, key, Collections.emptyMap()) : MapHelper.getMap(map, key);
		return new MapExtractor(value, description + "." + key);
	}

	/**
	 * @return the map read by this extractor; reading through it does not mark keys as read.
	 */
	public Map<?, ?> getUnderlyingMap() {
		return map;
	}

	/**
	 * @throws IllegalArgumentException naming every key of the map that was not read.
	 */
	public void checkNoItemsRemaining() {
		List<String> remaining = new ArrayList<String>();
		for (Object key : map.keySet()) {
			// String.valueOf keeps non-String keys and a null key readable in the message.
			if (!readKeys.contains(key)) remaining.add(String.valueOf(key));
		}
		if (!remaining.isEmpty()) {
			throw new IllegalArgumentException("Unexpected item(s) " + remaining + " in " + description);
		}
	}
}
