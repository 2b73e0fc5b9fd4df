/*
 * Wraps one JMS session and forwards each Session method to it unchanged, returning its result and
 * letting its JMSException through. The wrapped session is fixed at construction and kept in a
 * protected field, so an overriding subclass can still reach it, for instance to call the real
 * method after its own steps. Producers, consumers, browsers, destinations and messages come back
 * just as the wrapped session made them, so calls on them do not pass through this proxy.
 */
package com.raldemex.jms.utils;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A JMS Session that passes every call on to another session. Subclasses override the methods 
 * whose behaviour they change, such as close.
 */
public class SessionProxy implements Session {
	/** The session all calls are passed to. */
	protected final Session session;

	/**
	 * A null session is stored as it is, and every later call then throws NullPointerException.
	 */
	public SessionProxy(Session session) {
		this.session = session;
	}

	public BytesMessage createBytesMessage() throws JMSException {
		return session.createBytesMessage();
	}

	public MapMessage createMapMessage() throws JMSException {
		return session.createMapMessage();
	}

	public Message createMessage() throws JMSException {
		return session.createMessage();
	}

	public ObjectMessage createObjectMessage() throws JMSException {
		return session.createObjectMessage();
	}

	public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
		return session.createObjectMessage(object);
	}

	public StreamMessage createStreamMessage() throws JMSException {
		return session.createStreamMessage();
	}

	public TextMessage createTextMessage() throws JMSException {
		return session.createTextMessage();
	}

	public TextMessage createTextMessage(String text) throws JMSException {
		return session.createTextMessage(text);
	}

	public boolean getTransacted() throws JMSException {
		return session.getTransacted();
	}

	public int getAcknowledgeMode() throws JMSException {
		return session.getAcknowledgeMode();
	}

	/**
	 * JMS allows commit and rollback only on a transacted session, so the wrapped session refuses
	 * either otherwise; getTransacted() tells which case applies beforehand.
	 */
	public void commit() throws JMSException {
		session.commit();
	}

	public void rollback() throws JMSException {
		session.rollback();
	}

	/**
	 * Closes the real session, so an override that keeps the session open for later use must not
	 * reach this through super.close().
	 */
	public void close() throws JMSException {
		session.close();
	}

	/**
	 * Redelivery and acknowledgement state belong to the wrapped session, so recovery restarts
	 * from its oldest unacknowledged message.
	 */
	public void recover() throws JMSException {
		session.recover();
	}

	public MessageListener getMessageListener() throws JMSException {
		return session.getMessageListener();
	}

	public void setMessageListener(MessageListener listener) throws JMSException {
		session.setMessageListener(listener);
	}

	/**
	 * Session.run declares no JMSException, so a failure of the wrapped session reaches the caller
	 * unchecked.
	 */
	public void run() {
		session.run();
	}

	public MessageProducer createProducer(Destination destination) throws JMSException {
		return session.createProducer(destination);
	}

	public MessageConsumer createConsumer(Destination destination) throws JMSException {
		return session.createConsumer(destination);
	}

	public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
		return session.createConsumer(destination, messageSelector);
	}

	/**
	 * With noLocal true, messages published on the wrapped session's own connection are not
	 * delivered to this consumer.
	 */
	public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException {
		return session.createConsumer(destination, messageSelector, noLocal);
	}

	public Queue createQueue(String queueName) throws JMSException {
		return session.createQueue(queueName);
	}

	public Topic createTopic(String topicName) throws JMSException {
		return session.createTopic(topicName);
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
		return session.createDurableSubscriber(topic, name);
	}

	/**
	 * The name identifies the durable subscription on the wrapped session's connection, and
	 * unsubscribe below takes that same name.
	 */
	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
		return session.createDurableSubscriber(topic, name, messageSelector, noLocal);
	}

	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		return session.createBrowser(queue);
	}

	public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
		return session.createBrowser(queue, messageSelector);
	}

	/**
	 * The temporary destination lives as long as the wrapped session's connection, not as long as
	 * this proxy.
	 */
	public TemporaryQueue createTemporaryQueue() throws JMSException {
		return session.createTemporaryQueue();
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		return session.createTemporaryTopic();
	}

	public void unsubscribe(String name) throws JMSException {
		session.unsubscribe(name);
	}
}
