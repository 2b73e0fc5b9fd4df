/*
 * Loads a monitor application from the bytes of a JAR and serves as its class loader, its
 * lifecycle handle and its store of saved object references. loadApp(byte[]) wraps the bytes in a
 * JarByteArrayReader and registers any unpacked jar URLs. It then parses the deployment
 * descriptor, optionally verifies it, adds classpath entries with ${env:...} and ${sys:...}
 * expansion, builds event definitions and registers itself with JMon. findClass and
 * getResourceAsStream search the archive bytes first and fall back to the inherited lookup.
 * initApp, match and removed run application callbacks, turn callback failures into
 * destroy-application agenda items, and record this instance in a static shared by all instances;
 * custom serialization and destroySelf save, rebuild and tear down the same state.
 */
package com.raldemex.jmon.internal;

import com.raldemex.jmon.Event;
import com.raldemex.jmon.EventExpression;
import com.raldemex.jmon.MatchListener;
import com.raldemex.jmon.Monitor;
import com.raldemex.jmon.RemoveListener;
import com.raldemex.jmon.Unloadable;
import com.raldemex.jmon.internal.agenda.AgendaHelper;
import com.raldemex.jmon.internal.agenda.AgendaItem;
import com.raldemex.util.CustomObjectInputStream;
import com.raldemex.util.JVMUtil;
import com.raldemex.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class JMonApplicationClassLoader 
extends URLClassLoaderSerializationProxy
implements
    JMonApplication
{
    /**
     * Names of the system properties that turn debug logging on or off for each busy method; each
     * is read once, in the static block.
     */
    private final static String SYSTEMPROPERTYNAME_LOG_FIND_CLASS = "JMonApplicationClassLoader.logFindClass";
    private final static String SYSTEMPROPERTYNAME_LOG_LOAD_CLASS = "JMonApplicationClassLoader.logLoadClass";
    private final static String SYSTEMPROPERTYNAME_LOG_GET_RESOURCE_AS_STREAM = "JMonApplicationClassLoader.logGetResourceAsStream";
    
    private static final Logger LOGGER =
        Logger.getLogger(JMonApplicationClassLoader.class);

    private static final Class CLASS_SERIALIZABLE =
        Serializable.class;

    /**
     * Argument list for the reflective call to the no-argument onLoad method in initApp.
     */
    private static final Object[] EMPTY_OBJECT_ARRAY =
        new Object[] {};
    

    // Debug logging in the busy class loading methods can be switched off
    // per method with the system properties read in the static block below.


    private static JMonApplicationClassLoader currentApplication;

    /**
     * Each flag defaults to true and may be overwritten by the static block; a method logs only
     * when its flag is true and the logger's debug level is enabled.
     */
    private static boolean logFindClass = true;
    private static boolean logLoadClass = true;
    private static boolean logGetResourceAsStream = true;

    
    /**
     * Each property is read with the current flag as its default, so an unset property leaves
     * logging on. Boolean.parseBoolean treats only "true", ignoring case, as true. For example
     * -DJMonApplicationClassLoader.logLoadClass=false, or any other value such as "no", turns
     * loadClass logging off.
     */
    static
    {
        // JMonApplicationClassLoader.logFindClass
        String logFindClassValue =
            System.getProperty(SYSTEMPROPERTYNAME_LOG_FIND_CLASS,
                               Boolean.toString(logFindClass));
        logFindClass = Boolean.parseBoolean(logFindClassValue);
        LOGGER.debug("JMonApplicationClassLoader.<static init> - logFindClass: " +
                     logFindClass);

        
        // JMonApplicationClassLoader.logLoadClass
        String logLoadClassValue =
            System.getProperty(SYSTEMPROPERTYNAME_LOG_LOAD_CLASS,
                               Boolean.toString(logLoadClass));
        logLoadClass = Boolean.parseBoolean(logLoadClassValue);
        LOGGER.debug("JMonApplicationClassLoader.<static init> - logLoadClass: " +
                     logLoadClass);

        
        // JMonApplicationClassLoader.logGetResourceAsStream
        String logGetResourceAsStreamValue =
            System.getProperty(SYSTEMPROPERTYNAME_LOG_GET_RESOURCE_AS_STREAM,
                               Boolean.toString(logGetResourceAsStream));
        logGetResourceAsStream = Boolean.parseBoolean(logGetResourceAsStreamValue);
        LOGGER.debug("JMonApplicationClassLoader.<static init> - logGetResourceAsStream: " +
            logGetResourceAsStream);
   }


    /**
     * Holds the archive bytes that findClass and getResourceAsStream search first; it stays null
     * until loadApp(byte[]) or readObject sets it, so those lookups need one of them to have run.
     */
    protected JarByteArrayReader reader;


    /**
     * Collects agenda items such as destroy-application requests while callbacks run; initApp,
     * match and removed each return the result of its reset() call to their caller.
     */
    protected AgendaHelper agendaHelper;


    /**
     * Descriptor data, null until loadApp(boolean) parses it and again after destroySelf, which is
     * why getName checks for null. writeObject does not write it; readObject rebuilds it from the
     * archive.
     */
    protected ApplicationInfo appInfo;


    /**
     * Monitor instances keyed by class name, filled by initApp; destroySelf gives each Unloadable
     * one its onUnload call before the map is dropped.
     */
    protected Map<String, Monitor> monitors;


    /**
     * The runtime this application registers with at the end of loadApp(boolean); readObject reads
     * it first because loadApp(false) registers with it before the rest of the state is read.
     */
    protected JMon jmon;


    /**
     * Saved jni java objects, keyed on the result of
     * System.identityHashCode()
     */
    protected Map<Integer, Serializable> savedReferences;

    /**
     * Open connections to unpacked jar files, set only in loadApp(byte[]) when the reader has
     * unpacked; destroySelf closes their cached JarFiles before the unpacked files are deleted.
     */
    private ArrayList<JarURLConnection> jarurls;


    /**
     * Starts with an empty URL list; URLs come later from the unpacked archive and from the
     * descriptor's classpath. No reader exists yet, so loadApp(byte[]) must run before any class
     * or resource can be found in the archive.
     */
    public JMonApplicationClassLoader(JMon jmon)
    throws JMonInternalException {
        super(new URL[0]);
        LOGGER.debug("JMonApplicationClassLoader.JMonApplicationClassLoader() - constructing new instance...");
        agendaHelper = new AgendaHelper();
        appInfo = null;
        monitors = new HashMap<String, Monitor>();
        this.jmon = jmon;
        savedReferences = new HashMap<Integer, Serializable>();
    }


    /**
     * Writes jmon, reader, agendaHelper, monitors and savedReferences in the exact order that
     * readObject reads them back. appInfo and jarurls are not written. Any IOException or
     * RuntimeException is logged with the application name and rethrown unchanged.
     */
    private void writeObject(java.io.ObjectOutputStream s)
    throws IOException {
        LOGGER.debug("JMonApplicationClassLoader.writeObject() - entered...");
        try {
            s.writeObject(jmon);
            s.writeObject(reader);
            s.writeObject(agendaHelper);
            s.writeObject(monitors);
            s.writeObject(savedReferences);
        } catch(IOException ioe) {
            LOGGER.error("JMonApplicationClassLoader.writeObject() - [" + appInfo.getName() + "] IOException. Detail: " + ioe.getMessage());
            LOGGER.debug("JMonApplicationClassLoader.writeObject() - Detail: ", ioe);
            throw ioe;
        } catch(RuntimeException re) {
            LOGGER.error("JMonApplicationClassLoader.writeObject() - [" + appInfo.getName() + "] RuntimeException. Detail: " + re.getMessage(), re);
            LOGGER.debug("JMonApplicationClassLoader.writeObject() - Detail: ", re);
            throw re;
        } finally {
            LOGGER.debug("JMonApplicationClassLoader.writeObject() - [finally] done.");
        }
    }


    /**
     * Restores the state written by writeObject. While it runs, a CustomObjectInputStream is
     * pointed at this loader so that objects whose classes come from the application archive, such
     * as monitors and saved references, resolve here. The stream's earlier loader is put back in
     * finally, whether or not reading succeeds.
     */
    private void readObject(java.io.ObjectInputStream s)
    throws IOException {
        LOGGER.debug("JMonApplicationClassLoader.readObject() - entered...");

        URLClassLoader oldCustomCL = null;

        // Only a CustomObjectInputStream can be redirected; a plain ObjectInputStream resolves
        // classes through its own lookup.
        if (s instanceof CustomObjectInputStream) {
            oldCustomCL =
                ((CustomObjectInputStream) s).getCustomClassLoader();

            LOGGER.debug("JMonApplicationClassLoader.readObject() - setting classloader on CustomObjectInputStream to this...");
            ((CustomObjectInputStream) s).setCustomClassLoader(this);
        }

        try {
            LOGGER.debug("JMonApplicationClassLoader.readObject() - reading JMon...");
            jmon = (JMon)s.readObject();

            LOGGER.debug("JMonApplicationClassLoader.readObject() - reading JarByteArrayReader...");
            reader = (JarByteArrayReader)s.readObject();

            LOGGER.debug("JMonApplicationClassLoader.readObject() - reading AgendaHelper...");
            agendaHelper = (AgendaHelper)s.readObject();

            // Runs after the reader is read and before the monitors: it rebuilds appInfo from the
            // archive and adds the classpath URLs, so that monitor classes can be found when the
            // map is deserialized. Passing false skips ApplicationVerifier.verify, and the call
            // also registers this instance with jmon.
            LOGGER.debug("JMonApplicationClassLoader.readObject() - calling loadApp...");
            loadApp(false);

            LOGGER.debug("JMonApplicationClassLoader.readObject() - reading monitors Map...");
            monitors = (Map)s.readObject();

            LOGGER.debug("JMonApplicationClassLoader.readObject() - reading savedReferences Map...");
            // Unchecked cast: the key and value types of the map are not checked at runtime, only
            // that the object is a Map.
            savedReferences = (Map<Integer, Serializable>)s.readObject();
        } catch (JMonInternalException jmie) {
            // Rethrow in a RuntimeException,
            // because JMonInternalExceptions are checked, and can't be thrown here.
            LOGGER.error("JMonApplicationClassLoader.readObject() - JMonInternalException. " +
                "(Rethrowing in a RuntimeException) " +
                "Detail: " +
                jmie.getMessage(),
                jmie);
            throw new RuntimeException(jmie);
        } catch (ClassNotFoundException cnfe) {
            // Rethrow in a RuntimeException,
            // because ClassNotFoundExceptions are checked, and can't be thrown here.
            LOGGER.error("JMonApplicationClassLoader.readObject() - ClassNotFoundException. " +
                "(Rethrowing in a RuntimeException) " +
                "Detail: " +
                cnfe.getMessage(),
                cnfe);
            throw new RuntimeException(cnfe);
        } catch (IOException ioe) {
            // rethrow so callers may examine
            LOGGER.error("JMonApplicationClassLoader.readObject() - IOException. Detail: " +
                ioe.getMessage(),
                ioe);
            throw ioe;
        } catch (RuntimeException re) {
            // rethrow so callers may examine
            LOGGER.error("JMonApplicationClassLoader.readObject() - RuntimeException. Detail: " +
                re.getMessage(),
                re);
            throw re;
        } finally {
            // Runs even when reading fails, so the stream stops resolving classes through this
            // loader once readObject returns.
            if (s instanceof CustomObjectInputStream) {
                LOGGER.debug("JMonApplicationClassLoader.readObject() - resetting classloader on CustomObjectInputStream to old value...");
                ((CustomObjectInputStream) s).setCustomClassLoader(oldCustomCL);
            }

            LOGGER.debug("JMonApplicationClassLoader.readObject() - [finally] done.");
        }
    }


    /**
     * @param archive The bytes of a Monitor application JAR file. May not be
     *                <code>null</code>.
     * @return The event definitions of the application's event classes.
     * @throws JMonInternalException This is thrown under conditions such as:
     *                            <ul>
     *                              <li>The caller passed in invalid arguments.</li>
     *                              <li>There was an IOException while reading the JAR file.</li>
     *                              <li>There was an error parsing or verifying the deployment descriptor.</li>
     *                            </ul>
     */
    @Override
    public String[] loadApp(byte[] archive)
    throws JMonInternalException {
        LOGGER.debug("JMonApplicationClassLoader.loadApp(byte[]) - entered.");


        // Null and zero-length archives are rejected before a new reader is built, so a rejected
        // call leaves any earlier reader in place.
        if (null == archive)
        {
            String msg = "JMonApplicationClassLoader.loadApp() - The archive parameter is null.";
            LOGGER.warn(msg);
            throw new JMonInternalException(msg);
        }

        if (0 == archive.length) {
            String msg = "JMonApplicationClassLoader.loadApp() - The archive parameter contains zero bytes.";
            LOGGER.warn(msg);
            throw new JMonInternalException(msg);
        }


        try {
            // Replaces any earlier reader; from here on, findClass and getResourceAsStream search
            // these bytes.
            reader = new JarByteArrayReader(archive);

            // if the reader has unpacked the jar to file then add this file to the
            // classloader if we have the url of that file
            if(reader.isUnpacked()) {
                // cache the cons so we can cleanup correctly
                jarurls = new ArrayList<JarURLConnection>();
                // Every unpacked URL is added to the loader even if caching its connection fails.
                // A ClassCastException from a URL whose connection is not a JarURLConnection is a
                // RuntimeException, so it is ignored and only that connection goes uncached. An
                // IOException from openConnection is not caught here and ends the whole load
                // through the outer catch.
                for(URL url : reader.getUnpackedURLs()){
                    LOGGER.debug("Adding url "+url+" to classloader "+toString());
                    try {
                        JarURLConnection urlcon = (JarURLConnection)url.openConnection();
                        // ensure we cache the jarfile so that we can delete the jar file correctly.
                        urlcon.setUseCaches(true);
                        jarurls.add(urlcon);
                    } catch (RuntimeException e) {
                        // ignore, can't cache the cons
                    }
                    addURL(url);
                }
            }
        }
        catch (IOException ioe)
        {
            // Only the IOException's message is kept in the JMonInternalException; the cause is
            // not attached.
            String msg = "JMonApplicationClassLoader.loadApp() - Exception with reading JAR from byte array. Detail: " + ioe.getMessage();
            LOGGER.warn(msg);
            throw new JMonInternalException(msg);
        }

        // Continues through loadApp(), which always passes verifyRequired=true, so a fresh archive
        // is always verified.
        return loadApp();
    }


    /* (non-Javadoc)
     * @see java.lang.ClassLoader#loadClass(java.lang.String)
     */
    @Override
    public Class<?> loadClass(String name)
    throws ClassNotFoundException {
        // Only adds logging. The lookup itself is the inherited parent-first delegation, which
        // calls findClass below for names the parent cannot load.
        if ( (logLoadClass) &&
             (LOGGER.debugEnabled()) ) {
            LOGGER.debug("JMonApplicationClassLoader.loadClass(String) - class name: " + name);
        }

        Class clazz = super.loadClass(name);

        return clazz;
    }


    /* (non-Javadoc)
     * @see java.net.URLClassLoader#findClass(java.lang.String)
     */
    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException
    {
        // Classes in the archive bytes take precedence over any URL added to this loader; only
        // names the reader has no bytes for go on to URLClassLoader's URL search.
        byte[] bytes = null;
        Class clazz = null;


        // try to find the class in the local jar
        bytes = reader.getBytes(name);


        if (null != bytes)
        {
            // bytes found locally
            try {
                if ( (logFindClass) &&
                     (LOGGER.debugEnabled()) ) {
                    LOGGER.debug("JMonApplicationClassLoader.findClass(String)"
            	            + " - [JMon ClassLoader]  - defining class for name: " + name);
                }

                // definePackage throws an exception if the package
                // already exists, so only define it when it is missing.
                int i = name.lastIndexOf('.');
                // Example: for "a.b.Foo", i is 3 and package "a.b" is defined if missing; a class
                // in the default package such as "Foo" gives i = -1, and no package is defined.
                if (0 <= i) {
                    String pname = name.substring(0, i);
                    // If definePackage still rejects the name as existing, the
                    // IllegalArgumentException is logged and the class is defined anyway.
                    if (null == getPackage(pname)) {
                        try {
                            // our bytecode has no manifest,
                            // so we just want defaults
                            definePackage(pname, "", "", "", "", "", "", null);
                        } catch (IllegalArgumentException e) {
                            LOGGER.warn("JMonApplicationClassLoader.findClass(String) - [JMon ClassLoader] - caught and ignored IllegalArgumentException while defining a package named '" + pname + "'");
                        }
                    }
                }

                // This loader becomes the defining loader, so classes that the new class refers to
                // are loaded through this instance's loadClass.
                clazz = defineClass(name, bytes, 0, bytes.length);
            } catch (ClassFormatError cfe) {
                // Report invalid class bytes as a ClassNotFoundException.
                String msg = "JMonApplicationClassLoader.findClass(String)" +
                    " - [JMon ClassLoader] - ClassFormatError while defining class for name: " + name;
                LOGGER.warn(msg + " - "+cfe.getClass().getName()+": "+cfe.getMessage());
                LOGGER.debug(msg, cfe);
                // Turning the error into a ClassNotFoundException keeps within findClass's
                // declared contract, so callers of loadClass see a missing class rather than an
                // Error.
                throw new ClassNotFoundException(msg, cfe);
            }
        }
        else
        {
            // super.findClass searches only the URLs added through addURL: the unpacked jars and
            // the classpath entries.
            try
            {
                // search the URLs added to this classloader
                clazz = super.findClass(name);
                if ( (logFindClass) &&
                     (LOGGER.debugEnabled()) ) {
                    LOGGER.debug("JMonApplicationClassLoader.findClass(String)" +
                        " - [parent ClassLoader] - returning class for name: " + name);
                }
            }
            catch (ClassNotFoundException cnfe)
            {
                LOGGER.debug("JMonApplicationClassLoader.findClass(String)" +
                    " - ClassNotFoundException - could not find class in" +
                    " either JMon or parent ClassLoader for name: " + name + ": ", cnfe);

                throw cnfe;
            }
        }

        return clazz;
    }


    /* (non-Javadoc)
     * @see java.lang.ClassLoader#getResourceAsStream(java.lang.String)
     */
    @Override
    public InputStream getResourceAsStream(String name)
    {
        // Looks in the archive first; otherwise it uses the inherited getResourceAsStream, which
        // consults the parent before this loader's URLs. It returns null when neither has the
        // resource.
        InputStream is = null;

        // try to find the resource in the local jar
        is = reader.getInputStream(name);

        if (null != is)
        {
            if ( (logGetResourceAsStream) &&
                 (LOGGER.debugEnabled()) ) {
                LOGGER.debug("JMonApplicationClassLoader.getResourceAsStream(" + name + ")" +
                             " - [JMon ClassLoader]   - returning: " + is);
            }
        }
        else
        {
            // try and find resources elsewhere
            is = super.getResourceAsStream(name);
            if (null != is)
            {
                // resource was found elsewhere
                if ( (logGetResourceAsStream) &&
                     (LOGGER.debugEnabled()) ) {
                    LOGGER.debug("JMonApplicationClassLoader.getResourceAsStream(" + name + ")" +
                                 " - [parent ClassLoader] - returning: " + is);
                }
            }
            else
            {
                // unable to find resource
                LOGGER.debug("JMonApplicationClassLoader.getResourceAsStream(" + name + ")" +
                             " - Resource not found via this or parent. Returning null.");
            }
        }

        return is;
    }


    /**
     * @return The event definitions of the application's event classes.
     * @throws JMonInternalException This is thrown under conditions such as:
     *                            <ul>
     *                              <li>There was an error parsing the deployment descriptor.</li>
     *                              <li>There was an error verifying the deployment descriptor.</li>
     *                            </ul>
     */
    private String[] loadApp()
    throws JMonInternalException {
        // The only path that verifies; readObject calls loadApp(false) directly and skips
        // verification.
        LOGGER.debug("JMonApplicationClassLoader.loadApp() - entered. Calling loadApp(true)...");

        String[] result = loadApp(true);

        return result;
    }
    /**
     * This method will expand any substitution variables found in the 
     * input string such as ${env:EXAMPLE} and ${sys:java.version} 
     * @param input The String with substitution variables
     * @throws ParseException
     * @return The resulting string
     */
    private String expandSubstitutionVariables(String input) throws ParseException{
    	// Scans once, copying characters and replacing each ${type:name} with an environment
    	// variable (type env) or a system property (type sys). For "a${sys:k}b", at i=1 the
    	// closing brace is at index 8, var is "sys:k", i jumps to 8, the value of property k is
    	// appended, and the loop resumes at 'b', giving "a" + value + "b".
    	int i;
    	StringBuffer sb = new StringBuffer();
    	for(i=0; i<input.length(); i++){
    		switch (input.charAt(i)) {
    		case '$':
        		// The i+1 check guards the charAt(i+1) read when '$' is the last character; such a
        		// '$' is copied as it stands.
        		if (i+1 != input.length() && input.charAt(i+1) == '{') {
        			// see if we have a trailing }
        			if (input.indexOf('}', i)!=-1) {
        				// The variable runs to the first '}' after the '$'. Setting i to that
        				// brace lets the loop's i++ resume just past it. If there is no later '}',
        				// control falls through to default and the '$' is copied literally.
        				String var = input.substring(i+2,input.indexOf('}',i));
        				i = input.indexOf('}',i);
        				
        				// Now substitute vars and append to the stringbuffer
        				if (!var.contains(":")) {
        					// A variable with no ':', such as "${HOME}", is rejected rather than
        					// copied. Only the first ':' splits type from name, so "${sys:a:b}"
        					// reads the property named "a:b".
        					throw new ParseException("Can't find : in variable `"+var+"'", 0);
        				}
        				
        				String type = var.substring(0,var.indexOf(':'));
        				String name = var.substring(var.indexOf(':')+1);
        				String value = null;
        				
        				if (type.equals("env")) {
        					value = System.getenv(name);
        				} else if (type.equals("sys")) {
        					try {
        						// System.getProperty throws IllegalArgumentException for an empty
        						// key, so "${sys:}" is reported as undefined; an unset property
        						// returns null and is rejected below.
        						value = System.getProperty(name);
        					} catch (IllegalArgumentException IAe) {
        						// Throw this as a parsing exception
        						throw new ParseException("Variable not defined `"+var+"'", 0);
        					}
        				} else {
        					// Unknown variable
        					throw new ParseException("Unknown variable type `"+type+"'", 0);
        				}
        				// An unset environment variable or property fails the whole expansion
        				// rather than expanding to an empty string.
        				if (null == value) {
        					throw new ParseException("Variable not defined `"+var+"'", 0);
        				}
        				
        				sb.append(value);
        				// continue skips the default branch; without it, the closing '}' at index
        				// i would be appended after the value.
        				continue;
        			} 
        		} 
        	// Reached directly for ordinary characters, and by fall-through from the '$' case
        	// whenever no expansion happened.
        	default:
        		sb.append(input.charAt(i));
    		}
    	}
    	return sb.toString();
    }

    /**
     * The steps must run in this order. appInfo is parsed first because verification, the
     * classpath and the event names all read it. Classpath URLs are added before event classes are
     * loaded, so those classes can depend on them. The application is registered with JMon only
     * after everything else succeeds. RuntimeExceptions are logged and rethrown.
     */
    private String[] loadApp(boolean verifyRequired)
    throws JMonInternalException {
        String[] eventDefs = null;

        try
        {

            // do the following: parse, verify, event defs
            LOGGER.debug("JMonApplicationClassLoader.loadApp(verifyRequired=" + verifyRequired + ") - parse deployment descriptor...");
            appInfo = ApplicationArchiveSupport.getApplicationInfo(this);

            if (verifyRequired)
            {
                LOGGER.debug("JMonApplicationClassLoader.loadApp(verifyRequired=true) - verify...");
                ApplicationVerifier.verify(this, appInfo);
            }

            
            
            String classpath = appInfo.getClasspath();
            
            // Entries are split on ';' on every platform. An empty classpath splits into one empty
            // entry, so length is never 0 and the info line is logged even then. Empty pieces such
            // as the middle of "a;;b" are skipped below.
            String []entries = classpath.split(";");
            if(entries.length>0)
            {
                LOGGER.info("JMonApplicationClassLoader using classpath to load jar: "+classpath);
                for(String entry:entries)
                {
                    if(entry!=null && !"".equals(entry))
                    {
                    	try {
                    		// First replace all substitution variables ${...}
                    		entry = expandSubstitutionVariables(entry);
                    		
                    		// An entry containing "://" is parsed as a URL. Anything else,
                    		// including a relative path, becomes a file URL through File.toURI,
                    		// which resolves against the working directory.
                    		if (entry.contains("://")) {
                    			// Try and treat as a URL
                    			addURL(new URL(entry));
                    		} else {
                    			// Expand as a local file
                    			File f;
                    			f = new File(entry);
                    			// A missing file only logs a warning and is still added, so a
                    			// class expected from it fails later, at lookup time, rather than
                    			// here.
                    			if (!f.exists()) {
                    				LOGGER.warn("Classpath entry `"+entry+"' does not exist");
                    			}
                    			addURL(f.toURI().toURL());
                    		}
                    	} catch (ParseException Pe) {
                    		// One bad entry aborts the whole load, but entries handled before it
                    		// have already been added to this loader.
                    		throw new JMonInternalException(Pe.getMessage());
                    	} catch (MalformedURLException MURLe) {
                    		throw new JMonInternalException(MURLe.getMessage());
                    	}
                    }
                }
                LOGGER.debug("JMonApplicationClassLoader resolved classpath to: "+JVMUtil.getClasspathDisplayStringFromClassLoader(this));
                
            }
            LOGGER.debug("JMonApplicationClassLoader.loadApp(verifyRequired) - get event definitions...");
            // Event classes are loaded through this loader, so they come from the archive bytes or
            // the classpath URLs just added, unless a parent loader already has them.
            eventDefs = getEventDefintions();

            LOGGER.debug("JMonApplicationClassLoader.loadApp(verifyRequired) - set system properties...");
            appInfo.setSystemPropertiesForMonitorEnvEntries();

            LOGGER.debug("JMonApplicationClassLoader.loadApp(verifyRequired) - add to known namedApplications in JMon...");
            // Registration comes last, so a load that threw in any earlier step never adds this
            // instance to JMon's named applications.
            jmon.addNamedApplication(this);
        } catch (RuntimeException re) {
            LOGGER.error("JMonApplicationClassLoader.loadApp(verifyRequired=" + verifyRequired + 
                ") - trapped unexpected RuntimeException. " +
                "Msg: \"" + re.getMessage() + "\". " +
                "Stack: ", re);

            throw re;
        }

        LOGGER.debug("JMonApplicationClassLoader.loadApp(verifyRequired) - Done.");

        return eventDefs;
    }


    /**
     * @throws JMonInternalException This is thrown if the Application's
     *         {@link ApplicationInfo} is null, or if the Event classes
     *         cannot be instantiated.
     */
    private String[] getEventDefintions()
    throws JMonInternalException {
        // Needs appInfo from loadApp(boolean). For each event class name, it loads the class with
        // super.loadClass (bypassing this class's logging override), creates an instance through
        // its no-argument constructor and asks EventSupport for the definition, so defs[i] pairs
        // with names[i]. The first failure stops the loop and becomes a JMonInternalException
        // carrying only the message.
        if (null == appInfo)
        {
            String msg = "JMonApplicationClassLoader.getEventDefintions() - Cannot get event definitions because the ApplicationInfo is null";
            LOGGER.warn(msg);
            throw new JMonInternalException(msg);
        }

        String[] names = appInfo.getEventClassNames();
        String[] defs = new String[names.length];
        Class eventClass;
        Event evt;
        for (int i=0; i<names.length; i++)
        {
            try
            {
                eventClass = super.loadClass(names[i]);
                // A class that is not an Event fails this cast with a ClassCastException, which
                // the generic Exception handler below reports as an instantiation failure.
                evt = (Event) eventClass.newInstance();

                // Use EventSupport to provide the event definitions
                defs[i] = EventSupport.getEventDefinition(evt, this);

            }
            catch (ClassNotFoundException cnfe)
            {
                String msg = "JMonApplicationClassLoader.getEventDefintions() - Failed to load requested class.  Detail: " + cnfe.getMessage();
                LOGGER.debug("JMonApplicationClassLoader.getEventDefintions() - names[i]=" + names[i]);
                LOGGER.warn(msg, cnfe);
                throw new JMonInternalException(msg);
            }
            catch (Exception e) {
                String msg = "JMonApplicationClassLoader.getEventDefintions() - Failed to instantiate event class.  Detail: " + e.getMessage();
                LOGGER.debug("JMonApplicationClassLoader.getEventDefintions() - names[i]=" + names[i]);
                LOGGER.warn(msg, e);
                throw new JMonInternalException(msg);
            }
        }
        return defs;
    }


    /* (non-Javadoc)
     * @see com.raldemex.jmon.internal.JMonApplication#initApp()
     */
    @Override
    public AgendaItem[] initApp()
    throws JMonInternalException {
        // Instantiates every monitor class named by the descriptor and calls each one's onLoad. A
        // failure for one monitor queues a destroy-application item and the loop moves on to the
        // next, so several items can be queued for the caller. Only OutOfMemoryError is rethrown;
        // every other Throwable is caught.
        LOGGER.debug("JMonApplicationClassLoader.initApp() - entered.");

        // make this the current application
        currentApplication = this;

        // Get monitor instances
        Monitor mon;

        String[] names = appInfo.getMonitorClassNames();
        // initialise the main context on first use
        if(JMon.mainContext==null)
        {
            // JMon.mainContext is static and set only once, by whichever application runs initApp
            // first while it is null.
            JMon.mainContext = JMon.getJNICurrentContext();
        }
        Class monitorClass;
        for (int i=0; i<names.length; i++)
        {
            try {
                monitorClass = super.loadClass(names[i]);
                mon = (Monitor) monitorClass.newInstance();

                // The monitor is stored before onLoad runs, so a monitor whose onLoad throws stays
                // in the map and still gets onUnload from destroySelf if it is Unloadable. A
                // duplicate class name replaces the earlier instance. An exception from onLoad
                // arrives wrapped in an InvocationTargetException and is handled by the Throwable
                // branch.
                monitors.put(names[i], mon);

                // call onLoad
                MonitorSupport.METHOD_ONLOAD.invoke(mon,EMPTY_OBJECT_ARRAY);
            }
            catch (ClassNotFoundException cnfe)
            {
                String msg = "JMonApplicationClassLoader.initApp() - Failed to load requested class.  Detail: " + cnfe.getMessage();
                LOGGER.debug("JMonApplicationClassLoader.initApp() - names[i]=" + names[i]);
                LOGGER.warn(msg, cnfe);

                LOGGER.error(
            		"JMonApplicationClassLoader.initApp() - " +
            		"trapped an unexpected exception while calling an onLoad() " +
            		"method on a JMon application.  " +
            		"The Application will be deleted.");

                agendaHelper.appendDestroyApplication(this);
            }
            catch (OutOfMemoryError oom)
            {
                // re-throw
                throw oom;
            }
            catch (Throwable t)
            {
                String msg = "JMonApplicationClassLoader.initApp() - Failed to instantiate monitor class.  Detail: " + t.getMessage();
                LOGGER.debug("JMonApplicationClassLoader.initApp() - names[i]=" + names[i]);
                LOGGER.warn(msg, t);

                LOGGER.error(
            		"JMonApplicationClassLoader.initApp() - " +
            		"trapped an unexpected exception while calling an onLoad() " +
            		"method on a JMon application.  " +
            		"The Application will be deleted.");

                agendaHelper.appendDestroyApplication(this);
            }
        }

        return agendaHelper.reset();
    }


    /* (non-Javadoc)
     * @see com.raldemex.jmon.internal.JMonApplication#match(com.raldemex.jmon.EventExpression, com.raldemex.jmon.MatchListener, java.lang.String[], com.raldemex.jmon.Event[])
     */
    @Override
    public AgendaItem[] match(EventExpression expression,
                              MatchListener listener,
                              String[] assignedNames,
                              Event[] assignedEvents)
    throws JMonInternalException {
        // Rejects bad arguments with JMonInternalException. Otherwise it passes the listener a
        // match event built from the expression and the parallel name and event arrays. A failure
        // inside the listener does not propagate; it queues destruction of this application,
        // returned through agendaHelper.reset().
        LOGGER.debug("JMonApplicationClassLoader.match() - entered.");
        currentApplication = this;

        if (null == expression)
        {
            String msg = "JMonApplicationClassLoader.match() - The expression parameter is null.";
            LOGGER.warn(msg);
            throw new JMonInternalException(msg);
        }

        if (null == listener)
        {
            String msg = "JMonApplicationClassLoader.match() - The listener parameter is null.";
            LOGGER.warn(msg);
            throw new JMonInternalException(msg);
        }

        // Names and events are paired by index, so names {"a","b"} need exactly two events {e1,
        // e2}; unequal lengths are rejected before any callback runs.
        if (assignedNames.length != assignedEvents.length)
        {
            String msg = "JMonApplicationClassLoader.match() - The assigned event arrays have different lengths.";
            LOGGER.warn(msg);
            throw new JMonInternalException(msg);
        }


        try
        {
            // do callback
            listener.match(MatchEventSupport.createMatchEvent(expression,
                                                              assignedNames,
                                                              assignedEvents));
        }
        catch (OutOfMemoryError oom)
        {
            // re-throw
            throw oom;
        }
        catch (Throwable t)
        {
            LOGGER.error(
        		"JMonApplicationClassLoader.match() - " +
        		"trapped an unexpected exception while calling a match() " +
        		"method on a JMon application.  " +
        		"The Application will be deleted.", t);

            agendaHelper.appendDestroyApplication(this);
        }



        return agendaHelper.reset();
    }


    /* (non-Javadoc)
     * @see com.raldemex.jmon.internal.JMonApplication#removed(com.raldemex.jmon.EventExpression, com.raldemex.jmon.RemoveListener)
     */
    @Override
    public AgendaItem[] removed(EventExpression expression,
                                RemoveListener listener)
    throws JMonInternalException {
        // Follows the same pattern as match: argument problems throw, while a failure inside the
        // RemoveListener, which receives only the expression, queues destruction of the
        // application.
        LOGGER.debug("JMonApplicationClassLoader.removed() - entered.");
        currentApplication = this;

        if (null == expression)
        {
            String msg = "JMonApplicationClassLoader.removed() - The expression parameter is null.";
            LOGGER.warn(msg);
            throw new JMonInternalException(msg);
        }

        if (null == listener)
        {
            String msg = "JMonApplicationClassLoader.removed() - The listener parameter is null.";
            LOGGER.warn(msg);
            throw new JMonInternalException(msg);
        }

        try
        {
            listener.removed(expression);
        }
        catch (OutOfMemoryError oom)
        {
            // re-throw
            throw oom;
        }
        catch (Throwable t)
        {
            LOGGER.error(
        		"JMonApplicationClassLoader.match() - " +
        		"trapped an unexpected exception while calling a match() " +
        		"method on a JMon application.  " +
        		"The Application will be deleted.", t);

            agendaHelper.appendDestroyApplication(this);
        }


        return agendaHelper.reset();
    }


    /* (non-Javadoc)
     * @see com.raldemex.jmon.internal.JMonApplication#getEventClass(java.lang.String)
     */
    @Override
    public Class getEventClass(String monitorScriptEventName)
    throws JMonInternalException {

        // Maps the MonitorScript event name to a class name through appInfo, then loads that class
        // with super.loadClass. Both an unmapped name and a class that cannot be loaded become a
        // JMonInternalException.
        Class eventClass = null;

        String className = appInfo.getEventClassName(monitorScriptEventName);

        if (LOGGER.debugEnabled()) {
            LOGGER.debug("JMonApplicationClassLoader.getEventClass() - MonitorScript name: " + monitorScriptEventName + ", Class name: " + className);
        }

        if (null == className)
        {
            String msg = "JMonApplicationClassLoader.getEventClass() - Failed to find class mapping for requested Event.  Event name: " + monitorScriptEventName;
            LOGGER.warn(msg);
            throw new JMonInternalException(msg);
        }

        try {
            eventClass = super.loadClass(className);
        } catch (ClassNotFoundException cnfe) {
            String msg = "JMonApplicationClassLoader.getEventClass() - Failed to load requested class.  Detail: " + cnfe.getMessage();
            LOGGER.warn(msg);
            throw new JMonInternalException(msg);
        }


        if (null == eventClass) {
            String msg = "JMonApplicationClassLoader.getEventClass() - Failed to find requested class.  Class name: " + className;
            LOGGER.warn(msg);
            throw new JMonInternalException(msg);
        }

        return eventClass;
    }


    /* (non-Javadoc)
     * @see com.raldemex.jmon.internal.JMonApplication#getApplicationInfo()
     */
    @Override
    public ApplicationInfo getApplicationInfo() {
        return appInfo;
    }


    // javadoc inherited
    @Override
    public String getName() {
        // Returns null both before a descriptor has been parsed and after destroySelf has cleared
        // appInfo.
        return (null==appInfo ? null : appInfo.getName());
    }


    /**
     * @return Returns the agendaHelper.
     */
    /*package*/ AgendaHelper getAgendaHelper() {
        return agendaHelper;
    }


    /**
     * @return The application that most recently entered initApp, match
     *         or removed.
     */
    public static JMonApplicationClassLoader getCurrentApplication() {
        // The field is static and shared by every instance, so with several applications it names
        // whichever one last entered initApp, match or removed; destroySelf does not clear it.
        return currentApplication;
    }


    /**
     * This method is called by JMon to tell this ClassLoader to remove
     * any Java references it can.
     *
     * This is done under a lock, but the consistency checking is really
     * in the hands of the caller (JMon).
     *
     * @throws JMonInternalException if anything fails during destruction
     */
    synchronized void destroySelf()
    throws JMonInternalException {
        // Runs in order: onUnload for each Unloadable monitor, release of descriptor info,
        // clearing of saved references, closing of jar files, deletion of unpacked files, removal
        // of system properties, then nulling of fields. A failing onUnload is logged and the next
        // monitor still runs. Any other failure skips the remaining steps and is rethrown as
        // JMonInternalException with only its message.
        LOGGER.debug("JMonApplicationClassLoader.destroySelf() - entered");

        try
        {
        	// notify monitors that they're being unloaded
        	for(Monitor m :monitors.values())
        	{
        		try
        		{
        			// Only monitors that implement Unloadable get the callback; the rest are
        			// simply dropped with the map.
        			if(m instanceof Unloadable) {
        		        ((Unloadable) m).onUnload();
        			}
        		}
        		catch(Throwable t)
        		{
        			LOGGER.warnWithDebugStackTrace("Exception thrown in Monitor onUnload: ",t);
        		}
        	}
        	
            // unreference ApplicationInfo
            ApplicationArchiveSupport.removeApplicationInfo(this);

            // free the saved objects
            clearAllReferences();

            // free readers
            if(jarurls!=null) {
	            // Each JarFile, kept through the cached connection, is closed before
	            // deleteUnpacked, so the unpacked files are no longer held open when they are
	            // deleted.
	            for(JarURLConnection urlc: jarurls) {
	            	// This will obtain the jar file, which if caching is used
	            	// will have been cached early on, and so can be closed
	            	// and deleted
	            	urlc.getJarFile().close();
	            }
            }
            if(reader!=null)
            {
            	reader.deleteUnpacked();
            }

            if (appInfo != null)
            {
                // Removes the properties that loadApp(boolean) set through
                // setSystemPropertiesForMonitorEnvEntries.
                appInfo.deleteSystemPropertiesForMonitorEnvEntries();
                appInfo.destroySelf();
            }
            appInfo = null;

            if (agendaHelper != null)
            {
                // Any items still queued are returned by reset() and discarded here.
                agendaHelper.reset();
            }
            agendaHelper = null;

            monitors = null;

            jmon = null;
        }
        catch (Throwable t)
        {
            String msg = "JMonApplicationClassLoader.destroySelf() - Exception during destruction.  Detail: " + t.getMessage();
            LOGGER.warn(msg);
            LOGGER.debug("Stack trace:", t);
            throw new JMonInternalException(msg);
        }
    }


    /* (non-Javadoc)
     * @see com.raldemex.jmon.internal.JMonApplication#saveReference(java.io.Serializable)
     */
    @Override
    public int saveReference(Serializable jniObject)
    throws JMonInternalException {

        if (null == jniObject) {
            throw new JMonInternalException("JMonApplicationClassLoader.saveReference() - jniObject parameter is null.");
        }

        // The identity hash code is used as the key but is not guaranteed to be unique. When
        // another object already holds that key, the next free key is used instead.
        int id = System.identityHashCode(jniObject);
        // Example: if the identity hash is 100, key 100 holds another object and 101 is free, the
        // ID is 101. Saving the same object again returns its existing key, because the loop stops
        // at a key holding that very object. id++ wraps from Integer.MAX_VALUE to
        // Integer.MIN_VALUE.
        while (savedReferences.containsKey(id) && savedReferences.get(id) != jniObject) {
            id++;
        }

        if (LOGGER.debugEnabled()) {
            LOGGER.debug("JMonApplicationClassLoader.saveReference() - Saving reference to an instance of " +
            		jniObject.getClass().getName() + " with ID: " + id);
        }

        savedReferences.put(id, jniObject);

        return id;
    }

    /* (non-Javadoc)
     * @see com.raldemex.jmon.internal.JMonApplication#getReference(int)
     */
    @Override
    public Serializable getReference(int id) {

        // An unknown ID logs an error and returns null rather than throwing, so callers must check
        // for null.
        Serializable jniObject = savedReferences.get(id);

        if (null == jniObject)
        {
            LOGGER.error("JMonApplicationClassLoader.getReference() - No object reference found for ID: " + id);
        }
        else if (LOGGER.debugEnabled()) {
            LOGGER.debug("JMonApplicationClassLoader.getReference() - Retrieved reference to an instance of " +
                         jniObject.getClass().getName() + " for ID: " + id);
        }

        return jniObject;
    }


    /* (non-Javadoc)
     * @see com.raldemex.jmon.internal.JMonApplication#clearAllReferences()
     */
    @Override
    public void clearAllReferences() {
        if (LOGGER.debugEnabled()) {
            LOGGER.debug("JMonApplicationClassLoader.saveReference() - Clearing ALL references.");
        }
        // Also called by destroySelf; afterwards every ID issued earlier returns null from
        // getReference.
        savedReferences.clear();
    }



}
