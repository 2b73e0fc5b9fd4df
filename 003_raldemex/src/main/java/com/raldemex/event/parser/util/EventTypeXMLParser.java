/*
 * Turns a fragment of event XML into EventDefinition objects with XStream, then drops definitions
 * whose members have a type in the shared ignored set, either directly or through referenced
 * events or nested sequence and dictionary items. The constructor does all the work: it merges
 * extra ignored types into the static set, parses, then filters, so getEventDefs and getEventDef
 * only read the finished list. Event references are resolved by package and name through
 * getEventDef. The recursive checks share a removal list and a checked list, so each definition is
 * examined at most once even when events refer to each other.
 */
package com.raldemex.event.parser.util;

import com.raldemex.event.parser.ParserRuntimeException;
import com.raldemex.util.Logger;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parses event type XML into a list of event definitions, dropping the events
 * whose members use one of the ignored types.
 */
public class EventTypeXMLParser {

    private static final Logger logger = Logger.getLogger(EventTypeXMLParser.class);

    private String eventTypeXML;

    /**
     * Set once by parseXML in the constructor and then pruned in place; stays null only if XStream
     * returned null, which every lookup below tolerates.
     */
    private List<EventDefinition> eventDefs;

    /**
     * Static, so types added through one constructor's ignoreList remain ignored for every
     * instance created afterwards in the same JVM.
     */
    private static Set<String> ignoredTypeSet = new HashSet<String>();
    static{
        String [] _ignoredTypeList = new String [] {
                "action",
                "context",
                "listener",
                "chunk",
                "stream",
                "Channel",
                "com.raldemex.Channel"
        };
        // Filled once at class load; a member whose type string matches one of these exactly
        // (case-sensitive) gets its event removed.
        for (String s: _ignoredTypeList) ignoredTypeSet.add(s);
    }

    /**
     * Note that this will throw a <code>ParserRuntimeException</code> on parsing error.
     */
    public EventTypeXMLParser(String eventTypeXML) throws ParserRuntimeException{
        // Passes an empty varargs array rather than null, so no extra types are added and the
        // location event is dropped.
        this(eventTypeXML, false);
    }

    public EventTypeXMLParser(String eventTypeXML,boolean keepLocationEvent, String... ignoreList) {
        this.eventTypeXML = eventTypeXML;
        // Guards against a caller passing an explicit null array; an omitted varargs argument
        // arrives as an empty array instead.
        if (ignoreList != null) {
            for (String s: ignoreList) {
                ignoredTypeSet.add(s);
            }
        }
        // Parsing runs inside the constructor, so a malformed document fails construction with
        // ParserRuntimeException and no half-built parser escapes.
        parseXML(keepLocationEvent);
    }

    public List<EventDefinition> getEventDefs() {
        // Returns the internal list itself, so changes made by a caller are seen by later
        // getEventDef lookups.
        return eventDefs;
    }

    private void parseXML(boolean keepLocationEvent) throws ParserRuntimeException {
            XStream xstream = new XStream();
            // Default security plus the wildcard means XStream will only instantiate com.raldemex
            // types beyond its built-in allowances.
            XStream.setupDefaultSecurity(xstream);
            xstream.allowTypesByWildcard(new String[] {"com.raldemex.**"});

            xstream.alias("event", EventDefinition.class);
            xstream.alias("member", EventField.class);
            xstream.alias("key", FieldKey.class);
            xstream.alias("item", FieldItem.class);
            xstream.alias("parameter", EventFieldMetaData.class);
            xstream.alias("returns", EventFieldMetaData.class);

            // Maps the XML attribute "package" onto the Java field "pack".
            xstream.aliasAttribute("package", "pack");

            // The useAttributeFor calls make these values come from XML attributes such as <event
            // name="X" package="a.b"> rather than from child elements.
            xstream.useAttributeFor(EventDefinition.class, "name");
            xstream.useAttributeFor(EventDefinition.class, "pack");

            xstream.useAttributeFor(EventField.class, "name");
            xstream.useAttributeFor(EventField.class, "type");

            xstream.useAttributeFor(EventField.class, "eventName");
            xstream.useAttributeFor(EventField.class, "eventPackage");

            xstream.useAttributeFor(EventField.class, "wildcard");


            xstream.useAttributeFor(FieldKey.class, "type");
            xstream.useAttributeFor(FieldKey.class, "eventName");
            xstream.useAttributeFor(FieldKey.class, "eventPackage");

            xstream.useAttributeFor(FieldItem.class, "type");
            xstream.useAttributeFor(FieldItem.class, "eventName");
            xstream.useAttributeFor(FieldItem.class, "eventPackage");

            // Implicit collections let repeated child elements such as <member> go straight into
            // the list field with no wrapping element.
            xstream.addImplicitCollection(EventDefinition.class, "members");
            xstream.addImplicitCollection(EventField.class, "parameter", FieldItem.class);
            xstream.addImplicitCollection(FieldItem.class, "parameter", EventFieldMetaData.class);
            xstream.addImplicitCollection(EventFieldMetaData.class, "parameter", EventFieldMetaData.class);
            try {
                    // Wrapping in <list> lets a bare sequence of top-level <event> elements
                    // deserialize as one List.
                    eventDefs = (List<EventDefinition>) xstream.fromXML("<list>" + eventTypeXML + "</list>");
            } catch (Exception e) {
                // Any XStream failure, including a type outside the com.raldemex wildcard, surfaces
                // only as ParserRuntimeException.
                throw new ParserRuntimeException(e);
            }

            // Filtering must follow parsing because getEventDef resolves sub-event references
            // against the complete eventDefs list.
            removeIgnoredEvents(keepLocationEvent);

    }

