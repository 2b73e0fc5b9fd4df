package com.galletro.el.mapping.template.impl;

import com.galletro.el.mapping.template.TemplateCallbackHandler;

/**
 * Supplies the value inserted for each reference of a Velocity template.
 */
public interface VelocityReferenceInsertionCallbackHandler extends TemplateCallbackHandler {

	/**
	 * @param ref the reference as written in the template (e.g. "$name")
	 * @param value the value Velocity found for it (null when none)
	 * @return the value to insert
	 */
	Object referenceInsert(String ref, Object value);
}
