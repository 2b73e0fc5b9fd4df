package com.galletro.el.mapping;

/**
 * Thrown when a mapping rule fails to execute.
 */
public class MappingRuleExecutionException extends MappingException {

	private static final long serialVersionUID = 1L;

	public MappingRuleExecutionException(String message) {
		super(message);
	}

	/**
	 * DefaultSimpleRule passes the original exception here as the cause.
	 */
	public MappingRuleExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
