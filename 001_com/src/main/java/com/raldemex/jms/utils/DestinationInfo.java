package com.raldemex.jms.utils;

import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;

import java.lang.reflect.Method;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * A class representing basic information about a queue or topic that is normally derivable from any
 * Destination, Queue or Topic object, and can be used to create an equivalent Queue or Topic
 * in a given session.
 * 
 * A boolean field is used rather than subclasses to prevent ambiguity in cases where a 
 * destination implements both Queue and Topic interfaces. 
 */
public class DestinationInfo {
	private static final Logger LOGGER = Logger.getLogger(DestinationInfo.class);

	protected final String destinationName;
	protected final boolean isQueue;

	/** Create a DestinationInfo representing a JMS queue or topic with the specified name.
	 *  Note that creating a DestinationInfo does not create a corresponding queue or topic in the 
	 *  messaging provider, it simply describes the destination so that one (in a specific session)
	 *  can be created when required. 
	 * 
	 * @param destinationName the name of the destination; null is treated as an empty string
	 * @param isQueue true for Queue, false for Topic
	 */
	public DestinationInfo(String destinationName, boolean isQueue) {
		// Mapping null to "" keeps equals, hashCode and toString free of null checks.
		this.destinationName = destinationName==null?"":destinationName;
		this.isQueue = isQueue;
	}

	/** Return basic information about the specified destination.
	 * Note that this method may need to make vendor-specific calls to 
	 * get accurate and appropriate information.
	 *
	 * @param dest the destination to get information about
	 * 
	 * @return a newly-constructed DestinationInfo or null if dest is null
	 *
	 * @throws IllegalArgumentException if the destination cannot be converted
	 */
	public static DestinationInfo getDestinationInfo(Destination dest) {
		if (dest == null) {
			return null;
		}
		try {
			// extract proprietary getter methods if we know them
			String destClass = dest.getClass().getName();
			
			// Provider is detected by class-name substring, so this branch is chosen before the
			// generic Queue/Topic checks below; a reflective lookup failure does not end the
			// method.
			if (destClass.contains("weblogic")) {
				try {
					Method m = dest.getClass().getMethod("getCreateDestinationArgument");
					String name = (String) m.invoke(dest);
					m = dest.getClass().getMethod("isQueue");
					boolean isQueue = (Boolean) m.invoke(dest);
					return new DestinationInfo(name, isQueue);
				} catch (Exception e) {
					Exception e2 = JMSUtils.transformJMSException(e);
					String message = "Could not call proprietary WebLogic WLDestination methods to get "
						+"information about destination '"+dest+"' of class "+destClass+": ";
					
					// if it's not exactly one of queue/topic, throw an exception, else log a warning and 
					// carry on trying to generate some kind of info (that future JMS ops may 
					// potentially fail on, if this is wrong)
					if(!(dest instanceof Topic ^ dest instanceof Queue)) {
						throw new IllegalArgumentException(message + ExceptionUtil.getMessageFromException(e2), e2);
					} else {
						LOGGER.warn(message, e2);
					}
				}
				
			} else if (destClass.contains("com.ibm.ws.sib.api.jms")) {
				// WebSphere Application Server default messaging: use the toString form as the name
				String name = dest.toString();
				// The WebSphere branch returns only for a pure Topic or pure Queue; a destination
				// that is both falls through to the generic checks, which then throw.
				if (dest instanceof Topic) {
					if (!(dest instanceof Queue)) { // if not both
						return new DestinationInfo(name, false);
					}
				} else {
					if (dest instanceof Queue) {
						return new DestinationInfo(name, true);
					}
				}
			} else if (destClass.contains("com.rabbitmq.jms.admin")) {
				// isQueue is not in JMS spec. but is part of this implementation
				try {
					// Reflection failures of any kind land in the catch below, which rethrows only
					// when the generic fallback could not resolve the type either.
					Method m = dest.getClass().getMethod("isQueue");
					boolean isQueue = (Boolean) m.invoke(dest);
					// getDestinationName is not in JMS spec. but is part of this implementation
					m = dest.getClass().getMethod("getDestinationName");
					String name = (String) m.invoke(dest);
					return new DestinationInfo(name, isQueue);
				} catch (Exception e) {
					Exception e2 = JMSUtils.transformJMSException(e);
					String message = "Could not call proprietary RabbitMQ Destination methods to get information about destination '"
									+ dest+"' of class "+destClass + ": ";

					// if it's not exactly one of queue/topic, throw an exception, else log a warning and 
					// carry on trying to generate some kind of info (that future JMS ops may 
					// potentially fail on, if this is wrong)
					if(!(dest instanceof Topic ^ dest instanceof Queue)) {
						throw new IllegalArgumentException(message + ExceptionUtil.getMessageFromException(e2), e2);
					} else {
						LOGGER.warn(message, e2);
					}
				}
			}
			
			// Generic path, reached for every other provider and after a logged vendor failure. A
			// destination implementing both interfaces never returns here.
			if (dest instanceof Topic) {
				if (!(dest instanceof Queue)) { // if not both
					return new DestinationInfo(((Topic)dest).getTopicName(), false);
				}
			} else {
				if (dest instanceof Queue) {
					return new DestinationInfo(((Queue)dest).getQueueName(), true);
				}
			}
			
			// Thrown as a JMSException so the catch below turns it into IllegalArgumentException
			// with the same message formatting as provider errors.
			throw new JMSException("Cannot convert destination to a string as it implements both Queue and Topic interfaces: "+destClass);
			
		} catch (JMSException e1) {
			JMSException t = JMSUtils.transformJMSException(e1);
			// Callers see only IllegalArgumentException from this method;
			// IllegalArgumentExceptions thrown in the vendor branches pass through this catch
			// unchanged.
			throw new IllegalArgumentException("Invalid destination '"+dest.toString()+"': "+t.getMessage(), t);
		}
	}

