package com.raldemex.iaf;

import com.raldemex.util.CompoundException;

/**
 * Thrown by the Java interface to the Adapter Management Interface
 */
public class IAFManagementException extends CompoundException {

	/**
	 * Plain message with no nested cause; the other constructors carry the underlying failure
	 * through CompoundException.
	 */
	public IAFManagementException(String msg) {
		super(msg);
	}

	public IAFManagementException(Throwable nestedException) {
		super(nestedException);
	}
	
	public IAFManagementException(String msg, Throwable nestedException) {
		super(msg, nestedException);
	}


}
