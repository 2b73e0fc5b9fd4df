package com.raldemex.jmon;

import com.raldemex.jmon.internal.CorrelatorSupport;
import com.raldemex.jmon.internal.EventSupport;
import com.raldemex.jmon.internal.JMon;
import com.raldemex.jmon.internal.JMonApplicationClassLoader;

import java.io.Serializable;
import java.util.List;

/**
 * Abstract class that implements event and provides support for event
 * functions. Any object that inherits from this can be
 * considered an event in Raldemex EPL. Events can be created or emitted in JMon by
 * subclassing the <code>Event</code> class.
 *
 */
public abstract class Event implements Serializable, Cloneable {

	/** The time the event arrived. */
	private double arrivalTime = 0.0;
	
	/** Whether an <code>Event</code> arrived externally. */
	private boolean __raldemex_isExternal = false;

	/**
	 * Default constructor called by event subclasses.
	 */
	protected Event() {
		// Subclass fields are set up here, before the subclass constructor body runs.
		EventSupport.initEventFields(this); 
	}

	/**
	 * Clone the current event into a new event.
	 *
	 * @return clone Object the clone of the event.
	 */
	@Override
	public Object clone() {
		Event copy = null;
		try {
			copy = (Event) super.clone();
			// A clone is a new event made locally, so it must not report that it arrived from
			// outside.
			copy.__raldemex_isExternal = false;
		} catch (CloneNotSupportedException ex) {
			// cannot happen: Event implements Cloneable
		}
		// copy is never null in practice, since Event implements Cloneable and super.clone()
		// cannot fail.
		return copy;
	}

	/**
	 * Emit this event from the correlator in JMon.
	 *
	 */
	public void emit() {
		CorrelatorSupport.emit(this);
	}

	/**
	 * Emit this event from the correlator in JMon on the specified channel.
	 *
	 * @param channel the String representation of the channel.
	 */
	public void emit(String channel) {
		CorrelatorSupport.emit(this, channel);
	}
	
	/** Route the event. 
	 */
	public void route() {
		CorrelatorSupport.route(this);
	}
	
	
	
	/** This function injects the event into the correlator.
	 */
	public void enqueue(){
		// Enqueuing sends the event's text form, so this relies on toString giving the
		// correlator's format.
		JMon.enqueue(this.toString());
	}

	/**
	 * Inject an event into a particular context.
	 *
	 * @param ctx the context to which we are enqueuing the event.
	 */
	public void enqueueTo(Context ctx) {
		// This cast throws ClassCastException unless the event class was loaded by the JMon
		// application loader; the loader's name tells the correlator which application is sending.
		JMonApplicationClassLoader jmonApp = (JMonApplicationClassLoader) getClass().getClassLoader();
		// The sender's context comes from getCurrent and is null off the processing thread.
		JMon.enqueueTo(this, Context.getCurrent(), ctx, jmonApp.getName());
	}

	/**
	 * Inject an event into a sequence of contexts. If the array of
	 * contexts is empty no enqueuing is performed.
	 *
	 * @param ctxArray the contexts to which we are enqueuing the event.
	 */
	public void enqueueTo(Context[] ctxArray) {
		// An empty array is skipped here, so the native call never gets an empty sequence.
		if (ctxArray.length > 0) {
			JMonApplicationClassLoader jmonApp = (JMonApplicationClassLoader) getClass().getClassLoader();
			JMon.enqueueToSequence(this, Context.getCurrent(), ctxArray, jmonApp.getName());
		}
	}

	/**
	 * Inject an event into a sequence of contexts. If the list of
	 * contexts is empty no enqueuing is performed.
	 *
	 * @param ctxList the contexts to which we are enqueuing the event.
	 */
	public void enqueueTo(List<Context> ctxList) {
		if (ctxList.size() > 0) {
			// The sized array is filled by toArray, so no second array is made.
			Context[] ctxArray = new Context[ctxList.size()];
			JMonApplicationClassLoader jmonApp = (JMonApplicationClassLoader) getClass().getClassLoader();
			JMon.enqueueToSequence(this, Context.getCurrent(), ctxList.toArray(ctxArray), jmonApp.getName());
		}
	}

	/**
	 * Get an array of attributes for the given public field.
	 * DEPRECATED: always returns null.
	 *
	 * @param fieldName Public field name.
	 * @return null
	 */
	@Deprecated
	public int[] getFieldAttributes(String fieldName) {
		return null;
	}

	/**
	 * Get an array of map field types for the given public field.
	 * This implementation always returns null.
	 *
	 * @param fieldName the String field name
	 * @return array of field types
	 */
	public Class[] getMapFieldTypes(String fieldName) {
		return null;
	}

	/**
	 * Get a string representation of the Event object.
	 *
	 * @return value String the string representation of the event.
	 */
	@Override
	public String toString() {
		return EventSupport.getEventValue(this);
	}

	/**
	 * Get a hashcode for the Event.
	 *
	 * @return hashValue int the hashValue of the object
	 */
	@Override
	public int hashCode() {
		return EventSupport.getEventHashCode(this);
	}

	/**
	 * Test whether this object is equal to another.
	 *
	 * @param other object to test for equality
	 */
	@Override
	public boolean equals(Object other) {
		// Identity is checked before the field comparison to skip that work when an event is
		// compared with itself.
		if (other==null) return false;
		if (other == this) return true;
		if (!(other instanceof Event)) return false;
		return EventSupport.equals(this, (Event)other);
	}

	/**
	 * Returns the event name for a subclass of Event, or null if the
	 * class is null or not an Event subclass.
	 *
	 * @param eventSubClass a subclass of the event.
	 * @return eventName String the name of the event
	 */
	public static String getName(Class eventSubClass) {
		if (eventSubClass==null) return null;
		// A class that is not an Event subclass yields null instead of a name.
		if (!Event.class.isAssignableFrom(eventSubClass)) return null;
		return EventSupport.convertClassToName(eventSubClass);
	}

	/**
	 * Gets the name of the current event.
	 *
	 * @return eventName String the name of the event
	 */
	public String getName() {
		return EventSupport.convertClassToName(getClass());
	}
	
	/** Get the time the event arrived.
	 * @return the time the event arrived, as a double
	 */
	public double getTime() {
		return arrivalTime;
	}
	
	/** Check if the event arrived externally.
	 * @return true if the event arrived externally
	 */
	public boolean isExternal() {
		return __raldemex_isExternal;
	}
	
}
