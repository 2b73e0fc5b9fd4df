package com.galletro.el.mapping.context;

/**
 * Name and expression text of a group context, without the evaluated value.
 */
public interface GroupContextInfo {

	/**
	 * 
	 * @return Group Name, which is used as the key of the group context
	 * stored in the GroupContextMap.
	 */
	public String getName();
	
	/**
	 * 
	 * @return Is the expression of the group context as a string.
	 */
	public String getExpressionString();
}
