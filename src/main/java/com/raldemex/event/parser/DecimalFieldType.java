/*
 * Converts EPL decimal field values between DecimalFieldValue objects and number text with a d
 * suffix, through one shared instance. Formatting always adds the suffix, and parsing strips one
 * trailing d or D and hands the rest to BigDecimal.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

import java.math.BigDecimal;

/**
 * The EPL decimal type, held as a {@link DecimalFieldValue} and written as a number
 * with a <code>d</code> suffix (<code>1.25d</code>); the suffix is optional when
 * parsing.
 */
public class DecimalFieldType extends FieldType<DecimalFieldValue> {

	public static final DecimalFieldType TYPE = new DecimalFieldType();

	private DecimalFieldType() {
		super("decimal", DecimalFieldValue.class, false);
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		if (value == null) {
			// Null is written as the default value of zero, so an unset field formats as 0d.
			sb.append(defaultValue()).append('d');
		} else if (value instanceof DecimalFieldValue) {
			sb.append(value).append('d');
		} else {
			throw new ParserRuntimeException("Raldemex decimal field value cannot be assigned from an object of type \"" + value.getClass() + "\"");
		}
	}

	@Override
	protected DecimalFieldValue parse(Substring value) throws ParserRuntimeException {
		String text = value.toString();
		// Only one suffix character is removed, so 1.25d and 1.25D both give 1.25, while 1.25dd
		// leaves 1.25d, which BigDecimal rejects.
		if (text.endsWith("d") || text.endsWith("D")) text = text.substring(0, text.length() - 1);
		try {
			return new DecimalFieldValue(new BigDecimal(text));
		} catch (NumberFormatException e) {
			throw new ParserRuntimeException("DecimalType: \"" + value + "\" is not a decimal", e);
		}
	}

	@Override
	public DecimalFieldValue defaultValue() {
		return new DecimalFieldValue(BigDecimal.ZERO);
	}
}
