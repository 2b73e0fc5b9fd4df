package com.raldemex.xml.stax;

/**
 * An item read from a plain-old-XML document: a &lt;prop&gt;, a &lt;map&gt; or a &lt;list&gt;
 * element, each carrying a name attribute.
 */
public abstract class StaxNamedObject
{
	/**
	 * Never null when built by StaxReaderHelper, which gives "" for a missing name attribute.
	 */
	private final String name;

	protected StaxNamedObject(String name)
	{
		this.name = name;
	}

	/** @return the value of the element's name attribute ("" when it had none) */
	public String getName()
	{
		return name;
	}
}
