package com.galletro.caf.service.expression.el.modelobjects;

/**
 * Marks a value whose first child element (or its text) is asked for by the next property.
 */
public class FirstChildElementModelObject {

	private final Object element;
	private final boolean returnText;

	public FirstChildElementModelObject(Object element) {
		// The one-argument form asks for the element, not its text.
		this(element, false);
	}

	public FirstChildElementModelObject(Object element, boolean returnText) {
		this.element = element;
		// Both values are fixed at construction.
		this.returnText = returnText;
	}

	public Object getElement() {
		return element;
	}

	public boolean returnText() {
		return returnText;
	}
}
