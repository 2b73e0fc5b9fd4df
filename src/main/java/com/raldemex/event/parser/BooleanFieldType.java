/*
 * Converts EPL boolean field values between Boolean objects and the literals true and false,
 * through one shared instance whose constructor is private.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

/**
 * The EPL boolean type, written <code>true</code> or <code>false</code>.
 */
public class BooleanFieldType extends FieldType<Boolean> {

	public static final BooleanFieldType TYPE = new BooleanFieldType();

	private BooleanFieldType() {
		super("boolean", Boolean.class, false);
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		// A null value is written as false, matching defaultValue, so formatting an unset field
		// does not fail.
		if (value == null) {
			sb.append(false);
		} else if (value instanceof Boolean) {
			sb.append(((Boolean) value).booleanValue());
		} else {
			throw new ParserRuntimeException("Raldemex boolean field value cannot be assigned from an object of type \"" + value.getClass() + "\"");
		}
	}

	@Override
	protected Boolean parse(Substring value) throws ParserRuntimeException {
		String text = value.toString();
		// Matching is exact and case-sensitive, so TRUE or True is rejected.
		if (text.equals("true")) return Boolean.TRUE;
		if (text.equals("false")) return Boolean.FALSE;
		throw new ParserRuntimeException("BooleanType: \"" + value + "\" is not true or false");
	}

	@Override
	public Boolean defaultValue() {
		return Boolean.FALSE;
	}
}
