package com.raldemex.util;

/**
 * An immutable view of part of a String, so parsers can work on parts of a 
 * string without copying it.
 */
public final class Substring implements CharSequence {
	private final String string;
	private final int offset;
	private final int length;

	/** A view of the whole string. */
	public Substring(String string) {
		// A null string throws NullPointerException here.
		this(string, 0, string.length());
	}

	/**
	 * Not checked here; every caller keeps 0 <= offset and offset + length <= string.length().
	 */
	private Substring(String string, int offset, int length) {
		this.string = string;
		this.offset = offset;
		this.length = length;
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public char charAt(int index) {
		if (index < 0 || index >= length) throw new StringIndexOutOfBoundsException(index);
		return string.charAt(offset + index);
	}

	/**
	 * The part from start (inclusive) to end (exclusive), indexes relative to this view.
	 */
	@Override
	public Substring subSequence(int start, int end) {
		return substring(start, end);
	}

	/**
	 * The part from start (inclusive) to end (exclusive), indexes relative to this view.
	 */
	public Substring substring(int start, int end) {
		if (start < 0 || end > length || start > end) {
			throw new StringIndexOutOfBoundsException("begin " + start + ", end " + end + ", length " + length);
		}
		// Offsets are absolute in the shared backing string: substring(2, 5) of a view at offset
		// 10 gives offset 12, length 3.
		return new Substring(string, offset + start, end - start);
	}

	/** This view without leading and trailing whitespace (characters up to ' '). */
	public Substring trim() {
		int start = offset;
		int end = offset + length;
		while (start < end && string.charAt(start) <= ' ') start++;
		while (end > start && string.charAt(end - 1) <= ' ') end--;
		// Returns this same view when there was nothing to trim.
		if (start == offset && end == offset + length) return this;
		return new Substring(string, start, end - start);
	}

	/** True if this view ends with the given text. */
	public boolean endsWith(String suffix) {
		// The length check keeps the start index from falling before the view's offset.
		return suffix.length() <= length && string.startsWith(suffix, offset + length - suffix.length());
	}

	/** The index, relative to this view, of the first occurrence of the text in it, or -1. */
	public int indexOf(String s) {
		int end = offset + length;
		// The search runs to the end of the backing string, so a match that crosses the view's end
		// is rejected: in "abc" viewed as "ab", "bc" is found at 1, but 1 + 2 > 2, so the result
		// is -1.
		int i = string.indexOf(s, offset);
		return (i < 0 || i + s.length() > end) ? -1 : i - offset;
	}

	/** The index, relative to this view, of the first occurrence of the character in it, or -1. */
	public int indexOf(char c) {
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			if (string.charAt(i) == c) return i - offset;
		}
		return -1;
	}

	@Override
	public String toString() {
		// Copies the view's characters into a new String.
		return string.substring(offset, offset + length);
	}
}
