package com.raldemex.jmon.internal;

import com.raldemex.util.Logger;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Fundamental unit of packaging for JMon is the JAR (Java Archive) file.  Any and all deployable 
 * code (whether application and/or plugin related) is packaged into a single JAR file called an
 * "aar" (Raldemex Archive).  This class reads the deployment descriptor (stored in a file named
 * "META-INF/jmon-jar.xml" within the JAR) of such an archive.  The data contained in the
 * deployment descriptor is of shared interest and is parsed once per class loader.  The companion
 * class, {@link ApplicationInfo}, contains an instance version of this data.
 *  
 * This class is responsible for managing instances of "ApplicationInfo" objects within a JVM.
 * Thus, if an aar is loaded, and its info has not been removed, then by using the
 * accessor methods defined in this class one can always retrieve the data
 * as it existed when the class loader was originally part of an "aar" load operation. 
 */
public class ApplicationArchiveSupport 
{
	private final static Logger logger = Logger.getLogger(ApplicationArchiveSupport.class);
    private static final String DEPLOYMENT_DESCRIPTOR_NAME = "META-INF/jmon-jar.xml";
    /**
     * A map of class loaders to instances of {@link ApplicationInfo}, which completely describe 
     * how an Application should be set up in the JMon/Correlator Framework.  
     */
    private static final HashMap infoMap = new HashMap();        
	
	/**
	 * Gets an instance of {@link ApplicationInfo} that provides complete information on the
	 * Application Archive accessible via the given class loader.
	 * 
	 * @param	classLoader a non-null {@link JMonApplicationClassLoader} that can load resources 
	 * 			from the given aar file.
	 * @return	an initialised {@link ApplicationInfo} object
	 * @throws	JMonInternalException if any error occurred while reading/parsing aar
	 */
	static ApplicationInfo getApplicationInfo(JMonApplicationClassLoader classLoader) 
		throws JMonInternalException
	{
	    ApplicationInfo info = null;
	    
	    // we can be nice and make sure no one else hits the infoMap map
	    synchronized(infoMap) 
	    {
	        // The lookup, parse and put all happen under one lock, so two threads asking for the
	        // same loader parse the descriptor once and get the same instance. A parse failure
	        // throws before the put, so nothing is cached and the next call retries.
	        if (infoMap.containsKey(classLoader)) 
	        {
	            info = (ApplicationInfo)infoMap.get(classLoader);
	        }
	        else
	        {
	            // A missing descriptor is an error rather than an empty ApplicationInfo, so every
	            // cached entry came from a real jmon-jar.xml.
	            InputStream is = classLoader.getResourceAsStream(DEPLOYMENT_DESCRIPTOR_NAME);
	            if(is == null){
	                String msg = "ApplicationArchiveSupport.getApplicationInfo() - a JMon deployment descriptor could not be found in the specified archive.";
	                logger.warn(msg);
	                throw new JMonInternalException(msg);
	            }
	            
	            logger.debug("ApplicationArchiveSupport.getApplicationInfo() - found deployment descriptor.");
	            
	            info = new ApplicationInfo(is);
	            infoMap.put(classLoader, info);
	        }
	    }
        
	    return info;
	}
	
	/**
	 * Clears the info associated with the given class loader.
	 * 
	 * @param	classLoader a non-null {@link JMonApplicationClassLoader} that can load resources 
	 * 			from the given aar file.
	 */
    static void removeApplicationInfo(JMonApplicationClassLoader classLoader)
    {
        synchronized(infoMap)
        {
            // Removing an unknown loader is not an error; it is only logged at debug level.
            if(infoMap.containsKey(classLoader))
            {
                infoMap.remove(classLoader);
            }
            else
            {
                logger.debug("ApplicationArchiveSupport.removeApplicationInfo() - No ApplicationInfo object is cached for the given class loader.");                
            }
        }
    }
};
