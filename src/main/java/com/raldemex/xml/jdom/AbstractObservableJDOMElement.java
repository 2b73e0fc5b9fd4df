package com.raldemex.xml.jdom;

import java.io.Serializable;
import java.util.Observable;

import org.jdom.Element;

/**
 * Base class of the model objects that wrap one JDOM element. Subclasses read and change the
 * wrapped element through {@link #root}; observers can be told about changes.
 */
public abstract class AbstractObservableJDOMElement extends Observable implements Serializable {
	/**
	 * Observable is not Serializable, so its observers and changed flag are not written and are
	 * empty after deserialization.
	 */
	private static final long serialVersionUID = 1L;

	/** The wrapped element. */
	protected Element root;

	/**
	 * @param element the element this object wraps; it is used as it is, not copied
	 */
	protected AbstractObservableJDOMElement(Element element) {
		root = element;
	}
}
