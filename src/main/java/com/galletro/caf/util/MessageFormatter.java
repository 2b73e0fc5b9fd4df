package com.galletro.caf.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Formats the mapping layer's messages from resource bundles.
 */
public class MessageFormatter {

	/**
	 * Looks the key up in the first bundle that holds it and formats it with the arguments.
	 * When no bundle holds the key, the key followed by the arguments is returned.
	 *
	 * @param locale the locale, or null for the default locale
	 * @param key the message key
	 * @param args the arguments, may be null
	 * @param bundleNames the bundle base names
	 * @return the formatted message
	 */
	public static String formatMessage(Locale locale, String key, Object[] args, String[] bundleNames) {
		Locale loc = (locale == null) ? Locale.getDefault() : locale;
		if (bundleNames != null) {
			for (String bundleName : bundleNames) {
				try {
					// Bundles are loaded through this class's loader, not the thread's context
					// loader.
					ResourceBundle bundle = ResourceBundle.getBundle(bundleName, loc, MessageFormatter.class.getClassLoader());
					// The first bundle holding the key wins; a missing bundle is skipped.
					if (bundle.containsKey(key)) {
						String pattern = bundle.getString(key);
						// Without arguments the pattern is returned raw, so quotes and braces are
						// not processed, e.g. "it''s" stays doubled.
						return (args == null || args.length == 0) ? pattern : new MessageFormat(pattern, loc).format(args);
					}
				} catch (MissingResourceException e) {
					// try the next bundle
				}
			}
		}
		StringBuilder sb = new StringBuilder(key);
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				// Fallback text, e.g. key "x.y" with arguments 1 and 2 gives "x.y: 1, 2"; null
				// arguments give the key alone.
				sb.append(i == 0 ? ": " : ", ").append(args[i]);
			}
		}
		return sb.toString();
	}
}
