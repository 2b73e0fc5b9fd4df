/*
 * Holds a group's name, context object and expression string, all set once by the constructor and
 * returned unchanged by the getters, since no setters exist.
 */
package com.galletro.el.mapping.context.impl;

import com.galletro.el.mapping.context.GroupContext;

public class GroupContextImpl implements GroupContext {
	
	/** The name. */
	private String name;

	/** The context. */
	private Object context;

	/** The expressionString */
	private String expressionString;
		
	/**
	 * No argument is checked, so any of them may be null.
	 */
	public GroupContextImpl(String name, Object context,
			String expressionString) {
		this.name = name;
		this.context = context;
		this.expressionString = expressionString;
	}

	@Override
	public String getName() {		
		return this.name;
	}

	@Override
	public Object getContext() {		
		return this.context;
	}

	@Override
	public String getExpressionString() {
		return this.expressionString;
	}

}
