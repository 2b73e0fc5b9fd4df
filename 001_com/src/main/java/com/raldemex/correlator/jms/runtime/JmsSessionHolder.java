package com.raldemex.correlator.jms.runtime;

import javax.jms.Session;

/** Holds a JMS session and associated metadata */
public class JmsSessionHolder {
	private final Session session;
	private final String providerType;
	private final int ackMode;
	private final long creatorGeneration;
	
	public JmsSessionHolder(Session session, String providerType, int ackMode, long creatorGeneration) {
		this.session = session;
		this.providerType = providerType;
		this.ackMode = ackMode;
		this.creatorGeneration = creatorGeneration;
		// Fields are assigned before the checks, but a failed check throws from the constructor so
		// no holder is returned.
		if (session == null) throw new NullPointerException("session is null");
		if (providerType == null) throw new NullPointerException("providerType is null");
		// Zero is allowed; only negative generation numbers are rejected.
		if (creatorGeneration < 0) throw new IllegalArgumentException("creator generation is < 0: " + creatorGeneration);
	}
	
	/** The JMS session. */
	public Session getSession() { return session; }

	/** The provider type of the JMS session. */
	public String getProviderType() { return providerType; }

	/** The acknowledgement mode passed to the factory that made the JMS session. */
	public int getAcknowledgementMode() { return ackMode; }

	/** Generation number of the creator when this session was created. */
	public long getCreatorGeneration() { return creatorGeneration; }
}
