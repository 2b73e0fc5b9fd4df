package com.raldemex.net.httpserver.management.impl;

import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;

import java.util.List;

/** Get details of the currently open connections for this component. */
public interface ManagementConnectionImpl
{
	/** Find details of where this component is actively sending data.
	 */
	List<GenericComponentManagement.GenericComponentSender> getSenders() throws GenericComponentManagementException;

	/**Find details of where this component is actively receiving data.
	 */
	List<GenericComponentManagement.GenericComponentReceiver> getReceivers() throws GenericComponentManagementException;
}
