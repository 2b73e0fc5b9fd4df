package com.galletro.caf.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Class loading helpers.
 */
public class ClassUtils {

	private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();

	static {
		for (Class<?> c : new Class<?>[] { boolean.class, byte.class, char.class, short.class, int.class,
				long.class, float.class, double.class, void.class }) {
			// Keyed by Class.getName, so "int" or "void" match, but "int[]" and "Integer" do not.
			PRIMITIVES.put(c.getName(), c);
		}
	}

	/**
	 * @return the context class loader of the current thread, else the loader of this class
	 */
	public static ClassLoader getDefaultClassLoader() {
		ClassLoader cl = null;
		try {
			// getContextClassLoader may throw SecurityException or return null; both fall back to
			// this class's loader.
			cl = Thread.currentThread().getContextClassLoader();
		} catch (SecurityException e) {
			// fall back below
		}
		return cl != null ? cl : ClassUtils.class.getClassLoader();
	}

	/**
	 * Loads a class by name; primitive names ("int", "long", ...) give the primitive classes.
	 *
	 * @param name the class name
	 * @param classLoader the loader, or null for the default loader
	 * @return the class
	 * @throws ClassNotFoundException if the class cannot be found
	 */
	public static Class<?> forName(String name, ClassLoader classLoader) throws ClassNotFoundException {
		// Primitives are looked up first because Class.forName cannot load them by these names.
		Class<?> primitive = PRIMITIVES.get(name);
		if (primitive != null) {
			return primitive;
		}
		ClassLoader cl = (classLoader != null) ? classLoader : getDefaultClassLoader();
		// true initializes the class, so its static initializers run here.
		return Class.forName(name, true, cl);
	}

	/**
	 * Creates an instance through the no-argument constructor.
	 *
	 * @param clazz the class
	 * @return the new instance
	 */
	public static Object instantiateClass(Class<?> clazz) {
		try {
			// Any failure, whether no such constructor, no access or the constructor throwing, is
			// rethrown as IllegalArgumentException with the cause.
			return clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot instantiate " + clazz.getName() + ": " + e, e);
		}
	}

	/**
	 * @param clazz a class
	 * @return whether the class is a primitive wrapper or String
	 */
	public static boolean isWrapperType(Class<?> clazz) {
		// String counts too; the primitive classes themselves, like int.class, give false.
		return clazz == Boolean.class || clazz == Byte.class || clazz == Character.class || clazz == Short.class
				|| clazz == Integer.class || clazz == Long.class || clazz == Float.class || clazz == Double.class
				|| clazz == String.class;
	}
}
