package com.raldemex.event.parser;

import com.raldemex.event.Event;
import com.raldemex.util.Substring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A parser for events. One per app or component, providing central storage of
 * user defined types.
 */
public class EventParser {
	/**
	 * The map is synchronized so the shared default parser can be read and registered into from
	 * several threads; a later registration under an existing name replaces the earlier one.
	 */
	private final Map<String,FieldType<?>> registerTypes = Collections.synchronizedMap(new HashMap<String,FieldType<?>>());


	/**
	 * Creates a parser with all default field types registered
	 * 
	 * @param types types to register with the parser, if any
	 */
	public EventParser(EventType... types) {
		// The built-in types are put in directly rather than through registerType, so they are
		// never handed this parser through setEventParser.
		registerTypes.put(FieldTypes.STRING.getName(), FieldTypes.STRING);
		registerTypes.put(FieldTypes.INTEGER.getName(), FieldTypes.INTEGER);
		registerTypes.put(FieldTypes.FLOAT.getName(), FieldTypes.FLOAT);		
		registerTypes.put(FieldTypes.BOOLEAN.getName(), FieldTypes.BOOLEAN);
		registerTypes.put(FieldTypes.LOCATION.getName(), FieldTypes.LOCATION);
		registerTypes.put(FieldTypes.DECIMAL.getName(), FieldTypes.DECIMAL);
		registerTypes.put(ContextFieldType.TYPE.getName(),
				ContextFieldType.TYPE);
		registerTypes.put(ChannelFieldType.TYPE.getName(),
				ChannelFieldType.TYPE);
		registerTypes.put(ListenerFieldType.TYPE.getName(),
				ListenerFieldType.TYPE);
		// User types are registered after the built-ins, so a type with the same name as a
		// built-in replaces it.
		for (EventType t : types) {
			registerEventType(t);
		}
	}
	
	/**
	 * Static instance of EventParser for backwards compatibility.
	 */
	private static final EventParser staticThreadSafeParser = new EventParser();

	@Deprecated
	public static EventParser getDefaultParser() {
		return staticThreadSafeParser;
	}

	/**
	 * Register a specific event type with the parser.
	 * 
	 * @param type
	 *            The type to register with the parser
	 */
	public void registerEventType(EventType type) {
		registerType(type);
	}
	

	/**
	 * Retrieve a type associated with the given name.
	 * 
	 * @param name
	 *            The name of the type to look up.
	 * @return The type or null if not found
	 */
	public FieldType<?> getType(String name) {
		return this.registerTypes.get(name);
	}


	/**
	 * Register an event field type with the parser. Note that you may only register one type with any given name
	 * <p>
	 * Registration allows you to parse and format this type, including nested
	 * inside other types.
	 * 
	 * @param fieldType the {@link FieldType} to register.
	 */
	public void registerType(FieldType<?> fieldType) {		
		// The parser is attached before the type goes into the map; the empty set is a fresh
		// visited set for each registration.
		fieldType.setEventParser(this,new HashSet<FieldType<?>>());
		this.registerTypes.put(fieldType.getName(), fieldType);
	}

	/**
	 * Deregister the given EventType.
	 * 
	 * @param type The EventType object to remove registration of.
	 */
	public void deregisterEventType(EventType type) {
		// Removal is by name, so any type registered under that name is removed, even one that is
		// not the object passed in.
		if (type instanceof EventType) {
			registerTypes.remove(type.getName());
		}
	}

	/**
	 * Returns the event type specified by the name, created using the EventType
	 * constructor.
	 * 
	 * @param name
	 *            name of the event type that the parser returns
	 * @return EventType corresponding to the name. null if not found
	 */
	public EventType getEventType(String name) {
		FieldType<?> evtType = registerTypes.get(name);
		// A name bound to a plain field type such as "string" gives null here, not that field
		// type.
		if(evtType instanceof EventType) return ((EventType)evtType);
		return (EventType)null;
	}

	/**
	 * Parser implementation. Parses a string and returns the parsed Event
	 * object.
	 * 
	 * @param eventString
	 *            The string to be parsed
	 * @return The {@link Event} object. The parsed event.
	 * @throws ParserRuntimeException
	 *             if the parsing fails for some reason.
	 */
	public Event parse(String eventString) throws ParserRuntimeException {
		Substring trimmedEventString = new Substring(eventString).trim();
				
		// Only the closing parenthesis is checked here; a string without "(" gives a null type
		// name, and the lookup below then reports it as unknown.
		if (!trimmedEventString.endsWith(")")) throw new ParserRuntimeException("EventParser.parse() : \""
				+ eventString + "\" is not a valid event string.");
		String typeName = getTypeName(trimmedEventString);
		EventType type = getEventType(typeName);
		if (type == null)
			throw new ParserRuntimeException("EventParser.parse() : The EventType \""
					+ typeName + "\" is not a known type in this parser.");

		// Parsing starts from the trimmed text with a fresh, empty list for each call.
		return type.parse(trimmedEventString, new ArrayList<Field<?>>());
	}

	/**
	 * Gets the type name section of an event format string.
	 * 
	 * @param eventString
	 *            The whole event string in format "typename(fieldlist)"
	 * @return The type name section on the string, or null if it is malformed
	 */
	public static String getTypeName(String eventString) {
		if (eventString != null) {
			int pos = eventString.indexOf("(");
			if (pos != -1) {
				// Everything before the first "(" is the name, so "a.B ( x )" gives "a.B".
				return eventString.substring(0, pos).trim();
			}
		}
		return null;
	}

	/**
	 * @exclude
	 * 
	 * Function to get the event type name.
	 */
	protected static String getTypeName(Substring eventString) {
		if (eventString != null) {
			int pos = eventString.indexOf("(");
			if (pos != -1) {
				return eventString.substring(0, pos).trim().toString();
			}
		}
		return null;
	}


	/**
	 * @exclude
	 * 
	 * internal method only - do not use.
	 */	
	void internalRegisterType(FieldType<?> type) {
		this.registerTypes.put(type.getName(), type);
	}	
}
