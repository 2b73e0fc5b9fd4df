package com.raldemex.correlator.memstore;

import com.raldemex.event.parser.FieldTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the fields of a table schema to the typed slots of {@link RowValue}: the typed index of a
 * field is its position among the schema fields of the same type.
 */
public class RowValueHelper {
	/**
	 * The kind codes double as indexes into counts, hence its five slots.
	 */
	private static final int BOOLEAN = 0, INTEGER = 1, FLOAT = 2, STRING = 3, DECIMAL = 4;

	private final int[] kinds;
	private final int[] typedIndexes;
	private final int[] counts = new int[5];

	/**
	 * @param schemaTypes the type name of each schema field: "boolean", "integer", "float",
	 * "string" or "decimal"
	 * @throws IllegalArgumentException for any other type name
	 */
	public RowValueHelper(String[] schemaTypes) {
		kinds = new int[schemaTypes.length];
		typedIndexes = new int[schemaTypes.length];
		for (int i = 0; i < schemaTypes.length; i++) {
			kinds[i] = kindOf(schemaTypes[i]);
			// The typed index is the running count of the field's kind. E.g. boolean, string,
			// boolean, decimal give 0, 0, 1, 0 and counts boolean 2, string 1, decimal 1.
			typedIndexes[i] = counts[kinds[i]]++;
		}
	}

	private static int kindOf(String schemaType) {
		// equals is called on the constant, so a null type ends in IllegalArgumentException rather
		// than NullPointerException.
		if (FieldTypes.BOOLEAN.getName().equals(schemaType)) return BOOLEAN;
		if (FieldTypes.INTEGER.getName().equals(schemaType)) return INTEGER;
		if (FieldTypes.FLOAT.getName().equals(schemaType)) return FLOAT;
		if (FieldTypes.STRING.getName().equals(schemaType)) return STRING;
		if (FieldTypes.DECIMAL.getName().equals(schemaType)) return DECIMAL;
		throw new IllegalArgumentException("Invalid schema type: "+schemaType);
	}

	/**
	 * @return the typed index of the schema field at schemaIndex
	 */
	public int getTypedIndex(int schemaIndex) {
		return typedIndexes[schemaIndex];
	}

	/**
	 * @return a new value with one slot per schema field, each holding its default
	 */
	public RowValue createRowValue() {
		return new RowValue(counts[BOOLEAN], counts[INTEGER], counts[FLOAT], counts[STRING], counts[DECIMAL]);
	}

	/**
	 * @return the schema field values of the row, in schema order
	 */
	public Iterable<Object> fieldValues(RowValue row) {
		List<Object> values = new ArrayList<>(kinds.length);
		for (int i = 0; i < kinds.length; i++) {
			int t = typedIndexes[i];
			switch (kinds[i]) {
			// Primitive slots are boxed: Boolean, Long, Double.
			case BOOLEAN: values.add(row.getBoolean(t)); break;
			case INTEGER: values.add(row.getInteger(t)); break;
			case FLOAT: values.add(row.getFloat(t)); break;
			case STRING: values.add(row.getString(t)); break;
			// The default covers DECIMAL, the only code left. It yields a BigDecimal, or a Double
			// for NaN and infinities.
			default: values.add(row.getDecimal(t)); break;
			}
		}
		return values;
	}
}
