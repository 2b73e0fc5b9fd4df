package com.galletro.el.mapping.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores the group context name and corresponding group contexts as
 * a map. Provides methods to manipulate the group context map.
 */
public class GroupContextMap {

	/**
	 * Keyed by group name; adding a second context under the same name replaces the first.
	 */
	private Map<String,GroupContext> groupContextMap = new HashMap<String,GroupContext>();

	public GroupContextMap() {
	}
	
	public void addGroupContext(String name, GroupContext value) {
		groupContextMap.put(name, value);
	}
	
	/**
	 * Returns null when no context has been added under the name.
	 */
	public GroupContext getGroupContext(String name) {
		return groupContextMap.get(name);
	}
	
	public boolean isEmpty() {
		return groupContextMap.isEmpty();
	}
	
	/**
	 * Removes every entry, so the same map can be reused for the next mapping.
	 */
	public void clearMap() {
		groupContextMap.clear();
	}
}
