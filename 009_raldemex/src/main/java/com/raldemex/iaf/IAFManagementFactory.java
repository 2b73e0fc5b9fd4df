package com.raldemex.iaf;

import com.raldemex.net.ConnectionConstants;
import com.raldemex.util.Logger;

import java.lang.reflect.Constructor;

/**
 * Use to create an instance of an object that implements the IAFManagement interface.
 */
public class IAFManagementFactory implements ConnectionConstants {
	
	private IAFManagementFactory(){}
		
	protected static final Logger s_logger = Logger.getLogger(IAFManagementFactory.class);
	
	protected static Constructor<? extends IAFManagement> s_corba_constructor;

	
	/**
	 * Connects to the adapter on the specified host/port.
	 * @param host The host name or IP address of the machine adapter is listening on.
	 * @param port The port number that the adapter is listening on.
	 * @return The IAFManagement instance.
	 * @throws IAFManagementException
	 */
	public static IAFManagement connectToAdapter(String host, int port) throws IAFManagementException {
		return connectToAdapter(host, port, null);
	}

	/**
	 * Connects to the adapter on the specified host/port using the specified args.
	 * @param host The host name or IP address of the machine adapter is listening on.
	 * @param port The port number that the adapter is listening on.
	 * @param args Additional arguments passed to the management implementation.
	 * @return The IAFManagement instance.
	 * @throws IAFManagementException
	 */
	public static IAFManagement connectToAdapter(String host, int port, String[] args) throws IAFManagementException {
		IAFManagement manager = null;
		try {
			// The constructor is looked up only once and cached; the class lock keeps two first
			// callers from racing on the lookup, while newInstance runs outside the lock so
			// connections can be made concurrently.
			synchronized(IAFManagementFactory.class) {
				if (s_corba_constructor == null) {
					// Loaded by name at run time so this package compiles without a direct
					// reference to the implementation; a missing class surfaces as a wrapped
					// IAFManagementException.
					Class<? extends IAFManagement> managerClass = (Class<? extends IAFManagement>) Class.forName("com.raldemex.iaf.corba.IAFManagementImplementation");
					// The implementation must offer a public constructor taking exactly (String,
					// Integer, String[]); a primitive int parameter would not match this lookup.
					s_corba_constructor = managerClass.getConstructor(String.class, Integer.class, String[].class);
				}
			}
			// The port is boxed because the reflected constructor declares Integer; a null args
			// array is passed through unchanged.
			manager = s_corba_constructor.newInstance(host, new Integer(port), args);
		} catch (Exception t) {
			s_logger.warn("IAFManagementFactory.connectToAdapter() - "+ "Failed to create an instance of IAFManagementImplementation - see wrapped Exception.");
			throw new IAFManagementException("IAFManagementFactory.connectToAdapter() - "+ "Failed to create an instance of IAFManagementImplementation - see wrapped Exception.", t);
		}
		// Return an instance of the interface
		return manager;
	}
}
