package com.raldemex.net.interfaces;

import com.raldemex.message.ComponentIDTuple;

import java.util.List;

/**
 * Management operations that every component offers: identity, health, log level, connections,
 * information categories and component-specific requests.
 */
public interface GenericComponentManagement
{
	/** The names of the log levels, in the order of {@link GenericComponentLogLevel#values()}. */
	String[] GenericComponentLogLevelNames = { "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "CRIT", "OFF", "UNKNOWN" };

	/** Log levels of a component. The constant names are part of the management protocol. */
	enum GenericComponentLogLevel
	{
		/**
		 * Keep this order in step with GenericComponentLogLevelNames, because getLogLevel()
		 * indexes that array by ordinal. A new constant needs a name at the same position.
		 */
		LOGLEVEL_TRACE, LOGLEVEL_DEBUG, LOGLEVEL_INFO, LOGLEVEL_WARN, LOGLEVEL_ERROR, LOGLEVEL_FATAL, LOGLEVEL_CRIT, LOGLEVEL_OFF, LOGLEVEL_UNKNOWN;

		/** @return the bare level name, e.g. "DEBUG" */
		public String getLogLevel()
		{
			// For example, LOGLEVEL_WARN has ordinal 3, which gives "WARN".
			return GenericComponentLogLevelNames[ordinal()];
		}
	}

	/** The entries of one information category. */
	interface GenericComponentInfo
	{
		/** @return the entries, in the order the component gave them */
		GenericComponentInfoTuple[] getData();
	}

	/** One name/value entry of an information category. */
	interface GenericComponentInfoTuple
	{
		String getName();
		String getValue();
	}

	/** A connection on which the component receives events from a sender. */
	interface GenericComponentSender
	{
		String getName();
		String getRemoteHost();
		int getRemotePort();
		/**
		 * The physical and logical ids together are what ComponentIDTuple carries when
		 * disconnecting a sender or receiver.
		 */
		long getPhysicalId();
		long getLogicalId();
	}

	/** A connection on which the component sends events to a receiver. */
	interface GenericComponentReceiver
	{
		String getName();
		String getRemoteHost();
		int getRemotePort();
		long getPhysicalId();
		long getLogicalId();
		boolean isSlow();
		/**
		 * Only meaningful for receivers; a sender has no such flag.
		 */
		boolean disconnectIfSlow();
		/** @return the channels the receiver subscribes to; empty means all */
		List<String> getChannels();
	}

	/** The senders and receivers connected to a component. */
	interface GenericComponentConnectionSet
	{
		/**
		 * Either list may be empty when nothing is connected.
		 */
		List<GenericComponentSender> getSenders();
		List<GenericComponentReceiver> getReceivers();
	}

	/** Checks that the component answers. */
	void ping() throws GenericComponentManagementException;

	/** Checks that the component is healthy. @return true if it is */
	boolean deepPing() throws GenericComponentManagementException;

	long getPID() throws GenericComponentManagementException;

	/** Asks the component to shut down, giving a reason. */
	void shutdown(String why) throws GenericComponentManagementException;

	String getName() throws GenericComponentManagementException;

	String getType() throws GenericComponentManagementException;

	/** @return milliseconds since the component started */
	int getUptime() throws GenericComponentManagementException;

	/** @return memory committed, in MB */
	float getVMemory() throws GenericComponentManagementException;

	/** @return memory used, in MB */
	float getPMemory() throws GenericComponentManagementException;

	long getPhysicalId() throws GenericComponentManagementException;

	long getLogicalId() throws GenericComponentManagementException;

	GenericComponentLogLevel getLogLevel() throws GenericComponentManagementException;

	void setLogLevel(GenericComponentLogLevel level) throws GenericComponentManagementException;

	String getComponentVersion() throws GenericComponentManagementException;

	String getProductVersion() throws GenericComponentManagementException;

	String getBuildNumber() throws GenericComponentManagementException;

	String getBuildPlatform() throws GenericComponentManagementException;

	String getHostname() throws GenericComponentManagementException;

	String getUsername() throws GenericComponentManagementException;

	String getCurrentDirectory() throws GenericComponentManagementException;

	/** @return the port the component's management service listens on */
	int getRemotePort() throws GenericComponentManagementException;

	/**
	 * Carries out a component-specific request.
	 * @param type the request type
	 * @param args its arguments
	 * @return the component's answer (may be empty)
	 */
	String doRequest(String type, String[] args) throws GenericComponentManagementException;

	/** @return the entries of an information category */
	GenericComponentInfo getInfo(String category) throws GenericComponentManagementException;

	GenericComponentConnectionSet getConnections() throws GenericComponentManagementException;

	/**
	 * The id's physical and logical ids select the connection; why is passed to the component as
	 * the reason.
	 */
	boolean disconnectReceiverByComponentId(ComponentIDTuple id, String why) throws GenericComponentManagementException;

	boolean disconnectSenderByComponentId(ComponentIDTuple id, String why) throws GenericComponentManagementException;
}
