package com.raldemex.xml.stax;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * A &lt;map name="..."&gt; element: named properties, maps and lists, kept in document order.
 */
public class StaxMap extends StaxNamedObject
{
	/**
	 * Properties, maps and lists share one list in document order, and lookups scan it in that
	 * order, so a repeated name resolves to its first match of the requested type.
	 */
	private final List<StaxNamedObject> items = new ArrayList<>();

	public StaxMap(String name)
	{
		super(name);
	}

	/** Appends an item; used while parsing. */
	void add(StaxNamedObject item)
	{
		items.add(item);
	}

	/**
	 * Matches on both type and name, so a property and a list may share a name without hiding each
	 * other. Returns null when nothing matches.
	 */
	private StaxNamedObject find(String name, Class<? extends StaxNamedObject> type)
	{
		for (StaxNamedObject o: items)
			if (type.isInstance(o) && name.equals(o.getName())) return o;
		return null;
	}

	/**
	 * @param name the property name
	 * @return the value of the first property with that name, or null if there is none
	 */
	public String getPropValue(String name)
	{
		StaxProperty p = (StaxProperty) find(name, StaxProperty.class);
		return p == null ? null : p.getValue();
	}

	/** @return the properties directly inside this map, in document order (the first of a repeated name wins) */
	public Map<String, String> getPropertyMap()
	{
		// The LinkedHashMap keeps document order and putIfAbsent keeps the first value of a
		// repeated name.
		Map<String, String> result = new LinkedHashMap<>();
		for (StaxNamedObject o: items)
			if (o instanceof StaxProperty) result.putIfAbsent(o.getName(), ((StaxProperty) o).getValue());
		return result;
	}

	/**
	 * @param name the list name
	 * @return the list with that name
	 * @throws XMLStreamException if there is none
	 */
	public StaxList getList(String name) throws XMLStreamException
	{
		return getList(name, true);
	}

	/**
	 * @param name the list name
	 * @param required whether a missing list is an error
	 * @return the list with that name; an empty list if there is none and it is not required
	 * @throws XMLStreamException if there is none and it is required
	 */
	public StaxList getList(String name, boolean required) throws XMLStreamException
	{
		StaxList l = (StaxList) find(name, StaxList.class);
		if (l != null) return l;
		if (required) throw new XMLStreamException("Missing list '"+name+"' in map '"+getName()+"'");
		// The empty list is new and is not added to this map, so adding to it changes nothing
		// here.
		return new StaxList(name);
	}

	/**
	 * @param name the map name
	 * @return the nested map with that name
	 * @throws XMLStreamException if there is none
	 */
	public StaxMap getMap(String name) throws XMLStreamException
	{
		StaxMap m = (StaxMap) find(name, StaxMap.class);
		if (m == null) throw new XMLStreamException("Missing map '"+name+"' in map '"+getName()+"'");
		return m;
	}

	@Override
	public String toString()
	{
		// Example: map "m" holding property a=1 prints "m[a=1]".
		return getName()+items;
	}
}
