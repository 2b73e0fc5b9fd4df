package com.raldemex.services.event;

import com.raldemex.EngineException;
import com.raldemex.engine.beans.EngineClientFactory;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.services.event.internal.EventService;
import com.raldemex.util.CompoundRuntimeException;

/**
 * Makes {@link IEventService} instances.
 */
public class EventServiceFactory {

	private EventServiceFactory() {
		// not meant to be instantiated
	}

	/**
	 * Makes an event service over an engine client of its own, which connects in the background
	 * (and reconnects when the connection is lost) and is disconnected when the service is
	 * closed.
	 * 
	 * @param host the engine host
	 * @param port the engine port
	 * @param processName the name the engine shows for this client
	 * @throws CompoundRuntimeException if the engine client cannot be made
	 */
	public static IEventService createEventService(String host, int port, String processName) {
		EngineClientInterface engineClient;
		try {
			engineClient = EngineClientFactory.createEngineClient(host, port, processName);
		} catch (EngineException e) {
			throw new CompoundRuntimeException("Cannot create the engine client for "+host+":"+port, e);
		}
		// Made with ownsEngineClient true, so closing the service also closes this engine client.
		EventService eventService = new EventService(engineClient, true);
		// Connecting starts only after the service constructor has registered its "beanConnected"
		// listener, so the first connection change is fired as PROPERTY_CONNECTED.
		engineClient.connectInBackground();
		return eventService;
	}

	/**
	 * Makes an event service over an engine client the caller manages (connects and disconnects).
	 * 
	 * @param engineClient the engine client
	 */
	public static IEventService createEventService(EngineClientInterface engineClient) {
		// Made with ownsEngineClient false: closing the service leaves this engine client open.
		return new EventService(engineClient, false);
	}
}
