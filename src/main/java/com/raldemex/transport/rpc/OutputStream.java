package com.raldemex.transport.rpc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the primitive values of the RPC and message protocols, big-endian, in the forms
 * InputStream reads. Every put writes straight through to the wrapped stream: nothing is held
 * back here, so a caller may look at or patch the bytes of the wrapped stream between two puts.
 * flush() flushes the wrapped stream.
 */
public class OutputStream extends java.io.OutputStream
{
	private final java.io.OutputStream out;

	public OutputStream(java.io.OutputStream out)
	{
		this.out = out;
	}

	@Override
	public void write(int b) throws IOException
	{
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException
	{
		out.flush();
	}

	@Override
	public void close() throws IOException
	{
		out.close();
	}

	public void putBytes(byte[] b) throws IOException
	{
		out.write(b);
	}

	public void putBool(boolean b) throws IOException
	{
		out.write(b ? 1 : 0);
	}

	public void putChar8(char c) throws IOException
	{
		// Only the low 8 bits of c are written; characters above 0xFF lose their high byte.
		out.write((byte) c);
	}

	public void putInt8(short v) throws IOException
	{
		out.write((byte) v);
	}

	public void putUInt8(short v) throws IOException
	{
		out.write((byte) v);
	}

	public void putUInt16(int v) throws IOException
	{
		// Big-endian: 0x1234 is written as 12 34.
		out.write(new byte[] { (byte) (v >>> 8), (byte) v });
	}

	public void putInt32(int v) throws IOException
	{
		out.write(new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v });
	}

	public void putUInt32(long v) throws IOException
	{
		// Low 32 bits of v: 0xFFFFFFFFL becomes int -1 and is written FF FF FF FF.
		putInt32((int) v);
	}

	public void putInt64(long v) throws IOException
	{
		// High word first, so the 8 bytes are big-endian and match DataInputStream.readLong.
		putInt32((int) (v >>> 32));
		putInt32((int) v);
	}

	public void putUInt64(long v) throws IOException
	{
		putInt64(v);
	}

	public void putFloat64(double d) throws IOException
	{
		// The IEEE 754 bits, in the form DataInputStream.readDouble reads back.
		putInt64(Double.doubleToLongBits(d));
	}

	/**
	 * A 4-byte length then the first len bytes of b; a null array is written as the length
	 * 0xFFFFFFFF alone.
	 */
	public void putByteArray(byte[] b, int len) throws IOException
	{
		if (b == null) {
			putUInt32(0xFFFFFFFFL);
			return;
		}
		putUInt32(len);
		// Only len bytes follow the length, so len, not b.length, is what the reader sees.
		out.write(b, 0, len);
	}

	/**
	 * The length of the UTF-8 bytes (without the terminator) in a prefix of prefixBytes bytes,
	 * the bytes and a 0x00 terminator. A null string is the length -1 alone.
	 *
	 * @param prefixBytes 1, 2 or 4
	 */
	public void putNullTerminatedStringWithLenPrefix(int prefixBytes, String s) throws IOException
	{
		byte[] b = (s == null) ? null : s.getBytes(StandardCharsets.UTF_8);
		int len = (b == null) ? -1 : b.length;
		// Largest length each signed prefix holds: 127, 32767 or Integer.MAX_VALUE; the null
		// length -1 always passes.
		long max = (prefixBytes == 1) ? Byte.MAX_VALUE : (prefixBytes == 2) ? Short.MAX_VALUE : Integer.MAX_VALUE;
		if (len > max) {
			throw new IOException("String of " + len + " bytes is too long for a " + prefixBytes + "-byte length");
		}
		switch (prefixBytes) {
		case 1:
			// -1 becomes FF, which the reader reads back signed as -1.
			out.write((byte) len);
			break;
		case 2:
			// Low 16 bits: -1 is written FF FF and read back signed as -1.
			putUInt16(len);
			break;
		case 4:
			putInt32(len);
			break;
		default:
			// An invalid size throws before anything is written.
			throw new IOException("Invalid string length prefix size: " + prefixBytes);
		}
		if (b != null) {
			out.write(b);
			// The terminator follows the bytes; the null form has none.
			out.write(0);
		}
	}
}
