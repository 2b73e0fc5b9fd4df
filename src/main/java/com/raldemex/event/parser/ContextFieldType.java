package com.raldemex.event.parser;

/**
 * The EPL context type. The value is the context's event string form,
 * <code>context(id,"name",receivesInput)</code>, kept as text.
 */
public class ContextFieldType extends TextFieldType {

	/**
	 * This is the only instance, because the constructor is private.
	 */
	public static final ContextFieldType TYPE = new ContextFieldType();

	private ContextFieldType() {
		super("context", "context(", "ContextType", "context", "context(0,\"\",false)");
	}
}
