package com.raldemex.jmon;

import com.raldemex.jmon.internal.JMon;

/**
 * This class provides methods to interact with the correlator itself.
 */
public class Correlator {

	/**
	 * Get the current time of the correlator.
	 * @return the current correlator time
	 */
	public static double getCurrentTime(){
		// This returns correlator time, which may differ from wall-clock time.
		return JMon.getCurrentTime();
	}
	
	/**
	 * Inject an event into the correlator.
	 *
	 * @param event the string representation of the event to inject
	 */
	public static void enqueue(String event)
	{
		// The event goes in as text, so it must already be in the correlator's string form.
		JMon.enqueue(event);
	}
	
	/**
	 * Hidden constructor.
	 * This is private to prevent anyone creating an instance of this class.
	 *
	 */
	private Correlator() {
		// prevent instantiation.
	}
}
