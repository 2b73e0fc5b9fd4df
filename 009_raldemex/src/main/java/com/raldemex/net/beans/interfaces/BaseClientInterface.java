package com.raldemex.net.beans.interfaces;

import com.raldemex.net.ConnectionConstants;
import com.raldemex.util.CompoundException;

import java.beans.PropertyChangeListener;

/** Bean interface to the PingClient-level properties of a client.
 * This interface should be implemented by client beans that feature a
 * ping service.
 */
public interface BaseClientInterface extends AutoCloseable
{
	/** Constants: */
	// version
	String VERSION = "10.5.4.1.386484";
	// product name
	String PRODUCTNAME = "Raldemex";
	// copyrights and trademarks
	String COPYRIGHT = "Copyright (c) 2013-2020 Example Vendor Ltd., Exampletown, and/or Example Vendor Holdings \nInc., Sampleville, and/or its subsidiaries and/or its affiliates and/or \ntheir licensors. \nUse, reproduction, transfer, publication or disclosure is prohibited except as \nspecifically provided for in your License Agreement with Example Vendor Ltd.";
	/** Default engine host: localhost */
	String DEFAULT_HOST = "localhost";
	/** Default engine port */
	int DEFAULT_PORT = ConnectionConstants.DEFAULT_PORT;
	/** Default accounting process name: "Java Client" */
	String DEFAULT_PROCESS_NAME = "Java Client";
	/** Default connection polling interval in milliseconds */
	int DEFAULT_CONNECTION_POLLING_INTERVAL = 500;
	/** Name of the host property for property change listeners */
	String PROPERTY_HOST = "host";
	/** Name of the port property for property change listeners */
	String PROPERTY_PORT = "port";
	/** Name of the process name property for property change listeners */
	String PROPERTY_PROCESS_NAME = "processName";
	/** Name of the "connected to server" property for property change listeners */
	String PROPERTY_BEAN_CONNECTED = "beanConnected";
	/** Name of the polling interval property for property change listeners */
	String PROPERTY_CONNECTION_POLLING_INTERVAL = "connectionPollingInterval";
	/** Name of the "verbose" property for the bean */
	String PROPERTY_VERBOSE = "verbose";


	/* ***************************************************************************
	 *  Connection operations                                                    *
	 ****************************************************************************/

	/** Forces an immediate attempt to connect to the given server and ping it.
	 * @throws CompoundException if connecting to or pinging the server fails
	 */
	void connectNow() throws CompoundException;

	/** Disconnects from the server */
	void disconnect() throws CompoundException;

	/** Disconnects from the server */
	@Override
	void close();

	/**
	 * Disconnects from the server; equivalent to close().
	 */
	@Deprecated
	void dispose();



	/* ***************************************************************************
	 *  getters and setters                                                      *
	 ****************************************************************************/

	/** get the host.
	 * @return gets the host
	 */
	String getHost();

	/** set the host.
	 * @param newHostValue set the new host
	 * @throws CompoundException if a problem occurs
	 */
	void setHost(String newHostValue) throws CompoundException;

	/** get the port.
	 * @return gets the port
	 */
	int getPort();

	/** set the port.
	 * @param newPortValue setNewPort Value
	 * @throws CompoundException if a problem occurs
	 */
	void setPort(int newPortValue) throws CompoundException;

	/** get the processName.
	 * @return gets the process name
	 */
	String getProcessName();

	/** set the processName.
	 * @param newProcessName - sets the newProcessName
	 * @throws CompoundException if a problem occurs
	 */
	void setProcessName(String newProcessName) throws CompoundException;

	/** get the bean connected flag; equivalent to getBeanConnected().
	 * @return gets the connected flag
	 */
	boolean isBeanConnected();

	/** get the bean connected flag; equivalent to isBeanConnected().
	 * @return gets the connected flag
	 */
	boolean getBeanConnected();

	/** Gets the connection polling interval in milliseconds.
	 * @return - the number of milliseconds between checks of connection
	 * status.
	 */
	int getConnectionPollingInterval();

	/** Sets the connection polling interval.
	 * @param milliseconds - number of milliseconds between checks of connection
	 * status.
	 */
	void setConnectionPollingInterval(int milliseconds);

	/** Remove the specified listener.
	 * @param listener to remove
	 * */
	void removePropertyChangeListener(PropertyChangeListener listener);

	/** Remove the specified listener from the named property.
	 * @param propertyName name of property to remove the listener from
	 * @param listener to remove
	 * */
	void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

	/** Add the specified listener, to be notified of changes to any property of this bean.
	 * @param listener to add
	 * */
	void addPropertyChangeListener(PropertyChangeListener listener);

	/** Add the specified listener to the named property.
	 * @param propertyName name of property to add the listener to
	 * @param listener to add
	 * */
	void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

}
