/*
 * Looks up the public no-argument onLoad method of Monitor once, when this class is initialised,
 * and keeps it in a shared constant for reflective calls.
 */
package com.raldemex.jmon.internal;

import com.raldemex.jmon.Monitor;
import com.raldemex.util.Logger;

import java.lang.reflect.Method;

/**
 * <p>Provides Monitor support such as helper methods.</p>
 */
public class MonitorSupport {
	
	private static final Logger logger = 
		Logger.getLogger(MonitorSupport.class);
	
	/**
	 * <p>The Monitor.onLoad method.</p> 
	 */
	public static final Method METHOD_ONLOAD;
	
	static {
	    
        try {
            METHOD_ONLOAD = Monitor.class.getMethod("onLoad");
        } catch (Throwable t) {
            String msg = "MonitorSupport.<static initialiser> " +
                                "- unable to find onLoad() method on " +
                                "Monitor interface";
            logger.error(msg);
            // Throwing an unchecked exception here stops class initialisation, so later uses of
            // this class fail instead of seeing a null constant.
            throw new RuntimeException(msg);
        }
    }
	
	/**
	 * <p>Not instantiable.</p>
	 */
	private MonitorSupport() {}
}
