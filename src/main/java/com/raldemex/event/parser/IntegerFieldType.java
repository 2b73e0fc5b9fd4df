/*
 * Reads and writes integer field values: formatting appends a Long as decimal digits, parsing
 * accepts what Long.valueOf accepts, and the single shared TYPE instance serves every parser.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

/**
 * The EPL integer type: a signed 64-bit value, held as a {@link Long} and written
 * as a decimal literal.
 */
public class IntegerFieldType extends FieldType<Long> {

	public static final IntegerFieldType TYPE = new IntegerFieldType();

	private IntegerFieldType() {
		super("integer", Long.class, false);
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		if (value == null) {
			// A null value is written as 0, the same as defaultValue.
			sb.append(0L);
		} else if (value instanceof Long) {
			sb.append(((Long) value).longValue());
		} else {
			throw new ParserRuntimeException("Raldemex integer field value cannot be assigned from an object of type \"" + value.getClass() + "\"");
		}
	}

	@Override
	protected Long parse(Substring value) throws ParserRuntimeException {
		try {
			return Long.valueOf(value.toString());
		} catch (NumberFormatException e) {
			// Text outside the long range, such as 9223372036854775808, also fails in Long.valueOf
			// and is reported here.
			throw new ParserRuntimeException("IntegerType: \"" + value + "\" is not an integer", e);
		}
	}

	@Override
	public Long defaultValue() {
		return 0L;
	}
}
