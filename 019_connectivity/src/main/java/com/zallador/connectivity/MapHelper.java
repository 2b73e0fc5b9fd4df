package com.zallador.connectivity;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * A helper class for unpacking data from a Map, with or without a default value.
 */
@Deprecated
public final class MapHelper {

	private MapHelper() {
		// noop
	}

	/*
	 * Return the value for the key, or defaultValue if the map or the value is null.
	 */
	private static <T> T getValue(Class<T> clazz, Map<?, ?> map, String key, T defaultValue)
			throws IllegalArgumentException {
		// A null map counts the same as an absent key here, so the default is returned instead of
		// IllegalArgumentException.
		Object o = map == null ? null : map.get(key);
		if (o == null)
			return defaultValue;
		// A present value goes through the strict conversion, so a value of the wrong type still
		// throws even when a default was supplied.
		return getValue(clazz, map, key);
	}

	/*
	 * Retrieve and if necessary cast the value for the key to the expected type T.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T getValue(Class<T> clazz, Map<?, ?> map, String key) throws IllegalArgumentException {
		if (map == null)
			throw new IllegalArgumentException("Missing value for '" + key + "' (map is null)");
		Object o = map.get(key);
		if (null == o)
			throw new IllegalArgumentException("Missing value for '" + key + "'");
		// Only an exact instance of the requested class passes unchanged. An Integer 5 asked for
		// as Long is not a Long and is not a String, so it ends in the wrong-type exception.
		if (clazz.isInstance(o))
			return (T) o;
		// Strings are converted through the target's single-String constructor, e.g. "42" becomes
		// Long 42. Boolean's constructor gives false for any text other than "true" in any case,
		// so "yes" reads as false. A failed parse such as "abc" for Long is swallowed and falls
		// through to the type checks below.
		if (o instanceof String) {
			try {
				Constructor<T> cons = clazz.getConstructor(String.class);
				return cons.newInstance(o);
			} catch (Exception e) {
				//just ignore it
			}
		}
		// Any value that is not a Map or a List is stringified when a String is requested, e.g.
		// Long 7 becomes "7". Nested structures are rejected rather than flattened.
		if (clazz.equals(String.class)) {
			if (!(o instanceof Map) && !(o instanceof List))
				return (T) o.toString();
			else
				throw new IllegalArgumentException("Wrong type for " + clazz.getSimpleName() + " value of '" + key
						+ "' (" + o.getClass().getSimpleName() + ")");
		} else
			throw new IllegalArgumentException("Wrong type for " + clazz.getSimpleName() + " value of '" + key + "' ("
					+ o.getClass().getSimpleName() + ")");
	}

	/**
	 * Return the String value for a key in a map, returning the defaultValue if no value is present.
	 */
	public static String getString(Map<?, ?> map, String key, String defaultValue) throws IllegalArgumentException {
		return getValue(String.class, map, key, defaultValue);
	}

	/**
	 * Return the String value for a key in a map, throwing IllegalArgumentException if no value is found.
	 */
	public static String getString(Map<?, ?> map, String key) throws IllegalArgumentException {
		return getValue(String.class, map, key);
	}

	/**
	 * Return the boolean value for a key in a map, returning the defaultValue if no value is present.
	 */
	public static boolean getBoolean(Map<?, ?> map, String key, boolean defaultValue) throws IllegalArgumentException {
		// The boxed Boolean result is unboxed into the primitive return type.
		return getValue(Boolean.class, map, key, defaultValue);
	}

	/**
	 * Return the boolean value for a key in a map, throwing IllegalArgumentException if no value is found.
	 */
	public static boolean getBoolean(Map<?, ?> map, String key) throws IllegalArgumentException {
		return getValue(Boolean.class, map, key);
	}

	/**
	 * Return the Long value for a key in a map, returning the defaultValue if no value is present.
	 */
	public static long getInteger(Map<?, ?> map, String key, long defaultValue) throws IllegalArgumentException {
		// The value is read and converted as a Long despite the method name. A string such as
		// "3.5" fails Long parsing and throws.
		return getValue(Long.class, map, key, defaultValue);
	}

	/**
	 * Return the Long value for a key in a map, throwing IllegalArgumentException if no value is found.
	 */
	public static long getInteger(Map<?, ?> map, String key) throws IllegalArgumentException {
		return getValue(Long.class, map, key);
	}

	/**
	 * Return the Double value for a key in a map, returning the defaultValue if no value is present.
	 */
	public static double getDouble(Map<?, ?> map, String key, double defaultValue) throws IllegalArgumentException {
		return getValue(Double.class, map, key, defaultValue);
	}

	/**
	 * Return the Double value for a key in a map, throwing IllegalArgumentException if no value is found.
	 */
	public static double getDouble(Map<?, ?> map, String key) throws IllegalArgumentException {
		return getValue(Double.class, map, key);
	}

	/**
	 * Return the Map value for a key in a map, returning the defaultValue if no value is present. Note that this method
	 * is unsound, because of the restrictions of type erasure in Java -- it assumes that the value of the key is a map,
	 * but does *not* check that the substructure conforms to a specific key/value type. It is up to the caller to do
	 * any further validation.
	 */
	@SuppressWarnings("unchecked")
	public static Map<Object, Object> getMap(Map<?, ?> map, String key, Map<?, ?> defaultValue)
			throws IllegalArgumentException {
		// Only the top-level value is checked against Map. Its keys and values are not inspected,
		// so a later cast may fail at the point of use.
		return (Map<Object, Object>) getValue(Map.class, map, key, defaultValue);
	}

	/**
	 * Return the Map value for a key in a map, throwing IllegalArgumentException if no value is found. Note that this
	 * method is unsound, because of the restrictions of type erasure in Java -- it assumes that the value of the key is
	 * a map, but does *not* check that the substructure conforms to a specific key/value type. It is up to the caller
	 * to do any further validation.
	 */
	@SuppressWarnings("unchecked")
	public static Map<Object, Object> getMap(Map<?, ?> map, String key) throws IllegalArgumentException {
		return (Map<Object, Object>) getValue(Map.class, map, key);
	}

	/**
	 * Return the List value for a key in a map, returning the defaultValue if no value is present. Note that this method
	 * is unsound, because of the restrictions of type erasure in Java -- it assumes that the value of the key is a
	 * list, but does *not* check that the substructure conforms to a specific element type. It is up to the caller to
	 * do any further validation.
	 */
	@SuppressWarnings("unchecked")
	public static List<Object> getList(Map<?, ?> map, String key, List<?> defaultValue) throws IllegalArgumentException {
		// Only the top-level value is checked against List. Its elements are not validated here.
		return (List<Object>) getValue(List.class, map, key, defaultValue);
	}

	/**
	 * Return the List value for a key in a map, throwing IllegalArgumentException if no value is found. Note that this
	 * method is unsound, because of the restrictions of type erasure in Java -- it assumes that the value of the key is
	 * a list, but does *not* check that the substructure conforms to a specific element type. It is up to the caller to
	 * do any further validation.
	 */
	@SuppressWarnings("unchecked")
	public static List<Object> getList(Map<?, ?> map, String key) throws IllegalArgumentException {
		return (List<Object>) getValue(List.class, map, key);
	}

}
