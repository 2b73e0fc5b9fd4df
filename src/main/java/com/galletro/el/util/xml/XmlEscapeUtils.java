package com.galletro.el.util.xml;

/**
 * Turns XML that arrived escaped inside text back into XML.
 */
public class XmlEscapeUtils {

	/**
	 * Replaces the predefined entities and character references by their characters.
	 *
	 * @param text the escaped text
	 * @return the unescaped text
	 * @throws XmlUtilException on an unknown entity or a bad character reference
	 */
	public static String unescapeElementContent(String text) throws XmlUtilException {
		// Null, and text without '&', are returned as the same instance with no copy.
		if (text == null || text.indexOf('&') < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c != '&') {
				sb.append(c);
				i++;
				continue;
			}
			// The entity name runs up to the next ';'. Example: for "a&lt;b" the name is "lt", and
			// i moves past the ';' to 'b'.
			int end = text.indexOf(';', i);
			if (end < 0) {
				throw new XmlUtilException("Unterminated entity reference at position " + i + " in: " + text);
			}
			String name = text.substring(i + 1, end);
			if (name.equals("lt")) {
				sb.append('<');
			} else if (name.equals("gt")) {
				sb.append('>');
			} else if (name.equals("amp")) {
				sb.append('&');
			} else if (name.equals("quot")) {
				sb.append('"');
			} else if (name.equals("apos")) {
				sb.append('\'');
			} else if (name.startsWith("#")) {
				try {
					// "#x" or "#X" means hex, otherwise decimal, so &#65; and &#x41; both give
					// 'A'. A bad number and an out-of-range code point both throw
					// IllegalArgumentException, which is caught below.
					int code = (name.startsWith("#x") || name.startsWith("#X"))
							? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
					sb.appendCodePoint(code);
				} catch (IllegalArgumentException e) {
					throw new XmlUtilException("Invalid character reference &" + name + "; in: " + text, e);
				}
			} else {
				throw new XmlUtilException("Unknown entity &" + name + "; in: " + text);
			}
			i = end + 1;
		}
		return sb.toString();
	}
}
