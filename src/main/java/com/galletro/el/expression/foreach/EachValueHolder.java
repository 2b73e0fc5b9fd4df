package com.galletro.el.expression.foreach;

/**
 * One element of a collection written by a collection rule, with its position.
 */
public class EachValueHolder {

	private final Object value;
	private final int index;

	public EachValueHolder(Object value, int index) {
		this.value = value;
		this.index = index;
	}

	public Object getValue() {
		return value;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String toString() {
		// Prints only the element, so converting the holder to a string gives the element. A null
		// element prints as "null".
		return String.valueOf(value);
	}
}
