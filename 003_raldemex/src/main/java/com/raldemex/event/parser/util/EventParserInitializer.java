/*
 * Builds an EventParser from the event definitions that EventTypeXMLParser reads from an XML
 * string, turning each definition into an EventType and also keeping it in an insertion-ordered
 * map that is exposed read-only. A definition can refer to event types that are not registered
 * yet, so setupParser retries the pending definitions in passes until a pass makes no progress.
 * registerEventDefinition maps each member's type name to a field type, recursing through
 * getFieldType for sequence, dictionary, optional and event element types. Two private exceptions
 * tell a reference to a not-yet-registered event (retried on a later pass) apart from an unknown
 * type name (the definition is dropped with a warning).
 */
package com.raldemex.event.parser.util;

import com.raldemex.event.parser.AnyFieldType;
import com.raldemex.event.parser.BooleanFieldType;
import com.raldemex.event.parser.DecimalFieldType;
import com.raldemex.event.parser.DictionaryFieldType;
import com.raldemex.event.parser.EventParser;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.FieldType;
import com.raldemex.event.parser.FieldTypes;
import com.raldemex.event.parser.FloatFieldType;
import com.raldemex.event.parser.IntegerFieldType;
import com.raldemex.event.parser.LocationFieldType;
import com.raldemex.event.parser.SequenceFieldType;
import com.raldemex.event.parser.StringFieldType;
import com.raldemex.util.Logger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A class which holds an initialized EventParser. Typically used when the
 * EventParser is configured via user specified XML file.
 */
public class EventParserInitializer {
	private String eventTypeXML;
	private EventParser eventParser;
	private EventTypeXMLParser evtXmlParser;
	private static final Logger logger = Logger.getLogger(EventParserInitializer.class);
	
	public EventParserInitializer(String eventTypeXML,String ...ignoreList) {
		this.eventTypeXML = eventTypeXML;
		this.setupParser(ignoreList);
		// The map is wrapped only after setupParser has filled it; the field initializer for
		// registeredEventTypes runs before this constructor body, so the map already exists while
		// setupParser writes to it.
		this.registeredEventTypes = Collections.unmodifiableMap(this.registeredEventTypes);
	}
	
	/**
	 * Return's this instance's initialized EventParser object.
	 */
	public EventParser getParser(){
		return this.eventParser;
	}
	
	/**
	 * Return's this instance's XML Parser.
	 */
	public EventTypeXMLParser getXmlParser(){
		return this.evtXmlParser;
	}
	
	/**
	 * Return a Map of EventType's, keyed by their fully qualified names, which
	 * were registered with this instance's EventParser.
	 */
	public Map<String, EventType> getEventTypes() {
		return registeredEventTypes;
	}
	
	private Map<String, EventType> registeredEventTypes = new LinkedHashMap<String, EventType>();
	
	private void setupParser(String ...ignoreList) {
		this.evtXmlParser = new EventTypeXMLParser(this.eventTypeXML, true, ignoreList);
		List<EventDefinition> eventDefs = new LinkedList<EventDefinition>(evtXmlParser.getEventDefs());
		eventParser = new EventParser();
		
		// Counts definitions removed from the pending list, including those that return early from
		// registerEventDefinition without throwing.
		int i = 0;
		
		while (eventDefs != null && !eventDefs.isEmpty()) {
			int originalSizeOfEventDefs = eventDefs.size();
			// The pass iterates over a copy because removing from eventDefs while iterating it
			// directly would throw ConcurrentModificationException.
			List<EventDefinition> newEventDefinitions = new LinkedList<EventDefinition>(eventDefs);
			for (EventDefinition eventDefinition : newEventDefinitions) {
				try {
					registerEventDefinition(eventDefinition);
					eventDefs.remove(eventDefinition);
					i++;
				} catch (EventTypeNotFoundException e) {
					if (logger.debugEnabled()) {
						logger.debug("Event type not found: ", e);
					}
				}
			}
			// A pass with no removals means every remaining definition depends on a type that will
			// never appear, so another pass would loop forever. For example, if A references B and
			// B comes after A, pass one fails A and registers B, and pass two registers A. If A
			// references a missing C, pass two removes nothing and the loop stops here.
			if (originalSizeOfEventDefs == eventDefs.size()) {
				logger.warn("EventParserInitializer.setupParser() - Some events failed to parse and hence will be unavailable");
				break;
			}
		}
		// The location event type is removed only after all passes, so other definitions can still
		// resolve it while they are registered; registeredEventTypes is not changed here.
		EventType locationEventType = this.eventParser.getEventType("location");
		if (locationEventType != null) {
			this.eventParser.deregisterEventType(locationEventType);
		}
		
		EventDefinition locDef = this.evtXmlParser.getEventDef("location");
		if (locDef != null) {
			this.evtXmlParser.getEventDefs().remove(locDef);
		}
		
		logger.debug("Number of events registered with parser: " + i);
	}

