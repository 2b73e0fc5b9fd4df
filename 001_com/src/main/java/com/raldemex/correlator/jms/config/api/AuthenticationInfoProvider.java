package com.raldemex.correlator.jms.config.api;

/** 
 * Allows a sender or receiver username and password to be dynamically looked up at runtime, so as
 * to support rotating passwords and SSO-type settings.
 * 
 * <p> The implementation of {@link #getAuthenticationInfo()} may be called from JMS callback threads,
 * so must ideally not take an excessive amount of time.  
 * 
 * <p> Implementations of this class should mention in their javadoc whether they are thread-safe.
 */
public interface AuthenticationInfoProvider {
	
	/** 
	 * This method may be called whenever the sender or receiver wants to use an up-to-date username/password
	 * for an authenticated JMS connection.  
	 * 
	 * <p> To improve stability of connections, implementations of this method should 
	 * probably cache their result of the username and password, and only refresh this if it 
	 * has any kind of expiry time.

	 * @return an object not permitted to be null; you must throw an exception if you have
	 * no authentication information, rather than returning null. 
	 * @throws Exception if authentication information is temporarily or permanently 
	 * not available.
	 */
	public AuthenticationInfo getAuthenticationInfo() throws Exception;
}
