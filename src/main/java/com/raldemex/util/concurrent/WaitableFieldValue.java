package com.raldemex.util.concurrent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * A value guarded by a lock object, which threads wait for by calling lock.wait() in a loop
 * that checks {@link #get()}. Setting the value wakes them with notifyAll and then fires a
 * PropertyChangeEvent, named by this field's property name, to the listeners given by
 * {@link #preparePropertyChangeListenerList(List)}.
 *
 * @param <T> the value type
 */
public class WaitableFieldValue<T> {
	private final String propertyName;
	private final Object lock;
	/**
	 * The lock may guard other state too, and every thread waiting on it is woken by each set.
	 */
	private T value; // guarded by lock

	/**
	 * @param propertyName the name of the property, used in the events fired
	 * @param initialValue the first value
	 * @param lock the object that guards the value and is notified when it changes
	 */
	public WaitableFieldValue(String propertyName, T initialValue, Object lock) {
		this.propertyName = propertyName;
		this.value = initialValue;
		this.lock = lock;
	}

	/**
	 * Create a field value with no listeners.
	 */
	public static <T> WaitableFieldValue<T> create(String propertyName, T initialValue, Object lock) {
		return new WaitableFieldValue<T>(propertyName, initialValue, lock);
	}

	/**
	 * @return the current value
	 */
	public T get() {
		synchronized (lock) {
			return value;
		}
	}

	/**
	 * Store a new value and notify every thread waiting on the lock; then (outside the lock) fire
	 * a PropertyChangeEvent with the old and new values to each listener of
	 * {@link #preparePropertyChangeListenerList(List)}.
	 */
	public void set(T newValue) {
		T oldValue;
		List<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();
		synchronized (lock) {
			oldValue = value;
			value = newValue;
			// notifyAll rather than notify, because threads on the same lock may be waiting for
			// different conditions.
			lock.notifyAll();
			// Listeners are gathered under the lock, so the list matches the value just stored.
			preparePropertyChangeListenerList(listeners);
		}
		// Fired outside the lock, so listeners may call get() or set() or take other locks. The
		// event goes out even when the old and new values are equal.
		PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
		for (PropertyChangeListener l: listeners) {
			l.propertyChange(event);
		}
	}

	/**
	 * Add the listeners to be told of a change of value. Called under the lock by {@link #set(Object)};
	 * by default there are none.
	 * @param listenersToNotify the list to add to
	 */
	protected void preparePropertyChangeListenerList(List<PropertyChangeListener> listenersToNotify) {
	}

	/**
	 * Apply a property change event to whichever of the fields has its property name, by setting
	 * that field to the event's new value.
	 * @return true if one of the fields handled the event
	 */
	@SuppressWarnings("unchecked")
	public static boolean handlePropertyChange(PropertyChangeEvent event, WaitableFieldValue<?>... fields) {
		for (WaitableFieldValue<?> f: fields) {
			// The first field whose name matches takes the event; a null property name matches
			// none. The cast stores the new value without checking it against the field's type.
			if (f.propertyName.equals(event.getPropertyName())) {
				((WaitableFieldValue<Object>) f).set(event.getNewValue());
				return true;
			}
		}
		return false;
	}
}
