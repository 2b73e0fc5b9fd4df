package com.zallador.connectivity;

import java.util.Map;

/**
 * Used to report arbitrary status text to the system.
 */
public interface StatusReporter {
    
    /**
     * Standard values for StatusItem.setStatus; any other string is also allowed.
     */
    public final static String STATUS_ONLINE = "ONLINE";
    public final static String STATUS_STARTING = "STARTING";
    public final static String STATUS_FAILED = "FAILED";
    
    /** 
     * Represents a status item, which can be arbitrarily set as desired by the plug-in.
     * <p>
     * The method <code>setStatus(String)</code> can be used to change the status of an item at any time.
     */
    public interface StatusItem {
        /**
         * Sets the current status.
         * 
         * <p>
         * This can be set to any value, but you can use any of the
         * pre-defined values in <code>StatusReporter</code>.
         * 
         * @param newStatus      any desired status value.
         */
        public void setStatus(String newStatus);
        
        /**
         * Sets the current status of an item to an arbitrary value. The datatype is numeric (i.e. a long), so it can be used for values that represent
         * simple counters, timer values, measurements, and the like.
         * 
         * @param newStatus      an arbitrary numerical value.
         */
        public void setStatus(long newStatus);
        
        
        /**
         * Retrieves the current value of this status item.
         * 
         * @return the current value of this status item.
         */
        public String getStatus();
        
        
        /**
         * Increment the current item if it has a numeric value.
         */
        public void increment();
        
        /**
         * Increment the numeric value of this item.
         * 
         * @param amount amount by which to increment this item.
         */
        public void increment(long amount);
        
        /**
         * Retrieves the key for this status item.
         * 
         * @return The key for this status item.
         */
        public String getKey();
    }
    
    
    /**
     * Creates a status item that can have an arbitrary value.
     * 
     * <p>
     * The key is used to reference the item.
     * The status item will be initialized with the given status value.
     * 
     * @param key The status item's key.
     * @param status An arbitrary (i.e. user-defined or any pre-defined status values) for the status item.
     * @return A new status item that can be manipulated directly by the plug-in.
     */
    public StatusItem createStatusItem(String key, String status);

    
    /**
     * Creates a status item that can have an arbitrary numerical value.
     * 
     * <p>
     * The key is used to reference the item.
     * The status item will be initialized with the given status value.
     * 
     * @param key The status item's key.
     * @param status An arbitrary numerical value.
     * @return A new status item that can be manipulated directly by the plug-in.
     */
    public StatusItem createStatusItem(String key, long status);

    /**
     * Sets status items for this plug-in instance.  Each key represents an item which can be displayed to users
     * as part of reporting, and the value is a one-line status expression.
     * @param statuses Key/value pairs of status parameters.
     */
    public void setStatus(Map<String, String> statuses);
    
    /**
     * Clears all status items that were reported by this plug-in.
     */
    public void clearAll();
}
