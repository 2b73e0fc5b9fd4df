/*
 * Supplies a sender's mapper with its JMS session, connection and sender ids, and turns
 * destination strings into JMS destinations. Resolution goes through the given resolver with this
 * context's session. Each resolved destination is kept in a per-instance cache so repeated names
 * skip resolution. The cache is bounded and evicts the least recently used entry first.
 */
package com.raldemex.correlator.jms.runtime.send;

import com.raldemex.correlator.jms.config.DefaultDestinationResolver;
import com.raldemex.correlator.jms.config.api.mapper.JmsSenderMapperContext;
import com.raldemex.util.Logger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.Session;

public class JmsSenderMapperContextImpl implements JmsSenderMapperContext {
	private static final Logger LOGGER = Logger.getLogger(JmsSenderMapperContextImpl.class); 

	private final Session session;
	private final String connectionId;
	private final String senderId;
	private final DefaultDestinationResolver destinationResolver;

	public JmsSenderMapperContextImpl(Session session, DefaultDestinationResolver destinationResolver, String connectionId, String senderId) {
		this.session=session;
		this.connectionId=connectionId;
		this.senderId=senderId;
		this.destinationResolver = destinationResolver;
	}
	@Override
	public Session getSession() {
		return session;
	}

	@Override
	public String getConnectionId() {
		return connectionId;
	}

	@Override
	public String getSenderId() {
		return senderId;
	}

	@Override
	public Destination stringToDestination(String destinationString) throws Exception {
		// On a cache hit the get also moves the entry to the most recently used position, because
		// the map is access-ordered.
		Destination result = destinationCache.get(destinationString);
		if (result != null) {
			if (LOGGER.debugEnabled()) LOGGER.debug("Using cached destination for '"+destinationString+"'");
			return result;
		}
		// A miss resolves against this context's own session, so a cached destination belongs to
		// that session.
		result = destinationResolver.stringToDestination(destinationString, session);
		destinationCache.put(destinationString, result);
		return result;
	}
	
	/**
	 * Taken from the system property named after this class plus ".DESTINATION_CACHE_SIZE",
	 * defaulting to 16; it is declared before the cache so it is set before the map is built.
	 */
	private final int DESTINATION_CACHE_SIZE = 
		Integer.getInteger(JmsSenderMapperContextImpl.class.getName() + ".DESTINATION_CACHE_SIZE", 16);
	
	// access-ordered LRU cache of resolved destinations
	private final Map<String,Destination> destinationCache =
			Collections.synchronizedMap(
				new LinkedHashMap<String,Destination>(DESTINATION_CACHE_SIZE, 0.75F, true) {
					static final long serialVersionUID = 0L;

					@Override
					protected boolean removeEldestEntry(Map.Entry<String, Destination> eldest) {
					   // With the default of 16, putting a 17th distinct name makes the size 17,
					   // which is greater than 16, so the least recently read or written entry is
					   // dropped.
					   return size() > DESTINATION_CACHE_SIZE;
					}
				});
}
