package com.raldemex.net.beans.interfaces;

import com.raldemex.net.ConnectionConstants;
import com.raldemex.util.CompoundException;

import java.beans.PropertyChangeListener;

/**
 * BaseClientInterface is the base interface that Client Beans implement.
 */
public interface BaseClientInterface extends AutoCloseable
{
	/**
	 * The version string is fixed here, so every bean reports the same value whatever the server
	 * runs.
	 */
	public static final String VERSION = "10.7.2.2.394180";
	public static final String PRODUCTNAME = "Raldemex";
	public static final String COPYRIGHT = "Copyright (c) 2013-2021 Example Vendor, Sampletown, Exampleland and/or Example Vendor \nInc., Othertown, XX, and/or its subsidiaries and/or its affiliates and/or \ntheir licensors. \nUse, reproduction, transfer, publication or disclosure is prohibited except as \nspecifically provided for in your License Agreement with Example Vendor.";
	public static final String DEFAULT_HOST = "localhost";
	/**
	 * This takes its value from ConnectionConstants, so a change there moves the port every bean
	 * uses by default.
	 */
	public static final int DEFAULT_PORT = ConnectionConstants.DEFAULT_PORT;
	public static final String DEFAULT_PROCESS_NAME = "Java Client";
	/**
	 * This is read as milliseconds by convention; nothing in this interface enforces the unit or a
	 * lower bound.
	 */
	public static final int DEFAULT_CONNECTION_POLLING_INTERVAL = 500;

	//Property Names
	public static final String PROPERTY_HOST = "host";
	/**
	 * These names are the keys passed to property change listeners, so renaming one breaks
	 * listeners registered by that string.
	 */
	public static final String PROPERTY_PORT = "port";
	public static final String PROPERTY_PROCESS_NAME = "processName";
	public static final String PROPERTY_BEAN_CONNECTED = "beanConnected";
	public static final String PROPERTY_CONNECTION_POLLING_INTERVAL = "connectionPollingInterval";
	public static final String PROPERTY_VERBOSE = "verbose";

	// Public methods that all Client Beans must support

	public void connectNow() throws CompoundException;
	/**
	 * Both connection methods report failures as CompoundException rather than returning a status.
	 */
	public void disconnect() throws CompoundException;
	/**
	 * Used to release resources associated with this bean.
	 */
	@Override
	public void close();
	
	/**
	 * Used to release resources associated with this bean.
	 * 
	 * @deprecated please use {@link #close()} instead
	 */
	@Deprecated
	public void dispose();

	// Shared properties

	public String getHost();
	public void setHost(String host) throws CompoundException;
	public int getPort();
	public void setPort(int port) throws CompoundException;
	public String getProcessName();
	public void setProcessName(String processName)throws CompoundException;
	/**
	 * Both accessors exist so either bean naming convention finds the connected state; they must
	 * return the same value.
	 */
	public boolean isBeanConnected();
	public boolean getBeanConnected();
	public int getConnectionPollingInterval();
	public void setConnectionPollingInterval(int connectionPollingInterval);

	
	/**
	 * @param listener The listener to be removed. If the listener was not 
	 * previously registered, nothing happens. If the listener was registered
	 * for a specific property, nothing happens.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener);
	
	/**
	 * @param propertyName The name of the property listened for specific 
	 * changes to
	 * @param listener The listener to be removed. If the listener was not 
	 * previously registered for the specific property, nothing happens. 
	 */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
	
	/**
	 * 
	 * @param listener Listener registered for all property changes
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener);
	
	/**
	 * 
	 * @param propertyName Name of the property to listen for specific changes to
	 * @param listener Listener registered for specific property change
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
	
}
