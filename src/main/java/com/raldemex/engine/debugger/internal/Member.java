package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.IMember;
import com.raldemex.engine.debugger.IValue;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxNamedObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * A variable, read from a map with props "name", "type", "value" and "initialized".
 */
class Member implements IMember
{
	private final String name;
	private final String typeName;
	private final Value value;
	private final boolean initialized;

	Member(StaxMap map)
	{
		this.name = map.getPropValue("name");
		this.typeName = map.getPropValue("type");
		this.value = new Value(map.getPropValue("value"));
		// Only "true", in any case, gives true; a missing or other value gives false.
		this.initialized = Boolean.parseBoolean(map.getPropValue("initialized"));
	}

	public String getName()
	{
		return name;
	}

	public String getTypeName()
	{
		return typeName;
	}

	public IValue getValue()
	{
		return value;
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * @return the members of the list "members" of the map (none if it has no such list)
	 */
	static IMember[] readMembers(StaxMap map)
	{
		List<IMember> members = new ArrayList<IMember>();
		try
		{
			// The false argument makes the list optional, so a map without "members" yields an
			// empty array.
			for (StaxNamedObject obj : map.getList("members", false))
			{
				// Entries that are not maps are skipped.
				if (obj instanceof StaxMap)
					members.add(new Member((StaxMap) obj));
			}
		}
		catch (XMLStreamException e)
		{
			// not reached: the list is optional
		}
		return members.toArray(new IMember[members.size()]);
	}
}
