package com.raldemex.services.event.internal;

import com.raldemex.event.IEventListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The event listeners of a channel: listeners for one event type and listeners for every type.
 * Thread-safe: writers replace the listener arrays (copy on write), so that readers, the
 * channel's receiver thread, never lock.
 * 
 * The EventListenerManager class should NOT be included in the public API JavaDoc.
 */
class EventListenerManager {

	/**
	 * A single empty array shared by all instances; sharing it works because arrays are never
	 * written after they are published.
	 */
	private static final IEventListener[] NONE = new IEventListener[0];

	/** Listeners for every event type. */
	private volatile IEventListener[] allTypeListeners = NONE;

	/** Listeners by event type name; the map and its arrays are never changed once published. */
	private volatile Map<String, IEventListener[]> typeListeners = Collections.emptyMap();

	/**
	 * Adds a listener for events of every type. A listener already added is not added again.
	 */
	synchronized void addEventListener(IEventListener listener) {
		allTypeListeners = add(allTypeListeners, listener);
	}

	/**
	 * Adds a listener for the events of the named type. A listener already added for the type is
	 * not added again.
	 */
	synchronized void addEventListener(String eventTypeName, IEventListener listener) {
		// The map is copied, the copy is changed, and then it is published with one volatile
		// write. A reader sees either the old map or the new one, never one being modified.
		Map<String, IEventListener[]> map = new HashMap<String, IEventListener[]>(typeListeners);
		IEventListener[] current = map.get(eventTypeName);
		// add() returns a new array, so the array in the old map stays as readers may hold it.
		map.put(eventTypeName, add(current == null ? NONE : current, listener));
		typeListeners = map;
	}

	/**
	 * Removes a listener added for events of every type.
	 */
	synchronized void removeEventListener(IEventListener listener) {
		allTypeListeners = remove(allTypeListeners, listener);
	}

	/**
	 * Removes a listener added for the events of the named type.
	 */
	synchronized void removeEventListener(String eventTypeName, IEventListener listener) {
		IEventListener[] current = typeListeners.get(eventTypeName);
		if (current == null) return;
		Map<String, IEventListener[]> map = new HashMap<String, IEventListener[]>(typeListeners);
		IEventListener[] left = remove(current, listener);
		// A type left with no listeners loses its entry.
		if (left.length == 0) map.remove(eventTypeName);
		else map.put(eventTypeName, left);
		typeListeners = map;
	}

	/**
	 * @return the listeners for the named type followed by those for every type, or null when
	 * there are none
	 */
	IEventListener[] getListeners(String eventTypeName) {
		// Not synchronized: each volatile field is read once. A change made between the two reads
		// can show in one list and not the other.
		IEventListener[] forType = typeListeners.get(eventTypeName);
		IEventListener[] forAll = allTypeListeners;
		// When only one kind of listener exists, its published array is returned as is, so callers
		// must not write into it.
		if (forType == null || forType.length == 0) return forAll.length == 0 ? null : forAll;
		if (forAll.length == 0) return forType;
		// Example: 2 listeners for the type and 3 for every type give a 5-element array, with the
		// type listeners first.
		IEventListener[] both = Arrays.copyOf(forType, forType.length + forAll.length);
		System.arraycopy(forAll, 0, both, forType.length, forAll.length);
		return both;
	}

	/**
	 * Removes every listener.
	 */
	synchronized void clear() {
		allTypeListeners = NONE;
		typeListeners = Collections.emptyMap();
	}

	private static IEventListener[] add(IEventListener[] listeners, IEventListener listener) {
		// Compared by identity, not equals(), so the same instance is kept only once.
		for (IEventListener l : listeners) if (l == listener) return listeners;
		IEventListener[] more = Arrays.copyOf(listeners, listeners.length + 1);
		more[listeners.length] = listener;
		return more;
	}

	private static IEventListener[] remove(IEventListener[] listeners, IEventListener listener) {
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == listener) {
				// Only the first match is removed; add() keeps entries unique, so there is at most
				// one.
				IEventListener[] fewer = new IEventListener[listeners.length - 1];
				System.arraycopy(listeners, 0, fewer, 0, i);
				System.arraycopy(listeners, i + 1, fewer, i, listeners.length - i - 1);
				return fewer;
			}
		}
		// When the listener is not found, the same array is returned and no copy is made.
		return listeners;
	}
}
