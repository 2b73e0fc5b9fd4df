package com.raldemex.jmon.internal;

import com.raldemex.jmon.Event;
import com.raldemex.jmon.annotation.Wildcard;
import com.raldemex.util.Logger;
import com.raldemex.util.MonitorScriptUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Support methods for events.
 * 
 */
public class EventSupport {

	private static final Logger LOGGER = Logger.getLogger(EventSupport.class);
	/**
	 * Raw Class constants; getEventValue and initEventFields compare a field's declared type to
	 * CLASS_MAP by identity, so only fields declared exactly as java.util.Map get a HashMap
	 * default, never subtypes like HashMap or SortedMap.
	 */
	private static final Class CLASS_EVENT = com.raldemex.jmon.Event.class;
	private static final Class CLASS_MAP = java.util.Map.class;
	/**
	 * Used when joining nested field paths in null-field reports and log messages, e.g.
	 * "Order.items[2].price".
	 */
	private static final char SEPARATOR = '.';

	/**
	 * Utility class. Should never be instantiated.
	 *
	 */
	private EventSupport() {
		super();
	}

	/**
	 * Convert an Raldemex event name (EPL parser) to the event class name (Java
	 * dictionary file parser). Report any classes that are not in the
	 * application dictionary file (REJECT them).
	 *
	 * @param classLoader
	 * @param eventName
	 * @return work
	 * @see #convertClassToName(Class)
	 */
	private static String convertNameToClassName(
			JMonApplicationClassLoader classLoader, String eventName) {

		// Stays null when the loader has no ApplicationInfo, so callers must treat null as
		// "unknown event".
		String eventClassName = null;
		ApplicationInfo appInfo = null;

		// Get the matching ApplicationInfo for this class loader
		try {
			appInfo = ApplicationArchiveSupport
					.getApplicationInfo(classLoader);

			// get the corresponding fully qualified class name for this event
			// name pulled from the EPL
			eventClassName = appInfo.getEventClassName(eventName);

		} catch (JMonInternalException jmie) {
			LOGGER.warn("EventSupport.convertNameToClassName() - Could not get ApplicationInfo.  Returning null.");
		}

		// Whether (or not) we find an eventClassName, we'll attempt to return it here.  The caller is expected to check for null.
		return eventClassName;
	}

	/**
	 * Convert a Java class representing a JMon event into the event name
	 * expected in EPL. Return a null name for any classes that are not in the
	 * application dictionary file (REJECT them). Log any problems.
	 *
	 * @param eventClass
	 * @return work
	 * @see #convertNameToClassName(JMonApplicationClassLoader, String)
	 */
	public static String convertClassToName(Class eventClass) {
		return convertClassToName(eventClass, (JMonApplicationClassLoader) null);
	}

	/**
	 * Convert a Java class representing a JMon event into the event name
	 * expected in EPL. Return a null name for any classes that are not in the
	 * application dictionary file (REJECT them). Log any problems.
	 * <p>
	 * It is not necessary to supply {@code jmonAppClassloader} if
	 * the class was loaded by a JMonApplicationClassLoader.
	 * @param eventClass
	 * @param jmonAppClassloader
	 * @return work
	 * @see #convertNameToClassName(JMonApplicationClassLoader, String)
	 */
	public static String convertClassToName(Class eventClass,
			JMonApplicationClassLoader jmonAppClassloader) {
		// Null is the single failure result: wrong class loader, missing ApplicationInfo, or a
		// class absent from the dictionary all return it.
		String eventName = null;
		ApplicationInfo appInfo = null;

		try {
			// The explicit loader wins; the event class's own loader is consulted only when none
			// is passed.
			if (null == jmonAppClassloader) {
				// fall back to the class loader that loaded the event class
				ClassLoader cl = eventClass.getClassLoader();

				if (cl instanceof JMonApplicationClassLoader) {
					jmonAppClassloader = (JMonApplicationClassLoader) cl;
				} else {
					LOGGER.warn("EventSupport.convertClassToName() - " +
							"Event class was not loaded from a JMonApplicationClassLoader.  " +
							"Returning null. Class name: " + eventClass.getName());
					return null;
				}
			}
			
			// Get the matching ApplicationInfo for this class loader
			appInfo = ApplicationArchiveSupport
					.getApplicationInfo(jmonAppClassloader);

			// get the corresponding event type name (from EPL)
			eventName = appInfo.getEventName(eventClass.getName());
			
		} catch (JMonInternalException jmie) {
			LOGGER.warn("EventSupport.convertClassToName() - " +
					"Could not get ApplicationInfo.  Returning null.");
		}

		return eventName;
	}