	private void registerEventDefinition(EventDefinition eventDefinition)
			throws EventTypeNotFoundException {
		// Returning without an exception makes setupParser treat an already registered name as
		// done, so a duplicate name is not retried.
		if (this.eventParser.getEventType(eventDefinition.getFullyResolvedEventName()) != null) return;
		// re is passed to getFieldType so that a member can refer to its own event type before
		// that type is registered.
		EventType re = new EventType(eventDefinition.getFullyResolvedEventName());
		
		if( eventDefinition.members != null )
		{
			for(EventField member:eventDefinition.members)
			{
				try {
					Field<?> field = null;
		
					// Scalar names map to the shared singleton types. Composite names build their
					// element types from member.item and member.key through getFieldType, and
					// "event" uses the member's own package and name.
					if( member.type.equals("string"))
						field = StringFieldType.TYPE.newField(member.name);
					else if( member.type.equals("integer"))
						field = IntegerFieldType.TYPE.newField(member.name);
					else if( member.type.equals("float"))
						field = FloatFieldType.TYPE.newField(member.name);
					else if( member.type.equals("decimal"))
						field = DecimalFieldType.TYPE.newField(member.name);
					else if( member.type.equals("boolean"))
						field = BooleanFieldType.TYPE.newField(member.name);
					else if( member.type.equals("location"))
						field = LocationFieldType.TYPE.newField(member.name);
					else if( member.type.equals("sequence"))
						field = new Field<>(member.name,new SequenceFieldType<>(getFieldType(this.eventParser,re,member.item.type,member.item.eventPackage, member.item.eventName,member.item.key,member.item.item)));
					else if( member.type.equals("dictionary"))
						field = new Field<>(member.name,new DictionaryFieldType<>(getFieldType(this.eventParser,re,member.key.type,member.key.eventPackage, member.key.eventName,member.key.key,member.key.item),getFieldType(this.eventParser,re,member.item.type,member.item.eventPackage, member.item.eventName,member.item.key,member.item.item)));
					else if( member.type.equals("event"))
						field = new Field<>(member.name,getFieldType(this.eventParser,re,member.type,member.eventPackage, member.eventName,null,null));
					else if( member.type.equals("optional"))
						field = new Field<>(member.name,FieldTypes.optional(getFieldType(this.eventParser,re,member.item.type,member.item.eventPackage, member.item.eventName,member.item.key,member.item.item)));
					else if( member.type.equals("any"))
						field = new AnyFieldType().newField(member.name);
					else
					{
						// An unknown type name at the top level or nested inside item or key
						// abandons the whole definition.
						throw new UnknownMemberTypeException(eventDefinition.getFullyResolvedEventName() + " has a member of type '"+member.type+"' which is invalid; ignoring the event type");
					}
					re.addField(field);
				} catch (UnknownMemberTypeException e) {
					logger.warn(e.getMessage());
					// Returning normally, rather than throwing, lets setupParser remove the
					// definition so it is never retried. An EventTypeNotFoundException is not
					// caught here, so it propagates and the partly built re is discarded for this
					// pass.
					return;
				}
		
			}
		}
		
		// Registration happens only once every member has been added, so the parser never holds a
		// partly built type.
		this.eventParser.registerEventType(re);
		registeredEventTypes.put(re.getName(), re);
	}
	
	/**
	 * Recurses through nested item and key descriptions. For a sequence of dictionary from string
	 * to event X, it returns SequenceFieldType(DictionaryFieldType(STRING, X)). key and item are
	 * read only for the dictionary, sequence and optional cases.
	 */
	private static FieldType<?> getFieldType(EventParser parser,EventType re,String type,String eventPackage, String eventName,FieldKey key,FieldItem item) throws EventTypeNotFoundException, UnknownMemberTypeException {
		if( type.equals("string"))
			return StringFieldType.TYPE;
		else if( type.equals("integer"))
			return IntegerFieldType.TYPE;
		else if( type.equals("float"))
			return FloatFieldType.TYPE;
		else if( type.equals("decimal"))
			return DecimalFieldType.TYPE;
		else if( type.equals("boolean"))
			return BooleanFieldType.TYPE;
		else if( type.equals("location"))
			return LocationFieldType.TYPE;
		else if( type.equals("sequence"))
			return new SequenceFieldType<>(getFieldType(parser,re,item.type,item.eventPackage, item.eventName,item.key,item.item));
		else if( type.equals("dictionary"))
			return new DictionaryFieldType<>(getFieldType(parser,re,key.type,key.eventPackage, key.eventName,key.key,key.item),getFieldType(parser,re,item.type,item.eventPackage, item.eventName,item.key,item.item));
		else if( type.equals("optional"))
			return FieldTypes.optional(getFieldType(parser,re,item.type,item.eventPackage, item.eventName,item.key,item.item));
		else if( type.equals("event"))
		{
			// The name is built the same way as getFullyResolvedEventName: package "a.b" and name
			// "E" give "a.b.E", and an empty package gives "E".
			String fqName = null;
			if (eventPackage != null && eventPackage.length() != 0) {
				fqName = eventPackage + "." + eventName;
			} else {
				fqName = eventName;
			}
			EventType eventType = null;
			// A self-reference resolves to the type still being built, because it is not yet in
			// the parser.
			if (fqName.equals(re.getName())) {
				eventType = re;
			} else {
				eventType = parser.getEventType(fqName);
			}
			
			// Signals a dependency that may be registered on a later pass, not a permanent
			// failure.
			if (eventType == null) {
				throw new EventTypeNotFoundException(fqName);
			}
			return eventType;
		} else if (type.equals("any")) {
			return new AnyFieldType();
		}
		else
		{
			// throw an exception
			throw new UnknownMemberTypeException(re.getName() + " has a member of type '"+type+"' which is invalid; ignoring the event type");
		}
	}
	
	/**
	 * Thrown for a type name that matches no known kind; registerEventDefinition catches it and
	 * drops the definition.
	 */
	private static class UnknownMemberTypeException extends Exception {
		private static final long serialVersionUID = -5224294539055806971L;

		public UnknownMemberTypeException(String message) {
			super(message);
		}
	}
	
	/**
	 * Propagates to setupParser, which keeps the definition pending for the next pass.
	 */
	private static class EventTypeNotFoundException extends Exception {
		private static final long serialVersionUID = -6787459472555892048L;

		public EventTypeNotFoundException(String eventType) {
			super("Event type '" + eventType + "' not found");
		}
	}
	
}
