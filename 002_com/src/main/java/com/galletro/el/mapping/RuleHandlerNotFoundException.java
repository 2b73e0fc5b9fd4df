package com.galletro.el.mapping;

/**
 * <code>RuleHandlerNotFoundException</code> is a checked exception thrown when
 * an application fails to find rule handler for a given QName of Rule.
 * 
 */
public class RuleHandlerNotFoundException extends MappingException {

	/**
	 * Fixed value keeps serialized instances compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = -6317229558763778505L;
	
	/**
	 * No message or cause; getMessage returns null for this form.
	 */
	public RuleHandlerNotFoundException() {
		super();
	}

	/**
     * Constructs a <code>RuleHandlerNotFoundException</code> with the
     * specified detail message.
     *
     * @param   message   the detail message is saved for later retrieval by the
     *          {@link #getMessage()} method.
     */
	public RuleHandlerNotFoundException(String message) {
		super(message);
	}

	/**
	 * Constructs a <code>RuleHandlerNotFoundException</code> with the
     * specified cause.
	 * 
	 * @param   cause   the cause (which is saved for later retrieval by the
	 *          {@link #getCause()} method).
	 */
	public RuleHandlerNotFoundException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a <code>RuleHandlerNotFoundException</code> with the
     * specified detail message and cause.
	 * 
	 * @param message the detail message (which is saved for later retrieval 
	 * 		by the {@link #getMessage()} method).
	 * @param cause   the cause (which is saved for later retrieval by the
	 *          {@link #getCause()} method).
	 */
	public RuleHandlerNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
