package com.galletro.el.mapping.context;

/**
 * A named group context, with its expression, that also holds the evaluated context value.
 */
public interface GroupContext extends GroupContextInfo {
	
	/**
	 * 
	 * @return The object stored in the context.
	 * The value that is stored in the context is the target context node
	 * when used in a mapping rule (i.e. The mapping context node as retrieved
	 * from the source using the group context expression.
	 */
	public Object getContext();
}
