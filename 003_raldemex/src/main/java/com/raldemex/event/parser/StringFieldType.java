package com.raldemex.event.parser;

import com.raldemex.util.MonitorScriptUtils;
import com.raldemex.util.Substring;

import java.text.ParseException;

public class StringFieldType extends FieldType<String> {
	
	public static final StringFieldType TYPE = new StringFieldType();

	private StringFieldType() {
		super("string", String.class, false);
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	/**
	 * @exclude
	 */
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		if (value instanceof String) {
			sb.append('"');
			sb.append(MonitorScriptUtils.getEscapedString(value.toString()));
			sb.append('"');
		} else if(value != null) {
			throw new ParserRuntimeException("Raldemex string field value cannot be assigned from an object of type \""+value.getClass().toString()+"\"");
		} else {
			// A null value is written as an empty quoted string, which parses back as "" and not
			// as null.
			sb.append("\"\"");
		}
	}
	
	/** 
	 * @exclude
	 */
	@Override
	protected Substring nextToken(Substring restTrimmedValue) {
		// A positional token, when one is present, takes priority over scanning for a quoted
		// string.
		Substring positionalToken = handlePositionalToken(restTrimmedValue);
		if (positionalToken != null)
			return positionalToken;

		// string fields should have the whole string as their next token
		int pos = 0;
		// The scan assumes position 0 holds the opening quote and starts at position 1.
		char prevChar = 0, thisChar = 0;
		boolean outstandingSlash = false;
		int eventString_length = restTrimmedValue.length();

		pos++; // bypass the initial quote in the string
		// certain rules apply on the raldemex string literal, which has to be
		// preserved here.
		// 1. "hello" + "world\""

		// 2. exact token separators [ ,), (, ] not escaped are ignored if in
		// quoted strings.
		for (; pos < eventString_length; pos++) {
			thisChar = restTrimmedValue.charAt(pos);
			// Backslash pairs cancel each other, so in a\\" the quote is not escaped and ends the
			// token, while in a\" it is escaped.
			if (thisChar == '\\') {
				// does this escape the previous character?
				if (prevChar == '\\' && outstandingSlash) {
					outstandingSlash = false;
				} else {
					outstandingSlash = true;
				}
			} else if(thisChar == '\"' && (!outstandingSlash || prevChar != '\\')){
				// The token includes the closing quote, so parse() sees both quotes.
				return restTrimmedValue.substring(0, pos + 1);
			}
			prevChar = thisChar;
		}
		
		// With no closing quote the rest of the input is returned whole, and parse() then reports
		// the missing quote.
		return restTrimmedValue;
	}
	

	/** 
	 * @exclude
	 */
	@Override
	public void assertAssignable(Object c,String fieldName) {
		if (c != null && !getTypeClass().isAssignableFrom(c.getClass())) {
			throw new ParserRuntimeException("Invalid value type for \""+fieldName+"\".  Expecting type of "+TYPE.getTypeClass()+" but parameter value type is "+c.getClass().getName());
		}		
	}		
	
	/** 
	 * @exclude
	 */
	@Override
	protected String parse(Substring value) throws ParserRuntimeException {
		int len = value.length();
		
		// String type has to have start and end quotes.
		if ((len >= 2) && (value.charAt(0) == '\"') && (value.charAt(len - 1) == '\"')) {
			try {
				return MonitorScriptUtils.getUnescapedString(value.substring(1, len - 1));
			} catch (ParseException Pe) {
				throw new ParserRuntimeException("StringType: " + Pe.getMessage());
			}
		} else
			throw new ParserRuntimeException("StringType: no quotes around string \"" + value + "\"");
	}

	/** 
	 * @exclude
	 */
	@Override
	public String parse(String value) throws ParserRuntimeException {
		return this.parse(new Substring(value));
	}	

	@Override
	public String defaultValue() {
		return "";
	}

}
