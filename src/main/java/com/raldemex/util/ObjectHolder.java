package com.raldemex.util;

/**
 * A mutable holder of one object, e.g. for a value set from within an anonymous class.
 *
 * @param <T> type of the object held
 */
public class ObjectHolder<T> {
	/**
	 * Not volatile or synchronised; sharing a holder between threads needs outside
	 * synchronisation.
	 */
	public T object;

	public ObjectHolder(T object) {
		this.object = object;
	}
}
