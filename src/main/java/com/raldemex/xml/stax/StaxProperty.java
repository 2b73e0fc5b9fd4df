package com.raldemex.xml.stax;

/**
 * A &lt;prop name="..."&gt;value&lt;/prop&gt; element.
 */
public class StaxProperty extends StaxNamedObject
{
	/**
	 * The reader sets this from getElementText(), so an empty element gives "".
	 */
	private final String value;

	public StaxProperty(String name, String value)
	{
		super(name);
		this.value = value;
	}

	/** @return the text of the property ("" when empty) */
	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return getName()+"="+value;
	}
}
