package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;
import com.raldemex.event.Event;

import java.util.List;

/**
 * Sending events to an engine.
 */
public interface SendOperationsInterface
{
	/**
	 * Sends the events read from files; a filename of "-" reads standard input.
	 * @param filenames the files to read
	 * @param loop how many times to send them; negative repeats forever
	 * @throws EngineException if a file cannot be read or sending fails
	 */
	public void sendEventsFromFile(List<String> filenames, int loop)
		throws EngineException;

	/**
	 * As {@link #sendEventsFromFile(List, int)}.
	 * @param utf8 true to read the files as UTF-8, else in the local encoding
	 */
	public void sendEventsFromFile(List<String> filenames, int loop, boolean utf8)
		throws EngineException;

	/**
	 * As {@link #sendEventsFromFile(List, int, boolean)}.
	 * @param autoBatch true to allow events to be batched
	 */
	public void sendEventsFromFile(List<String> filenames, int loop, boolean utf8, boolean autoBatch)
		throws EngineException;

	/**
	 * As {@link #sendEventsFromFile(List, int, boolean, boolean)}.
	 * @param defaultChannel channel for events that name none; "" for all channels
	 */
	public void sendEventsFromFile(List<String> filenames, int loop, boolean utf8, boolean autoBatch, String defaultChannel)
		throws EngineException;

	/**
	 * Sends events, allowing them to be batched.
	 * @param events the events to send
	 * @throws EngineException if sending fails
	 */
	public void sendEvents(Event... events)
		throws EngineException;

	/**
	 * Sends events.
	 * @param autoBatch true to allow events to be batched
	 * @param events the events to send
	 * @throws EngineException if sending fails
	 */
	public void sendEvents(boolean autoBatch, Event... events)
		throws EngineException;

	/**
	 * Sends every event still buffered, returning once they are sent.
	 * @throws EngineException if sending fails
	 * @throws InterruptedException if interrupted while waiting
	 */
	public void flushEvents()
		throws EngineException, InterruptedException;

	/**
	 * Set to true to stop sending events from files at the next batch.
	 */
	public void setCancelSendFileRead(boolean cancel);

	/**
	 * @return true if additional feedback is written to standard output
	 */
	public boolean getVerbose();

	/**
	 * Turns additional feedback on standard output on or off.
	 */
	public void setVerbose(boolean verbose);
}
