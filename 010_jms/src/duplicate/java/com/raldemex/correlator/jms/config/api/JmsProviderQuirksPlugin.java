package com.raldemex.correlator.jms.config.api;

import com.raldemex.correlator.jms.config.DefaultJmsExceptionFilter;
import com.raldemex.correlator.jms.config.ReceiverReliability;
import com.raldemex.correlator.jms.config.SenderReliability;
import com.raldemex.jms.utils.JMSProvider;
import com.raldemex.jms.utils.JMSUtils;
import com.raldemex.util.Logger;
import com.raldemex.util.StringUtil;

import java.util.regex.Pattern;

import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.ResourceAllocationException;
import javax.jms.Session;
import javax.jms.TransactionRolledBackException;

/**
 * Plugin for JMS provider specific quirks - it detects the type of the
 * JMS provider and infers what sort of quirks need to be taken into account
 * when using it, such as whether it is safe to call Connection.createSession
 * concurrently, default batch sizes, which exceptions can be ignored, etc.
 * <p>
 * The providerType parameter passed to most methods is the value returned by
 * {@link #getProviderType(Connection)}.
 */
public class JmsProviderQuirksPlugin {
	private static final Logger LOGGER = Logger.getLogger(JmsProviderQuirksPlugin.class);
	/**
	 * Initializes the plugin.
	 * 
	 * @throws IllegalArgumentException If any configuration is not as expected
	 */
	public void init() throws IllegalArgumentException {}
	/**
	 * Detects whether concurrent Session creation needs to be serialized for this
	 * provider type. Can be overridden with the system property
	 * "com.raldemex.jms.JMSProvider.isConcurrentSessionCreationUnsafe".
	 * 
	 * @param providerType A text string from getProviderType()
	 * @return True if concurrent calls to Connection.createSession() are not supported
	 */
	public boolean isConcurrentSessionCreationUnsafe(String providerType) {
		// Only a property that is present wins, so a set value of anything other than "true"
		// forces false rather than falling back to the provider default.
		Boolean result = getBooleanProperty("com.raldemex.jms.JMSProvider.isConcurrentSessionCreationUnsafe");
		if (result != null) return result;
		return JMSProvider.WEBSPHEREAPPSERVER.is(providerType);
	}
	/**
	 * Detects whether the underlying JMS provider connection is still alive - since 
	 * Connection does not provide such a method, we resort to trying to use it.
	 * 
	 * @param jmsConnection The connection to the JMS provider
	 * @param providerType A text string from getProviderType()
	 * @return True if the connection is alive and ready for use
	 */
	public boolean isConnectionAlive(Connection jmsConnection, String providerType) {
		try {
			if (jmsConnection == null) return false;
			
			// Creating and closing a throwaway session is the cheapest operation that touches the
			// provider; any JMSException from it means the connection is unusable.
			Session s = jmsConnection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			if (s == null) return false;
			s.close();
			return true;
		} catch (JMSException ex) {
			// This is logged only at debug level because the caller already holds the exception
			// that prompted the check, and that one matters more.
			LOGGER.debug("Encountered JMSException while testing connection (will ignore this but not the original connection exception): ", JMSUtils.transformJMSException(ex));
			return false;
		}
	}
	/**
	 * Returns the name of the JMS provider type detected from the connection.
	 * 
	 * @return The name of the detected JMSProvider constant
	 *         
	 * @throws JMSException If unable to get metadata from the connection
	 */
	public String getProviderType(Connection connection) throws JMSException {
		// Uses a built-in provider type constant detected from the connection
		return JMSProvider.fromConnection(connection).name();
	}
	
	/**
	 * Returns a single-line text description of the JMS provider
	 * of the specified connection, which is useful to log
	 * when a connection is created.
	 * 
	 * @param jmsConnection The JMS connection
	 * @return E.g. "JBoss Messaging - 1.2.1"
	 * @throws JMSException Forwarded if thrown by ConnectionMetaData
	 */
	public String getProviderVersionString(Connection jmsConnection) throws JMSException {
		ConnectionMetaData metaData = jmsConnection.getMetaData();
		String providerInfo =
			metaData.getJMSProviderName()+" - "+
			metaData.getProviderVersion();

		// Only include the version number if it's not already
		// in the string
		if ((metaData.getProviderMajorVersion() + metaData.getProviderMinorVersion() > 0) 
			&& !providerInfo.contains(" "+metaData.getProviderMajorVersion() + "." + metaData.getProviderMinorVersion())) {
			providerInfo += " / v"+
				metaData.getProviderMajorVersion() + "." + metaData.getProviderMinorVersion();
		}	  
		// Only a JMS API version other than 1.1 is spelled out, which keeps the usual case short.
		if (!"1.1".equals(metaData.getJMSVersion())) 
			providerInfo += " (JMS API version "+metaData.getJMSVersion()+")";
		return providerInfo;
	}
	private final DefaultJmsExceptionFilter legacyExceptionFilter = new DefaultJmsExceptionFilter();
	/**
	 * Detects whether the specified exception was caused by attempting to
	 * send a message to a destination which is already "full".
	 * 
	 * @param ex JMSException
	 * @param providerType A text string from getProviderType()
	 * @return True if the exception indicates that the destination is full
	 */
	public boolean isDestinationFullException(JMSException ex, String providerType) throws JMSException {
		// Providers with a known signature are checked first; all others, including WebLogic's
		// unwrapped cases, fall through to the legacy filter.
		if (JMSProvider.UNIVERSALMESSAGING.is(providerType)) {
			return isUniversalMessagingQueueFullException(ex);
		} else if (JMSProvider.SOLACE.is(providerType)) {
			return isSolaceQueueFullException(ex);
		} else if (JMSProvider.WEBLOGIC.is(providerType)) {
			// Weblogic reports a full destination with a ResourceAllocationException
			return ex instanceof ResourceAllocationException ||
					ex.getCause() instanceof ResourceAllocationException;
		}

		return legacyExceptionFilter.isQueueFullException(ex);
	}

