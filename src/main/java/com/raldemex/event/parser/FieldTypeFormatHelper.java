package com.raldemex.event.parser;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one format call, passed down through {@link FieldType#internalFormat}.
 * It numbers the container values (events, sequences, dictionaries) in the order
 * they are first written, so that a value met again in a type that may hold
 * cycles is written as a back-reference <code>@n</code> instead of endlessly.
 * A new helper is made for each format call, so types stay free of per-call state.
 */
public class FieldTypeFormatHelper {
	/**
	 * Keyed by identity, not equals, so equal but distinct containers get separate numbers, and a
	 * list that holds itself is never hashed by its contents.
	 */
	private final Map<Object,Integer> written = new IdentityHashMap<Object,Integer>();

	/**
	 * Records a container value about to be written.
	 * 
	 * @return the number of the value if it was written before, or -1 if it is new
	 * (it is then given the next number)
	 */
	int reference(Object value) {
		Integer index = written.get(value);
		if (index != null) return index;
		// Numbers follow first-write order from 0: the first container gets 0, the second 1.
		written.put(value, written.size());
		return -1;
	}
}
