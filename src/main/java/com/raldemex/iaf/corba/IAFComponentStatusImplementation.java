package com.raldemex.iaf.corba;

import com.raldemex.iaf.IAFComponentStatus;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

/**
 * IAFComponentStatus implementation holding the name and status of one adapter component
 * (a transport, a codec, the mapper or the event layer), read from its status map.
 */
public class IAFComponentStatusImplementation implements IAFComponentStatus
{
	protected final String name;
	protected final String status;

	/**
	 * @param map the component's map: property "name" (the map's own name when absent) and property "status"
	 * @throws XMLStreamException if the map has no status
	 */
	public IAFComponentStatusImplementation(StaxMap map) throws XMLStreamException
	{
		String n = map.getPropValue("name");
		// A missing "name" property falls back to the map's own name. The status has no fallback.
		this.name = n != null ? n : map.getName();
		this.status = map.getPropValue("status");
		// Checked after name is set, so the message can name the component.
		if (status == null) throw new XMLStreamException("No status given for component '"+name+"'");
	}

	public String getName()
	{
		return name;
	}

	public String getStatus()
	{
		return status;
	}

	public String toString()
	{
		return name+": "+status;
	}
}
