package com.raldemex.correlator.memstore;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The value of one table row: the schema fields in typed slots, plus extra fields that are not
 * in the schema. A slot is addressed by its typed index, the position of the field among the
 * schema fields of the same type (see {@link RowValueHelper#getTypedIndex(int)}). Unset slots
 * hold false, 0, 0.0, "" and a zero decimal.
 * <p>
 * A provider may attach a store-specific object, e.g. the stored record the value was read
 * from, to use it in later compare-and-swap operations. It takes no part in equality.
 */
public class RowValue {
	/**
	 * Array lengths are fixed at construction. A typed index at or past the count of its type
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private final boolean[] booleans;
	private final long[] integers;
	private final double[] floats;
	private final String[] strings;
	/** BigDecimal, or Double for the values a BigDecimal cannot hold (NaN, infinities). */
	private final Object[] decimals;
	/**
	 * Created lazily by getExtraFields(). Null and empty compare equal through extras().
	 */
	private Map<String, Object> extraFields;
	/**
	 * Not part of equals or hashCode, so values read from different records compare equal when
	 * their fields do.
	 */
	private Object storeSpecificObject;

	public RowValue(int booleanCount, int integerCount, int floatCount, int stringCount, int decimalCount) {
		booleans = new boolean[booleanCount];
		integers = new long[integerCount];
		floats = new double[floatCount];
		strings = new String[stringCount];
		// Unset strings are "" rather than null; setString can still store null.
		Arrays.fill(strings, "");
		decimals = new Object[decimalCount];
		// BigDecimal.equals compares scale, so a slot holding 1.0 differs from one holding 1.00 in
		// equals.
		Arrays.fill(decimals, BigDecimal.ZERO);
	}

	public boolean getBoolean(int typedIndex) {
		return booleans[typedIndex];
	}

	public void setBoolean(int typedIndex, boolean value) {
		booleans[typedIndex] = value;
	}

	public long getInteger(int typedIndex) {
		return integers[typedIndex];
	}

	public void setInteger(int typedIndex, long value) {
		integers[typedIndex] = value;
	}

	public double getFloat(int typedIndex) {
		return floats[typedIndex];
	}

	public void setFloat(int typedIndex, double value) {
		floats[typedIndex] = value;
	}

	public String getString(int typedIndex) {
		return strings[typedIndex];
	}

	public void setString(int typedIndex, String value) {
		strings[typedIndex] = value;
	}

	/**
	 * @return a BigDecimal, or a Double for NaN and infinite values
	 */
	public Object getDecimal(int typedIndex) {
		return decimals[typedIndex];
	}

	public void setDecimal(int typedIndex, BigDecimal value) {
		decimals[typedIndex] = value;
	}

	public void setDecimal(int typedIndex, Double value) {
		decimals[typedIndex] = value;
	}

	public boolean hasExtraFields() {
		return extraFields != null && !extraFields.isEmpty();
	}

	/**
	 * @return the fields that are not in the schema, by name; never null, and changes to it
	 * change this value
	 */
	public Map<String, Object> getExtraFields() {
		if (extraFields == null) extraFields = new HashMap<>();
		return extraFields;
	}

	public Object getStoreSpecificObject() {
		return storeSpecificObject;
	}

	public void setStoreSpecificObject(Object storeSpecificObject) {
		this.storeSpecificObject = storeSpecificObject;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof RowValue)) return false;
		RowValue other = (RowValue) o;
		// Arrays.equals compares doubles by bits, so NaN equals NaN and 0.0 differs from -0.0.
		return Arrays.equals(booleans, other.booleans)
				&& Arrays.equals(integers, other.integers)
				&& Arrays.equals(floats, other.floats)
				&& Arrays.equals(strings, other.strings)
				&& Arrays.equals(decimals, other.decimals)
				&& extras().equals(other.extras());
	}

	private Map<String, Object> extras() {
		// Map.of() for null, so a value with no extra map equals one with an empty map and hashes
		// the same.
		return extraFields == null ? Map.of() : extraFields;
	}

	@Override
	public int hashCode() {
		return Objects.hash(Arrays.hashCode(booleans), Arrays.hashCode(integers), Arrays.hashCode(floats),
				Arrays.hashCode(strings), Arrays.hashCode(decimals), extras());
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("RowValue{");
		b.append("booleans=").append(Arrays.toString(booleans));
		b.append(", integers=").append(Arrays.toString(integers));
		b.append(", floats=").append(Arrays.toString(floats));
		b.append(", strings=").append(Arrays.toString(strings));
		b.append(", decimals=").append(Arrays.toString(decimals));
		// Extra fields are printed only when there are any.
		if (hasExtraFields()) b.append(", extraFields=").append(extraFields);
		return b.append('}').toString();
	}
}
