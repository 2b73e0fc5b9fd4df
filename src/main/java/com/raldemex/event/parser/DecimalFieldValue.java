package com.raldemex.event.parser;

import java.math.BigDecimal;

/**
 * A value of the EPL decimal type: an exact decimal number.
 */
public final class DecimalFieldValue {
	private final BigDecimal value;

	public DecimalFieldValue(BigDecimal value) {
		// Null is rejected here, so the other methods can use value without checking it.
		if (value == null) throw new IllegalArgumentException("A decimal value cannot be null");
		this.value = value;
	}

	/**
	 * @param text a decimal number such as <code>1.25</code>
	 * @throws NumberFormatException if the text is not a number
	 */
	public DecimalFieldValue(String text) {
		this(new BigDecimal(text));
	}

	public BigDecimal getValue() {
		return value;
	}

	/**
	 * @return the value as the nearest double
	 */
	public double getFloatValue() {
		return value.doubleValue();
	}

	/** Numerically equal values are equal, whatever their scale (1.5 and 1.50). */
	@Override
	public boolean equals(Object other) {
		return other instanceof DecimalFieldValue && value.compareTo(((DecimalFieldValue) other).value) == 0;
	}

	@Override
	public int hashCode() {
		// This agrees with equals: 1.5 and 1.50 strip to the same BigDecimal. Zero is handled on
		// its own so that every scale of zero hashes to 0.
		return value.signum() == 0 ? 0 : value.stripTrailingZeros().hashCode();
	}

	/** The number without the <code>d</code> suffix of the event string form. */
	@Override
	public String toString() {
		return value.toString();
	}
}
