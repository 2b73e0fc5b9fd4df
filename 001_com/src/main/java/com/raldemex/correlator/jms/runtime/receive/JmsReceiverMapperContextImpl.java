package com.raldemex.correlator.jms.runtime.receive;

import com.raldemex.correlator.jms.config.DefaultDestinationResolver;
import com.raldemex.correlator.jms.config.api.mapper.JmsReceiverMapperContext;

import javax.jms.Destination;

/**
 * receiver mapper context implementation.
 */
public class JmsReceiverMapperContextImpl implements JmsReceiverMapperContext {
	private final String connectionId;
	private final String receiverId;
	private final DefaultDestinationResolver destinationResolver;

	/**
	 * @return the connectionId
	 */
	public String getConnectionId() {
		return connectionId;
	}

	/**
	 * @return the receiverId
	 */
	public String getReceiverId() {
		return receiverId;
	}

	/**
	 * Default built in support for destinations.
	 * 
	 * @param destination
	 *            destination to convert to a string.
	 * @return the destination string.
	 * @throws Exception
	 *             thrown when something goes wrong converting the destination
	 *             to a string.
	 * 
	 * @see com.raldemex.correlator.jms.config.api.mapper.JmsMapperContext#destinationToString(javax.jms.Destination)
	 */
	public String destinationToString(final Destination destination)
			throws Exception {
		return destinationResolver.destinationToString(destination);
	}

	/**
	 * @param destinationResolver
	 * @param connectionId
	 * @param receiverId
	 */
	public JmsReceiverMapperContextImpl(
			final DefaultDestinationResolver destinationResolver,
			final String connectionId, final String receiverId) {
		// Fields are final and set only here; resolver errors propagate from destinationToString
		// as exceptions.
		super();
		this.connectionId = connectionId;
		this.receiverId = receiverId;
		this.destinationResolver = destinationResolver;
	}
}
