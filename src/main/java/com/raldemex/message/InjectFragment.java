package com.raldemex.message;

import com.raldemex.transport.rpc.InputStream;
import com.raldemex.transport.rpc.OutputStream;
import com.raldemex.util.StringUtil;

import java.io.IOException;

/**
 * A piece of something injected (monitor script text, a Java application jar, a CDP). Payload:
 * UInt64 inject id, UInt64 internal sequence number, Bool last fragment, the file name as a
 * 4-byte-length string (null: the length -1 alone), UInt32 size and the data.
 */
public class InjectFragment
{
	long injectId;
	long internalSeqNum;
	boolean isLastFragment;
	byte[] data;
	int size;
	/**
	 * Stays null after the copying constructor until setFilename is called.
	 */
	private String filename;

	/**
	 * Keeps a copy of data[off .. off+size).
	 */
	public InjectFragment(long injectId, long internalSeqNum, boolean isLastFragment, byte[] data, int off, int size)
	{
		this.injectId = injectId;
		this.internalSeqNum = internalSeqNum;
		this.isLastFragment = isLastFragment;
		// A copy, so later changes to the caller's array do not reach this fragment. Here
		// data.length equals size.
		this.data = new byte[size];
		System.arraycopy(data, off, this.data, 0, size);
		this.size = size;
	}

	/**
	 * Reads a fragment payload of len bytes.
	 */
	public InjectFragment(InputStream in, int len) throws IOException
	{
		injectId = in.getUInt64();
		internalSeqNum = in.getUInt64();
		isLastFragment = in.getBool();
		filename = in.getNullTerminatedStringWithLenPrefix(4);
		long n = in.getUInt32();
		// The frame must hold exactly the header and the data, or reading fails before any data is
		// read. A name "a.js" gives a header of 8+8+1+9+4 = 30, so 100 data bytes need len 130.
		if (getHeaderLength(filename) + n != len) {
			throw new IOException("Inject fragment of " + n + " bytes does not fit its frame of " + len + " bytes");
		}
		// The check above caps n at len minus at least 25, so the cast to int keeps the value.
		size = (int) n;
		data = in.getBytes(size);
	}

	public long getInjectId()
	{
		return injectId;
	}

	public boolean isLastFragment()
	{
		return isLastFragment;
	}

	/**
	 * @return the data; only the first getSize() bytes count
	 */
	public byte[] getData()
	{
		return data;
	}

	public int getSize()
	{
		return size;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public int getSerialisedLength()
	{
		return getHeaderLength(filename) + size;
	}

	private static int getHeaderLength(String filename)
	{
		int nameLength = (filename == null) ? 4 : 4 + StringUtil.getUTF8(filename).length + 1;
		// The header is inject id, sequence, flag, name and size. A null name costs 4, giving 25
		// in all.
		return 8 + 8 + 1 + nameLength + 4;
	}

	public void serialise(OutputStream out) throws IOException
	{
		out.putUInt64(injectId);
		out.putUInt64(internalSeqNum);
		out.putBool(isLastFragment);
		out.putNullTerminatedStringWithLenPrefix(4, filename);
		// Writes exactly getSerialisedLength() bytes, matching the check made when the fragment is
		// read.
		out.putUInt32(size);
		out.write(data, 0, size);
	}
}
