package com.raldemex.correlator.jms.config;

import com.raldemex.correlator.jms.config.api.JmsProviderQuirksPlugin;
import com.raldemex.correlator.jms.config.api.mapper.JmsSenderMapperFactory;
import com.raldemex.correlator.jms.runtime.RuntimeUtils;

import org.springframework.beans.factory.BeanNameAware;

/**
 * Configuration for one JMS sender; most derived fields are filled in by init from the parent
 * connection, so getters other than id may return null until init has run.
 */
public class JmsSender implements BeanNameAware, JmsConfigWithId
{
	private String senderId;
	public String getSenderId() {
		return this.senderId;
	}
	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}
	@Override
	public String getId() {
		return getSenderId();
	}
	@Override
	public void setId(String id) {
		setSenderId(id);
	}

	/**
	 * Spring calls this after property injection, so an explicitly configured senderId always wins
	 * over the bean name.
	 */
	public void setBeanName(String name)
	{
		// Default the id to the name used for this object in the Spring factory, 
		// if the user hasn't already set it
		if (getSenderId() == null)
			setSenderId(name);
	}
	
	private String connectionId;
	public String getConnectionId()
	{
		return connectionId;
	}
	private DefaultDestinationResolver destinationResolver;
	public DefaultDestinationResolver getDestinationResolver()
	{
		return destinationResolver;
	}
	
	private SenderReliability senderReliability = null;
	public void setSenderReliability(SenderReliability senderReliability)
	{
		this.senderReliability = senderReliability;
	}
	public SenderReliability getSenderReliability() {
		return senderReliability;
	}
	
	private JmsSenderMapperFactory raldemexToJmsMessageMapper;
	public JmsSenderMapperFactory getSenderMapper() {
		return raldemexToJmsMessageMapper;
	}
	public void setSenderMapper(JmsSenderMapperFactory senderMapper)
	{
		this.raldemexToJmsMessageMapper = senderMapper;
	}

	private JmsSenderSettings senderSettings = null;
	public JmsSenderSettings getSenderSettings() {
		return senderSettings;
	}
	public void setSenderSettings(JmsSenderSettings senderSettings)
	{
		this.senderSettings = senderSettings;
	}
	private JmsProviderQuirksPlugin providerQuirks;
	public JmsProviderQuirksPlugin getProviderQuirks()
	{
		return providerQuirks;
	}
	
	private MessageDeliveryMode messageDeliveryMode = MessageDeliveryMode.NON_PERSISTENT;
	public MessageDeliveryMode getMessageDeliveryMode() {
		return messageDeliveryMode;
	}
	public void setMessageDeliveryMode(
			MessageDeliveryMode messageDeliveryMode) {
		this.messageDeliveryMode = messageDeliveryMode;
	}
	
	/** Computes the effective max batch size value to be used by this sender based on the 
	 * current settings and the provider type. 
	 */
	public int getEffectiveMaxBatchSize(String providerType)
	{
		int value = getSenderSettings().getMaxBatchSize();
		if (value<=0) 
			value = getProviderQuirks().getDefaultSenderMaxBatchSize(getSenderReliability(), providerType);
		// Re-checked after the fallback so a non-positive plugin value is rejected rather than
		// used as a batch size.
		if (value<=0) 
			// not ever expected, unless someone has badly broken a JmsProviderQuirksPlugin
			throw new IllegalArgumentException("maxBatchSize must be greater than zero");
		return value;
	}
	
	/** 
	 * Returns true if this sender's settings mean it is producing 
	 * persistent/transactional messages. 
	 */
	public boolean isPersistent()
	{
		return senderReliability != SenderReliability.BEST_EFFORT;
	}
	
	/**
	 * Must be called exactly once, after all setters, with the owning connection; fills unset
	 * values from connection defaults and fixes the delivery mode.
	 */
	public void init(JmsConnection parentConnection) throws IllegalArgumentException
	{
		if (isInitialized)
			throw new RuntimeException("Cannot call init more than once");
		

		RuntimeUtils.validateId(senderId, "senderId");
		if (parentConnection==null)
			throw new RuntimeException("parentConnection must be specified for all senders"); 
		
		// Resolver, connection id and quirks always come from the parent connection and cannot be
		// set on the sender itself.
		destinationResolver = parentConnection.getDestinationResolver();
		connectionId = parentConnection.getConnectionId();
		providerQuirks = parentConnection.getProviderQuirks();

		if (this.raldemexToJmsMessageMapper==null) // default to the connection setting
			this.raldemexToJmsMessageMapper = parentConnection.getSenderMapper();
		if (this.raldemexToJmsMessageMapper==null) // still not set - we have to have one by now
			throw new IllegalArgumentException("senderMapper must be specified");
		
		// Reliability must be resolved before isPersistent() is consulted below, or a null value
		// would wrongly count as persistent.
		if (this.senderReliability == null)
			setSenderReliability(parentConnection.getDefaultSenderReliability());
		if (this.senderSettings==null) // default to the connection setting
			setSenderSettings(parentConnection.getDefaultSenderSettings());
		
		if (this.senderSettings==null) // currently we have to have one by now
			throw new IllegalArgumentException("senderSettings must be specified");
		
		// Any reliability other than BEST_EFFORT forces PERSISTENT delivery, overriding a
		// configured NON_PERSISTENT mode; the reverse is never done.
		if (isPersistent())
			setMessageDeliveryMode(MessageDeliveryMode.PERSISTENT);
		// Set last so a failed init leaves the sender uninitialized.
		isInitialized = true;
	}
	
	/** Throws a suitable exception if init has not been called, otherwise does nothing. */
	public void checkInitialized() throws IllegalStateException {
		if (!isInitialized)
			throw new IllegalStateException("Sender configuration class has not been initialized yet");
	}

	/**
	 * Volatile so checkInitialized sees init's result from other threads.
	 */
	private volatile boolean isInitialized = false;
}
