/*
 * Combines the sender and receiver mapper roles and their factories in one object. A subclass
 * supplies the two abstract mapping methods, and the create methods wrap them in mapper objects
 * that fall back to an optional delegate. Delegates must be set before init(), which initializes
 * them and then sets a flag that blocks the setters. Sender and receiver sides keep separate
 * delegate factories, which may be the same object.
 */
package com.raldemex.correlator.jms.config.api.mapper;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A base class that provides useful default functionalities for an implementation
 * of JmsReceiverMapperFactory, JmsReceiverMapper, JmsSenderMapper and JmsSenderMapperFactory, in particular 
 * delegating to another factory if provided to avoid code duplication. 
 *  
 * <p> This class delegates JMS sender/receiver responsibilities to the delegate that has been set (if non-null), 
 * so all other classes including the default implementation can be combined with this class. 

 */
public abstract class SimpleAbstractJmsMessageMapper implements 
			JmsSenderMapper, 
			JmsSenderMapperFactory,
			JmsReceiverMapper, 
			JmsReceiverMapperFactory 
{
	/** 
	 * Initializes the delegates; subclasses overriding this should call the super-class implementation first.
	 */
	@Override
	public void init() throws Exception {
		if (raldemexToJmsMessageMapperFactory!=null) raldemexToJmsMessageMapperFactory.init();
		// The identity check skips a second init when one factory serves as both delegates, so a
		// combined factory is initialized only once.
		if (jmsToRaldemexMessageMapperFactory!=null && jmsToRaldemexMessageMapperFactory!=raldemexToJmsMessageMapperFactory) jmsToRaldemexMessageMapperFactory.init();
		// Set only after both delegate inits return; if either throws, the flag stays false and
		// the setters still work.
		init = true;
	}
	private boolean init = false;
	
	/** 
	 * No implementation provided.
	 */
	@Override
	public final void destroy() {
	}

	@Override
	public abstract JmsSenderMessageHolder mapRaldemexToJmsMessage(JmsSenderMapperContext senderContext, MappableRaldemexEvent mappableRaldemexEvent) throws Exception;
	@Override
	public abstract MappableRaldemexEvent mapJmsToRaldemexMessage(JmsReceiverMapperContext receiverContext, Message jmsMessageReceived) throws Exception, JMSException;
	
	@Override
	public final JmsSenderMapper createJmsSenderMapper() {
		// The delegate mapper is created once per wrapper and shared by all of its calls; it is
		// null when no sender delegate factory is set.
		final JmsSenderMapper delegate = raldemexToJmsMessageMapperFactory==null ? null : raldemexToJmsMessageMapperFactory.createJmsSenderMapper();

		return new JmsSenderMapper() {
			@Override
			public JmsSenderMessageHolder mapRaldemexToJmsMessage(JmsSenderMapperContext senderContext, MappableRaldemexEvent mappableRaldemexEvent) throws Exception {
				JmsSenderMessageHolder result = SimpleAbstractJmsMessageMapper.this.mapRaldemexToJmsMessage(senderContext, mappableRaldemexEvent);
				// The delegate is tried only when the subclass returns null. If the subclass
				// returns a holder or throws, the delegate is never called.
				return result==null && delegate!=null ? delegate.mapRaldemexToJmsMessage(senderContext, mappableRaldemexEvent) : result;
			}

			@Override
			public void destroy() {
				// Only the delegate is destroyed here, since this class's own destroy() is empty
				// and final.
				if (delegate!=null) delegate.destroy();
			}
		}; 
	}

	@Override
	public final JmsReceiverMapper createJmsReceiverMapper() {
		final JmsReceiverMapper delegate = jmsToRaldemexMessageMapperFactory==null ? null : jmsToRaldemexMessageMapperFactory.createJmsReceiverMapper();

		return new JmsReceiverMapper() {
			@Override
			public MappableRaldemexEvent mapJmsToRaldemexMessage(JmsReceiverMapperContext receiverContext, Message jmsMessageReceived) throws Exception, JMSException {
				MappableRaldemexEvent result = SimpleAbstractJmsMessageMapper.this.mapJmsToRaldemexMessage(receiverContext, jmsMessageReceived);
				// A null result with no delegate is passed on as null, which JmsReceiverMapper
				// treats as discarding the message.
				return result==null && delegate!=null ? delegate.mapJmsToRaldemexMessage(receiverContext, jmsMessageReceived) : result;
			}
			
			@Override
			public void destroy() {
				if (delegate!=null) delegate.destroy();
			}
		}; 
	}

	public final void setSenderMapperDelegate(JmsSenderMapperFactory value) {
		// A self delegate would make createJmsSenderMapper call itself without end.
		if (value==this) throw new IllegalArgumentException("Cannot set mapper delegate to be self in "+getClass().getName());
		// A delegate set after init() would never have its own init() called.
		if (init) throw new IllegalStateException("Cannot call setSenderMapperDelegate() after init()");
		raldemexToJmsMessageMapperFactory=value;
	}
	private JmsSenderMapperFactory raldemexToJmsMessageMapperFactory = null;
	
	public final JmsSenderMapperFactory getSenderMapperDelegate() {
		return raldemexToJmsMessageMapperFactory;
	}

	public final void setReceiverMapperDelegate(JmsReceiverMapperFactory value) {
		if (value==this) throw new IllegalArgumentException("Cannot set mapper delegate to be self in "+getClass().getName());
		if (init) throw new IllegalStateException("Cannot call setReceiverMapperDelegate() after init()");
		jmsToRaldemexMessageMapperFactory=value;
	}
	private JmsReceiverMapperFactory jmsToRaldemexMessageMapperFactory = null;
	
	public final JmsReceiverMapperFactory getReceiverMapperDelegate() {
		return jmsToRaldemexMessageMapperFactory;
	}
}
