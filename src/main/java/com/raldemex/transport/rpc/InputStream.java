package com.raldemex.transport.rpc;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the primitive values of the RPC and message protocols from a stream. Every multi-byte
 * number is big-endian, the same order OutputStream writes. Strings are a signed length (without
 * the terminator), the UTF-8 bytes and a 0x00 terminator; a length of -1 with no bytes is a null
 * string. A stream without mark support is wrapped in a BufferedInputStream, since messages are
 * read with mark and reset.
 */
public class InputStream extends java.io.InputStream
{
	/** Longest string or array accepted: the largest message, 128 MiB. */
	static final long MAXIMUM_LENGTH = 128 * 1024 * 1024;

	private final java.io.InputStream in;
	private final DataInputStream data;

	public InputStream(java.io.InputStream in)
	{
		this.in = in.markSupported() ? in : new BufferedInputStream(in);
		// data reads through the same wrapped stream, so typed reads and raw reads share position
		// and mark.
		this.data = new DataInputStream(this.in);
	}

	@Override
	public int read() throws IOException
	{
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		return in.read(b, off, len);
	}

	@Override
	public int available() throws IOException
	{
		return in.available();
	}

	@Override
	public boolean markSupported()
	{
		// Always true: in supports mark after construction.
		return true;
	}

	@Override
	public synchronized void mark(int readlimit)
	{
		in.mark(readlimit);
	}

	@Override
	public synchronized void reset() throws IOException
	{
		in.reset();
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}

	public boolean getBool() throws IOException
	{
		// Any non-zero byte counts as true.
		return data.readByte() != 0;
	}

	public int getInt8() throws IOException
	{
		return data.readByte();
	}

	public short getUInt8() throws IOException
	{
		return (short) data.readUnsignedByte();
	}

	public int getUInt16() throws IOException
	{
		return data.readUnsignedShort();
	}

	public int getInt32() throws IOException
	{
		return data.readInt();
	}

	public long getUInt32() throws IOException
	{
		// The mask keeps the value unsigned: bytes FF FF FF FF give 4294967295, not -1.
		return data.readInt() & 0xFFFFFFFFL;
	}

	public long getInt64() throws IOException
	{
		return data.readLong();
	}

	/**
	 * The 64 bits as they are: values above Long.MAX_VALUE come back negative.
	 */
	public long getUInt64() throws IOException
	{
		return data.readLong();
	}

	public double getFloat64() throws IOException
	{
		return data.readDouble();
	}

	/**
	 * @return exactly n bytes; EOFException when the stream ends first
	 */
	public byte[] getBytes(int n) throws IOException
	{
		byte[] b = new byte[n];
		data.readFully(b);
		return b;
	}

	/**
	 * A string with a 4-byte length prefix and a terminator.
	 */
	public String getString() throws IOException
	{
		return getNullTerminatedStringWithLenPrefix(4);
	}

	/**
	 * Reads a string of the form written by
	 * {@link OutputStream#putNullTerminatedStringWithLenPrefix(int, String)}.
	 *
	 * @param prefixBytes the size of the length prefix: 1, 2 or 4
	 * @return the string, or null for the null form
	 */
	public String getNullTerminatedStringWithLenPrefix(int prefixBytes) throws IOException
	{
		long len;
		switch (prefixBytes) {
		case 1:
			// The prefix is read signed, so -1 in any width (FF, FF FF, FF FF FF FF) is the null
			// form; a 1-byte prefix allows at most 127 bytes.
			len = data.readByte();
			break;
		case 2:
			len = data.readShort();
			break;
		case 4:
			len = data.readInt();
			break;
		default:
			throw new IOException("Invalid string length prefix size: " + prefixBytes);
		}
		if (len == -1) {
			return null;
		}
		// Checked before allocating, so a corrupt length cannot request a huge array.
		if (len < 0 || len > MAXIMUM_LENGTH) {
			throw new IOException("Invalid string length: " + len);
		}
		// The cast is exact: len is within 0..MAXIMUM_LENGTH here.
		byte[] b = getBytes((int) len);
		// The terminator is read and checked but not kept in the string.
		if (data.readByte() != 0) {
			throw new IOException("String is not null terminated");
		}
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * A 4-byte length then that many bytes; a length of 0xFFFFFFFF is a null array.
	 */
	public byte[] getByteArray() throws IOException
	{
		// Read unsigned so the null marker 0xFFFFFFFF stands apart from every accepted length.
		long len = getUInt32();
		if (len == 0xFFFFFFFFL) {
			return null;
		}
		if (len > MAXIMUM_LENGTH) {
			throw new IOException("Invalid byte array length: " + len);
		}
		// len is at most MAXIMUM_LENGTH here, so the int cast is exact.
		return getBytes((int) len);
	}
}
