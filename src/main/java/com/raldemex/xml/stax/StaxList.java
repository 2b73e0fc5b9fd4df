package com.raldemex.xml.stax;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.xml.stream.XMLStreamException;

/**
 * A &lt;list name="..."&gt; element: an ordered sequence of properties, maps and lists.
 */
public class StaxList extends StaxNamedObject implements Iterable<StaxNamedObject>
{
	private final List<StaxNamedObject> items = new ArrayList<>();

	public StaxList(String name)
	{
		super(name);
	}

	/** Appends an item; used while parsing. */
	void add(StaxNamedObject item)
	{
		// Package-private, so only code in this package fills the list.
		items.add(item);
	}

	/** @return the number of items in the list */
	public int size()
	{
		return items.size();
	}

	/**
	 * @param index position in the list
	 * @return the map at that position
	 * @throws XMLStreamException if the item there is not a map
	 */
	public StaxMap getMap(int index) throws XMLStreamException
	{
		// An index out of range throws IndexOutOfBoundsException, not XMLStreamException.
		StaxNamedObject o = items.get(index);
		if (!(o instanceof StaxMap)) throw new XMLStreamException("Expected a map at position "+index+" of list '"+getName()+"'");
		return (StaxMap) o;
	}

	/** @return an iterator over the items, in document order */
	public ListIterator<StaxNamedObject> getIterator()
	{
		// Iterates over the internal list, so set, add and remove through it change this list.
		return items.listIterator();
	}

	@Override
	public Iterator<StaxNamedObject> iterator()
	{
		return items.iterator();
	}

	@Override
	public String toString()
	{
		// For example, "items[a, b]" for a list named "items" with two entries.
		return getName()+items;
	}
}
