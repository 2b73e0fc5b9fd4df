package com.raldemex.correlator.jms.config;

/**
 * An interface to configuration objects that have an ID which 
 * must be unique within the current XML configuration context.
 */
public interface JmsConfigWithId {
	
	/**
	 * Return the ID for this configuration element
	 * @return the ID
	 */
	public String getId();
	/**
	 * Set the ID for this configuration element
	 * @param id The ID
	 */
	public void setId(String id);
}
