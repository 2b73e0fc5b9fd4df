package com.raldemex.jms.utils;

import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.I18N;
import com.raldemex.util.Logger;
import com.raldemex.util.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * General JMS declarations/utilities.
 */
public final class JMSUtils {
	
	private static final Logger LOGGER = Logger.getLogger(JMSUtils.class);
	// Private constructor, only static methods
	private JMSUtils() {
	}
	
	/**
	 * Transform and flatten JMSExceptions nested in InvocationTargetExceptions.
	 *  
	 * Does not alter any other exceptions.
	 * 
	 * @param t A Throwable, or null
	 * @return	a transformed exception, if there were JMSExceptions, or the original value
	 */
	public static Throwable transformJMSException (Throwable t) {
		if (t instanceof Exception) {
			return transformJMSException((Exception)t);
		}
		return t;
	}

	/**
	 * Transform and flatten JMSExceptions nested in InvocationTargetExceptions.
	 *  
	 * Does not alter any other exceptions.
	 * 
	 * @param t An Exception, or null
	 * @return	a transformed exception, if there were JMSExceptions, or the original value
	 */
	public static Exception transformJMSException (Exception t) {
		if (t instanceof JMSException) {
			return transformJMSException((JMSException)t);
		}
		if (t instanceof InvocationTargetException) {
			if (t.getCause() instanceof JMSException) {
				Throwable transformed = transformJMSException(t.getCause());
				// When the wrapper message already includes the JMS detail, the original exception
				// is returned so the text is not duplicated.
				if (t.getMessage() != null && t.getMessage().contains(transformed.getMessage())) {
					// message already contains the info 
					return t;
				}
				// For example a wrapper text "java.lang.reflect.InvocationTargetException" plus a
				// cause "Queue not found" gives "java.lang.reflect.InvocationTargetException /
				// Queue not found".
				String message = t.toString().trim() + " / " + transformed.getMessage();
				Exception result = new InvocationTargetException(transformed, message);
				// The new wrapper keeps the original stack trace so logs point at the original
				// throw site, not this method.
				result.setStackTrace(t.getStackTrace());
				return result;
			}
		}
		return t;
	}
	
	/**
	 * Transform the JMSException specified so that get...
	 * methods contain the relevant information, putting the original
	 * exception into the cause chain.
	 * 
	 * Also flattens out any JMSExceptions in the cause chain.
	 * 
	 * @param e JMSException, or null
	 * @return JMSException with the combined message, may be the original exception, or null 
	 */
	public static JMSException transformJMSException (JMSException e) {
		if (e == null) {
			return null;
		}
		// initCause can be called only once and only while the cause is unset, hence the
		// getCause()==null guard; afterwards the linked exception also appears in the standard
		// cause chain.
		if (e.getCause() == null && e.getLinkedException() != null) {
			e.initCause(e.getLinkedException());
		}
		String m = getMessageFromJMSException(e);
		// The same instance is returned when flattening adds nothing; otherwise a new exception
		// carries the combined message and holds the original as its cause.
		if (e.getMessage() != null && e.getMessage().equals(m)) {
			return e;
		} else {
			JMSException newE = new JMSException(m);
			newE.initCause(e);
			newE.setStackTrace(e.getStackTrace());
			return newE;
		}
	}
	

	/** Transform the given JMSException to a useful message string for users.
	
	This method gets the message of the given exception, appending the errorCode and 
	the messages of any cause exceptions or linked exception if unique and meaningful.
	*/
	public static String getMessageFromJMSException(JMSException e){
		String ret = getMessageFromJMSExceptionIgnoringCauseExceptions(e);
		Throwable cause = e;
		while (cause != null) {
			// The linked exception takes priority over getCause at each step; since getCause may
			// have been set to the linked exception, messages already contained in ret are skipped
			// below to avoid repeats.
			if (cause instanceof JMSException && ((JMSException)cause).getLinkedException() != null) {
				cause = ((JMSException)cause).getLinkedException();
			} else {
				cause=cause.getCause();
			}
			String sub = null;
			// Stops if the chain loops back to the starting exception; only that one cycle is
			// detected.
			if (cause == e) {
				break;
			} else if (cause instanceof JMSException) {
				sub = getMessageFromJMSExceptionIgnoringCauseExceptions((JMSException)cause);
		    } else if (cause != null) {
		    	sub = ExceptionUtil.getMessageFromException(cause);
			}
			if (sub != null) {
				// A sub-message is appended only when it is not already a substring, so repeated
				// causes add nothing.
				if (!ret.contains(sub)) {
					ret = ret + " / " + sub.trim();
				}
			}
		}
		return ret;
	}