	/**
	 * Prefix each '.'-separated segment of the string with a #.
	 *
	 * @param input
	 * @return work
	 */
	public static String hashify(String input) {
		StringBuffer sb = new StringBuffer();
		// split drops trailing empty strings, so "a.b." yields "#a.#b"; an empty input yields "#".
		String ss[] = input.split("\\.");
		for (int i = 0; i < ss.length;) {
			sb.append('#');
			sb.append(ss[i]);
			// The pre-increment advances the loop and stops the separator being appended after the
			// last segment, e.g. "a.b.c" becomes "#a.#b.#c".
			if (++i == ss.length)
				break;
			sb.append(SEPARATOR);
		}
		return sb.toString();
	}

	/**
	 * Create the definition of the class for the event. Adds the package
	 * statement if the class was not in the default package.
	 *
	 * @param event
	 * @return work
	 */
	public static synchronized String getEventDefinition(Event event, JMonApplicationClassLoader jmonAppClassloader) {
		StringBuffer txt = new StringBuffer();
		Class eventClass = event.getClass();
		String classFqName = eventClass.getName();
		// The EPL name comes from the application dictionary, not the Java class name, so package
		// and event names may differ from classFqName.
		String eventFqName = convertClassToName(eventClass, jmonAppClassloader);
		// A null eventFqName gives a null namespace and local name; the package line is then
		// omitted and hashify is called with null.
		String namespace = getNamespace(eventFqName);
		String eventName = getLocalName(eventFqName);

		LOGGER.debug("EventSupport.getEventDefinition() - Event type: "
				+ classFqName);

		if (namespace != null) {
			txt.append("package ");
			txt.append(hashify(namespace));
			txt.append(";\n");
		}

		txt.append("event ");
		// Can't use the full class name because the code might not be in a
		// module with the package name
		txt.append(hashify(eventName));
		txt.append(" {\n");

		// Stash the fields of the event class
		Field fields[] = ReflectionSupport.getNonStaticFields(eventClass);
		LOGGER
				.debug("EventSupport.getEventDefinition() - Number of fields discovered by reflection: "
						+ fields.length);
		Class fieldClass = null;
		Type fieldGenericType = null;
		String fieldName = null;
		int fieldAttrs[] = null;
		String typeString = null;

		// Process each of the non-static fields in the event class
		for (int f = 0; f < fields.length; f++) {

			// Get the field attributes
			fieldClass = fields[f].getType();
			fieldGenericType = fields[f].getGenericType();
			fieldName = fields[f].getName();

			// Add appropriate field modifier (just wildcard for now)
			txt.append("\t");

			// Check if the field is to be added as a wildcard
			if (fields[f].isAnnotationPresent(Wildcard.class)) {
				txt.append("wildcard ");
			} else {
				// Get the field modifiers (just wildcard for now)
				fieldAttrs = event.getFieldAttributes(fieldName);
				if (null != fieldAttrs) {
					for (int attr = 0; attr < fieldAttrs.length; attr++) {
						switch (fieldAttrs[attr]) {
						// Attribute code 0 is the only one recognised; other codes are logged at
						// debug level and skipped.
						case 0: { // wildcard attribute
							txt.append("wildcard ");
							break;
						}
						default: {
							if (LOGGER.debugEnabled() == true) {
								LOGGER
										.debug("EventSupport.getEventDefinition() - Unknown field attribute: "
												+ "Event Class: "
												+ classFqName
												+ " Field name: " + fieldName);
							}
						}
						}
					}
				}
			}

			// Add appropriate TSL type for the field
			try {
				typeString = ApplicationVerifier.verifySingleEventFieldType(
						eventClass, fieldName, fieldClass, fieldGenericType);
			} catch (ApplicationVerificationException ave) {
				typeString = null; // already null but being explicit for
				// clarity
				LOGGER
						.warn("EventSupport.getEventDefinition() - ApplicationVerificationException - "
								+ "Event type: " + classFqName + " Field name: "
								+ fieldName);
				LOGGER
						.warn("EventSupport.getEventDefinition() - Detail: "
								+ ave.getMessage());
				// A field whose type fails verification is left out of the definition entirely
				// rather than aborting the whole event.
				continue;
			}

			// A null type with no exception also drops the field, with a warning.
			if (null == typeString) {
				LOGGER
						.warn("EventSupport.getEventDefinition() - Unsupported field type - "
								+ "Event type: "
								+ classFqName
								+ " Field name: "
								+ fieldName);
			} else {
				txt.append(typeString);
				txt.append(" ");
				txt.append(hashify(fieldName));
				txt.append(";\n");
			}
		}
		txt.append("}\n");
		return txt.toString();
	}

