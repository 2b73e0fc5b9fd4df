package com.raldemex.net.httpserver.management.impl;

import com.raldemex.net.interfaces.GenericComponentManagementException;

/** Trigger a graceful shutdown of the component. */ 
public interface ManagementShutdownImpl
{
	/** Trigger a graceful shutdown of the component. 
	 *
	 */
	void shutdown(String why) throws GenericComponentManagementException;
}
