/*
 * Checks an application's descriptor data and classes before it is processed, and stops with
 * ApplicationVerificationException at the first problem found. The static verify entry builds a
 * verifier around one class loader and one ApplicationInfo. verifyApp then runs the checks in a
 * fixed order: descriptor name, class loading, no-arg constructors, Event subtype, Event field
 * types, indexed-field limit, Monitor subtype, then Monitor env-entry values. The classes map
 * filled during loading is the state the later checks share, so they depend on that order. The
 * static field-type methods recurse through arrays and Maps and build a type string for each
 * field, such as "sequence< integer >" or "dictionary< string, float >".
 */
package com.raldemex.jmon.internal;

import com.raldemex.jmon.Context;
import com.raldemex.jmon.Event;
import com.raldemex.jmon.Location;
import com.raldemex.jmon.Monitor;
import com.raldemex.jmon.annotation.Wildcard;
import com.raldemex.util.CompoundException;
import com.raldemex.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ApplicationVerifier {

    static final Logger LOGGER = Logger.getLogger(ApplicationVerifier.class);
    
    /**
     * Upper bound on the count computed in verifyEventClassesMaxFields; the check is strictly
     * greater-than, so a count of 32 passes and 33 fails.
     */
    static final int MAX_INDEXED_FIELDS = 32;

    /**
     * Used with isAssignableFrom, so Event itself and any subclass of it pass the subtype check
     * and the nested-event field branch.
     */
    static final Class CLASS_EVENT = com.raldemex.jmon.Event.class;

    /**
     * Used with isAssignableFrom, so any Map implementation type counts as a Map in the
     * non-generic checks; the parameterized path instead requires the raw type to be exactly Map.
     */
    static final Class CLASS_MAP = Map.class;

    /**
     * Used with isAssignableFrom, so a class that implements Monitor directly or through a
     * superclass passes.
     */
    static final Class CLASS_MONITOR = com.raldemex.jmon.Monitor.class;

    /**
     * Passed to getConstructor to look up the public constructor that takes no arguments.
     */
    static final Class[] EMPTY_CLASS_ARRAY = new Class [0];

    /**
     * Loader through which event, monitor and env-entry type classes are resolved by name; each
     * Event class must also have this loader as its defining loader.
     */
    JMonApplicationClassLoader classLoader;

    ApplicationInfo appInfo;

    /**
     * Maps each event and monitor class name from the descriptor to its loaded Class. Only
     * verifyClassesExist fills it, and every later class check reads and casts its values, so
     * those checks must run after it.
     */
    HashMap classes;

    HashMap defaultConstructors;

    /**
     * Package-private; the static verify method creates one verifier per call, so the classes map
     * starts empty each time.
     */
    ApplicationVerifier(JMonApplicationClassLoader classLoader,
                        ApplicationInfo appInfo) {
        this.classLoader = classLoader;
        this.appInfo = appInfo;

        classes = new HashMap();
    }

    /**
     * Returns normally only if every check in verifyApp passes; otherwise the first failure's
     * exception reaches the caller.
     */
    public static void verify(JMonApplicationClassLoader classLoader,
                              ApplicationInfo appInfo)
            throws ApplicationVerificationException {
        ApplicationVerifier verifier = new ApplicationVerifier(classLoader,
                                                               appInfo);
        verifier.verifyApp();
    }

    /**
     * Perform all supported static verification tests. If an exception is
     * thrown, the application is not valid and cannot be properly processed.
     * 
     * @throws ApplicationVerificationException -
     *                 The application did not pass verification.
     */
    void verifyApp() throws ApplicationVerificationException {
        LOGGER.debug("ApplicationVerifier.verifyApp() - Beginning verification...");
        
        try {
            // Order matters: verifyClassesExist fills the classes map that every later step reads,
            // and verifyEventClassesMaxFields instantiates each class and casts it to Event, which
            // relies on the constructor and subtype checks having passed first.
            verifyDeploymentDescriptor();
            verifyClassesExist();
            verifyDefaultConstructorsExist();

            verifyEventClassesExtendEvent();
            verifyEventFieldTypes();
            verifyEventClassesMaxFields();

            verifyMonitorClassesImplementMonitor();
            verifyMonitorEnvEntries();
        } catch (ApplicationVerificationException ave) {
            LOGGER.debug("ApplicationVerifier.verifyApp() - Verification FAILED.\n");
            throw ave;
        }
        LOGGER.debug("ApplicationVerifier.verifyApp() - Verification SUCCESSFUL.\n");
    }
    
    /**
     * Make sure that the information needed from the deployment descriptor
     * exists in a valid format (currently, a non-blank application name).
     * @throws ApplicationVerificationException
     */
    private void verifyDeploymentDescriptor() throws ApplicationVerificationException {
        LOGGER.debug("ApplicationVerifier.verifyDeploymentDescriptor() - Beginning verification...");
        
        // check application name
        String appName = appInfo.getName();
        
        // A null name and a whitespace-only name are both rejected; for example "   " trims to
        // length 0.
        if ( ( null == appName ) || ( 0 == appName.trim().length() ) ) {
            // A non-null name is quoted so that a whitespace-only value is visible in the log; a
            // null name prints as null.
            String msg = "ApplicationVerifier.verifyDeploymentDescriptor() - "
                + "Failed to find a valid ApplicationName specified in the "
                + "Application Deployment Descriptor.  Name: "
                + ( null == appName ? appName : "\"" + appName + "\"" );

            LOGGER.warn(msg);
            throw new ApplicationVerificationException(msg);
        }
        
        LOGGER.debug("ApplicationVerifier.verifyDeploymentDescriptor() - Verification successful.");

    }

    /**
     * Loads every event class and then every monitor class named in the descriptor, recording each
     * in the classes map, and stops at the first name that cannot be loaded or, for events, was
     * defined by another loader.
     */
    void verifyClassesExist() throws ApplicationVerificationException {
        LOGGER.debug("ApplicationVerifier.verifyClassesExist() - Beginning verification...");
        
        Class clazz = null;

        // Event names are processed before monitor names, so a bad event class is reported even
        // when a monitor name is also bad.
        String[] eventClassNames = appInfo.getEventClassNames();

        for (int i = 0; i < eventClassNames.length; i++) {
            try {
                clazz = classLoader.loadClass(eventClassNames[i]);
                // An Event class must be defined by this loader itself; a class that loads
                // successfully but is defined by a different loader is rejected.
                if (clazz.getClassLoader() != classLoader) {
                    String msg = "ApplicationVerifier.verifyClassesExist() - "
                        + "The class for an Event specified in the Application "
                        + "Deployment Descriptor was not loaded from the injected "
                        + "JMon Application jar file.  Class name: "
                        + eventClassNames[i];

                    LOGGER.warn(msg);
                    throw new ApplicationVerificationException(msg);
                }
                // Stored only after the loader check passes, so a rejected event class is never
                // put in the map.
                classes.put(eventClassNames[i], clazz);
            } catch (ClassNotFoundException cnfe) {
                String msg = "ApplicationVerifier.verifyClassesExist() - "
                    + "Failed to find the class for an Event specified in the "
                    + "Application Deployment Descriptor.  Class name: "
                    + eventClassNames[i];

                LOGGER.warn(msg);
                throw new ApplicationVerificationException(msg);
            }
        }

        String[] monitorClassNames = appInfo.getMonitorClassNames();

        for (int i = 0; i < monitorClassNames.length; i++) {
            try {
                clazz = classLoader.loadClass(monitorClassNames[i]);
                // Monitor classes are only loaded and stored; their defining loader is not
                // compared.
                classes.put(monitorClassNames[i], clazz);
            } catch (ClassNotFoundException cnfe) {
                String msg = "ApplicationVerifier.verifyClassesExist() - "
                        + "Failed to find the class for a Monitor specified in "
                        + "the Application Deployment Descriptor.  Class name: "
                        + monitorClassNames[i];

                LOGGER.warn(msg);
                throw new ApplicationVerificationException(msg);
            }
        }
        
        LOGGER.debug("ApplicationVerifier.verifyClassesExist() - Verification successful.");
    }

    /**
     * Looks up a public no-argument constructor for each event class and then each monitor class.
     * A failure gets one of two messages, depending on whether the class is a non-static nested
     * class.
     */
    void verifyDefaultConstructorsExist() throws ApplicationVerificationException {
        LOGGER.debug("ApplicationVerifier.verifyDefaultConstructorsExist() - Beginning verification...");
        
        Class clazz = null;

        String[] eventClassNames = appInfo.getEventClassNames();

        for (int i = 0; i < eventClassNames.length; i++) {
            try {
                // Relies on verifyClassesExist having already stored every name from the same
                // list; a name missing from the map would give a null here.
                clazz = (Class) classes.get(eventClassNames[i]);
                // getConstructor returns only public constructors, so a class whose no-arg
                // constructor is private or package-private also fails here.
                clazz.getConstructor(EMPTY_CLASS_ARRAY);
            } catch (NoSuchMethodException cnfe) {
                // if this is an inner class, then it must be a static inner
                // class to be an Event
                if ((null != clazz.getDeclaringClass())
                        && (!Modifier.isStatic(clazz.getModifiers()))) {

                    // A non-static inner class's constructors take the enclosing instance as a
                    // hidden first argument, so it never has a true no-arg constructor; it gets a
                    // more specific message than the general one.
                    String msg = "ApplicationVerifier.verifyDefaultConstructorsExist() - "
                            + "Inner classes can only be Events if they are "
                            + "static.  Class name: " + eventClassNames[i];

                    LOGGER.warn(msg);
                    throw new ApplicationVerificationException(msg);
                } else {
                    // Covers top-level and static nested classes that have no public no-arg
                    // constructor.
                    String msg = "ApplicationVerifier.verifyDefaultConstructorsExist() - "
                            + "Failed to find a default (no arg) constructor "
                            + "for an Event class specified in the Application "
                            + "Deployment Descriptor.  Class name: "
                            + eventClassNames[i];

                    LOGGER.warn(msg);
                    throw new ApplicationVerificationException(msg);
                }
            }
        }

        String[] monitorClassNames = appInfo.getMonitorClassNames();

        for (int i = 0; i < monitorClassNames.length; i++) {
            try {
                clazz = (Class) classes.get(monitorClassNames[i]);
                // Same public no-arg lookup as for events, applied to each Monitor class with the
                // same inner-class distinction.
                clazz.getConstructor(EMPTY_CLASS_ARRAY);
            } catch (NoSuchMethodException cnfe) {
                // if this is an inner class, then it must be a static inner
                // class to be a Monitor
                if ((null != clazz.getDeclaringClass())
                        && (!Modifier.isStatic(clazz.getModifiers()))) {

                    String msg = "ApplicationVerifier.verifyDefaultConstructorsExist() - "
                            + "Inner classes can only be Monitors if they are "
                            + "static.  Class name: " + monitorClassNames[i];

                    LOGGER.warn(msg);
                    throw new ApplicationVerificationException(msg);
                } else {
                    String msg = "ApplicationVerifier.verifyDefaultConstructorsExist() - "
                            + "Failed to find a default (no arg) constructor "
                            + "for a Monitor class specified in the Application "
                            + "Deployment Descriptor.  Class name: "
                            + monitorClassNames[i];

                    LOGGER.warn(msg);
                    throw new ApplicationVerificationException(msg);
                }
            }
        }
        
        LOGGER.debug("ApplicationVerifier.verifyDefaultConstructorsExist() - Verification successful.");
    }

    /**
     * Fails on the first listed event class that is neither Event nor a subclass of it.
     */
    void verifyEventClassesExtendEvent() throws ApplicationVerificationException {
        LOGGER.debug("ApplicationVerifier.verifyEventClassesExtendEvent() - Beginning verification...");
        
        Class clazz = null;

        String[] eventClassNames = appInfo.getEventClassNames();

        for (int i = 0; i < eventClassNames.length; i++) {
            clazz = (Class) classes.get(eventClassNames[i]);

            if (!CLASS_EVENT.isAssignableFrom(clazz)) {
                String msg = "ApplicationVerifier.verifyEventClassesExtendEvent() - "
                        + "The class for an Event specified in the Application "
                        + "Deployment Descriptor is not a subclass of "
                        + CLASS_EVENT.getName()
                        + ".  Class name: " + eventClassNames[i];

                LOGGER.warn(msg);
                throw new ApplicationVerificationException(msg);
            }
        }

        LOGGER.debug("ApplicationVerifier.verifyEventClassesExtendEvent() - Verification successful.");
    }

    /**
     * Fails on the first listed monitor class that cannot be assigned to Monitor.
     */
    void verifyMonitorClassesImplementMonitor() throws ApplicationVerificationException {
        LOGGER.debug("ApplicationVerifier.verifyMonitorClassesImplementMonitor() - Beginning verification...");
        
        Class clazz = null;

        String[] monitorClassNames = appInfo.getMonitorClassNames();

        for (int i = 0; i < monitorClassNames.length; i++) {
            clazz = (Class) classes.get(monitorClassNames[i]);

            if (!CLASS_MONITOR.isAssignableFrom(clazz)) {
                String msg = "ApplicationVerifier.verifyMonitorClassesImplementMonitor() - "
                    + "The class for a Monitor specified in the Application "
                    + "Deployment Descriptor does not implement interface "
                    + CLASS_MONITOR.getName() + ".  Class name: "
                    + monitorClassNames[i];

                LOGGER.warn(msg);
                throw new ApplicationVerificationException(msg);
            }
        }

        LOGGER.debug("ApplicationVerifier.verifyMonitorClassesImplementMonitor() - Verification successful.");
    }

    void verifyEventClassesMaxFields() throws ApplicationVerificationException {
        LOGGER.debug("ApplicationVerifier.verifyEventClassesMaxFields() - Beginning verification...");
        
        Class clazz = null;

        Field[] fields = null;
        
        int wildcardCount = 0;
        
        Event instance = null;
        
        int[] attributes = null;

        int nonIndexableFields = 0;
        
        int locationFields = 0;
        
        String[] eventClassNames = appInfo.getEventClassNames();

        for (int i = 0; i < eventClassNames.length; i++) {
            clazz = (Class) classes.get(eventClassNames[i]);

            // getFields returns public fields only, inherited ones included, so non-public fields
            // never affect the count.
            fields = clazz.getFields();
            // The counters are reset for each class so that each class is judged only on its own
            // fields.
            wildcardCount = 0;
            nonIndexableFields = 0;
            locationFields = 0;
            
            //find out how many fields have the wildcard attributes
            try {
                // An instance is needed because getFieldAttributes is an instance method; the cast
                // holds only because verifyEventClassesExtendEvent has already run.
                instance = (Event) clazz.newInstance();
                
                for (int f = 0; f < fields.length; f++) {
                    Class type = fields[f].getType();
                    // Type tests come before the annotation test, so a Location, Context, array,
                    // Event or Map field is never counted as a wildcard, even if it carries
                    // @Wildcard.
                    if (type == Location.class) {
                        locationFields++;
                    } else if (type == Context.class) {
                        nonIndexableFields++;
                    } else if ( type.isArray() 
                            || CLASS_EVENT.isAssignableFrom(type) 
                            || CLASS_MAP.isAssignableFrom(type) ) {
                        nonIndexableFields++;
                    } else if (fields[f].isAnnotationPresent(Wildcard.class)) {
                        wildcardCount++;
                    } else {
                        // Each entry equal to 0 in the returned array adds one to the wildcard
                        // count, so an array with two zeros adds two. A null result adds nothing,
                        // which leaves the field counted as indexed.
                        attributes = instance.getFieldAttributes(fields[f].getName());
                        
                        if (attributes != null) {
                            for (int a = 0; a < attributes.length; a++) {
                                if (attributes[a] == 0) {
                                    wildcardCount++;
                                }
                            }
                        }
                    }
                }
                
            } catch (InstantiationException ie) {
                String msg = "ApplicationVerifier.verifyEventClassesMaxFields() - "
                    + "Failed to create Event instance to perform verification."
                    + "  Class name: " + eventClassNames[i];
                LOGGER.warn(msg);
                throw new ApplicationVerificationException(msg);
            } catch (IllegalAccessException iae) {
                String msg = "ApplicationVerifier.verifyEventClassesMaxFields() - "
                    + "Failed to create Event instance to perform verification."
                    + "  Class name: " + eventClassNames[i];
                LOGGER.warn(msg);
                throw new ApplicationVerificationException(msg);
            }
            
            // Location fields are already part of fields.length and are added again here. Example:
            // 10 public fields with 2 Location, 1 Context, 1 int[] and 3 @Wildcard give 10 - 3 - 2
            // + 2 = 7.
            int indexedCount = fields.length - wildcardCount - nonIndexableFields + locationFields;

            LOGGER.debug("ApplicationVerifier.verifyEventClassesMaxFields() - "
                    + "Class name: " + eventClassNames[i] + "; "
                    + "Total reflected fields:   " + fields.length);

            LOGGER.debug("ApplicationVerifier.verifyEventClassesMaxFields() - "
                    + "Class name: " + eventClassNames[i] + "; "
                    + "Explicit wildcard fields: " + wildcardCount);
            
            LOGGER.debug("ApplicationVerifier.verifyEventClassesMaxFields() - "
                    + "Class name: " + eventClassNames[i] + "; "
                    + "Non-indexable fields:     " + nonIndexableFields);
            
            LOGGER.debug("ApplicationVerifier.verifyEventClassesMaxFields() - "
                    + "Class name: " + eventClassNames[i] + "; "
                    + "Location fields:          " + locationFields);
            
            LOGGER.debug("ApplicationVerifier.verifyEventClassesMaxFields() - "
                    + "Class name: " + eventClassNames[i] + "; "
                    + "Calculated index fields:  " + indexedCount);
            
            // Strictly greater-than: a count of exactly MAX_INDEXED_FIELDS passes.
            if (indexedCount > MAX_INDEXED_FIELDS) {
                String msg = "ApplicationVerifier.verifyEventClassesMaxFields() - "
                    + "The class for an Event specified in the Application "
                    + "Deployment Descriptor is has too many index fields. "
                    + "Class name: " + eventClassNames[i] + "; "
                    + " Indexed fields: " + indexedCount 
                    + "; "
                    + " Limit: " + MAX_INDEXED_FIELDS;

                LOGGER.warn(msg);
                throw new ApplicationVerificationException(msg);
            }
        }
        LOGGER.debug("ApplicationVerifier.verifyEventClassesMaxFields() - Verification successful.");
    }
    
    /**
     * Verify monitor env-entries, ensuring that whatever the user has entered is of the given type.
     * 
     * @throws ApplicationVerificationException
     */
    void verifyMonitorEnvEntries() throws ApplicationVerificationException {
        LOGGER.debug("ApplicationVerifier.verifyMonitorEnvEntries() - Beginning verification...");
        
        // Keyed by each env-entry's full name; the declared type for each name comes from a
        // separate lookup on appInfo.
        HashMap values = appInfo.getMonitorEnvEntryValues();
        
        String fqName = null;
        String strValue = null;
        String typeName = null;
        Class typeClass = null;
        
        // Stops at the first entry whose type cannot be loaded or whose value fails conversion; an
        // empty map passes with no checks.
        for (Iterator i = values.keySet().iterator(); i.hasNext(); ) {
            fqName = (String) i.next();
            strValue = (String) values.get(fqName);
            typeName = appInfo.getMonitorEnvEntryType(fqName);
            
            try {
                // The declared type is resolved by its full class name through the application
                // loader.
                typeClass = classLoader.loadClass(typeName);
            } catch (ClassNotFoundException cnfe) {
                String msg = "ApplicationVerifier.verifyMonitorEnvEntries() - "
                        + "Failed to find the class for an env-entry-type specified in the "
                        + "Application Deployment Descriptor.  "
                        + "env-entry-name: " + fqName + ", "
                        + "env-entry-type: " + typeName;

                LOGGER.warn(msg);
                throw new ApplicationVerificationException(msg);
            }
            
            // String types don't need to be converted, but all other types need to be valueOf() converted
            if (typeClass != String.class) {
                try {
                    // The converted value is discarded; the call serves only to show that the
                    // string converts to the declared type. Any CompoundException from the helper
                    // counts as an invalid value.
                    ReflectionSupport.callStaticValueOfMethod(typeClass, 
                        strValue);
                } catch (CompoundException ce) {
                    String msg = "ApplicationVerifier.verifyMonitorEnvEntries() - "
                        + "The value for a Monitor env-entry specified in the "
                        + "Application Deployment Descriptor is invalid for its sepecified type.  "
                        + "env-entry-name: " + fqName;
                    
                    LOGGER.warn(msg);
                    throw new ApplicationVerificationException(msg);
                }
            }
        }
        
        LOGGER.debug("ApplicationVerifier.verifyMonitorEnvEntries() - Verification successful.");
    }

    /*
     * Check the declared type of the field against the system's type
     * mapping, if the type is not supported generate an error.
     */
    void verifyEventFieldTypes() throws ApplicationVerificationException {
        LOGGER.debug("ApplicationVerifier.verifyEventFieldTypes() - Beginning verification...");
        
        Class clazz = null;

        Field[] fields = null;
        
        Class fieldTypeClass = null;
        
        String fieldName = null;
        Type fieldGenericType = null;
        
        String[] eventClassNames = appInfo.getEventClassNames();

        for (int i = 0; i < eventClassNames.length; i++) {
            clazz = (Class) classes.get(eventClassNames[i]);

            // Public fields only, inherited ones included, which is the same field set the
            // indexed-field count uses.
            fields = clazz.getFields();
            for (int f = 0; f < fields.length; f++) {
                fieldTypeClass = fields[f].getType();
                fieldGenericType = fields[f].getGenericType();
                fieldName = fields[f].getName();

                try {
                    // The returned type string is not used here; only whether the call throws
                    // matters.
                    verifySingleEventFieldType(clazz, fieldName, fieldTypeClass, fieldGenericType);
                } catch (ApplicationVerificationException ave) {
                    String msg = "ApplicationVerifier.verifyEventFieldTypes() - "
                        + "Unsupported field type - "
                        + "Event type: " + eventClassNames[i]
                        + ";  Field name: " + fieldName
                        + ";  Field type: " + fieldTypeClass;
                    
                    LOGGER.warn(msg);
                    
                    // The new exception keeps the original as its cause and appends its message,
                    // so the caller sees both the event and field names and the nested reason,
                    // such as a refused Map key.
                    throw new ApplicationVerificationException(msg
                            + "\nDetail: " + ave.getMessage(), ave);
                }
            }
        }
        LOGGER.debug("ApplicationVerifier.verifyEventFieldTypes() - Verification successful.");
    }
    
    /**
     * Verify that a single field type is supported, treating it as neither
     * a Map key nor a parameterized Map type argument.
     * 
     * @param eventType The Event type in which the field being verified resides
     * @param fieldName The name of the field being verified
     * @param fieldClass The Java type of the field being verified
     * @param fieldGenericType The GenericType object representing the field being verified
     * 
     * @return String The recursively built Correlator type string, including
     *                prefixes (sequence< >, dictionary< , >, etc.)
     * @throws ApplicationVerificationException
     */
    static String verifySingleEventFieldType(Class eventType, String fieldName, Class fieldClass, Type fieldGenericType)
    throws ApplicationVerificationException {
        // Top-level fields start with both flags false, so boxed Long, Double and Boolean fields
        // are refused while raw arrays and raw Maps are allowed.
        return verifySingleEventFieldType(eventType, fieldName, fieldClass, fieldGenericType, false, false);
    }

    /**
     * Maps one Java type to its type string, recursing into arrays and Maps, and returns the
     * string or throws. isMapKey marks a Map key position, where raw arrays and raw Maps are
     * refused. isParameterizedMapType marks a Map type argument, where boxed Long, Double and
     * Boolean are accepted because generics cannot name the primitives. Branches are tried in
     * order, so a String or Event field matches before any generic test.
     */
    static String verifySingleEventFieldType(Class eventType,
                                             String fieldName,
                                             Class fieldClass,
                                             Type fieldGenericType,
                                             boolean isMapKey,
                                             boolean isParameterizedMapType)
            throws ApplicationVerificationException {
        //check legality of type given depending on whether it is a key or a value 
        String typeStr = null;

        // The guard avoids building the debug message when debug output is off.
        if (LOGGER.debugEnabled()) {
            LOGGER.debug("ApplicationVerifier.verifySingleEventFieldType() - " +
            		"verifying field...  Class name: " + eventType.getName() +
            		", field name: " + fieldName + ", fieldType: " + fieldClass);
        }

        // BASIC TYPES
        if ( fieldClass == String.class ) {
            typeStr = "string";

        } else if ( ( fieldClass == long.class ) 
                || ( isParameterizedMapType && fieldClass == Long.class )) {
            // Only long maps to integer; int, short, byte and char match no branch and end in the
            // invalid-type error, as float does for the float branch below.
            typeStr = "integer";
        
        } else if ( ( fieldClass == double.class ) 
                || ( isParameterizedMapType && fieldClass == Double.class )) {
            typeStr = "float";

        } else if ( ( fieldClass == boolean.class ) 
                || ( isParameterizedMapType && fieldClass == Boolean.class )) {
            typeStr = "boolean";
        
        // SPECIAL JMON/RALDEMEX OBJECT TYPES
        } else if ( (fieldClass == Location.class) ) {
            typeStr = "location";
            
        } else if ( (fieldClass == Context.class) ) {
            typeStr = "context";

        // NESTED EVENT
        } else if ( (CLASS_EVENT.isAssignableFrom(fieldClass)) ) {
            // Any Event subclass becomes a nested-event type whose name comes from
            // EventSupport.convertClassToName.
            typeStr = EventSupport.convertClassToName(fieldClass);

        // GENERICS ARRAY
        } else if ( fieldGenericType instanceof GenericArrayType ) {
            // Reached for arrays whose element type uses generics, such as Map<String, Long>[];
            // plain arrays such as long[] report a Class as their generic type and go to the
            // non-generic branch below.
            typeStr = verifyGenericArrayType(eventType, fieldName, 
                    (GenericArrayType) fieldGenericType);
        
        // GENERICS MAP
        } else if ( fieldGenericType instanceof ParameterizedType ) {
            // Any parameterized field type comes here, but only a raw type of exactly Map is
            // accepted; a List<String> field, for example, is rejected inside
            // verifyParameterizedMapType.
            typeStr = verifyParameterizedMapType(eventType, fieldName, 
                    (ParameterizedType) fieldGenericType);

        } else {
            // The two conditions below assign tempTypeStr as a side effect, so their bodies are
            // empty; a null result from either recursive check counts as no match and leads to the
            // invalid-type error. The array recursion passes the component class as both the class
            // and the generic type, and keeps the caller's flags.
            String tempTypeStr = null;
            
            // SIMPLE/NON-GENERIC ARRAY
            if ( (fieldClass.isArray()) 
                    && (null != (tempTypeStr = verifySingleEventFieldType(
                            eventType, fieldName, 
                            fieldClass.getComponentType(), 
                            fieldClass.getComponentType(),
                            isMapKey, isParameterizedMapType)))) {
                
            // NON-GENERIC MAP
            } else if ( (CLASS_MAP.isAssignableFrom(fieldClass)) 
                    && (null != (tempTypeStr = verifyMapFieldKeyValue(
                            eventType, fieldName))) ) {
                
            } else {
                // Otherwise, there is no match and no proper resolution for this Java type
                String msg ="ApplicationVerifier.verifySingleEventFieldType() - "
                    + "Invalid field type.  Class name: " + eventType.getName() + 
                    ", field name: " + fieldName + 
                    ", fieldType: " + fieldClass;

                LOGGER.warn(msg);
                throw new ApplicationVerificationException(msg);
            }

            // Reached only after a raw array or raw Map matched above, so at a key position these
            // are refused even though their element types were valid; a String[] key, for example,
            // has its String element accepted and is then rejected here.
            if (isMapKey) {
                // Arrays and Maps cannot be used as the key of an Raldemex dictionary
                String msg ="ApplicationVerifier.verifySingleEventFieldType() - "
                        + "Field type not permitted as a key to a Map/dictionary.  Class name: " + eventType.getName() + 
                        ", field name: " + fieldName + 
                        ", fieldType: " + fieldClass;

                LOGGER.warn(msg);
                throw new ApplicationVerificationException(msg);
            }

            // Arrays wrap the element's string, while a raw Map already returns its own dictionary
            // string. Example: a long[][] field recurses twice and yields sequence< sequence<
            // integer > >.
            if (fieldClass.isArray()) {
                typeStr = "sequence< " + tempTypeStr+ " >";
            } else {
                typeStr = tempTypeStr;
            }
        }
        
        return typeStr;
    }
    
    /*
     * Verifies the key and value types of a Map field, using the generic
     * declaration if present and otherwise the types reported by the Event's
     * getMapFieldTypes().
     */
    private static String verifyMapFieldKeyValue(Class eventType, String fieldName)
            throws ApplicationVerificationException {
        String typeStr = null;
        
        Field field = null;
        Type fieldGenericType = null;
        
        try {
            // The field is looked up by name on the event class. Nested names such as
            // "prices.value" match no field, so the generic type stays null and the
            // getMapFieldTypes path is used.
            field = eventType.getField(fieldName);
            fieldGenericType = field.getGenericType();
        } catch (NoSuchFieldException e) {
            LOGGER.debug("ApplicationVerifier.verifyMapFieldKeyValue() - Event Map field " +
                "is NOT a Generic Map.  " +
                "Event Class name: " + eventType.getName() +
                ", field name: " + fieldName);
        }
        
        // For a raw Map field getGenericType returns the Class itself, so this branch is taken
        // only when the named field declares type arguments.
        if ( fieldGenericType instanceof ParameterizedType ) {
            typeStr = verifyParameterizedMapType(eventType, fieldName, (ParameterizedType) fieldGenericType);
            
        } else {
            LOGGER.debug("EventSupport.buildCorrelatorTypeString() - Map declaration is not using generics...  "
                +"Event Class name: " + eventType.getName() + ", field name: " + fieldName + ", field type: interface java.util.Map");
            
            Event eventInstance = null;
            try {
                // A new instance is created for each Map field so that its getMapFieldTypes can
                // supply the key and value classes a raw declaration lacks.
                eventInstance = (Event) eventType.newInstance();
            } catch (InstantiationException ie) {
                String msg = "ApplicationVerifier.verifyMapFieldKeyValue() - "
                    + "Failed to create Event instance to perform verification."
                    + "  Class name: " + eventType.getName()
                    + ", field name: " + fieldName;
                LOGGER.warn(msg);
                throw new ApplicationVerificationException(msg);
            } catch (IllegalAccessException iae) {
                String msg = "ApplicationVerifier.verifyMapFieldKeyValue() - "
                    + "Failed to create Event instance to perform verification."
                    + "  Class name: " + eventType.getName()
                    + ", field name: " + fieldName;
                LOGGER.warn(msg);
                throw new ApplicationVerificationException(msg);
            }

            // Must return exactly two classes, key first and value second; null or any other
            // length fails.
            Class[] keyValueTypes = eventInstance.getMapFieldTypes(fieldName);
            if (null == keyValueTypes || 2 != keyValueTypes.length) {
                String msg = "ApplicationVerifier.verifyMapFieldKeyValue() - "
                    + "The method getMapFieldTypes() in the Event subclass "
                    + eventType.getName() + " is not supplying valid data for the "
                    + "Map field named " + fieldName;

                LOGGER.warn(msg);
                throw new ApplicationVerificationException(msg);
            }

            Class keyTypeClass = null;
            Class valueTypeClass = null;

            keyTypeClass = keyValueTypes[0];
            valueTypeClass = keyValueTypes[1];

            if ( (null == keyTypeClass) || (null == valueTypeClass) ) {
                String msg = "EventSupport.buildCorrelatorTypeString() - "
                    + "one or both the key or value types are null for the Map declaration."
                    + "  Class name: " + eventType.getName() + ", field name: " + fieldName;
                LOGGER.warn(msg);
                throw new ApplicationVerificationException(msg);
            }

            // The key is checked with isMapKey set and the value without it. Both checks pass
            // isParameterizedMapType, so boxed classes such as Long.class and primitives such as
            // long.class are both accepted. If either check returns null, typeStr stays null and
            // the calling method reports an invalid type.
            String keyTypeStr = null;
            String valueTypeStr = null;
            
            // Verify and map both the keys and values to Correlator types
            if ( (null != (keyTypeStr = verifySingleEventFieldType(
                            eventType, fieldName + ".key", 
                            keyTypeClass, keyTypeClass, true, true))) 
                    && (null != (valueTypeStr = verifySingleEventFieldType(
                            eventType, fieldName + ".value", 
                            valueTypeClass, valueTypeClass, false, true))) ) {
                
                // Array key classes are refused here, as are Map key classes in the next check.
                if ( keyTypeClass.isArray() ) {
                    String msg = "ApplicationVerifier.verifyMapFieldKeyValue() - "
                        + "Invalid key type (array/sequence) in Event subclass "
                        + eventType.getName() + ", for the Map field named " + fieldName;
                    LOGGER.warn(msg);
                    throw new ApplicationVerificationException(msg);
                }

                if ( CLASS_MAP.isAssignableFrom(keyTypeClass) ) {
                    String msg = "ApplicationVerifier.verifyMapFieldKeyValue() - "
                        + "Invalid key type (Map/dictionary) in Event subclass "
                        + eventType.getName() + ", for the Map field named " + fieldName;
                    LOGGER.warn(msg);
                    throw new ApplicationVerificationException(msg);
                }

                // Example: getMapFieldTypes returning {String.class, Double.class} yields
                // dictionary< string, float >.
                typeStr = "dictionary< " + keyTypeStr + ", " + valueTypeStr + " >";
            }
        }
        
        return typeStr;
    }
    
    /*
     * Verifies a parameterized java.util.Map type, recursing into its key and
     * value type arguments.
     */
    private static String verifyParameterizedMapType(Class targetClass, 
            String fieldName, 
            ParameterizedType parameterizedType) 
            throws ApplicationVerificationException {
        String typeStr = null;
        
        // Only the exact Map interface is accepted as the raw type; a field declared as
        // HashMap<String, Long> or List<String> is rejected in the else branch.
        if ( Map.class == parameterizedType.getRawType() ) {
            Type[] keyValueTypes = parameterizedType.getActualTypeArguments();

            String[] labels = { "key", "value" };
            String[] typeStrings = new String[2];
            
            // Index 0 is the key and 1 the value; the index chooses the label used in nested field
            // names and whether the key rules apply.
            for ( int i = 0; i <= 1; i++ ) {
                Type parameterizedTypeArgument = keyValueTypes[i];
                
                if ( parameterizedTypeArgument instanceof Class ) {
                    Class nestedClass = (Class) parameterizedTypeArgument;
                    
                    LOGGER.debug("ApplicationVerifier.verifyParameterizedMapType() - "
                        + "ParameterizedType Map actualTypeArguments [" + labels[i] + "] " 
                        + "is a Class: " + parameterizedTypeArgument);

                    // Class arguments recurse with isParameterizedMapType true, which admits Long,
                    // Double and Boolean; only the key also gets isMapKey, which refuses raw array
                    // and Map classes.
                    typeStrings[i] = verifySingleEventFieldType(targetClass, fieldName + "." + labels[i], 
                        nestedClass, parameterizedTypeArgument, (0 == i), true);
                    
                } else if ( parameterizedTypeArgument instanceof GenericArrayType ) {
                    // Generic arrays are refused as keys; as values they recurse through
                    // verifyGenericArrayType.
                    if ( 0 == i ) {
                        String msg = "ApplicationVerifier.verifyParameterizedMapType() - "
                            + "Array types are not permitted as the KEY for a Map.  "
                            + "Event Class name: " + targetClass.getName()
                            + ", field name: " + fieldName;

                        LOGGER.warn(msg);
                        throw new ApplicationVerificationException(msg);
                    }
                    GenericArrayType nestedGenericArrayType = (GenericArrayType) parameterizedTypeArgument;
                    
                    LOGGER.debug("ApplicationVerifier.verifyParameterizedMapType() - "
                        + "ParameterizedType Map actualTypeArguments [" + labels[i] + "] " 
                        + "is a GenericArrayType: " + nestedGenericArrayType.getGenericComponentType());

                    typeStrings[i] = verifyGenericArrayType(targetClass, 
                            fieldName + "." + labels[i], nestedGenericArrayType);
                    
                } else if ( parameterizedTypeArgument instanceof ParameterizedType ) {
                    ParameterizedType nestedParameterizedType =  (ParameterizedType) parameterizedTypeArgument;
                    
                    // A nested parameterized key whose raw type is Map is refused here; a nested
                    // raw type other than Map, at either position, is refused by the recursive
                    // call's own raw-type check.
                    if ( ( 0 == i ) 
                            && ( Map.class == nestedParameterizedType.getRawType() ) ) {
                        String msg = "ApplicationVerifier.verifyParameterizedMapType() - "
                            + "Map is not permitted as the KEY for a Map.  "
                            + "Event Class name: " + targetClass.getName()
                            + ", field name: " + fieldName;

                        LOGGER.warn(msg);
                        throw new ApplicationVerificationException(msg);
                    }                    
                    
                    LOGGER.debug("ApplicationVerifier.verifyParameterizedMapType() - "
                        + "ParameterizedType Map actualTypeArguments [" + labels[i] + "] " 
                        + "is a ParameterizedType: " + nestedParameterizedType.getRawType());

                    // Example: Map<String, Map<String, Long>> yields dictionary< string,
                    // dictionary< string, integer > >.
                    typeStrings[i] = verifyParameterizedMapType(targetClass, 
                            fieldName + "." + labels[i], nestedParameterizedType);
                    
                } else {
                    // Wildcard arguments such as ? extends Number and type variables such as T are
                    // neither Class, GenericArrayType nor ParameterizedType, so they reach this
                    // branch.
                    throw new ApplicationVerificationException(
                            "ApplicationVerifier.verifyParameterizedMapType() - "
                            + "ParameterizedType Map actualTypeArguments [" + labels[i] + "] "
                            + "is not a Class [unable to determine nested type].  "
                            + "Event Class name: " + targetClass.getName() 
                            + ", field name: " + fieldName);
                }
            }
            
            // Both slots are filled by this point because every branch in the loop either assigns
            // its slot or throws.
            typeStr = "dictionary< " + typeStrings[0] + ", " + typeStrings[1] + " >";
            
        } else {
            String msg = "ApplicationVerifier.verifyParameterizedMapType() - "
                + "The only parameterized type supported for JMon Event fields is java.util.Map.  "
                + "Event Class name: " + targetClass.getName() + ", field name: " + fieldName;

            LOGGER.warn(msg);
            throw new ApplicationVerificationException(msg);
        }

        return typeStr;
    }
    
    /*
     * Verifies a generic array type, recursing into its component type.
     */
    private static String verifyGenericArrayType (Class targetClass, String fieldName, 
            GenericArrayType genericArrayType) throws ApplicationVerificationException {
        String typeStr = null;
        String componentTypeStr = null;
        
        // For a declaration like Map<String, Long>[], this is the parameterized Map<String, Long>.
        Type componentType = genericArrayType.getGenericComponentType();

        if ( null == componentType ) {
            String msg = "ApplicationVerifier.verifyGenericArrayType() - "
                + "The method GenericArrayType.getGenericComponentType() is not supplying valid data. "
                + "Event Class name: " + targetClass.getName()
                + ", field name: " + fieldName;

            LOGGER.warn(msg);
            throw new ApplicationVerificationException(msg);
        }
            
        // Class components recurse with both flags false, so boxed wrapper components are refused
        // and no key rules apply.
        if ( componentType instanceof Class ) {
            Class componentTypeClass = (Class) componentType;
            
            LOGGER.debug("ApplicationVerifier.verifyGenericArrayType() - "
                + "GenericArrayType genericComponentType is a Class: "
                + componentType);

            componentTypeStr = verifySingleEventFieldType(targetClass, fieldName, 
                componentTypeClass, componentType, false, false);
            
        } else if ( componentType instanceof GenericArrayType ) {
            GenericArrayType nestedGenericArrayType = (GenericArrayType) componentType;
            
            LOGGER.debug("ApplicationVerifier.verifyGenericArrayType() - "
                + "GenericArrayType genericComponentType is a GenericArrayType: "
                + nestedGenericArrayType.getGenericComponentType());

            // Each nested generic array recurses once more and adds one sequence level to the
            // result.
            componentTypeStr = verifyGenericArrayType(targetClass, 
                    fieldName, nestedGenericArrayType);
            
        } else if ( componentType instanceof ParameterizedType ) {
            ParameterizedType nestedParameterizedType =  (ParameterizedType) componentType;
            
            LOGGER.debug("ApplicationVerifier.verifyGenericArrayType() - "
                + "GenericArrayType genericComponentType is a ParameterizedType: "
                + nestedParameterizedType.getRawType());

            // Parameterized components must be Map types; for example Map<String, Long>[] yields
            // sequence< dictionary< string, integer > >.
            componentTypeStr = verifyParameterizedMapType(targetClass, 
                    fieldName, nestedParameterizedType);
            
        } else {
            // Components that are type variables, as in T[], reach this branch.
            throw new ApplicationVerificationException(
                    "ApplicationVerifier.verifyGenericArrayType() - "
                    + "GenericArrayType genericComponentType is not a Class [unable to determine nested type]."
                    + " Event Class name: " + targetClass.getName() 
                    + ", field name: " + fieldName);
        }
        
        // If the component string is null, the method returns null, which callers treat as no
        // match.
        if ( null != componentTypeStr) {
            typeStr = "sequence< " + componentTypeStr + " >";
        }
        
        return typeStr;
    }

}
