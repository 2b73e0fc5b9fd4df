package com.raldemex.transport.rpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The reply to a request: its result values. On the wire (after the frame length): UInt16 kind 1,
 * UInt64 id of the request answered, UInt32 count and the tagged values.
 */
public class Response
{
	static final int KIND = 1;

	private final List<Value> values;

	/**
	 * @param values the results; null means none
	 */
	public Response(List<Value> values)
	{
		// Copied, so later changes to the caller's list do not alter the response.
		this.values = (values == null) ? Collections.<Value>emptyList() : new ArrayList<Value>(values);
	}

	/**
	 * @return the results, never null
	 */
	public List<Value> getValues()
	{
		return values;
	}

	/**
	 * Reads the rest of a response frame, after its kind and id.
	 */
	public static Response ReadResponse(InputStream in) throws IOException
	{
		// Unlike a request there is no name: the count follows the id directly.
		return new Response(Value.readValues(in));
	}

	/**
	 * @return kind, id and payload of the frame, without the length
	 */
	public static byte[] ConvertResponseToByteArray(long id, Response response) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out = new OutputStream(bytes);
		out.putUInt16(KIND);
		out.putUInt64(id);
		Value.writeValues(out, response.values);
		return bytes.toByteArray();
	}
}
