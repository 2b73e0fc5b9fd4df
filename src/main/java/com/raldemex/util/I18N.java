package com.raldemex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helpers for character encodings, localised resources, numbers and dates.
 */
public class I18N {

	private I18N() {
	}

	private static Charset charset(boolean utf8) {
		// The default charset depends on the platform and JVM settings, so text written with utf8
		// false may read back differently elsewhere.
		return utf8 ? StandardCharsets.UTF_8 : Charset.defaultCharset();
	}

	/** A reader of the file in UTF-8, or in the platform's default encoding. */
	public static Reader createReader(File file, boolean utf8) throws FileNotFoundException {
		return new InputStreamReader(new FileInputStream(file), charset(utf8));
	}

	/** A writer to the file (replacing it) in UTF-8, or in the platform's default encoding. */
	public static Writer createWriter(File file, boolean utf8) throws FileNotFoundException {
		return new OutputStreamWriter(new FileOutputStream(file), charset(utf8));
	}

	/** A writer to the stream in UTF-8, or in the platform's default encoding. */
	public static Writer createWriter(OutputStream out, boolean utf8) {
		return new OutputStreamWriter(out, charset(utf8));
	}

	/**
	 * Formats a date in ISO 8601 form in the local time zone, e.g. 
	 * <code>2024-05-01T13:45:10.123+01:00</code>.
	 */
	public static String formatDateUsingISO(Date date) {
		// SimpleDateFormat is not thread-safe, so one is made per call
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT).format(date);
	}

	/**
	 * Loads a resource bundle for the default locale.
	 * @param loader the class loader to load it from, or null for this class's loader
	 * @throws MissingResourceException if there is no such bundle
	 */
	public static ResourceBundle getBundle(String baseName, ClassLoader loader) throws MissingResourceException {
		// ResourceBundle.getBundle does not accept a null loader, hence the substitute.
		return ResourceBundle.getBundle(baseName, Locale.getDefault(), loader == null ? I18N.class.getClassLoader() : loader);
	}

	/**
	 * Get a string from a resource bundle, or def if the bundle or the key is missing.
	 */
	public static String getString(String baseName, String key, String def) {
		try {
			return getBundle(baseName, null).getString(key);
		} catch (MissingResourceException e) {
			return def;
		}
	}

	/**
	 * Parses a whole integer written in the default locale's format, e.g. "1,234" in English.
	 * @return the number, a Long
	 * @throws NumberFormatException if the text is not an integer
	 */
	public static Number parseLocalisedInteger(String text) throws NumberFormatException {
		if (text == null) throw new NumberFormatException("null");
		String s = text.trim();
		// A new format per call, since NumberFormat is not thread-safe.
		NumberFormat nf = NumberFormat.getIntegerInstance();
		nf.setParseIntegerOnly(true);
		// With a ParsePosition, parsing stops at the first character it cannot use instead of
		// failing, e.g. "12abc" stops at index 2 and "1.5" at index 1; the length check then
		// rejects both.
		ParsePosition pos = new ParsePosition(0);
		Number n = nf.parse(s, pos);
		// The empty check also rejects blank input, which trims to "".
		if (n == null || pos.getIndex() != s.length() || s.isEmpty()) {
			throw new NumberFormatException("Not an integer: \"" + text + "\"");
		}
		// A number beyond the long range is parsed as a Double; longValue then clamps it to
		// Long.MAX_VALUE or Long.MIN_VALUE.
		return n.longValue();
	}
}
