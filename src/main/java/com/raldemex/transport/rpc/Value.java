package com.raldemex.transport.rpc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One typed value of an RPC request or response. On the wire a value is its ValueType tag (one
 * byte) and then its payload:
 * <ul>
 * <li>Boolean: one byte, 0 or 1;</li>
 * <li>Integer4Byte: 4 bytes; Integer8Byte: 8 bytes;</li>
 * <li>String1ByteLen: 1-byte length; String4ByteLen and DecimalString: 4-byte length; each then
 * the UTF-8 bytes and a terminator;</li>
 * <li>List: the element tag, a 4-byte count and the elements without their tags;</li>
 * <li>Null: nothing.</li>
 * </ul>
 */
public class Value
{
	private final ValueType type;
	private final Object value;
	private final ValueType elementType;

	public Value(boolean b)
	{
		type = ValueType.Boolean;
		value = Boolean.valueOf(b);
		elementType = null;
	}

	/**
	 * @param is64 true for an 8-byte integer, false for a 4-byte one
	 * @throws IOException if a 4-byte integer is asked for and l does not fit in one
	 */
	public Value(long l, boolean is64) throws IOException
	{
		// Checked here so a 4-byte value always survives the intValue() cast in writePayload.
		if (!is64 && (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE)) {
			throw new IOException("Value " + l + " does not fit in a 4-byte integer");
		}
		type = is64 ? ValueType.Integer8Byte : ValueType.Integer4Byte;
		// Both widths are stored as a Long.
		value = Long.valueOf(l);
		elementType = null;
	}

	/**
	 * A string with a 4-byte length; null gives a Null value.
	 */
	public Value(String s)
	{
		this(s, ValueType.String4ByteLen);
	}

	/**
	 * @param stringType String1ByteLen, String4ByteLen or DecimalString
	 */
	public Value(String s, ValueType stringType)
	{
		if (stringType != ValueType.String1ByteLen && stringType != ValueType.String4ByteLen
				&& stringType != ValueType.DecimalString) {
			throw new IllegalArgumentException("Not a string type: " + stringType);
		}
		// A null string becomes Null whatever stringType, so it is written as the tag alone with
		// no length.
		type = (s == null) ? ValueType.Null : stringType;
		value = s;
		elementType = null;
	}

	/**
	 * A list whose elements are all of elementType; a null list is an empty one.
	 */
	public Value(List<Value> elements, ValueType elementType)
	{
		// Copied and wrapped unmodifiable, so the list cannot change after its element types are
		// checked.
		List<Value> list = (elements == null) ? new ArrayList<Value>() : new ArrayList<Value>(elements);
		for (Value v : list) {
			// Every element must have exactly elementType; a Null element is refused, since
			// elements are written without tags.
			if (v.type != elementType) {
				throw new IllegalArgumentException("List of " + elementType + " holds a " + v.type);
			}
		}
		type = ValueType.List;
		value = Collections.unmodifiableList(list);
		this.elementType = elementType;
	}

	public ValueType getType()
	{
		return type;
	}

	public boolean getBoolean() throws IOException
	{
		check(type == ValueType.Boolean, "a boolean");
		return ((Boolean) value).booleanValue();
	}

	public long getInteger32() throws IOException
	{
		check(type == ValueType.Integer4Byte, "a 4-byte integer");
		return ((Long) value).longValue();
	}

	public long getInteger64() throws IOException
	{
		// A 4-byte integer is accepted too, widened to long.
		check(type == ValueType.Integer8Byte || type == ValueType.Integer4Byte, "an integer");
		return ((Long) value).longValue();
	}

	/**
	 * @return the string, or null for a Null value
	 */
	public String getString() throws IOException
	{
		// Null is accepted so that a null string gives back null.
		check(type == ValueType.Null || type == ValueType.String1ByteLen || type == ValueType.String4ByteLen
				|| type == ValueType.DecimalString, "a string");
		return (String) value;
	}

	@SuppressWarnings("unchecked")
	public List<Value> getValueList() throws IOException
	{
		check(type == ValueType.List, "a list");
		return (List<Value>) value;
	}

	private void check(boolean ok, String wanted) throws IOException
	{
		if (!ok) {
			throw new IOException("Value of type " + type + " is not " + wanted);
		}
	}

