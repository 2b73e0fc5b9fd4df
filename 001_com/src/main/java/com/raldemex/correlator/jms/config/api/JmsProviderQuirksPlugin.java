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
 * A plugin which allows you to customize behaviour to work with quirks of particular JMS providers, 
 * e.g. what exception indicates that a destination is full.
 */
public class JmsProviderQuirksPlugin {

	private static final Logger LOGGER = Logger.getLogger(JmsProviderQuirksPlugin.class);
	
	/**
	 * Called to validate configuration; the default implementation does nothing.
	 * @throws IllegalArgumentException to cause configuration to fail 
	 */
	public void init() throws IllegalArgumentException {
	}
	
	
	/**
	 * <p>Returns true if sessions must not be created concurrently for the given provider.
	 * By default this is true for WebSphere Application Server. 
	 * 
	 * <p>To override, set the system property
	 * <pre>
		"com.raldemex.jms.JMSProvider.isConcurrentSessionCreationUnsafe"
      </pre> 
	 * to true or false.
	 */
	public boolean isConcurrentSessionCreationUnsafe(String providerType) {
		// A set system property wins over the provider default in either direction; any value
		// other than "true" (any case) means false.
		Boolean result = getBooleanProperty("com.raldemex.jms.JMSProvider.isConcurrentSessionCreationUnsafe");
		if (result != null) return result;
		
		return JMSProvider.WEBSPHEREAPPSERVER.is(providerType);
	}
	
	/**
	 * <p>Attempts to test whether a connection is still alive by creating and closing a session; will return false
	 * if the connection is null or the session creation fails for any reason. 
	 */
	public boolean isConnectionAlive(Connection c, String providerType) {
		try {
			if (c == null) return false;
			// The session is a probe only and is closed at once; a null or a JMSException both
			// count as a dead connection.
			Session s = c.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			if (s == null) return false;
			s.close();
			return true;
		} catch (JMSException e) {
			// Only JMSException is caught; other runtime exceptions from the probe propagate to
			// the caller.
			LOGGER.debug("Encountered JMSException while testing connection (will ignore this but not the original connection exception): ", JMSUtils.transformJMSException(e));
			return false;
		}
	}
	
	/** 
	 * Looks up the JMS provider type so that we can customize handling.
	 */
	public String getProviderType(Connection c) throws JMSException {
		return JMSProvider.fromConnection(c).name();
	}
	
	/**
	 * @return string describing the JMS provider details including version information, plus the JMS API
	 * version if it is not 1.1
	 */
	public String getProviderVersionString(Connection c) throws JMSException {
		ConnectionMetaData md = c.getMetaData();
		
		String providerInfo = md.getJMSProviderName() + " - " + md.getProviderVersion(); 
		// Appends major.minor only when it is not already in the version text, e.g. "Broker -
		// 5.2.1" with 5.2 adds nothing, while "Broker - build7" with 5.2 gets " / v5.2". Both
		// versions zero skips it.
		if (md.getProviderMajorVersion()+md.getProviderMinorVersion()>0 && !providerInfo.contains(" "+md.getProviderMajorVersion()+"."+md.getProviderMinorVersion()))
			providerInfo += " / v"+md.getProviderMajorVersion()+"."+md.getProviderMinorVersion();
		// JMS 1.1 is treated as the norm and left out; any other value, including null, is
		// appended.
		if (!"1.1".equals(md.getJMSVersion())) providerInfo+=" (JMS API version "+md.getJMSVersion()+")";
		return providerInfo;
	}

	private final DefaultJmsExceptionFilter legacyExceptionFilter = new DefaultJmsExceptionFilter();

	/**
	 * <p>Returns true if the specified exception indicates that the JMS broker says it is full.
	 * 
	 * @param e  JMS exception thrown by a MessageProducer.send call.
	 */
	public boolean isDestinationFullException(JMSException e, String providerType) throws JMSException {
		// Each provider signals a full destination differently; unknown providers fall back to the
		// legacy filter.
		if (JMSProvider.UNIVERSALMESSAGING.is(providerType)) {
			return isUniversalMessagingQueueFullException(e);
		} else if (JMSProvider.SOLACE.is(providerType)) {
			return isSolaceQueueFullException(e);
		} else if (JMSProvider.WEBLOGIC.is(providerType)) {
			// WebLogic may wrap the ResourceAllocationException, so one level of cause is checked
			// as well.
			return e instanceof ResourceAllocationException || e.getCause() instanceof ResourceAllocationException;
		} else {
			return legacyExceptionFilter.isQueueFullException(e);
		}
	}