	private static String getMessageFromJMSExceptionIgnoringCauseExceptions(JMSException e){
		String ret=ExceptionUtil.getMessageFromException(e);
		String s = e.toString().trim();
		// if the toString output contains the message plus something more than the
		// JMSException class name, use the toString output instead
		if (s.replace(ret, "").replace(JMSException.class.getName()+":", "").trim().length() > 0
				&& s.contains(ret)) {
			ret=s;
			// strip this prefix (since it is implied by being a JMSException with a message)
			if (ret.startsWith("javax.jms.")) {
				ret=ret.substring("javax.jms.".length());
			}
		}

		ret = ret.trim();
		String code=e.getErrorCode();
		// The error code is skipped when it already appears in one of these common forms, e.g.
		// "[E123]", "E123:" or "code=E123".
		if (code != null && code.length()>0 && !( 
				ret.contains(" "+code+":") || 
				ret.startsWith(code+":") || 
				ret.contains("\""+code+"\"") ||
				ret.contains("["+code+"]") || // some messages have errorcodes in [] appended
				ret.contains("="+code) )) {
			// only append the error code if the message doesn't already appear to contain it
			ret=ret+" (errorCode="+code+")";
		}
		// ignore common vendor messages that don't provide any extra information about the problem
		final String AMBIGUOUS_ERROR1=" Use the linked exception to determine the cause of this error.";
		final String AMBIGUOUS_ERROR2=" Please see the linked exception for more information.";

        ret = ret.replace(AMBIGUOUS_ERROR1,"");
        ret = ret.replace(AMBIGUOUS_ERROR2,"");
    	ret = ret.trim();
    	// don't want messages to end in .
        if (ret.endsWith(".")) {
        	ret = ret.substring(0, ret.length()-1);
        }
        return ret;
	}
	
	

	/**
	 * Transform a time expressed in ms since the epoch into a
	 * readable time string.
	 * 
	 * @param ms Time since the epoch in milliseconds
	 * @return Time as readable string
	 */
	protected static String timeToString(long ms) {
		// Zero is printed as "0" rather than formatted, since it means the header is unset; for
		// JMSExpiration zero means the message never expires.
		if (ms == 0)
			return "0";

		return I18N.formatDateUsingISO(new Date(ms));
	}
	
	/** Options for message formatting. */
	public enum MessageDisplayStringOptions {
		/**
		 * Include newlines between message fields and custom properties in the
		 * returned string. By default, the string is all on one line with commas between
		 * fields.
		 */
		MULTI_LINE,

		/**
		 * Exclude variable headers from the display string, so two different
		 * instances of the same message have the same display string. Useful for tests
		 * that compare expected message data. Currently this excludes JMSDestination,
		 * JMSMessageID, JMSRedelivered, JMSTimestamp, JMSExpiration, JMSReplyTo
		 * and all JMSX* properties.
		 */
		EXCLUDE_VARIABLE_HEADERS,

		/** Exclude the JMSDestination, JMSMessageID, JMSRedelivered, JMSTimestamp and JMSExpiration
		 * headers, which are only valid after the message has been sent.
		 */
		EXCLUDE_HEADERS_ONLY_VALID_AFTER_SEND,
		
		/** Put the body at the start of the display string rather than at the end.
		 */ 
		BODY_FIRST,
		
		/**
		 *  When showing the body of a text, object or map message, if the contents of the body are very long
		 *  then truncate them with " ..." appended. Useful when logging to reduce
		 *  log file sizes.
		 */
		SHORTEN_BODY_IF_LONG,
	}
	
