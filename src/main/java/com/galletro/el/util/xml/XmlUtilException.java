package com.galletro.el.util.xml;

/**
 * Thrown when XML text cannot be processed.
 */
public class XmlUtilException extends Exception {

	private static final long serialVersionUID = 1L;

	public XmlUtilException(String message) {
		super(message);
	}

	/**
	 * Carries the underlying failure, such as a number format error, as the cause.
	 */
	public XmlUtilException(String message, Throwable cause) {
		super(message, cause);
	}
}
