package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.IValue;

/**
 * The value of a variable, as the engine printed it.
 */
class Value implements IValue
{
	private final String text;

	Value(String text)
	{
		// Kept as given; the engine's text is not parsed or checked.
		this.text = text;
	}

	public String getValueString()
	{
		return text;
	}
}
