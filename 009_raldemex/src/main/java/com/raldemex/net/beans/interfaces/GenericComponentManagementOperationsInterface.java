package com.raldemex.net.beans.interfaces;

import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;

/** Interface for JavaBeans wrapping a generic component management connection.
 */
public interface GenericComponentManagementOperationsInterface extends PingClientInterface
{
	/** Whether the generic component management interface is available.
	 * @return true if it is available
	 */
	boolean isGenericComponentManagementAvailable();

	/** Carries out a deep ping on the server.  Deep ping ensures that the connection is really alive, and is 
	 * responding to requests.
	 * @return true if this interface is (still) available
	 * @throws GenericComponentManagementException if the deep ping fails
	 */
	boolean deepPing() throws GenericComponentManagementException;

	/** Get the process ID (PID) of the server.
	 * @return the PID of the server
	 * @throws GenericComponentManagementException if the request fails
	 */
	long getPID() throws GenericComponentManagementException;

	/** Shut down the server, using the specified reason as the exit message.
	 * @param reason for shutting down the engine
	 * @throws GenericComponentManagementException if the request fails
	 */
	void shutdown(String reason) throws GenericComponentManagementException;
		

	/* ***************************************************************************
	 *                            Component information                          *
	 * ***************************************************************************/

	/** Returns the (user-friendly) name of the engine instance.
	 * @return the name of the component
	 * @throws GenericComponentManagementException if the request fails
	 */
	String getName() throws GenericComponentManagementException;

	/** Returns the component's type (e.g. 'engine').
	 * @return the component type
	 * @throws GenericComponentManagementException if the request fails
	 */
	String getType() throws GenericComponentManagementException;

	/** Get up-time in seconds.
	 * @return uptime in seconds
	 * @throws GenericComponentManagementException if the request fails
	 */
	int getUptime() throws GenericComponentManagementException;

	/** Virtual memory used by the component.
	 * @return the value in megabytes
	 * @throws GenericComponentManagementException if the request fails
	 */
	float getVMemory() throws GenericComponentManagementException;

	/** Physical memory used by the component.
	 * @return the value in megabytes
	 * @throws GenericComponentManagementException if the request fails
	 */
	float getPMemory() throws GenericComponentManagementException;

	/** Get the component's numeric physical ID.
	 * @return the physical ID
	 * @throws GenericComponentManagementException if the request fails
	 */
	long getPhysicalId() throws GenericComponentManagementException;

	/** Get the component's numeric logical ID.
	 * @return the logical ID
	 * @throws GenericComponentManagementException if the request fails
	 */
	long getLogicalId() throws GenericComponentManagementException;

	/** Get the component's log level.
	 * 
	 * @return the log level according to the GenericComponentManagement definitions.
	 * @throws GenericComponentManagementException if the request fails
	 */
	GenericComponentManagement.GenericComponentLogLevel getLogLevel() throws GenericComponentManagementException;

	/** Set the component's log level.
	 * 
	 * @param logLevel - one of the GenericComponentLogLevel level constants
	 * @throws GenericComponentManagementException if the request fails
	 */
	void setLogLevel(GenericComponentManagement.GenericComponentLogLevel logLevel) throws GenericComponentManagementException;


	/* ***************************************************************************
	 *                               Miscellaneous                               *
	 * ***************************************************************************/

	/** Returns the version number of the component.
	 * @return the version
	 * @throws GenericComponentManagementException if the request fails
	 */
	String getComponentVersion() throws GenericComponentManagementException;

	/** Returns the version number of the core software.
	 * @return the version of the overall product
	 * @throws GenericComponentManagementException if the request fails
	 */
	String getProductVersion() throws GenericComponentManagementException;

	/** Returns the build version of the core RALDEMEX software.
	 * @return the build number of the engine (say)
	 * @throws GenericComponentManagementException if the request fails
	 */
	String getBuildNumber() throws GenericComponentManagementException;

	/** Returns the core RALDEMEX software build platform.
	 * @return the platform (OS-architecture) of the server build
	 * @throws GenericComponentManagementException if the request fails
	 */
	String getBuildPlatform() throws GenericComponentManagementException;

	/** Returns the hostname.
	 * @return the name of the machine on which the server process is running
	 * @throws GenericComponentManagementException if the request fails
	 */
	String getHostname() throws GenericComponentManagementException;

	/** Returns the name of the user running the server process.
	 * @return the user name
	 * @throws GenericComponentManagementException if the request fails
	 */
	String getUsername() throws GenericComponentManagementException;

	/** Returns the current directory of the server process.
	 * @return the current directory
	 * @throws GenericComponentManagementException if the request fails
	 */
	String getCurrentDirectory() throws GenericComponentManagementException;

	/** Get the port number of the associated remote Raldemex component.
	 * 
	 * @return the remote port number
	 * @throws GenericComponentManagementException if the request fails
	 */
	public int getRemotePort() throws GenericComponentManagementException;

	
	/* ***************************************************************************
	 *                      Generic request and information methods              *
	 * ***************************************************************************/

	/** Send an arbitrary data request to the server.
	 * @param request to send (note this must be a valid request string relevant to the server)
	 * @param arguments additional arguments to the request
	 * @return the response from the server
	 * @throws GenericComponentManagementException if the request fails
	 */
	String doRequest(String request, String[] arguments) throws GenericComponentManagementException;

	/** Get information value from GenericComponentManagement about the attribute.
	 * @param attribute to get information for
	 * @return the GenericComponentInfo for this attribute
	 * @throws GenericComponentManagementException if the request fails
	 */
	GenericComponentManagement.GenericComponentInfo getInfo(String attribute) throws GenericComponentManagementException;



}
