package com.raldemex.correlator.corba;

import com.raldemex.engine.EngineInfo;
import com.raldemex.engine.NamedEventTypeInfo;
import com.raldemex.xml.stax.StaxList;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxNamedObject;
import com.raldemex.xml.stax.StaxProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * What an engine reported on GET /correlator/info: the event types it knows, listed as
 * &lt;list name="eventTypes"&gt; of &lt;prop name="eventType"&gt; holding fully qualified names.
 */
public class CorrelatorInfoImplementation implements EngineInfo
{
	private final NamedEventTypeInfo[] eventTypes;

	/**
	 * @throws XMLStreamException if the map has no eventTypes list
	 */
	public CorrelatorInfoImplementation(StaxMap map) throws XMLStreamException
	{
		List<NamedEventTypeInfo> types = new ArrayList<NamedEventTypeInfo>();
		StaxList list = map.getList("eventTypes");
		for (StaxNamedObject o : list) {
			// Only prop entries count; other entries in the list are skipped.
			if (o instanceof StaxProperty) {
				types.add(new EventTypeInfo(((StaxProperty) o).getValue()));
			}
		}
		// With no prop entries the array is empty, not null.
		eventTypes = types.toArray(new NamedEventTypeInfo[types.size()]);
	}

	public NamedEventTypeInfo[] getEventTypes()
	{
		// A copy, so callers cannot change the stored array.
		return eventTypes.clone();
	}

	/** An event type known by its fully qualified name. */
	private static class EventTypeInfo implements NamedEventTypeInfo
	{
		private final String fullyQualifiedName;

		EventTypeInfo(String fullyQualifiedName)
		{
			this.fullyQualifiedName = fullyQualifiedName;
		}

		public String getFullyQualifiedName()
		{
			return fullyQualifiedName;
		}

		/** The name after the last dot. */
		public String getName()
		{
			// lastIndexOf gives -1 when there is no dot, so the whole name is returned; "a.b.C"
			// gives "C".
			return fullyQualifiedName.substring(fullyQualifiedName.lastIndexOf('.') + 1);
		}

		@Override
		public String toString()
		{
			return fullyQualifiedName;
		}
	}
}