	/**
	 * Writes the tag and the payload.
	 */
	public void write(OutputStream out) throws IOException
	{
		out.putUInt8(type.getNumericValue());
		writePayload(out);
	}

	private void writePayload(OutputStream out) throws IOException
	{
		switch (type) {
		case Boolean:
			out.putBool(((Boolean) value).booleanValue());
			break;
		case Integer4Byte:
			out.putInt32(((Long) value).intValue());
			break;
		case Integer8Byte:
			// Writes the same 8 bytes as putInt64; getInt64 reads them back signed.
			out.putUInt64(((Long) value).longValue());
			break;
		case String1ByteLen:
			out.putNullTerminatedStringWithLenPrefix(1, (String) value);
			break;
		case String4ByteLen:
		case DecimalString:
			out.putNullTerminatedStringWithLenPrefix(4, (String) value);
			break;
		case Null:
			break;
		case List:
			List<Value> list = getValueList();
			// The shared tag is written once here; each element then writes its payload only.
			out.putUInt8(elementType.getNumericValue());
			out.putUInt32(list.size());
			for (Value v : list) {
				v.writePayload(out);
			}
			break;
		default:
			throw new IOException("Cannot write a value of type " + type);
		}
	}

	/**
	 * Reads one tagged value.
	 *
	 * @throws IOException on an unknown or unsupported tag, or when the stream ends
	 */
	public static Value read(InputStream in) throws IOException
	{
		// The unsigned byte is narrowed back to the signed byte the type lookup takes.
		byte tag = (byte) in.getUInt8();
		ValueType t = ValueType.getValueTypeFromByteValue(tag);
		return readPayload(in, t, tag);
	}

	private static Value readPayload(InputStream in, ValueType t, byte tag) throws IOException
	{
		switch (t) {
		case Boolean:
			return new Value(in.getBool());
		case Integer4Byte:
			return new Value(in.getInt32(), false);
		case Integer8Byte:
			return new Value(in.getInt64(), true);
		case String1ByteLen:
			return new Value(in.getNullTerminatedStringWithLenPrefix(1), ValueType.String1ByteLen);
		case String4ByteLen:
		case DecimalString:
			// t keeps DecimalString apart from String4ByteLen, whose payloads look the same.
			return new Value(in.getNullTerminatedStringWithLenPrefix(4), t);
		case Null:
			// The Null tag has no payload; it reads back as a Null value holding a null string.
			return new Value((String) null);
		case List:
			byte elementTag = (byte) in.getUInt8();
			ValueType et = ValueType.getValueTypeFromByteValue(elementTag);
			long n = in.getUInt32();
			// Limits the elements read, so a corrupt count fails at once instead of reading until
			// the stream ends.
			if (n > InputStream.MAXIMUM_LENGTH) {
				throw new IOException("Invalid list length: " + n);
			}
			List<Value> list = new ArrayList<Value>();
			for (long i = 0; i < n; i++) {
				// Elements carry no tag of their own; the list's element tag is passed instead.
				Value v = readPayload(in, et, elementTag);
				if (v.type != et) {
					// a null string element cannot be kept in a typed list
					throw new IOException("Null element in a list of " + et);
				}
				list.add(v);
			}
			return new Value(list, et);
		default:
			throw new IOException("Unsupported value type " + t + " (tag " + tag + ")");
		}
	}

	/**
	 * Writes a count and the tagged values: the payload of requests, responses and exceptions.
	 */
	static void writeValues(OutputStream out, List<Value> values) throws IOException
	{
		// The count comes first so the reader knows how many tagged values follow.
		out.putUInt32(values.size());
		for (Value v : values) {
			v.write(out);
		}
	}

	static List<Value> readValues(InputStream in) throws IOException
	{
		// Read unsigned, so a count with the top bit set is refused rather than taken as negative.
		long n = in.getUInt32();
		if (n > InputStream.MAXIMUM_LENGTH) {
			throw new IOException("Invalid value count: " + n);
		}
		List<Value> values = new ArrayList<Value>();
		for (long i = 0; i < n; i++) {
			values.add(read(in));
		}
		return values;
	}

	@Override
	public String toString()
	{
		// Debug form, such as Boolean:true.
		return type + ":" + value;
	}
}
