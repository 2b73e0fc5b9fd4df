package com.raldemex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URLClassLoader;

/**
 * An ObjectInputStream that resolves the classes named in the stream through a custom class
 * loader first, which can be changed while reading (for example by an object's readObject
 * method), and through the default resolution when that loader is unset or fails.
 */
public class CustomObjectInputStream extends ObjectInputStream {
	private URLClassLoader customClassLoader;

	public CustomObjectInputStream(InputStream in) throws IOException {
		this(in, null);
	}

	public CustomObjectInputStream(InputStream in, URLClassLoader customClassLoader) throws IOException {
		super(in);
		this.customClassLoader = customClassLoader;
	}

	/**
	 * @return the loader tried first, or null
	 */
	public URLClassLoader getCustomClassLoader() {
		return customClassLoader;
	}

	/**
	 * @param customClassLoader the loader to try first, or null for the default resolution only
	 */
	public void setCustomClassLoader(URLClassLoader customClassLoader) {
		this.customClassLoader = customClassLoader;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		// Read once, so a setCustomClassLoader call cannot change the loader between the null
		// check and its use.
		URLClassLoader loader = customClassLoader;
		if (loader != null) {
			try {
				// false: the class is not initialised here, so its static initialisers do not run
				// just because the stream names it.
				return Class.forName(desc.getName(), false, loader);
			} catch (ClassNotFoundException e) {
				// fall back to the default resolution
			}
		}
		// Only ClassNotFoundException falls back to here; other errors from the custom loader
		// propagate.
		return super.resolveClass(desc);
	}
}
