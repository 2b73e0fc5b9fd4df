package com.raldemex.event.parser;

import com.raldemex.util.Substring;

import java.util.regex.Pattern;

/**
 * The EPL float type: a 64-bit floating point value, held as a {@link Double} and
 * written as Java writes a double (e.g. <code>150.0</code>, <code>1.0E10</code>,
 * <code>NaN</code>).
 */
public class FloatFieldType extends FieldType<Double> {

	public static final FloatFieldType TYPE = new FloatFieldType();

	/**
	 * A float literal. Double.valueOf alone would also take Java's type suffixes ("1d", "1f") and
	 * hex forms, which are not float literals of the event format.
	 */
	private static final Pattern FLOAT_LITERAL = Pattern.compile("[-+]?(NaN|Infinity|([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?)");

	private FloatFieldType() {
		super("float", Double.class, false);
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		// Null is written as the default 0.0, so a missing value still gives a float literal.
		if (value == null) {
			sb.append(0.0);
		} else if (value instanceof Double) {
			// Double's own text form, e.g. 1.0E10 or -Infinity, which FLOAT_LITERAL accepts, so
			// written values parse back.
			sb.append(((Double) value).doubleValue());
		} else {
			throw new ParserRuntimeException("Raldemex float field value cannot be assigned from an object of type \"" + value.getClass() + "\"");
		}
	}

	@Override
	protected Double parse(Substring value) throws ParserRuntimeException {
		String text = value.toString();
		// The whole text must match: "1e5", ".5" and "1." pass; "1d" and "0x1p3" fail here.
		if (!FLOAT_LITERAL.matcher(text).matches()) {
			throw new ParserRuntimeException("FloatType: \"" + value + "\" is not a float");
		}
		return Double.valueOf(text);
	}

	@Override
	public Double defaultValue() {
		return 0.0;
	}
}
