package com.raldemex.correlator.jms.config;

import com.raldemex.util.Logger;

import java.lang.reflect.Method;

import javax.jms.Connection;
import javax.jms.JMSException;

/**
 * JMS exception filter implementation, which is able to interpret the IBM MQ linked exceptions
 * to suppress exceptions that are ignorable because other features of the MQ connection imply that it is 
 * still usable.
 * 
 * Also it is able to interpret the exceptions thrown when a send fails because the destination queue is full.
 * 
 */
public class DefaultJmsExceptionFilter {
	private static final Logger LOGGER = Logger
			.getLogger(DefaultJmsExceptionFilter.class);
	/**
	 * Names starting with this prefix pass the class checks below, so test doubles can stand in
	 * for the vendor exception classes without those being on the classpath.
	 */
	private static final String JUNIT_TEST_CLASS = "com.raldemex.correlator.jms.config.DefaultJmsProviderQuirksPluginTest";
	
	/**
	 * @param e A JMS exception that will not be null
	 * @param c The connection from which this exception was thrown
	 * @return true if the JMS connection is still usable despite this exception being thrown, and the connection should be reused directly
	 */
	public boolean ignoreAsConnectionStillUsable(JMSException e, Connection c)
	{
		if (e == null) {
			return false;
		}
		
		return isWMQExceptionToBeIgnored(e);
		
	}
	/**
	 * Check MQConnectionFactory linked exceptions to see if:
	 * - it is an exception due to client heart beat failure 
	 * Note this check will require changes here if the underlying exception returned changes or if linked exception text is used instead
	 */
	private boolean isWMQExceptionToBeIgnored(JMSException e) {
		if (e != null && e.getErrorCode() != null && e.getErrorCode().startsWith("JMSWMQ")) {

			if (e.getLinkedException() == null) {
				LOGGER.debug("No linked exception for WMQ exception: ", e);
				return false;
			}
			
			Exception le = e.getLinkedException();
			Class<?> leClass = le.getClass(); 
					
			// The vendor class is matched by name and read by reflection, so this class needs no
			// compile-time dependency on the vendor client library.
			if (leClass.getName().equals("com.ibm.mq.MQException") || leClass.getName().startsWith(JUNIT_TEST_CLASS)) {
				try {
					Method getErrorCodeMethod = leClass.getMethod("getErrorCode");
					String errorCode = (String) getErrorCodeMethod.invoke(le);
					
					Method getCompCodeMethod = leClass.getMethod("getCompCode");
					Object compCode = getCompCodeMethod.invoke(le);
					
					Method getReasonMethod = leClass.getMethod("getReason");
					Object reason = getReasonMethod.invoke(le);
					
					// All three must match: error code JMSCMQ0001, completion code 2 and reason
					// 2195; anything else keeps the exception fatal to the connection.
					if ("JMSCMQ0001".equals(errorCode) &&
						   compCode != null && compCode.equals(2) &&
						   reason != null && reason.equals(2195)) {
						return true;
					} 
					
					LOGGER.debug("WMQ linked exception criteria mismatch. Cannot ignore this WMQ exception: ", e);
					return false;
				} catch (Exception e1) {
					LOGGER.debug("Unexpected exception while reflectively looking up methods on WMQ linked exception: ", e1);
					return false;
				}
			} else {
				LOGGER.debug("Linked exception is not a com.ibm.mq.MQException: ", e);
				return false;
			}
		} 
		
		return false;
	}

	/**
	 * @param e The JMS exception to check
	 * @return True if this exception is an indication that a send attempt failed due to the destination queue being full
	 */
	public boolean isQueueFullException(JMSException e) {
		if (e == null) {
			return false;
		}
		
		return isWMQQueueFullException(e) || isWASQueueFullException(e);
	}

