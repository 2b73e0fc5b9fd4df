package com.raldemex.jmon;

/**
 * DEPRECATED.
 *
 */
@Deprecated public final class EventFieldAttributes {
	/**
	 * Default value for field attributes.
	 * DEPRECATED.
	 */
	@Deprecated
	public static final int WILDCARD = 0;
	
	/**
	 * Private constructor for the final class.
	 */
	private EventFieldAttributes() { }
}
