package com.raldemex.correlator.jms.config.api.mapper;

import com.raldemex.jms.utils.DestinationInfo;

import javax.jms.Destination;
import javax.jms.Message;

/** 
 * This represents a constructed and ready-to-send JMS message as well as 
 * the associated sender properties, including headers which must be passed 
 * to the MessageProducer.send method.
 */
public final class JmsSenderMessageHolder {
	private Message jmsMessage;
	private Destination destination;
	/**
	 * Priority, delivery mode and time to live are null until set, meaning the send uses its own
	 * defaults.
	 */
	private Integer priority;
	private Integer deliveryMode;
	private Long timeToLive;
	
	/** Creates with Message and Destination and leaves others set to null
	 */
	public JmsSenderMessageHolder(Message jmsMessage, Destination destination) {
		// Goes through the setters so both constructors leave the same state; the other three
		// fields stay null.
		setJmsMessage(jmsMessage);
		setDestination(destination);
	}

	/** Creates with everything set to null
	 */
	public JmsSenderMessageHolder() {
	}

	/** @return The Destination object corresponding to the destination, possibly null */
	public Destination getDestination() {
		return destination;
	}
	
	/** Specify a JMS destination */
	public JmsSenderMessageHolder setDestination(Destination jmsMessageDestination) {
		this.destination = jmsMessageDestination;
		// Setters return this so calls can be chained, e.g. new
		// JmsSenderMessageHolder().setDestination(d).setPriority(4).
		return this;
	}

	/** JMS priority value to send on the message, or null to leave unspecified */
	public Integer getPriority() {
		return priority;
	}

	/** JMS priority value to send on the message, or null to leave unspecified.
	 */
	public JmsSenderMessageHolder setPriority(Integer priority) {
		this.priority = priority;
		return this;
	}

	/** JMS delivery mode, or null to leave unspecified. */
	public Integer getDeliveryMode() {
		return deliveryMode;
	}

	/** JMS delivery mode, or null to leave unspecified */
	public JmsSenderMessageHolder setDeliveryMode(Integer deliveryMode) {
		this.deliveryMode = deliveryMode;
		return this;
	}

	/** The JMS message */
	public Message getJmsMessage() {
		return jmsMessage;
	}

	/**
	 * Time to live for the sent message, or null to leave unspecified.
	 */
	public JmsSenderMessageHolder setTimeToLive(Long timeToLive) {
		this.timeToLive = timeToLive;
		return this;
	}

	public Long getTimeToLive() {
		return timeToLive;
	}
	
	/** Sets the JMS message */
	public JmsSenderMessageHolder setJmsMessage(Message jmsMessage) {
		this.jmsMessage = jmsMessage;
		return this;
	}

	@Override
	public String toString() {
		// The destination is rendered through DestinationInfo and the message through its own
		// toString.
		return "JmsSenderMessageHolder(priority="+priority+", deliveryMode="+deliveryMode+", TTL="+timeToLive+", destination="+DestinationInfo.toString(destination)+"); message is: "+jmsMessage;
	}
}
