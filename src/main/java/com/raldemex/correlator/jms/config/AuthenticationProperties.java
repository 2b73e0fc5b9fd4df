package com.raldemex.correlator.jms.config;

import com.raldemex.correlator.jms.config.api.AuthenticationInfo;
import com.raldemex.correlator.jms.config.api.AuthenticationInfoProvider;

/**
 * Username and password given directly as properties in the configuration. This is the default
 * AuthenticationInfoProvider of connections and JNDI contexts; when neither property is set
 * there are no credentials.
 * 
 * <p>Thread-safe once configured.
 */
public class AuthenticationProperties implements AuthenticationInfoProvider, AuthenticationInfo
{
	/**
	 * Volatile so that a value set on one thread is seen by threads reading the credentials, with
	 * no locking.
	 */
	private volatile String username;
	private volatile String password;

	public AuthenticationProperties() {
	}

	@Override
	public String getUsername() {
		return username;
	}
	/** The username, or empty/null for none. */
	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String getPassword() {
		return password;
	}
	/** The password, or empty/null for none. */
	public void setPassword(String password) {
		this.password = password;
	}

	/** @return this object, which holds the configured username and password */
	@Override
	public AuthenticationInfo getAuthenticationInfo() {
		return this;
	}

	@Override
	public String toString() {
		// The password is left out, so logging this object never shows it.
		return "AuthenticationProperties[username="+username+"]";
	}
}
