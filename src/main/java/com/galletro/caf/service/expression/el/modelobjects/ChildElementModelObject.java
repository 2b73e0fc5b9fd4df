package com.galletro.caf.service.expression.el.modelobjects;

/**
 * Marks a value whose child elements are asked for by the next property.
 */
public class ChildElementModelObject {

	private final Object element;

	public ChildElementModelObject(Object element) {
		// Stored as given, null included; nothing checks its type.
		this.element = element;
	}

	public Object getElement() {
		return element;
	}
}
