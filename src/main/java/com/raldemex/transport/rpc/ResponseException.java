package com.raldemex.transport.rpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A request that failed at the remote end: the error text and any values sent with it. On the
 * wire (after the frame length): UInt16 kind 2, UInt64 id of the request answered, the message as
 * a string, UInt32 count and the tagged values.
 */
public class ResponseException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Kind 2 tells an error frame apart from a request (0) and a response (1).
	 */
	static final int KIND = 2;

	private final List<Value> values;

	public ResponseException(String message)
	{
		this(message, null);
	}

	/**
	 * @param values values sent with the error; null means none
	 */
	public ResponseException(String message, List<Value> values)
	{
		super(message);
		// Copied, so later changes to the caller's list do not alter the exception.
		this.values = (values == null) ? Collections.<Value>emptyList() : new ArrayList<Value>(values);
	}

	/**
	 * Reads the rest of an exception frame, after its kind and id.
	 */
	public static ResponseException ReadResponseException(InputStream in) throws IOException
	{
		// Same order as ConvertResponseExceptionToByteArray writes: message, then count and
		// values.
		String message = in.getString();
		return new ResponseException(message, Value.readValues(in));
	}

	/**
	 * @return kind, id and payload of the frame, without the length
	 */
	public static byte[] ConvertResponseExceptionToByteArray(long id, ResponseException ex) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out = new OutputStream(bytes);
		out.putUInt16(KIND);
		out.putUInt64(id);
		// A null message goes out as length -1 and comes back as null.
		out.putNullTerminatedStringWithLenPrefix(4, ex.getMessage());
		Value.writeValues(out, ex.values);
		return bytes.toByteArray();
	}
}
