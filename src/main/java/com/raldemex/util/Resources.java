package com.raldemex.util;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * Access to the translatable strings and images of a resource bundle.
 * <p>String values are {@link MessageFormat} patterns; arguments passed to
 * {@link #getString(String, Object...)} fill their {0}, {1}, ... placeholders.
 * A missing bundle or key never fails: {@link #getString(String, Object...)} then
 * returns a visible placeholder and {@link #getStringWithDefault(String, String, Object...)}
 * the default.</p>
 */
public class Resources {

	/** The base name of the bundle shared by the common controls */
	public static final String COMMON_BUNDLE_NAME = "com.raldemex.util.resources.common";

	/** The classpath folder holding the common images */
	public static final String COMMON_IMAGE_FOLDER = "/com/raldemex/util/images/";

	/**
	 * Guarded by the class lock held in getCommonResources.
	 */
	private static Resources commonResources;

	private static ImageIcon blank16x16Icon;

	/** The base name this object was created with */
	protected final String bundleBaseName;

	/** The bundle, or null if none could be found */
	protected final ResourceBundle bundle;

	/**
	 * Creates a resources object over the named bundle.
	 * @param bundleBaseName the bundle's base name, e.g. "com.raldemex.util.resources.common"
	 * @param loader the class loader to find the bundle with, or null for the default loader
	 */
	public Resources(String bundleBaseName, ClassLoader loader) {
		this.bundleBaseName = bundleBaseName;
		if (loader == null) loader = Resources.class.getClassLoader();
		ResourceBundle b = null;
		try {
			// The locale is fixed here; a later change of the default locale does not affect this
			// object.
			b = ResourceBundle.getBundle(bundleBaseName, java.util.Locale.getDefault(), loader);
		} catch (MissingResourceException e) {
			// tolerated: every key is then missing
		}
		this.bundle = b;
	}

	/** Returns the resources shared by the common controls, loaded the first time it is asked for. */
	public static synchronized Resources getCommonResources() {
		if (commonResources == null)
			commonResources = new Resources(COMMON_BUNDLE_NAME, null);
		return commonResources;
	}

	/** Returns the single transparent 16x16 icon used where no icon is defined. */
	public static synchronized ImageIcon getBlank16x16Icon() {
		if (blank16x16Icon == null)
			blank16x16Icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		return blank16x16Icon;
	}

	/** Returns the raw value of the key, or null if it is missing. */
	protected String getRawString(String key) {
		if (bundle == null || key == null) return null;
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * Returns the formatted string for the key.
	 * @param key the resource key
	 * @param args the values for the pattern's placeholders
	 * @return the formatted string; never null: a missing key gives "!key!"
	 */
	public String getString(String key, Object... args) {
		String value = getRawString(key);
		// A null key gives "!null!".
		if (value == null) return "!" + key + "!";
		return format(value, args);
	}

	/**
	 * Returns the formatted string for the key, or the formatted default if the key is missing.
	 * @param key the resource key
	 * @param def the pattern to use if the key is missing; may be null (then null is returned)
	 * @param args the values for the pattern's placeholders
	 */
	public String getStringWithDefault(String key, String def, Object... args) {
		String value = getRawString(key);
		if (value == null) value = def;
		if (value == null) return null;
		return format(value, args);
	}

	/**
	 * Returns the icon named by the key's value (an image of the common image folder,
	 * or a classpath path starting with "/"); the blank icon if the key or image is missing.
	 */
	public ImageIcon getIcon(String key) {
		String name = getRawString(key);
		// A blank value counts as missing; the value is trimmed before use.
		if (name == null || name.trim().length() == 0) return getBlank16x16Icon();
		return getCommonIcon(name.trim());
	}

	/**
	 * Returns the named image from the common image folder on the classpath
	 * (a name starting with "/" is a full classpath path); the blank icon if it is missing.
	 */
	public ImageIcon getCommonIcon(String imageName) {
		// COMMON_IMAGE_FOLDER starts with "/", so both forms are absolute classpath paths for
		// Class.getResource.
		String path = imageName.startsWith("/") ? imageName : COMMON_IMAGE_FOLDER + imageName;
		URL url = Resources.class.getResource(path);
		if (url == null) return getBlank16x16Icon();
		return new ImageIcon(url);
	}

	private static String format(String pattern, Object[] args) {
		try {
			// Formatting runs even with no args, so a single quote in a value must be doubled
			// ("don''t") or it quotes the text after it; a null args array counts as no arguments.
			return MessageFormat.format(pattern, args == null ? new Object[0] : args);
		} catch (IllegalArgumentException e) {
			// An invalid pattern, e.g. one with an unclosed "{", is returned unformatted.
			return pattern;
		}
	}

	/**
	 * Shows whether the bundle was found.
	 */
	public String toString() {
		return "Resources[" + bundleBaseName + (bundle == null ? " (not found)" : "") + "]";
	}
}
