package com.raldemex.engine;

/**
 * The text of a monitor script to inject into an engine.
 */
public class MonitorScript
{
	private final String text;

	public MonitorScript(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	@Override
	public String toString()
	{
		// Returns the whole script text, so logging this prints the script.
		return text;
	}
}
