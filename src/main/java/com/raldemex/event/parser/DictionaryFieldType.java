/*
 * Converts EPL dictionary values between Map objects and {k:v,...} text, handing each key and
 * value to the key type and the value type. Maps take part in back-references: with cyclicRefs a
 * map already referenced is written as @index, and a parsed map is registered before its entries
 * are read.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The EPL dictionary type: a map from keys of one type to values of another,
 * held as a mutable {@link Map} (a LinkedHashMap in text order when parsed) and
 * written <code>{k:v,k2:v2}</code>.
 *
 * @param <K> the Java class of the keys
 * @param <V> the Java class of the values
 */
public class DictionaryFieldType<K,V> extends FieldType<Map<K,V>> {
	private final FieldType<K> keyType;
	private final FieldType<V> valueType;

	@SuppressWarnings("unchecked")
	public DictionaryFieldType(FieldType<K> keyType, FieldType<V> valueType) {
		super("dictionary<" + keyType.getName() + "," + valueType.getName() + ">", (Class<Map<K,V>>) (Class<?>) Map.class, true);
		this.keyType = keyType;
		this.valueType = valueType;
	}

	@Override
	List<FieldType<?>> getNestedTypes() {
		return Arrays.<FieldType<?>>asList(keyType, valueType);
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		if (value == null) {
			// A fresh object is passed so that a null map, written as {}, still goes through
			// reference like a real map, yet can never match an earlier one.
			if (cyclicRefs) fh.reference(new Object());
			sb.append("{}");
			return;
		}
		if (!(value instanceof Map)) {
			throw new ParserRuntimeException("Raldemex " + getName() + " field value cannot be assigned from an object of type \"" + value.getClass() + "\"");
		}
		if (cyclicRefs) {
			int index = fh.reference(value);
			// A non-negative index means fh has seen this map already, so only @index is written
			// instead of its entries.
			if (index >= 0) {
				sb.append('@').append(index);
				return;
			}
		}
		sb.append('{');
		boolean first = true;
		for (Map.Entry<?,?> entry : ((Map<?,?>) value).entrySet()) {
			if (!first) sb.append(',');
			first = false;
			keyType.internalFormat(sb, entry.getKey(), fh, cyclicRefs);
			sb.append(':');
			valueType.internalFormat(sb, entry.getValue(), fh, cyclicRefs);
		}
		sb.append('}');
	}

	@Override
	protected Map<K,V> parse(Substring value) throws ParserRuntimeException {
		if (isBackReference(value)) return backReference(value);
		Substring rest = between(value, '{', '}', getName());
		Map<K,V> map = new LinkedHashMap<K,V>();
		// The map is registered before its entries are parsed, so an entry holding a
		// back-reference to this map resolves to it.
		registerParsed(map);
		List<K> key = new ArrayList<K>(1);
		List<V> item = new ArrayList<V>(1);
		while (rest.length() > 0) {
			key.clear();
			item.clear();
			rest = parseNext(keyType, rest, key);
			rest = afterSeparator(rest, ':', getName());
			rest = parseNext(valueType, rest, item);
			// With a duplicate key, the later value replaces the earlier one and keeps the first
			// key's position in the LinkedHashMap.
			map.put(key.get(0), item.get(0));
			if (rest.length() > 0) {
				rest = afterSeparator(rest, ',', getName());
				// A trailing comma, as in {1:2,}, is an error rather than an empty entry.
				if (rest.length() == 0) throw new ParserRuntimeException(getName() + ": missing entry after ',' in \"" + value + "\"");
			}
		}
		return map;
	}

	@Override
	public Map<K,V> defaultValue() {
		return new LinkedHashMap<K,V>();
	}
}