	private static class MessageDisplayStringBuilder {
		private final StringBuilder result = new StringBuilder(1024);
		private final String delimiter;
		/** @param multiLine controls formatting, if true multiple lines will be used, otherwise a single line. */
		public MessageDisplayStringBuilder(boolean multiLine) {
			// The multi-line delimiter indents with three spaces; messageToDisplayString later
			// adds "\t---> " after each newline.
			this.delimiter = multiLine? "\n   " : ", ";
		}

		public void put(String name, String value) {
			if (result.length() > 0) {
				result.append(delimiter);
			}
			name = String.valueOf(name);
			// name with spaces in - quote it to help with readability
			if (name.contains(" ")) {
				result.append('"').append(name).append('"');
			} else {
				result.append(name);
			}
			result.append("=");
			value = String.valueOf(value);
			// NB: this test is (unnecessarily) dependent upon the way that objects'
			// toString methods work, but it still improves readability
			if ((value.contains(" ") && !value.endsWith(">")) || value.length() == 0) {
				result.append('"').append(value).append('"');
			} else {
				result.append(value);
			}
		}
		
		@Override
		public String toString() {
			return result.toString();
		}
		
	}

	private static String objectToDisplayString(Object o) {
		if (o == null) {
			return "<null>";
		} else {
			String value;
			// Only one-dimensional arrays are summarised; arrays of arrays fall through to the
			// hash-code check below.
			if (o.getClass().isArray() && !o.getClass().getComponentType().isArray()) {
				// for an array, give a more useful summary than the default array toString<reference> that isn't human-readable
				return o.getClass().getComponentType().getName()+"[]<...>";
			}
			value = o.getClass().getName() + "<";
			// Detects the default Object.toString form, ClassName@hexHash, so that an unreadable
			// identity string is shown as "...".
			if (String.valueOf(o).endsWith("@" + Integer.toHexString(o.hashCode()))) {
				// no toString was overridden (as it has appended the hashcode)
				value += "...>";
			} else {
				// if it does have some sort of string representation, show it
				value += String.valueOf(o) + ">";
			}
			return value;
		}
	}

	private static void addMessageBodyToDisplayString(Message m, MessageDisplayStringBuilder result, EnumSet<MessageDisplayStringOptions> options) throws JMSException {
		final int MAX_LENGTH = 200;
		if (m instanceof TextMessage) {
			String body = ((TextMessage)m).getText();
			if (options.contains(MessageDisplayStringOptions.SHORTEN_BODY_IF_LONG) && body != null && body.length() > MAX_LENGTH) {
				body = body.substring(0, MAX_LENGTH) + " ..."; 
			}
			if (!options.contains(MessageDisplayStringOptions.MULTI_LINE) && body != null) {
				body = body.replace("\n", "\\n").replace("\r", "\\r");
			}
			result.put("Body", body);
		} else if (m instanceof ObjectMessage) {
			String body = objectToDisplayString(((ObjectMessage)m).getObject());
			if (options.contains(MessageDisplayStringOptions.SHORTEN_BODY_IF_LONG) && body != null && body.length() > MAX_LENGTH) {
				body = body.substring(0, MAX_LENGTH) + " ..."; 
			}
			if (!options.contains(MessageDisplayStringOptions.MULTI_LINE) && body != null) {
				body = body.replace("\n", "\\n").replace("\r", "\\r");
			}
			result.put("Body", body);
		} else if (m instanceof MapMessage) {
			MapMessage mm = (MapMessage)m;
			@SuppressWarnings("unchecked")
			Enumeration<Object> keys = (Enumeration<Object>) mm.getMapNames();
			
			ArrayList<String> keyList = new ArrayList<String>();
			while (keys != null && keys.hasMoreElements()) {
				String k = StringUtil.makeNonNullString(((String)keys.nextElement()), "<null>");
				keyList.add(k);
			}
			Collections.sort(keyList, PROPERTY_NAMES_COMPARATOR); // ensure deterministic ordering
			int chars = 0;
			for (String key: keyList) {
				String value;
				try {
					// getString may throw for types with no string conversion, such as byte
					// arrays; getObject is then used instead.
					value = StringUtil.makeNonNullString(((MapMessage)m).getString(key), "<null>");
				} catch (Exception e) {
					value = objectToDisplayString(((MapMessage)m).getObject(key));
				}
				key = "Body."+key;
				if (options.contains(MessageDisplayStringOptions.SHORTEN_BODY_IF_LONG)) {
					// The 200-character budget counts key plus value across all entries; the first
					// entry that would overrun is cut to the remaining budget, never below zero,
					// and ends the body output.
					int thisLength = key.length() + value.length();
					if ((chars + thisLength) > MAX_LENGTH) {
						result.put(key, value.substring(0, Math.max(Math.min(MAX_LENGTH-chars, value.length()), 0)) + " ...");
						return;
					}
					chars += thisLength;
				}
				
				result.put(key, value);
			}
		}
	}
	
