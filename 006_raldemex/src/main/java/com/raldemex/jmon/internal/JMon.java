/*
 * Keeps the registry of loaded applications and a few process-wide values. createApp builds a
 * JMonApplicationClassLoader, which serves as the JMonApplication, and adds it to the serialized
 * list. destroyApp tears one down and drops it from both the list and the name map. The name map
 * is transient and rebuilt empty on deserialization. The static processing thread and main context
 * are shared by all instances and are not serialized. The native methods carry time, date
 * formatting and event enqueueing across JNI.
 */
package com.raldemex.jmon.internal;

import com.raldemex.jmon.Context;
import com.raldemex.jmon.Event;
import com.raldemex.util.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JMon implements Serializable{
	private static final Logger LOGGER=Logger.getLogger(JMon.class);
	/**
	 * Bytes per megabyte, used to report the heap limit; for example, 268435456 bytes / MB gives
	 * 256.
	 */
	private static final long MB=1024L*1024L;

	/**
	 * Serialized with this object. createApp appends to it and destroyApp removes from it, both
	 * under this object's lock.
	 */
	private List<JMonApplication> applications=new ArrayList<JMonApplication>();

	/* non-serializable map of application names to JMonApplication instances */
	private transient Map<String, JMonApplication> namedApplications=new HashMap<String, JMonApplication>();
	/**
	 * Holds whichever thread last called setProcessingThread, and is null until then.
	 */
	private static Thread processingThread;

	public JMon()
	{
	    LOGGER.info("Java maximum heap size = "+Runtime.getRuntime().maxMemory()/MB+"MB");
	}

	private static void setProcessingThread()
	{
		processingThread=Thread.currentThread();
	}
	
	static public Thread getProcessingThread()
	{
		return processingThread;
	}
	
	/**
	 *  Sets the transient data before normal default deserialization
	 */
	private void readObject(ObjectInputStream s)
	  				throws IOException
	{
		LOGGER.debug("JMon.readObject() - entered...");
		try {
			LOGGER.debug("JMon.readObject() - recreating transient namedApplications with an empty HashMap...");
			// Deserialization does not run field initializers, so without this line the transient
			// map would be null and every named-application lookup would throw.
			namedApplications=new HashMap<String, JMonApplication>();
			LOGGER.debug("JMon.readObject() - continuing with normal default deserialization...");
			s.defaultReadObject();
		} catch (ClassNotFoundException cnfe) {
			LOGGER.error("JMon.readObject() - ClassNotFoundException. (Rethrowing in a RuntimeException) Detail: "
										+ cnfe.getMessage(), cnfe);
			// ClassNotFoundException is checked and readObject declares only IOException, so it is
			// wrapped unchecked.
			throw new RuntimeException(cnfe);
		} finally {
			LOGGER.debug("JMon.readObject() - [finally] done.");
		}
	}	

	public synchronized JMonApplication createApp()
	    throws JMonInternalException
	{
		LOGGER.debug("JMon.createApp() - entered...");
		JMonApplication app=null;
		try {
			// The constructor receives this JMon. The loader is added to the list only if
			// construction succeeds; a failure is rethrown unchanged.
			app=new JMonApplicationClassLoader(this);
			applications.add(app);
		} catch (JMonInternalException jmie) {
			LOGGER.warn("JMon.createApp() - Exception while creating class loader.  "+
					"Re-throwing back over JNI...");
			throw jmie;
		}
		return app;
	}

	public synchronized void destroyApp(JMonApplication application)
		throws JMonInternalException
	{
		String name=null;
		if (null != application) {
			name = application.getName();
			LOGGER.debug("JMon.destroyApp() - called for JMon application name: \""
								+ name + "\"");
			try {
				((JMonApplicationClassLoader) application).destroySelf();
			}
			catch (JMonInternalException jmie) {
				LOGGER.warn("JMon.destroyApp() - Exception while destroying class loader for "
						+ "JMon application with name: \"" + name + "\".  Re-throwing back over JNI...");
				throw jmie;
			}
			finally {
				// In finally, so the application leaves both the list and the name map even when
				// destroySelf throws. An application not present in either is only logged.
				if (!applications.remove(application)) {
					LOGGER.debug("JMon.destroyApp() - [applications] The specified application was unknown. "
							+ "JMon application name: \""+ name + "\"");
				}
				if (null == removeNamedApplication(name)) {
					LOGGER.debug("JMon.destroyApp() - [namedApplications] The specified application was unknown. " +
							"JMon application name: \""+ name + "\"");
				}
			}
		}
		else {
			LOGGER.debug("JMon.destroyApp() - called with null param - returning.");
		}
	}


	public native static double getCurrentTime();

	public native static String ap_toDateString(double time);

	public native static void enqueue(String s);

	public native static void enqueueTo(Event event,Context sender,Context target,String name);

	public native static void enqueueToSequence(Event event,Context sender,Context[] targets,String name);

	public native static Context getJNICurrentContext();

	/**
	 * Package-visible so code in this package can assign it. getMainContext returns null until
	 * that happens.
	 */
	static Context mainContext;

	public static Context getMainContext()
	{
		return mainContext;
	}
	
	boolean existsNamedApplication(String appName)
	{
		return (namedApplications.containsKey(appName));
	}

	void addNamedApplication(JMonApplication application)
	{
		String name = application.getName();
		LOGGER.debug("JMon.addNamedApplication(name) - name: "+name);
		// A second application with the same name replaces the earlier entry.
		namedApplications.put(name, application);
	}

	JMonApplication removeNamedApplication(String name)
	{
		LOGGER.debug("JMon.removeNamedApplication(name) - name: "+name);
		return namedApplications.remove(name);
	}

	public JMonApplication getNamedApplication(String name)
	{
		LOGGER.debug("JMon.getNamedApplication(name) - name: "+name);
		return namedApplications.get(name);
	}
}
