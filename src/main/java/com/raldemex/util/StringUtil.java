package com.raldemex.util;

import java.nio.charset.StandardCharsets;

/**
 * Null-safe string helpers.
 */
public class StringUtil {

	private StringUtil() {
	}

	/** True if the string is null or "". */
	public static boolean isEmptyString(String s) {
		return s == null || s.isEmpty();
	}

	/** True if the string contains something other than whitespace. */
	public static boolean hasText(String s) {
		// trim() strips every character up to ' ', so a string of only control characters also has
		// no text.
		return s != null && !s.trim().isEmpty();
	}

	/** The trimmed string, or null for null. */
	public static String safeTrim(String s) {
		return s == null ? null : s.trim();
	}

	/** The string, or "" for null. */
	public static String makeNonNullString(String s) {
		return s == null ? "" : s;
	}

	/** The string, or ifNull for null. */
	public static String makeNonNullString(String s, String ifNull) {
		return s == null ? ifNull : s;
	}

	/** The UTF-8 bytes of the string. */
	public static byte[] getUTF8(String s) {
		// Unlike the other helpers, this throws NullPointerException for null.
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** Null-safe equality. */
	public static boolean equals(String a, String b) {
		// Two nulls are equal.
		return a == null ? b == null : a.equals(b);
	}
}