	/** 
	 * Looks for a cause chain containing "Router limit exceeded" or "Over Quota".
	 */
	private boolean isSolaceQueueFullException(Throwable e) {
		if (e == null) 
			return false;
		// Walks the whole cause chain recursively and stops at a null cause.
		return (e.toString().contains("Router limit exceeded") || e.toString().contains("Over Quota")) ? true : isSolaceQueueFullException(e.getCause());
	}
	
	private boolean isUniversalMessagingQueueFullException(JMSException e) {
		return "UM_exceededLimit".equals(e.getErrorCode());
	}

	/** 
	 * <p> Called when a JMSException is thrown from the underlying JMS connection.
	 * 
	 * <p> This will return true for InvalidDestinationException and TransactionRolledBackException, and for
	 * destination-full exceptions on Universal Messaging and Solace.
	 *  
	 * @return true if the connection is still usable.
	 */
	public boolean isIgnorableConnectionException(JMSException e, String providerType, Connection c) throws JMSException {
		// These two exceptions never take the connection down, whatever the provider.
		if (e instanceof InvalidDestinationException || e instanceof TransactionRolledBackException) return true;
		// A full destination is ignorable only for these two providers; for others the legacy
		// filter decides.
		if ((JMSProvider.UNIVERSALMESSAGING.is(providerType) || JMSProvider.SOLACE.is(providerType)) && isDestinationFullException(e, providerType)) return true;
		
		return legacyExceptionFilter.ignoreAsConnectionStillUsable(e, c); 
	}
	
	/**
	 * Returns the default maximum number of Raldemex events to batch for the sender.
	 */
	public int getDefaultSenderMaxBatchSize(SenderReliability r, String providerType) {
		int s = 500;
		// Solace gets a smaller sender batch, 256 instead of 500.
		if (JMSProvider.SOLACE.is(providerType)) s=256;
		return s;
	}
	
	/**
	 * Returns the default maximum number of JMS messages to batch for the receiver.
	 */
	public int getDefaultReceiverMaxBatchSize(ReceiverReliability r, String providerType) {
		// WebSphere MQ with best-effort reliability receives one message per batch; all else uses
		// 1000.
		if (JMSProvider.WEBSPHEREMQ.is(providerType) && ReceiverReliability.BEST_EFFORT == r) return 1;
		
		return 1000;
	}
	
	/**
	 * <p>Returns the interval after which an idle receiver session is automatically restarted, or 0 to disable this.
	 * 
	 * <p>To override, set the system property
	 * 
	 * <pre>
	 * com.raldemex.jms.JMSProvider.autoRestartIdleReceiverSessionIntervalSecs
	 * </pre>
	 * 
	 * to a number of seconds.
  	 * 
	 * @return Default is 0, but 40 for JBoss
	 */
	public long getAutoRestartIdleReceiverSessionIntervalSecs(String providerType) {
		String result = System.getProperty("com.raldemex.jms.JMSProvider.autoRestartIdleReceiverSessionIntervalSecs");
		// An empty or unparsable property falls through to the provider default, logged only at
		// debug level.
		if (!StringUtil.isEmptyString(result)) {
			try {
				return Long.parseLong(result.trim());
			} catch (NumberFormatException e) {
				Logger.getLogger(JMSProvider.class).debug("Failed to parse getAutoRestartSessionIntervalSecs value '"+result+"': ", e);
			}
		}
		
		// default behaviour
		if (JMSProvider.JBOSS.is(providerType)) return 40;
		return 0;
	}
	
	private static Boolean getBooleanProperty(String name) {
		// Returns null when the property is unset so callers can tell "not configured" from
		// "false".
		if (System.getProperty(name) != null) return System.getProperty(name, "").equalsIgnoreCase("true");
		return null;
	}

	
	/** Tests all strings in the "chain" of a throwable (t and anything in its cause chain) to match the specified regular expression. 
	 */
	public static boolean exceptionMatchesRegex(Throwable t, Pattern re) {
		if (t == null) return false;
		if (matchesRegex(re, t.getMessage())) return true;
		if (matchesRegex(re, t.getClass().getName())) return true;
		
		if (t instanceof JMSException) {
			JMSException j = (JMSException)t;
			if (matchesRegex(re, j.getErrorCode())) return true;
			// The linked exception is followed only when it differs from the cause, so the same
			// exception is not searched twice.
			if (j.getLinkedException()!=j.getCause() && exceptionMatchesRegex(j.getLinkedException(), re)) return true;
		}
			
		return exceptionMatchesRegex(t.getCause(), re);
	}

	private static boolean matchesRegex(Pattern re, String s) {
		// Uses find, so a match anywhere in the string counts; null or blank strings never match.
		return StringUtil.hasText(s) && re.matcher(s).find();
	}
	
}
