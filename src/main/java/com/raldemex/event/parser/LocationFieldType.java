/*
 * Converts location values to and from the text (x1,y1,x2,y2): parsing strips the brackets, then
 * reads four floats through FloatFieldType with a comma check between them, and formatting relies
 * on Location.toString.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

import java.util.ArrayList;
import java.util.List;

/**
 * The EPL location type, held as a {@link Location} and written
 * <code>(x1,y1,x2,y2)</code> with four floats.
 */
public class LocationFieldType extends FieldType<Location> {

	public static final LocationFieldType TYPE = new LocationFieldType();

	private LocationFieldType() {
		super("location", Location.class, false);
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		if (value == null) {
			// Null is written as (0.0,0.0,0.0,0.0).
			sb.append(defaultValue());
		} else if (value instanceof Location) {
			sb.append(value);
		} else {
			throw new ParserRuntimeException("Raldemex location field value cannot be assigned from an object of type \"" + value.getClass() + "\"");
		}
	}

	@Override
	protected Location parse(Substring value) throws ParserRuntimeException {
		Substring rest = between(value, '(', ')', "LocationType");
		List<Double> corners = new ArrayList<Double>(4);
		for (int i = 0; i < 4; i++) {
			// Each corner after the first must follow a comma; "(1,2,3)" fails here because
			// nothing is left after the third float.
			if (i > 0) rest = afterSeparator(rest, ',', "LocationType");
			rest = parseNext(FloatFieldType.TYPE, rest, corners);
		}
		// Text left after the fourth float, as in "(1,2,3,4,5)", is rejected here.
		if (rest.length() != 0) throw new ParserRuntimeException("LocationType: \"" + value + "\" does not have four floats");
		return new Location(corners.get(0), corners.get(1), corners.get(2), corners.get(3));
	}

	@Override
	public Location defaultValue() {
		return new Location(0.0, 0.0, 0.0, 0.0);
	}
}
