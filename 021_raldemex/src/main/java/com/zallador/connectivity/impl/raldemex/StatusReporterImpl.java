package com.zallador.connectivity.impl.raldemex;

import com.zallador.connectivity.StatusReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/** StatusReporter implementation to be used in transport.
 * It contains fields for registering registered status items,
 * both for integer and a map indexed by a string, as well as a logger.
 * Use StatusItem in Transport source code: those StatusItems' status updates will be
 * visible in health check as they are dynamically updated and reported.
 */
public class StatusReporterImpl implements StatusReporter {

	/**
	 * Synchronized collections because status can be set from plug-in threads while clearAll runs.
	 */
	private final List<StatusItemImpl> itemsToDelete = Collections.synchronizedList(new ArrayList<StatusItemImpl>());
	private final Set<String> mapKeysToDelete = Collections.synchronizedSet(new HashSet<String>());
	private final Logger logger;
	
	static native long createStatusItemImpl(String key, String firstValue);
	static native void setStatusItemImpl(long ptr, String value);
	static native void deleteStatusItemImpl(long ptr);
	static native void setStatusMapImpl(Map<String,String> map);
	
	/** Create a encapsulated status union of type string with one value, which can be updated dynamically
	 * and will report in health check when the transport is calculating overall health status
	 */
	@Override public StatusItem createStatusItem(String key, String firstValue) {
		StatusItemImpl i = new StatusItemImpl(key, firstValue, createStatusItemImpl(key, firstValue));
		this.itemsToDelete.add(i);
		return i;
	}
	
	/**
	 * The string form gives the native item its first value; setStatus then stores the number so
	 * that increment counts from it.
	 */
	@Override public StatusItem createStatusItem(String key, long firstValue) {
		StatusItem i = this.createStatusItem(key, String.valueOf(firstValue));
		i.setStatus(firstValue);
		return i;
	}

	
	StatusReporterImpl(Logger logger) {
		this.logger = logger;
	}
	/**	Can be called to automatically delete all resources that should be unregistered in transport
	 * after it shuts down.
	 */
	public void clearAll() {
		synchronized(this.itemsToDelete) {
			logger.debug("clearAll is removing " + itemsToDelete.size() + " status items: " +this.itemsToDelete);
			for (StatusItemImpl i: this.itemsToDelete) i.shutdown();
			this.itemsToDelete.clear();
		}
		synchronized(this.mapKeysToDelete) {
			Map<String, String> m = new HashMap<String, String>();
			logger.debug("clearAll is removing " + mapKeysToDelete.size() + " status map keys: " +this.mapKeysToDelete);
			// A null value for a key removes that key from the reported status.
			for (String k: this.mapKeysToDelete) m.put(k, null);
			// Deleting everything at once, with a null value for each key
			if (!m.isEmpty()) {
				setStatusMapImpl(m);
			}
			this.mapKeysToDelete.clear();
		}
	}
	@Override public void setStatus(Map<String,String> map) {
		setStatusMapImpl(map);
		// Keys are recorded so clearAll can remove them later; a key set twice is recorded once.
		this.mapKeysToDelete.addAll(map.keySet());
	}
	
	static class StatusItemImpl implements StatusItem {
		private long ptr;
		private String key;
		private String lastValue;
		
		StatusItemImpl (String key, String firstValue, long ptr) {
			this.ptr = ptr;
			this.key = key;
			this.lastValue = firstValue;
		}
		
		private long intValue=0;
		
		@Override public synchronized void setStatus(long value) {
			this.intValue = value;
			setStatus(String.valueOf(value)); // String version is always correct, integer value is just an 
            // optimisation for increment()
		}

		@Override public String getStatus(){
			return this.lastValue;
		}
		
		@Override public synchronized void setStatus(String value) {
			// The native side is updated only when the text changes, so repeating the same value
			// costs nothing.
			if (!value.equals(this.lastValue)) {
				setStatusItemImpl(this.ptr, value);
				this.lastValue = value;
			}
		}

		/**
		 * Increments build on intValue, which only setStatus(long) keeps up to date; after
		 * setStatus(String) counting continues from the last number set.
		 */
		@Override public synchronized void increment(long val) { 
			this.intValue+=val;
			this.setStatus(this.intValue);
		}
		
		@Override public synchronized void increment() { 
			this.increment(1);
		}
		
		public synchronized long shutdown() {
			// The pointer is zeroed before the native delete, so the item is not reused after
			// shutdown.
			long x=this.ptr;
			this.ptr=0;
			deleteStatusItemImpl(x);
			return x;
		}
		
		@Override
		public String toString() {return "StatusItem<"+this.key+">";}

		@Override public String getKey() {return this.key;}
	}
}