	/**
	 * Returns the namespace on a fully qualified name or null if there is no
	 * namespace
	 *
	 * @param fullyQualifiedName --
	 *            initially a fully qualified event name (as returned by
	 *            Class.getName())
	 * @return the namespace portion of this name, with the separator excluded
	 */
	private static String getNamespace(String fullyQualifiedName) {
		String namespace = null;
		if (null != fullyQualifiedName) {
			int dot = fullyQualifiedName.lastIndexOf('.');
			// dot > 0 rather than >= 0, so a name starting with '.' is treated as having no
			// namespace.
			if (dot > 0) {
				// There is a name space
				namespace = fullyQualifiedName.substring(0, dot);
			}
		}
		return namespace;
	}

	/**
	 * Returns the local name from a fully qualified name
	 *
	 * @param fullyQualifiedName --
	 *            initially a fully qualified event name (as returned by
	 *            Class.getName())
	 * @return the local name portion i.e. the part after the last '.' or the
	 *         whole string if no '.'
	 */
	private static String getLocalName(String fullyQualifiedName) {
		String name = null;
		if (null != fullyQualifiedName) {
			int dot = fullyQualifiedName.lastIndexOf('.');
			// A trailing '.' keeps the whole string as the local name instead of returning an
			// empty one.
			if (dot < 0 || dot >= fullyQualifiedName.length() - 1) {
				name = fullyQualifiedName;
			} else {
				name = fullyQualifiedName.substring(dot + 1);
			}
		}
		return name;
	}

	/**
	 * Create the value of the event. Adds the event name and the string
	 * representation of the value of each field.
	 *
	 * @param event
	 * @return work
	 */
	public static synchronized String getEventValue(Event event) {
		StringBuffer txt = new StringBuffer();
		Class eventClass = event.getClass();

		// Add the tag
		txt.append(convertClassToName(eventClass));
		txt.append("(");

		// Stash the fields of the event class
		Field fields[] = ReflectionSupport.getNonStaticFields(eventClass);

		// Process each of the non-static fields in the event class
		Object val = null;
		Class type = null;
		for (int f = 0; f < fields.length; f++) {
			try {
				val = fields[f].get(event);
				// Null fields are rendered as an empty value of the declared type, so the output
				// always has one value per field in the same order as getEventDefinition.
				if (val != null) {
					txt.append(fieldValueToString(val));
				} else {
					// the field value is null..
					// so attempt to create a default instance based on the
					// field type
					type = fields[f].getType();
					Object defaultInstance;
					try {
						if (type.isArray()) {
							defaultInstance = java.lang.reflect.Array
									.newInstance(type.getComponentType(), 0);
						} else if (type == CLASS_MAP) {
							defaultInstance = new java.util.HashMap();
						} else {
							// Needs a public no-argument constructor; other types fail with
							// InstantiationException, which aborts the whole value as a
							// RuntimeException.
							defaultInstance = type.newInstance();
						}
						txt.append(fieldValueToString(defaultInstance));
					} catch (InstantiationException ie) {
						String msg = "EventSupport.getEventValue() - "
								+ "failed to create a default field value (instance) of type: "
								+ type.getName();
						LOGGER.warn(msg);
						throw new RuntimeException(msg);
					}
				}
			} catch (IllegalAccessException iae) {
				// This is a serious condition that is not expected.
				String msg = "EventSupport.getEventValue() - "
						+ "failed to get the field value for field "
						+ fields[f].getName();
				LOGGER.warn(msg);
				throw new RuntimeException(msg);
			}
			if (f != fields.length - 1) {
				txt.append(",");
			}
		}
		txt.append(")");
		return txt.toString();
	}