	/**
	 * This walks the whole cause chain, since Solace can wrap the quota error several levels deep.
	 * It ends when getCause returns null.
	 */
	private boolean isSolaceQueueFullException(Throwable t) {
		if (t == null) return false;
		if (t.toString().contains("Router limit exceeded")||t.toString().contains("Over Quota")) return true;
		return isSolaceQueueFullException(t.getCause());
	}
	
	private boolean isUniversalMessagingQueueFullException(JMSException ex) {
		return "UM_exceededLimit".equals(ex.getErrorCode());
	}
	
	/**
	 * Detects JMSExceptions which can be safely ignored without treating the
	 * connection as broken.
	 * 
	 * @param jmsException JMSException
	 * @param providerType A text string from getProviderType()
	 * @param jmsConnection The Connection. Not normally required, but may be helpful if 
	 * additional information needs to be obtained from the exception.
	 * @return True if the connection is still usable despite the exception
	 */
	public boolean isIgnorableConnectionException(JMSException jmsException, String providerType, Connection jmsConnection) throws JMSException {
		// These exception types concern one destination or one transaction, not the connection, so
		// they never mark the connection as broken.
		if (jmsException instanceof InvalidDestinationException || jmsException instanceof TransactionRolledBackException)
			return true;
		// For these providers only, a full destination leaves the connection usable. For other
		// providers the legacy filter decides.
		if (JMSProvider.UNIVERSALMESSAGING.is(providerType) || JMSProvider.SOLACE.is(providerType)) {
			if (isDestinationFullException(jmsException, providerType)) return true;
		}
		return legacyExceptionFilter.ignoreAsConnectionStillUsable(jmsException, jmsConnection);
	}
	/**
	 * How many events sends should be batched together when batch 
	 * sending to a JmsSender, to maximize throughput.
	 * <p>
	 * This value should be a tradeoff between too small a 
	 * value impacting throughput, and too large a value taking
	 * so much memory inside the correlator and provider that 
	 * message delivery times can grow high.
	 * 
	 * @param reliability How the batch will be sent.
	 * @param providerType A text string from getProviderType()
	 * @return The size of batches passed to JMS
	 */
	public int getDefaultSenderMaxBatchSize(SenderReliability reliability, String providerType) {
		// Solace uses a smaller batch than the 500 used elsewhere. Reliability does not affect the
		// result.
		int s = 500;
		if (JMSProvider.SOLACE.is(providerType)) {
			s = 256;
		}
		
		return s;
	}
	/**
	 * The default maximum number of messages that a receiver batches together.
	 * 
	 * @param reliability The receiver reliability mode.
	 * @param providerType A text string from getProviderType()
	 * @return The default receiver batch size
	 */
	public int getDefaultReceiverMaxBatchSize(ReceiverReliability reliability, String providerType) {
		return 1000;
	}
	/**
	 * The interval after which an idle receiver session is automatically restarted.
	 * Can be overridden with the system property 
	 * "com.raldemex.jms.JMSProvider.autoRestartIdleReceiverSessionIntervalSecs".
	 * 
	 * @param providerType A text string from getProviderType()
	 * @return The interval in seconds; 40 for JBoss, otherwise 0
	 */
	public long getAutoRestartIdleReceiverSessionIntervalSecs(String providerType) {
		String result = System.getProperty("com.raldemex.jms.JMSProvider.autoRestartIdleReceiverSessionIntervalSecs");
		// An empty or unparsable property falls back to the provider default rather than failing.
		// Parse errors are logged only at debug level.
		if (!StringUtil.isEmptyString(result)) {
			try {
				return Long.parseLong(result.trim());
			} catch (NumberFormatException ex) {
				Logger.getLogger(JMSProvider.class).debug("Failed to parse getAutoRestartSessionIntervalSecs value '"+result+"': ",ex);
			}
		}
		if (JMSProvider.JBOSS.is(providerType)) {
			return 40;
		}

		// Zero disables automatic restarts for providers other than JBoss.
		return 0;
	}
	/**
	 * This returns null when the property is unset, so the caller can tell "absent" from "false".
	 */
	private static Boolean getBooleanProperty(String name) {
		if (System.getProperty(name)!= null) {
			return Boolean.getBoolean(name);
		} else {
			return null;
		}
			
	}
	/**
	 * Returns true if the message, class name or JMS error code of the throwable,
	 * its linked exception or any of its causes matches the pattern.
	 *
	 * @param t The Throwable to check.
	 * @param re The pattern to search for.
	 * @return true if this matches.
	 */
	public static boolean exceptionMatchesRegex(Throwable t, Pattern re) {
		if (t == null) return false;
		if (matchesRegex(re, t.getMessage())) return true;
		if (matchesRegex(re, t.getClass().getName())) return true;
		
		if (t instanceof JMSException) {
			JMSException j = (JMSException)t;
			if (matchesRegex(re, j.getErrorCode())) return true;
			
			// don't check the same exception twice if the linked exception is also the cause
			if ((j.getLinkedException() != j.getCause()) && exceptionMatchesRegex(j.getLinkedException(), re)) return true;
		}
		
		return exceptionMatchesRegex(t.getCause(), re);
	}
	
	private static boolean matchesRegex(Pattern re, String s) {
		// Null or blank text never matches. find() matches anywhere in the string, so patterns
		// need anchors to match whole values.
		return StringUtil.hasText(s) && re.matcher(s).find();
	}
}
