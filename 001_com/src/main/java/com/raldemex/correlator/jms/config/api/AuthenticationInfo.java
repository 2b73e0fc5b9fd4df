package com.raldemex.correlator.jms.config.api;

/** 
 * Allows a sender or receiver username and password to be specified and kept private from 
 * the rest of the code.
 *
 * <p> Implementations of this class should mention in their javadoc whether they are thread-safe.
 * 
 */
public interface AuthenticationInfo {
	/** @return a username or <code>null</code> for no username.
	 */
	public String getUsername();
	
	/** @return a password or <code>null</code> if no password.
	 */
	public String getPassword();
}