	private boolean isWMQQueueFullException(JMSException e) {
		// JMSCMQ codes are accepted here as well as JMSWMQ, unlike the connection check above,
		// because the queue-full case can arrive wrapped.
		if (e != null && e.getErrorCode() != null && (e.getErrorCode().startsWith("JMSWMQ") || e.getErrorCode().startsWith("JMSCMQ"))) {
			
			boolean isWrapped = e.getErrorCode().startsWith("JMSCMQ");

			// 1. JMSWMQ0002
			// 2. JMSCMQ0001 linked to a DetailedJMSException linked to a JMSWMQ0002
			
			if (e.getLinkedException() == null) {
				LOGGER.debug("No linked exception for WMQ exception: ", e);
				return false;
			}
			
			Exception le = e.getLinkedException();
			Class<?> leClass = le.getClass(); 
			
			if (isWrapped) {
				// Special check for case 2
				if (le instanceof JMSException && (leClass.getName().equals("com.ibm.msg.client.jms.DetailedJMSException") || leClass.getName().startsWith(JUNIT_TEST_CLASS))) {
					
					// Get to exception which holds the MQ exception(s)
					
					if (((JMSException)le).getLinkedException() == null) {
						LOGGER.debug("No linked exception for detailed (linked) WMQ exception: ", le);
						return false;
					}

					// From here on le and leClass refer to the inner exception, so the checks
					// below apply to it and not to the outer DetailedJMSException.
					le = ((JMSException)le).getLinkedException();
					leClass = le.getClass();
				} else {
					LOGGER.debug("WMQ linked wrapper exception criteria mismatch. Cannot ignore this WMQ exception: ", e);
					return false;
				}
			}

			if (leClass.getName().equals("com.ibm.mq.MQException") || leClass.getName().startsWith(JUNIT_TEST_CLASS)) {
				try {
					
					// Check the linked exception here is a com.ibm.mq.MQException with reason code 2053
					
					Method getErrorCodeMethod = leClass.getMethod("getErrorCode");
					String errorCode = (String) getErrorCodeMethod.invoke(le);
					
					Method getCompCodeMethod = leClass.getMethod("getCompCode");
					Object compCode = getCompCodeMethod.invoke(le);

					Method getReasonMethod = leClass.getMethod("getReason");
					Object reason = getReasonMethod.invoke(le);

					// The expected inner error code depends on wrapping: JMSCMQ0001 when
					// unwrapped, JMSWMQ0002 when wrapped; both also need completion code 2 and
					// reason 2053.
					if (( ("JMSCMQ0001".equals(errorCode) && ! isWrapped) || // Match the case for unwrapped JMSCMQ0001
								("JMSWMQ0002".equals(errorCode) && isWrapped)) && // Match the case for wrapped JMSWMQ0002 linked to a JMSCMQ0001
							compCode != null && compCode.equals(2) &&
							reason != null && reason.equals(2053)) { // Queue Full
						return true;
					} else {
						LOGGER.debug("WMQ linked exception criteria mismatch. Cannot ignore this WMQ exception: ", e);
						return false;
					}
				} catch (Exception e1) {
					LOGGER.debug("Unexpected exception while reflectively looking up methods on WMQ linked exception: ", e1);
					return false;
				}
			} else {
				LOGGER.debug("Linked exception is not a com.ibm.mq.MQException: ", e);
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Check for WAS-specific exceptions which denote that a send could not occur because the queue is full
	 * @param e A JMS exception
	 * @return True for CWSIA0067 exceptions denoting "the destination has reached its allowed limit" 
	 * 
	 */
	private boolean isWASQueueFullException(JMSException e) {
		// Matched with startsWith, so error codes carrying a suffix after the CWSIA number are
		// accepted too.
		if (e != null && e.getErrorCode() != null && (
				e.getErrorCode().startsWith("CWSIA0067") ||
				e.getErrorCode().startsWith("CWSIA0053")
				)) {
			// 1. CWSIA0067
			// 2. CWSIA0053 linked to a SIRollbackException caused by a CWSIA0067
			
			boolean isWrapped = e.getErrorCode().startsWith("CWSIA0053");
			
			if (e.getLinkedException() == null) {
				LOGGER.debug("No linked exception for WAS exception: ", e);
				return false;
			}
			
			Exception le = e.getLinkedException();
			Class<?> leClass = le.getClass(); 
			
			if (isWrapped) {
				if (leClass.getName().equals("com.ibm.wsspi.sib.core.exception.SIRollbackException") || leClass.getName().startsWith(JUNIT_TEST_CLASS)) {
					if (le.getCause() != null) {
						try {
							// The cause is read through getCause rather than getLinkedException; a
							// cause that is an Error rather than an Exception makes the cast fail
							// and falls into the catch below.
							le = (Exception) le.getCause();
							leClass = le.getClass();
						} catch (Exception e1) {
							LOGGER.debug("Unexpected exception while determining cause of WAS linked exception: ", e1);
							return false;
						}
					} else {
						LOGGER.debug("WAS linked wrapper exception criteria mismatch. Cannot ignore this WAS exception: ", e);
						return false;					
					}
				} else {
					LOGGER.debug("WAS linked wrapper exception criteria mismatch. Cannot ignore this WAS exception: ", e);
					return false;
				}				
			}

			if (leClass.getName().equals("com.ibm.wsspi.sib.core.exception.SILimitExceededException") || leClass.getName().startsWith(JUNIT_TEST_CLASS)) {
				try {
					
					// Check the linked exception here is a com.ibm.wsspi.sib.core.exception.SILimitExceededException with exception reason 1
					
					Method getExceptionReasonMethod = leClass.getMethod("getExceptionReason");
					Object reason = getExceptionReasonMethod.invoke(le);
							
					// Only exception reason 1 counts as the queue being full; other limit reasons
					// return false.
					if (reason != null && reason.equals(1)) {	// limit exceeded
						return true;
					} 
					
					LOGGER.debug("WAS linked exception criteria mismatch. Cannot ignore this WAS exception: ", e);
					return false;
				} catch (Exception e1) {
					LOGGER.debug("Unexpected exception while reflectively looking up methods on WAS linked exception: ", e1);
					return false;
				}
			} else {
				LOGGER.debug("Linked exception is not a com.ibm.wsspi.sib.core.exception.SILimitExceededException: ", e);
				return false;
			}
		} 
		
		return false;
	}
}