	// Ensure deterministic ordering when processing string props. 
	private static final Comparator<String> PROPERTY_NAMES_COMPARATOR = new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
			int override = 0;
			
			// The adjustments add up: a UNIQUE_MESSAGE_ID name sorts before everything, JMSX names
			// sort after other names, and names of equal priority fall back to natural string
			// order.
			if (o1.endsWith("UNIQUE_MESSAGE_ID")) {
				// sort these first
				override -=  100;
			}
			if (o2.endsWith("UNIQUE_MESSAGE_ID")) {
				override +=  100;
			}

			if (o1.startsWith("JMSX")) {
				// prioritize these at the end of other metadata
				override +=  50;
			}
			if (o2.startsWith("JMSX")) {
				override -=  50;
			}
			if (override != 0) {
				return override;
			} else {
				return o1.compareTo(o2);
			}
		}
	};
	

	/**	Generate a string for debugging/logging that can be used to display
	 * a JMS message. The string includes the class name, fields of interest and
	 * headers (particularly if they are custom).
	 * <p>
	 * Note that it is not generally possible to compare two messages from
	 * the toString values provided here since some headers are set during the 
	 * send operation.
	 * 
	 * @param m a JMS Message
	 * @param options formatting options
	 * @return a descriptive string or "&lt;NullJMSMessage&gt;" if the message is null 
	 */
	public static String messageToDisplayString(Message m, EnumSet<MessageDisplayStringOptions> options) {
		if (m == null) {
			return "<NullJMSMessage>";
		}
		try {
			// Uses the header values the message already carries; the other overload lets callers
			// pass values that are not set until send.
			return messageToDisplayString(m, m.getJMSDeliveryMode(), m.getJMSPriority(), m.getJMSExpiration(), options);
		} catch (Exception t) {
			Exception t1 = transformJMSException(t);
			LOGGER.debug("Error getting string representation of message: ", t1);
			return "JMSMessage<Cannot get string representation: "+t1.getMessage()+">";
		}
	}

	/** As messageToDisplayString(Message, EnumSet), but for display JMS 
	 * message instances that have not had their delivery options, 
	 * TTL and priority set yet (i.e. before they have been sent).
	 * @see #messageToDisplayString(Message, EnumSet)
	 */
	public static String messageToDisplayString(Message m, int deliveryMode, int priority, long timeToLive, EnumSet<MessageDisplayStringOptions> options){
		if (m == null) {
			return "<NullJMSMessage>";
		}
		
		if (options == null) {
			options = EnumSet.noneOf(MessageDisplayStringOptions.class);
		}
		MessageDisplayStringBuilder result = new MessageDisplayStringBuilder(options.contains(MessageDisplayStringOptions.MULTI_LINE));
		try {

			if (options.contains(MessageDisplayStringOptions.BODY_FIRST)) {
				addMessageBodyToDisplayString(m, result, options);
			}
			
			final boolean excludeVariableHeaders = options.contains(MessageDisplayStringOptions.EXCLUDE_VARIABLE_HEADERS);
			
			@SuppressWarnings("unchecked")
			Enumeration<Object> properties = (Enumeration<Object>) m.getPropertyNames();
			ArrayList<String> propertyNameList = new ArrayList<String>();
			while (properties != null && properties.hasMoreElements()) {
				String property = StringUtil.makeNonNullString(((String)properties.nextElement()), "<null>");
				// JMSX properties are dropped from the list only when variable headers are
				// excluded.
				if (!excludeVariableHeaders || !property.startsWith("JMSX")) {
					propertyNameList.add(property);
				}
			}
			String[] propertyNames = propertyNameList.toArray(new String[propertyNameList.size()]);
			Arrays.sort(propertyNames, PROPERTY_NAMES_COMPARATOR); // ensure deterministic ordering
		
			for (String property : propertyNames) {
				result.put("Property."+property, m.getStringProperty(property));
			}
			if (!excludeVariableHeaders) {
				if (!options.contains(MessageDisplayStringOptions.EXCLUDE_HEADERS_ONLY_VALID_AFTER_SEND)) {
					result.put("JMSDestination", DestinationInfo.toString(m.getJMSDestination()));
					result.put("JMSMessageID", ""+m.getJMSMessageID());
					result.put("JMSRedelivered", Boolean.toString(m.getJMSRedelivered()));
					long timestamp = m.getJMSTimestamp();
					result.put("JMSTimestamp", ""+timestamp);
					result.put("JMSTimestamp.toString", timeToString(timestamp));
					// The age is computed against the local clock, so clock skew between sender
					// and receiver can make it negative.
					result.put("JMSTimestamp.approxAgeInMillis", timestamp==0?"N/A":""+(System.currentTimeMillis()-timestamp));
					// The value shown as JMSExpiration is the timeToLive argument, which this
					// overload's single-message form fills from getJMSExpiration.
					result.put("JMSExpiration", ""+timeToLive);
					result.put("JMSExpiration.toString", timeToString(timeToLive));
				}
				result.put("JMSReplyTo", DestinationInfo.toString(m.getJMSReplyTo()));
			}
			
			result.put("JMSCorrelationID", m.getJMSCorrelationID());
			result.put("JMSDeliveryMode", deliveryModeToString(deliveryMode));
			result.put("JMSPriority", ""+priority);
			
			if (m.getJMSType() != null) {
				result.put("JMSType", m.getJMSType());
			}

			if (m instanceof TextMessage) {
				result.put("MessageClass", "TextMessage");
			}
			else if (m instanceof javax.jms.MapMessage) {
				result.put("MessageClass", "MapMessage");
			} else {
				result.put("MessageClass", m.getClass().getName());
			}
			
			if (!options.contains(MessageDisplayStringOptions.BODY_FIRST)) {
				addMessageBodyToDisplayString(m, result, options);
			}
			
			// Prefixing continuation lines makes multi-line output, including newlines kept in
			// bodies, easy to tell apart from other log lines.
			return result.toString().replaceAll("\n", "\n\t---> ");

		} catch (Exception t) {
			Exception t1 = transformJMSException(t);
			LOGGER.debug("Error getting string representation of message: ", t1);
			return ("JMSMessage<Cannot get string representation: " + t1.toString() + ">").replaceAll("\n", "\n\t---> ");
		}
	}

	/** Return the name of the corresponding JMS constant the specified
		deliveryMode.
	*/
	public static String deliveryModeToString(int deliveryMode) {
		if (deliveryMode == DeliveryMode.PERSISTENT)
			return "PERSISTENT";
		else if (deliveryMode == DeliveryMode.NON_PERSISTENT)
			return "NON_PERSISTENT";
		
		// Non-standard modes are shown as their number, e.g. 4 gives "4".
		return "" + deliveryMode;
	}
	
	/**
	 * Returns a string representation of the per-send options 
	 * for use in logging or debug strings. If skipDefaultedOptions is true,
	 * options set at their default values are omitted.
	 */
	public static String messageSendOptionsToDisplayString(Destination destination, int deliveryMode, int priority, long timeToLive, boolean skipDefaultedOptions) { 
		MessageDisplayStringBuilder result = new MessageDisplayStringBuilder(false);

		// Each option is shown when it differs from the JMS default, or always when
		// skipDefaultedOptions is false.
		if (destination != null || !skipDefaultedOptions) {
			result.put("destination", DestinationInfo.toString(destination));
		}
		if (timeToLive != Message.DEFAULT_TIME_TO_LIVE || !skipDefaultedOptions) {
			result.put("timeToLive", Long.toString(timeToLive));
		}
		if (deliveryMode != Message.DEFAULT_DELIVERY_MODE || !skipDefaultedOptions) {
			result.put("deliveryMode", deliveryModeToString(deliveryMode));
		}
		if (priority != Message.DEFAULT_PRIORITY || !skipDefaultedOptions) {
			result.put("priority", Integer.toString(priority));
		}
		
		return result.toString();
	}
	
	/** Call close() on a JMS connection, if not null, and ignore any exceptions
	 * thrown, except logging them.
	 * 
	 * This method is useful when you don't care if connections are closed already (or fail to close),
	 * and don't want to check or catch exceptions each time.
	 * 
	 * @param connection JMS connection to close
	 */
	public static void closeConnection(Connection connection) {
		closeConnection(connection, LOGGER);
	}
	
	/** this version lets you specify the logger to provide granular control */
	public static void closeConnection(Connection connection, Logger logger) {
		if (connection == null) {
			return;
		}
		try{
			if(logger.debugEnabled()) logger.debug("Closing JMS connection "+connection);
			connection.close();
			if(logger.debugEnabled()) logger.debug("Closed JMS connection "+connection+" successfully");
		} catch (javax.jms.IllegalStateException e) {
			// assumed to be already closed, so only logged at debug
			logger.debug("Ignoring Connection state exception - assuming already closed: "+getMessageFromJMSException((JMSException)e));
		}
		catch(JMSException ce) {
			logger.warnWithDebugStackTrace("Could not close JMS Connection: ",transformJMSException(ce));
		}
		catch(Exception ce) {
			logger.warn("Unexpected exception on closing JMS Connection: ", ce);
		}
	}
	
	/** Returns the name of the constant specified by ackMode from 
	 * {@link javax.jms.Session#getAcknowledgeMode()}
	 * 
	 * @param ackMode acknowledgement mode to encoded
	 * @return enum constant name, or an integer expressed as a string if 
	 *         value is not one of the standard JMS values 
	 */
	public static String sessionAckModeToString(int ackMode) {
		if (ackMode == Session.AUTO_ACKNOWLEDGE)
			return "AUTO_ACKNOWLEDGE";
		else if (ackMode == Session.CLIENT_ACKNOWLEDGE)
			return "CLIENT_ACKNOWLEDGE";
		else if (ackMode == Session.DUPS_OK_ACKNOWLEDGE)
			return "DUPS_OK_ACKNOWLEDGE";
		else if (ackMode == Session.SESSION_TRANSACTED)
			return "SESSION_TRANSACTED";

		return String.valueOf(ackMode);
	}
	
	/**
	 * 	Initialize any provider-specific system properties that we want to set by default. Only sets them 
	 * if the value isn't already set. Logs a debug message when setting, or a warning if already set to a different value. 
	 */
	public static void initializeProviderSystemProperties() {
		initializeProviderSystemProperty("nirvana.syncSendPersistent", "true");
		initializeProviderSystemProperty("nirvana.useInfiniteWindowSize", "true");
	}
	private static void initializeProviderSystemProperty(String propertyName, String value) {
		if (value == null) return;
		String current = System.getProperty(propertyName);
		// An existing value always wins; a differing value leads only to a warning, so user
		// settings are never overwritten.
		if (current != null) {
			if (!current.equals(value)) LOGGER.warn("Correlator-JMS cannot set default provider system property value "+propertyName+"=\""+value+"\" as it was already set to \""+current+"\"");
		} else {
			LOGGER.debug("Correlator-JMS is setting default provider system property "+propertyName+"=\""+value+"\"");
			System.setProperty(propertyName, value);
		}
	}
}
