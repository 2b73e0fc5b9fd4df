package com.raldemex.transport.rpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named RPC request with its argument values. On the wire (after the frame length, which the
 * connection writes): UInt16 kind 0, UInt64 request id, the name as a string, UInt32 count and the
 * tagged values.
 */
public class Request
{
	static final int KIND = 0;

	private final String name;
	private final List<Value> values;

	/**
	 * @param values the arguments; null means none
	 */
	public Request(String name, List<Value> values)
	{
		this.name = name;
		// Copied, so later changes to the caller's list do not alter the request.
		this.values = (values == null) ? Collections.<Value>emptyList() : new ArrayList<Value>(values);
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return the arguments, never null
	 */
	public List<Value> getValues()
	{
		return values;
	}

	/**
	 * Reads the rest of a request frame, after its kind and id.
	 */
	public static Request ReadRequest(InputStream in) throws IOException
	{
		// Same order as ConvertRequestToByteArray writes after kind and id: name, then count and
		// values.
		String name = in.getString();
		return new Request(name, Value.readValues(in));
	}

	/**
	 * @return kind, id and payload of the frame, without the length
	 */
	public static byte[] ConvertRequestToByteArray(long id, Request request) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out = new OutputStream(bytes);
		out.putUInt16(KIND);
		out.putUInt64(id);
		// Same 4-byte-prefixed form getString reads; a null name goes out as length -1 and comes
		// back null.
		out.putNullTerminatedStringWithLenPrefix(4, request.name);
		Value.writeValues(out, request.values);
		return bytes.toByteArray();
	}

	@Override
	public String toString()
	{
		return name + values;
	}
}