	/** Return the destination's string name.
	 */
	public String getDestinationName() {
		return destinationName;
	}

	/** Return true if the destination referred to is a Queue (instead of a
	    topic)
	*/
	public boolean isQueue() {
		return isQueue;
	}

	/** Create a new underlying JMS Destination object in the given session, 
	 * according to the specified destinationName and isQueue.
	 */
	public Destination createDestination(Session session) throws JMSException {
		if (isQueue) {
			return session.createQueue(destinationName);
		} else {
			return session.createTopic(destinationName);
		}
	}

	/**
	 * Return true if the given DestinationInfo refers to the same destination (same name and Queue vs Topic)
	 */
	@Override
	public boolean equals(Object d) {
		// A null argument fails the instanceof test and returns false.
		if (!(d instanceof DestinationInfo)) {
			return false;
		}
		DestinationInfo x = (DestinationInfo)d;
		return this.destinationName.equals(x.destinationName) && this.isQueue==x.isQueue;
	}
	@Override
	public int hashCode() { // because we've overridden equals
		// XOR with -1 flips every bit for queues, so a queue and a topic with the same name hash
		// differently.
		return destinationName.hashCode() ^ (isQueue?-1:0);
	}
	
	/** Return a string representation of this destination suitable for logging
	 * or display to users but not for "machine use". 
	 */
	public static String toString(Destination dest) {
		try {
			DestinationInfo i = getDestinationInfo(dest);
			if (i == null) {
				return "<NullDestination>";
			} else {
				return i.toString();
			}
		} catch (IllegalArgumentException t) {
			// Calling getClass on dest here cannot hit null, because a null dest returns from
			// getDestinationInfo without throwing.
			LOGGER.debug("DestinationInfo.toString failed converting a "+dest.getClass().getName()+": ", t);
			return "UnknownQueueOrTopic<"+t.getMessage()+">";
		}
	}
	
	/**
	 * Return a string suitable for display to users, showing the name and type
	 * of the queue/topic; not suitable for code use.
	 */
	@Override
	public String toString() {
		if (isQueue) {
			return "Queue<"+destinationName+">";
		} else {
			return "Topic<"+destinationName+">";
		}
	}
}
