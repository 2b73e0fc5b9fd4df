package com.galletro.caf.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Loads every properties resource of one name from the class path.
 */
public class PropertiesUtils {

	/**
	 * Merges all resources of the name into one Properties object.
	 *
	 * @param resourceName the resource name
	 * @param classLoader the loader, or null for the default loader
	 * @return the merged properties (empty when none is found)
	 * @throws IOException if a resource cannot be read
	 */
	public static Properties loadAllProperties(String resourceName, ClassLoader classLoader) throws IOException {
		Properties result = new Properties();
		// Resources are merged in the loader's order, so a key in a later resource overwrites the
		// same key from an earlier one.
		for (Properties p : loadAllPropertiesAsList(resourceName, classLoader)) {
			result.putAll(p);
		}
		return result;
	}

	/**
	 * Loads each resource of the name into its own Properties object.
	 *
	 * @param resourceName the resource name
	 * @param classLoader the loader, or null for the default loader
	 * @return one Properties per resource; empty, never null, when none is found
	 * @throws IOException if a resource cannot be read
	 */
	public static List<Properties> loadAllPropertiesAsList(String resourceName, ClassLoader classLoader) throws IOException {
		ClassLoader cl = (classLoader != null) ? classLoader : ClassUtils.getDefaultClassLoader();
		List<Properties> list = new ArrayList<Properties>();
		// getResources returns every match across the loader hierarchy, not just the first. A name
		// present in several jars therefore yields several entries.
		Enumeration<URL> urls = cl.getResources(resourceName);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			Properties p = new Properties();
			// try-with-resources closes the stream even when load fails. The IOException then ends
			// the whole call, so no partial list is returned.
			try (InputStream in = url.openStream()) {
				p.load(in);
			}
			list.add(p);
		}
		return list;
	}
}
