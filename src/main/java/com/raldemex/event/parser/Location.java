/*
 * Holds a fixed rectangle value for location fields; equality and hashing go by the exact bits of
 * the four coordinates, and toString gives the text LocationFieldType writes.
 */
package com.raldemex.event.parser;

/**
 * A value of the EPL location type: a rectangle given by two corners,
 * (x1,y1) and (x2,y2).
 */
public final class Location {
	private final double x1;
	private final double y1;
	private final double x2;
	private final double y2;

	public Location(double x1, double y1, double x2, double y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public double getX1() {
		return x1;
	}

	public double getY1() {
		return y1;
	}

	public double getX2() {
		return x2;
	}

	public double getY2() {
		return y2;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Location)) return false;
		Location l = (Location) other;
		// Double.compare, unlike ==, treats NaN as equal to NaN and 0.0 as unequal to -0.0, so
		// equals agrees with the doubleToLongBits used by hashCode.
		return Double.compare(x1, l.x1) == 0 && Double.compare(y1, l.y1) == 0
				&& Double.compare(x2, l.x2) == 0 && Double.compare(y2, l.y2) == 0;
	}

	@Override
	public int hashCode() {
		long h = Double.doubleToLongBits(x1);
		h = 31 * h + Double.doubleToLongBits(y1);
		h = 31 * h + Double.doubleToLongBits(x2);
		h = 31 * h + Double.doubleToLongBits(y2);
		// Folds the 64-bit hash into an int by XOR of its high and low halves.
		return (int) (h ^ (h >>> 32));
	}

	/** The event string form, <code>(x1,y1,x2,y2)</code>. */
	@Override
	public String toString() {
		return "(" + x1 + "," + y1 + "," + x2 + "," + y2 + ")";
	}
}
