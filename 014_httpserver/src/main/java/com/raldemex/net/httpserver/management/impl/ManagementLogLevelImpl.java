package com.raldemex.net.httpserver.management.impl;

import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;

/** Get and set the server logging level. 
 */
public interface ManagementLogLevelImpl
{
	/** @return the current server logging level */
	GenericComponentManagement.GenericComponentLogLevel getLogLevel() throws GenericComponentManagementException;

	/** Changes the server logging level. This can be useful when debugging process 
	 * issues and/or as a deployment option. Note that this option does not 
	 * persist between server restarts.
	 * 
	 * @param logLevel log level controlling what is logged
	 */
	void setLogLevel(GenericComponentManagement.GenericComponentLogLevel logLevel) throws GenericComponentManagementException;
}
