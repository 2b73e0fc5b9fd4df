package com.raldemex.iaf;

/**
 * Interface returned by each type of IAF component holding the status of that component.
 * For all component types, getName() and getStatus() may be called to retreive human readable name and status of the component.
 */
public interface IAFComponentStatus {
	
	/**
	 * @return the name of the component
	 */
	public String getName();
	
	/**
	 * @return the status of the component
	 */
	public String getStatus();
	
	/**
	 * @return the class name followed by a description of the contents of the status.
	 */
	public String toString();
}
