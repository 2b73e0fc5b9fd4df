package com.raldemex.correlator.jms.runtime;

import com.raldemex.util.StringUtil;

/**
 * Shared handy utilities
 *
 */
public class RuntimeUtils {
	private RuntimeUtils() {}
	
	/** Special connection used as a bridge to send control commands (add sender etc) into the correlator */
	public static final String CONTROL_INPUT_BRIDGE_ID = "internal:R:control";
	
	/** Generates the default sender id */
	public static String getDefaultSenderId(String connectionId) { return connectionId+"-default-sender"; }
	
	/** Maximum time in ms to wait for a thread to join */ 
	public static final long THREAD_JOIN_TIMEOUT = Long.getLong(RuntimeUtils.class.getName()+".THREAD_JOIN_TIMEOUT", 120000);

	/** Maximum time in ms to wait when acquiring locks or making JMS calls that might take a while */
	public static final long DEFAULT_WAIT_TIMEOUT = Long.getLong(RuntimeUtils.class.getName()+".DEFAULT_WAIT_TIMEOUT", 70000);

	/** 
	 * On short error conditions retry operations after a short delay of this many ms.
	 */
	public static final long SHORT_RETRY_TIMEOUT = Long.getLong(RuntimeUtils.class.getName()+".SHORT_RETRY_TIMEOUT", 1000);
	
	/**
	 * Delay in ms before retrying after a full JMS queue; default 6000, overridable by a system
	 * property named after this class.
	 */
	public static final long FULL_JMS_QUEUE_RETRY_TIMEOUT = Long.getLong(RuntimeUtils.class.getName()+".FULL_JMS_QUEUE_RETRY_TIMEOUT", 6000);
	
	/** Name of the property that enables sending events to the correlator */
	public static final String PROPERTY_ENABLE_SENDING_EVENTS_TO_CORRELATOR = "ENABLE_SENDING_EVENTS_TO_CORRELATOR";

	/** Event strings longer than this are removed */
	public static final int REMOVE_EVENT_STRINGS_LONGER_THAN = Integer.getInteger(RuntimeUtils.class.getName()+".REMOVE_EVENT_STRINGS_LONGER_THAN", 10240);
	
	/** Validates that an id is non-empty and doesn't contain reserved ':' character, throwing an IllegalArgumentException if not.
	 * @param id The ID to be validated.
	 * @param idName Used for the exception message. 
	 */
	public static void validateId(String id, String idName) {
		// ':' is reserved because ids are joined with ':' to form channel names such as
		// "jms:<connectionId>:<senderId>".
		if (StringUtil.isEmptyString(id) || id.contains(":")) {
			throw new IllegalArgumentException(idName + " cannot be empty and must not contain the ':' character: '"+id+"'");
		}
	}
}
