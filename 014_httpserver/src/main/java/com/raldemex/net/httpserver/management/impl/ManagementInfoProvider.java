package com.raldemex.net.httpserver.management.impl;

import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.net.internal.GenericComponentManagementClient;

import java.util.List;

/** Provides the entries of an info category registered with {@link GenericComponentManagementServerImpl}. */
public interface ManagementInfoProvider
{
	/**
	 * Entries are returned in the order given; callers apply no sorting of their own.
	 */
	List<GenericComponentManagementClient.GenericComponentInfoTupleImpl> getInfo() throws GenericComponentManagementException;
}
