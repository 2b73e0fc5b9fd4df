package com.raldemex.jmon;

import java.io.Serializable;

/**
 * The EPL <code>location</code> type: a rectangle given by two corners,
 * (x1,y1) and (x2,y2). Event fields of this type default to a location of zeros.
 */
public class Location implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** First corner, x coordinate. */
	public double x1;
	/** First corner, y coordinate. */
	public double y1;
	/** Second corner, x coordinate. */
	public double x2;
	/** Second corner, y coordinate. */
	public double y2;

	/**
	 * Constructs a location with all coordinates zero.
	 */
	public Location() {
	}

	/**
	 * Constructs a location from its two corners.
	 *
	 * @param x1 first corner, x
	 * @param y1 first corner, y
	 * @param x2 second corner, x
	 * @param y2 second corner, y
	 */
	public Location(double x1, double y1, double x2, double y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/**
	 * Returns a copy of this location.
	 *
	 * @return the copy
	 */
	@Override
	public Object clone() {
		// Builds a new Location instead of calling super.clone, so there is no
		// CloneNotSupportedException to handle.
		return new Location(x1, y1, x2, y2);
	}

	/**
	 * The EPL literal of the location.
	 *
	 * @return the text in the form '(x1,y1,x2,y2)'
	 */
	@Override
	public String toString() {
		return "(" + x1 + "," + y1 + "," + x2 + "," + y2 + ")";
	}

	/**
	 * Only true for another Location with the same four coordinates.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Location)) {
			return false;
		}
		Location o = (Location) other;
		return Double.compare(x1, o.x1) == 0 && Double.compare(y1, o.y1) == 0
				&& Double.compare(x2, o.x2) == 0 && Double.compare(y2, o.y2) == 0;
	}

	@Override
	public int hashCode() {
		// Hash of the literal text, consistent with equals. 0.0 and -0.0, which equals tells
		// apart, print differently, and every NaN prints "NaN". The fields are public and mutable,
		// so a location must not change while it is a hash key.
		return toString().hashCode();
	}
}