	/**
	 * Converts a field value object to a string representation.
	 *
	 * @param fieldValue
	 * @return A string that represents the field value.
	 */
	private static String fieldValueToString(Object fieldValue) {

		if (null == fieldValue) {
			// special case; return an empty string.
			return "";
		}

		// Process non-null values
		StringBuffer txt = new StringBuffer();

		// First, process any strings as a special case
		if (fieldValue instanceof String) {
			// The string is escaped as in event text, so quotes, backslashes, newlines and tabs
			// cannot end or break the value.
			txt.append("\"");
			txt.append(MonitorScriptUtils.getEscapedString((String) fieldValue));
			txt.append("\"");
		} else if (fieldValue.getClass().isArray()) {
			// now deal with array typed fields
			int len = java.lang.reflect.Array.getLength(fieldValue);
			txt.append("[");
			for (int i = 0; i < len; ++i) {
				Object fv = java.lang.reflect.Array.get(fieldValue, i);
				txt.append(fieldValueToString(fv));
				if (i != len - 1) {
					txt.append(",");
				}
			}
			txt.append("]");
		} else if (fieldValue instanceof java.util.Map) {
			// now deal with map typed fields
			java.util.Map dict = (java.util.Map) fieldValue;
			txt.append("{");
			// Entry order follows the map's iterator, so a HashMap can print the same content in
			// different orders.
			java.util.Iterator keys = dict.keySet().iterator();
			Object key = null;
			while (keys.hasNext()) {
				key = keys.next();
				txt.append(fieldValueToString(key));

				// the next representation for the value
				txt.append(":");
				// Each value is looked up again by key, one extra get per entry.
				txt.append(fieldValueToString(dict.get(key)));
				if (keys.hasNext()) {
					txt.append(",");
				}
			}
			txt.append("}");
		} else {
			// the default is the append the returned object -> so basic types
			// such as booleans and numbers are not processed.
			txt.append(fieldValue);
		}

		return txt.toString();
	}

	/**
	 * Created to return consistent hashcodes across systems
	 *
	 * @param event
	 * @return work
	 */
	public static int getEventHashCode(Event event) {
		int code = 0;
		if (null == event) {
			LOGGER.error("EventSupport.getEventHashCode() - something just called this method with null as the event.  Returning "
					+ code);
		} else {
			// Depends on the event's toString, so the hash is only as stable across systems as
			// that string.
			code = event.toString().hashCode();
		}
		return code;
	}

