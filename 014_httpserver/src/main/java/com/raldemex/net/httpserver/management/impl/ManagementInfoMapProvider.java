package com.raldemex.net.httpserver.management.impl;

import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.net.internal.GenericComponentManagementClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Subclass of {@link ManagementInfoProvider} that just returns a Map, instead of needing to create a GenericComponentInfoTupleImpl for each entry.
 */
public abstract class ManagementInfoMapProvider implements ManagementInfoProvider
{
	@Override final public List<GenericComponentManagementClient.GenericComponentInfoTupleImpl> getInfo() throws GenericComponentManagementException
	{
		List<GenericComponentManagementClient.GenericComponentInfoTupleImpl> result = new ArrayList<GenericComponentManagementClient.GenericComponentInfoTupleImpl>();
		// getInfoMap is called once per request, so each request reflects the map's contents at
		// that moment.
		Map<String, String> infoMap = getInfoMap();
		// Keys are copied and sorted so output order does not depend on the map implementation;
		// duplicate keys cannot occur because they come from a key set.
		String[] keys = infoMap.keySet().toArray(new String[0]);
		Arrays.sort(keys);
		for (String k: keys)
			result.add(new GenericComponentManagementClient.GenericComponentInfoTupleImpl(k, infoMap.get(k)));
		return result;
	}

	/** This method returns info as a map of strings. Results will be returned in sorted key order. 
	 */
	public abstract Map<String, String> getInfoMap();
}