    /**
     * A null or empty packageName matches only an event whose pack is also null or empty;
     * otherwise the packages must be equal. For example, ("", "Tick") finds an event with pack
     * null, but ("a", "Tick") does not.
     */
    private EventDefinition getEventDef(String packageName, String eventName) {
        if (eventDefs != null) {
            for (EventDefinition event: eventDefs) {
                if (event.name.equals(eventName)) {
                    if ((packageName == null || packageName.length() == 0)
                            && (event.pack == null || event.pack.length() == 0)) {
                        return event;
                    }
                    if (packageName != null && event.pack != null) {
                        if (packageName.equals(event.pack)) return event;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Splits a qualified name at its last dot: "com.x.Tick" looks up package "com.x" and name
     * "Tick", a name with no dot is looked up with no package, and a name ending in a dot such as
     * "com.x." returns null.
     */
    public EventDefinition getEventDef(String eventName) {
        if (eventName == null || eventName.length() <= 0)
            return null;
        String p = null;
        String e = null;
        int i = eventName.lastIndexOf('.');
        if (i == -1) { // no package
            return getEventDef(p, eventName);
        } else if (i < eventName.length()-1) {
            p = eventName.substring(0, i);
            e = eventName.substring(i+1, eventName.length());
            return getEventDef(p, e);
        }
        return null;
    }

    private void removeIgnoredEvents(boolean keepLocationEvent) {
        if (eventDefs == null) return;
        // Removals are collected and applied after the loop, because removing from eventDefs while
        // iterating over it would throw ConcurrentModificationException.
        List<EventDefinition> toBeRemovedList = new ArrayList<EventDefinition>();
        List<EventDefinition> checkedList = new ArrayList<EventDefinition>();
        // The unpackaged "location" event is marked as checked in advance, so its members are
        // never inspected and events that refer to it are not removed on its account.
        EventDefinition locationEvent = getEventDef(null, "location");
        if (locationEvent != null) {
            checkedList.add(locationEvent);
        }
        for (EventDefinition evt: eventDefs) {
            checkEvent(evt, toBeRemovedList, checkedList);
        }
        // The location event is dropped separately unless the caller asked to keep it.
        if(!keepLocationEvent && locationEvent != null) eventDefs.remove(locationEvent);
        eventDefs.removeAll(toBeRemovedList);
    }

    /**
     * Adds event to toBeRemovedList if any member is of an ignored type, or refers to an event,
     * sequence item or dictionary item that is itself removed. A null event (an unresolved
     * reference) is simply skipped.
     */
    private void checkEvent(EventDefinition event, List<EventDefinition> toBeRemovedList, List<EventDefinition> checkedList) {
        if (event == null) return;
        if (checkedList.contains(event)) return;
        // Marking the event before recursing stops cycles: if A refers to B and B refers back to
        // A, the inner check of A returns at once and A is judged only by its other members.
        checkedList.add(event);
        List<EventField> memberFields = event.members;
        if (memberFields != null) {
            for (EventField field: memberFields) {
                if (ignoredTypeSet.contains(field.type)) {
                    if (logger.debugEnabled()) logger.debug("EventContext.removeIgnoredEvents() - Removing evt = " +
                            (event.pack == null ? "<no package>" : event.pack)
                            + "." + event.name);
                    toBeRemovedList.add(event);
                    // One offending member is enough, so the remaining members are not examined.
                    return;
                } else if (field.type.equals("event")) {
                    // recursively process sub events
                    EventDefinition subEvt = getEventDef(field.eventPackage, field.eventName);
                    // The sub-event is checked first so that its verdict is already in
                    // toBeRemovedList; contains(null) is false, so an unresolved reference never
                    // removes the event.
                    checkEvent(subEvt, toBeRemovedList, checkedList);
                    if (toBeRemovedList.contains(subEvt)) {
                        if (logger.debugEnabled()) logger.debug("EventContext.removeIgnoredEvents() - Removing evt = " +
                                (event.pack == null ? "<no package>" : event.pack)
                                + "." + event.name + ", due to its member is an action event");
                        toBeRemovedList.add(event);
                        return;
                    }
                }
                else if (field.type.equals("dictionary") ||
                        field.type.equals("sequence")) {
                    FieldItem item = field.item;
                    // Only the item chain is inspected here, not dictionary keys.
                    if (isDictionaryOrSequenceToBeIgnored(item, toBeRemovedList, checkedList)) {
                        if (logger.debugEnabled()) logger.debug("EventContext.removeIgnoredEvents() - Removing evt = " +
                                (event.pack == null ? "<no package>" : event.pack)
                                + "." + event.name + ", due to its member's item field is an action event");
                        toBeRemovedList.add(event);
                    }
                }
            }
        }

    }

    /**
     * Walks down the nested item chain until it finds an event reference or an ignored type. For
     * example, sequence of sequence of action gives item.type "sequence", which is not ignored,
     * then item.item.type "action", which returns true.
     */
    private boolean isDictionaryOrSequenceToBeIgnored(FieldItem item,
             List<EventDefinition> toBeRemovedList,
            List<EventDefinition> checkedList) {
        if (item == null) return false;
        if (item.type.equals("event")) {
            String eventName = item.eventName;
            String eventPackage = item.eventPackage;
            EventDefinition subEvt = getEventDef(eventPackage, eventName);
            checkEvent(subEvt, toBeRemovedList, checkedList);
            if (toBeRemovedList.contains(subEvt)) return true;
        } else if (ignoredTypeSet.contains(item.type)) {
            return true;
        } else if (item.item != null){
            return isDictionaryOrSequenceToBeIgnored(item.item, toBeRemovedList, checkedList);
        }
         return false;

    }

    /**
     * Checks a dictionary's key and then its value item; each one can be an event reference, an
     * ignored type, or a further nested dictionary or sequence that is checked recursively.
     */
    private boolean isDictionaryToBeIgnored(FieldKey key, FieldItem item,
            List<EventDefinition> toBeRemovedList,
            List<EventDefinition> checkedList) {
        if (key == null && item == null) return false;
        if (key != null) {
            if (key.type.equals("event")) {
                String eventName = key.eventName;
                String eventPackage = key.eventPackage;
                EventDefinition subEvt = getEventDef(eventPackage, eventName);
                checkEvent(subEvt, toBeRemovedList, checkedList);
                if (toBeRemovedList.contains(subEvt)) return true;
            } else if (ignoredTypeSet.contains(key.type)) {
                return true;
            } if (key.type.equals("dictionary")){
                if (isDictionaryToBeIgnored(key.key, key.item, toBeRemovedList, checkedList))
                    return true;
            } else if (key.type.equals("sequence")) {
                if (isSequenceToBeIgnored(key.item, toBeRemovedList, checkedList))
                    return true;
            }
        }
        if (item != null) {
            if (item.type.equals("event")) {
                String eventName = item.eventName;
                String eventPackage = item.eventPackage;
                EventDefinition subEvt = getEventDef(eventPackage, eventName);
                checkEvent(subEvt, toBeRemovedList, checkedList);
                if (toBeRemovedList.contains(subEvt)) return true;
            } else if (ignoredTypeSet.contains(item.type)) {
                return true;
            } if (item.type.equals("dictionary")){
                if (isDictionaryToBeIgnored(item.key, item.item, toBeRemovedList, checkedList))
                    return true;
            } else if (item.type.equals("sequence")) {
                if (isSequenceToBeIgnored(item.item, toBeRemovedList, checkedList))
                    return true;
            }
        }
        return false;
    }

    /**
     * Sequence counterpart of isDictionaryToBeIgnored: checks the single element item, recursing
     * into nested dictionary keys and items or sequence items.
     */
    private boolean isSequenceToBeIgnored(FieldItem item,
            List<EventDefinition> toBeRemovedList,
            List<EventDefinition> checkedList) {
        if (item == null) return false;
        if (item.type.equals("event")) {
            String eventName = item.eventName;
            String eventPackage = item.eventPackage;
            EventDefinition subEvt = getEventDef(eventPackage, eventName);
            checkEvent(subEvt, toBeRemovedList, checkedList);
            if (toBeRemovedList.contains(subEvt)) return true;
        } else if (ignoredTypeSet.contains(item.type)) {
            return true;
        } if (item.type.equals("dictionary")){
            if (isDictionaryToBeIgnored(item.key, item.item, toBeRemovedList, checkedList))
                return true;
        } else if (item.type.equals("sequence")) {
            if (isSequenceToBeIgnored(item.item, toBeRemovedList, checkedList))
                return true;
        }
        return false;
    }


}