	/**
	 * Compares two Events to see if they are equal in class type and the values
	 * of their non-static data fields.
	 *
	 * @param e1
	 * @param e2
	 * @return work
	 */
	public static boolean equals(Event e1, Event e2) {
		boolean equal = true;

		// First, check to see if the two events ARE the very same event.
		if (e1 == e2)
			return true;

		// Check if only one is null
		if ((null == e1 && null != e2) || (null != e1 && null == e2))
			return false;

		// Compare the 'types' (fully qualified java class names).
		Class eventClass = e1.getClass();
		if (!eventClass.equals(e2.getClass()))
			return false;

		// Stash the fields of the event class (just the public fields)
		Field fields[] = eventClass.getFields();

		// Compare the non-static data fields of the events.

		Object val1 = null;
		Object val2 = null;
		String name = null;
		for (int f = 0; f < fields.length; f++) {
			if (ReflectionSupport.isNonStaticField(fields[f]) == false) {
				continue;
			}
			name = fields[f].getName();
			LOGGER.debug("EventSupport.equals() - comparing field: " + name);
			try {
				val1 = fields[f].get(e1);
				val2 = fields[f].get(e2);
			} catch (IllegalAccessException iae) {
				// This is a serious condition that is not expected.
				String msg = "EventSupport.equals() - failed to get the field value for field "
						+ name;
				LOGGER.warn(msg);
				equal = false;
				return equal;
			}

			// Check if only one is null
			if ((!((null == val1) && (null == val2)))
					&& ((null == val1) || (null == val2)))
				return false;

			// compare using equals for non-null objects
			if (val1 != null && !val1.equals(val2)) {
				return false;
			}
		}
		return equal;
	}

	/**
	 * Checks an event to ensure that all the non-primitive fields are set.
	 *
	 * @param event
	 * @return A string listing the null fields if there are any. Otherwise null is
	 *         returned
	 * @throws NullPointerException
	 *             if the event is null
	 */
	public static String checkNullFields(Event event) {
		String result = null;
		if (null == event) {
			String msg = "EventSupport.checkNullFields() - the supplied event is null.";
			LOGGER.warn(msg);
			throw new NullPointerException(msg);
		}

		List<String> nullFieldNames = checkNullFieldValue(event, event
				.getClass().getName());
		// Returns null rather than an empty list string when every field is set.
		if ((null != nullFieldNames) && (0 != nullFieldNames.size())) {
			result = java.util.Arrays.toString(nullFieldNames.toArray());

			LOGGER
					.debug("EventSupport.checkNullFields() - the supplied event contains null fields. Detail: "
							+ result);
		}
		return result;
	}

	/**
	 * Helper method that examines the fieldValue (associated with fieldName)
	 * and then recursively updates the list of null fields.
	 *
	 * @param fieldValue
	 * @param fieldName
	 * @return list of null fields.
	 */
	private static List<String> checkNullFieldValue(Object fieldValue,
			String fieldName) throws IllegalArgumentException {
		List<String> nullFieldNames = null;
		// Work list
		List<String> tempList = null;

		if (null == fieldValue) {
			// Special case: then initialise the list
			nullFieldNames = new java.util.LinkedList<String>();
			nullFieldNames.add(fieldName);
			return nullFieldNames;
		} else if (fieldValue instanceof Event) {
			// Process an event
			Event event = (Event) fieldValue;
			Field[] fields = event.getClass().getFields();
			Object nestedFieldValue = null;
			String nestedFieldName = null;
			for (int f = 0; f < fields.length; f++) {
				if (ReflectionSupport.isNonStaticField(fields[f])) {
					nestedFieldName = fields[f].getName();
					try {
						nestedFieldValue = fields[f].get(event);

						// Recursively check the nested field
						tempList = checkNullFieldValue(nestedFieldValue,
								fieldName + SEPARATOR + nestedFieldName);

						if (null != tempList) {
							// The first non-null sublist is reused as the accumulator and later
							// lists are appended to it.
							if (null == nullFieldNames) {
								nullFieldNames = tempList;
							} else {
								nullFieldNames.addAll(tempList);
							}
						}
					} catch (IllegalAccessException iae) {
						// This is a serious condition that is not expected.
						// This condition is logged but still allow the event to
						// be used.
						String msg = "EventSupport.checkNullFieldsInEvent() - "
								+ "failed to get the field value for field "
								+ fieldName + SEPARATOR + nestedFieldName;
						LOGGER.warn(msg);
					}
				}
			}
		} else if (fieldValue.getClass().isArray()) {
			// process an array type field
			int len = java.lang.reflect.Array.getLength(fieldValue);
			Object nestedFieldValue = null;
			for (int i = 0; i < len; ++i) {
				nestedFieldValue = java.lang.reflect.Array.get(fieldValue, i);

				tempList = checkNullFieldValue(nestedFieldValue, fieldName
						+ '[' + i + ']');

				if (null != tempList) {
					if (null == nullFieldNames) {
						nullFieldNames = tempList;
					} else {
						nullFieldNames.addAll(tempList);
					}
				}
			}
		} else if (fieldValue instanceof java.util.Map) {
			// now deal with map typed fields
			java.util.Map mapField = (java.util.Map) fieldValue;
			java.util.Iterator keyIter = mapField.keySet().iterator();

			// Process each key then get the value and process that
			Object key = null;
			Object value = null;
			while (keyIter.hasNext()) {
				key = keyIter.next();
				// Recursively check any nested fields
				tempList = checkNullFieldValue(key, fieldName + "{key=null}");

				if (null != tempList) {
					if (null == nullFieldNames) {
						nullFieldNames = tempList;
					} else {
						nullFieldNames.addAll(tempList);
					}
				}
				value = mapField.get(key);
				// Recursively check any nested fields (this will also check for
				// null
				// values)
				tempList = checkNullFieldValue(value, fieldName + "{key=" + key
						+ "}");
				if (null != tempList) {
					if (null == nullFieldNames) {
						nullFieldNames = tempList;
					} else {
						nullFieldNames.addAll(tempList);
					}
				}
			}
		} // else ignore the field (note the value is not null here.)

		// In the general case we do nothing and return null (which ends the
		// recursion).
		return nullFieldNames;
	}

