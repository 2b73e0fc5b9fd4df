package com.raldemex.util;

/**
 * A named path whose default location is relative to another path of the same set.
 * Implemented by the enums managed by an {@link AbstractPathManager}.
 *
 * @param <P> the enum of paths
 */
public interface PathInterface<P extends Enum<P> & PathInterface<P>> {

	/**
	 * The name of this path relative to {@link #getDefaultRelativeTo()}; "" for the same 
	 * location as that path, null for a root path.
	 */
	String getDefaultRelativeName();

	/**
	 * The path this one is relative to by default, or null for a root path.
	 */
	P getDefaultRelativeTo();
}
