package com.raldemex.event.parser;

/**
 * The built-in field types, and factories for the parameterised ones.
 */
public final class FieldTypes {
	/**
	 * The same instances as each type's TYPE constant; those constructors are private, so no other
	 * instances exist.
	 */
	public static final StringFieldType STRING = StringFieldType.TYPE;
	public static final IntegerFieldType INTEGER = IntegerFieldType.TYPE;
	public static final FloatFieldType FLOAT = FloatFieldType.TYPE;
	public static final BooleanFieldType BOOLEAN = BooleanFieldType.TYPE;
	public static final LocationFieldType LOCATION = LocationFieldType.TYPE;
	public static final DecimalFieldType DECIMAL = DecimalFieldType.TYPE;

	private FieldTypes() {
	}

	/**
	 * @return the optional type of the given type, whose value is the contained value or null
	 */
	public static <T> FieldType<?> optional(FieldType<T> containedType) {
		// Declared as FieldType<?> because OptionalFieldType is package-private. Each call makes a
		// new instance; nothing is cached.
		return new OptionalFieldType<T>(containedType);
	}

	/**
	 * @return the dictionary type with the given key and value types
	 */
	public static <K,V> DictionaryFieldType<K,V> dictionary(FieldType<K> keyType, FieldType<V> valueType) {
		return new DictionaryFieldType<K,V>(keyType, valueType);
	}
}