	/**
	 * Thread-local varaible. true if we are in correlator initiated event construction.
	 */
	private static ThreadLocal<Boolean> correlatorEventConstruction = new ThreadLocal<Boolean>(); 
	
	/**
	 * Marks the start of a correlator initiated event construction on this thread
	 */
	private static void correlatorEventConstructionStarted() {
		correlatorEventConstruction.set(Boolean.TRUE);
	}
	
	/**
	 * Marks the end of a correlator initiated event construction on this thread
	 */
	private static void correlatorEventConstructionFinished() {
		correlatorEventConstruction.set(Boolean.FALSE);
	}

	/*
	 * Initialise all the public event fields that are not primitive, static
	 * or final and are still null with a default instance.
	 */
	public static void initEventFields (Event event) {

		if (null == event) {
			String msg = "EventSupport.initEventFields() - the supplied event is null.";
			LOGGER.warn(msg);
			throw new NullPointerException(msg);
		}

		// The correlator fills fields itself, so default instances here would be wasted work and
		// then overwritten.
		if (Boolean.TRUE.equals(correlatorEventConstruction.get())) {
			// the correlator is constructing this event itself; skip initialisation
			return;
		}

		String eventName = event.getClass().getName();

		// Only public fields, unlike getEventValue, which uses
		// ReflectionSupport.getNonStaticFields.
		Field[] fields = event.getClass().getFields(); 
		Class fieldType = null;
		String fieldName = null;
		for (int f = 0; f < fields.length; f++) {
			fieldName = fields[f].getName();
			fieldType = fields[f].getType();
			Object defaultInstance = null;

			// ignore any fields that are simple (primitive) values
			if (fieldType.isPrimitive()) {
				if (LOGGER.debugEnabled()) {
					LOGGER.debug("EventSupport.initEventFields() - Ignoring PRIMITIVE field: "
							+ eventName + SEPARATOR + fieldName);
				}
				continue;
			}

			int fieldModifiers = fields[f].getModifiers();
			if(Modifier.isStatic(fieldModifiers)) {
				if (LOGGER.debugEnabled()) {
					LOGGER.debug("EventSupport.initEventFields() - Ignoring STATIC field: "
							+ eventName + SEPARATOR + fieldName);
				}
				continue;
			}
			// Final fields are skipped because Field.set on them would fail.
			if(Modifier.isFinal(fieldModifiers)) {
				if (LOGGER.debugEnabled()) {
					LOGGER.debug("EventSupport.initEventFields() - Ignoring a FINAL field: "
							+ eventName + SEPARATOR + fieldName);
				}
				continue;
			}
			
			// if the field value is already set to an instance, then
			// re-loop
			Object fieldValue = null;
			try {
				fieldValue = fields[f].get(event);
				// Existing values are kept, so calling this twice is harmless.
				if (null != fieldValue) {
					// this field is already set to an instance. We leave it as-is. 
					continue;
				}
			} catch (Exception e) {
				// this is a serious condition
				String msg = "EventSupport.initEventFields() - Reflection failed while attempting to "
					+ "get the field " + eventName + SEPARATOR + fieldName
					+ ". Detail: " + e.getMessage(); 
				LOGGER.warn(msg);
				throw new RuntimeException(msg, e);
			}

			// Arrays default to length zero, Map to an empty HashMap, anything else to its
			// no-argument constructor.
			if (fieldType.isArray()) {
				defaultInstance = java.lang.reflect.Array.newInstance(fieldType
						.getComponentType(), 0);
				if (LOGGER.debugEnabled()) {
					LOGGER
							.debug("EventSupport.initEventFields() - Created new instance of "
									+ fieldType);
				}
			} else if (CLASS_MAP == fieldType) {
				defaultInstance = new java.util.HashMap();
				if (LOGGER.debugEnabled()) {
					LOGGER.debug("EventSupport.initEventFields() - Created new instance of "
							+ java.util.HashMap.class);
				}
			} else {
				// otherwise attempt to create an instance of the
				// specified type
				try {
					defaultInstance = fieldType.newInstance();
					if (LOGGER.debugEnabled()) {
						LOGGER.debug("EventSupport.initEventFields() - Created new instance of "
								+ fieldType);
					}
				} catch (Exception e) {
					// this is a serious condition
					String msg = "EventSupport.initEventFields() - failed to create "
							+ "new default instance of object for field " + eventName
							+ SEPARATOR + fieldName
							+ ". Detail: " + e.getMessage();
					LOGGER.warn(msg);
					throw new RuntimeException(msg, e);
				}
			}

			try {
				fields[f].set(event, defaultInstance);
				if (LOGGER.debugEnabled()) {
					LOGGER.debug("EventSupport.initEventFields() - Set field to new instance of "
							+ fieldType);
				}
			} catch (Exception e) {
				// this is a serious condition
				String msg = "EventSupport.initEventFields() - Reflection failed while attempting to "
					+ "set the field "
					+ eventName + SEPARATOR + fieldName
					+ ". Detail: " + e.getMessage(); 
				LOGGER.warn(msg);
				throw new RuntimeException(msg, e);
			}
		}
	}
	
	/**
	 * Sets the fieldValue of fieldName on event.
	 * 
	 * @param event
	 * @param fieldName
	 * @param fieldValue
	 * @throws RuntimeException if any reflection errors occur during field lookup and then setting the value
	 */
	public static void setFieldValue(Event event, String fieldName, Object fieldValue) {
		if (null==event || null==fieldName) {
			String msg = "EventSupport.setFieldValue() - the supplied event or fieldName parameter is null.";
			LOGGER.warn(msg);
			throw new NullPointerException(msg);
		}
		
		try {
		    Class eventClass = event.getClass();
		    // getField finds public fields only, including inherited ones; a non-public or missing
		    // name ends up as RuntimeException without the cause attached.
		    Field field = eventClass.getField(fieldName);
			field.set(event, fieldValue);
		} catch (Exception e) {
			String msg = "EventSupport.setFieldValue() - Reflection failed while attempting to "
	  						+ "set the field " + fieldName 
	  						+ " on an event of type " + event.getClass().getName();
			LOGGER.warn(msg);
			throw new RuntimeException(msg);
		}
	}
}
