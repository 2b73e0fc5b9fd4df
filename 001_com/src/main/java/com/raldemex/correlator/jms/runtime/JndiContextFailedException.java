package com.raldemex.correlator.jms.runtime;

import com.raldemex.util.ExceptionUtil;

import javax.naming.NamingException;

/** Exception to be thrown if the creation of a JNDI context for a receiver or sender fails. */
public class JndiContextFailedException extends Exception {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The message comes from the naming exception, which is kept as the cause.
	 */
	public JndiContextFailedException(NamingException e) {
		super(ExceptionUtil.getMessageFromException(e), e);
	}
}
