/*
 * Converts Java values to and from a tagged binary format and holds the native object address and
 * a per-chain logger for that conversion. Each value starts with a one-byte ValueType tag and then
 * its body; lists and maps carry a 32-bit count and recurse into writeObject and readObject for
 * each element. convertObjectToByteArray and convertListMessageToByteArray serialise into buffers
 * taken from a pool of at most two, which all threads share under a lock. convertByteArrayToObject
 * runs readObject over a byte array.
 */
package com.zallador.connectivity.impl.raldemex;

import com.raldemex.transport.rpc.InputStream;
import com.raldemex.transport.rpc.OutputStream;
import com.raldemex.transport.rpc.ValueType;
import com.zallador.connectivity.Message;
import com.zallador.connectivity.NamedMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The generic class that contains the core infrastructure for interaction with the underlying Raldemex C++ correlator.
 * Also includes code for serialising Java objects into the formats used in the Input/OutputStreams to be
 * passed to and from the correlator.
 * 
 */
public class BaseCppShim
{
	/**
	 * Lock object that shutdown holds while it clears cppObjectBarePtr.
	 */
	private Object monitor = new Object();
	/**
	 * Address of the native object; shutdown sets it to zero under monitor.
	 */
	private long cppObjectBarePtr;
	/**
	 * Named "connectivity.raldemex.interstitial." plus the chain name, so chain "fix" logs as
	 * "connectivity.raldemex.interstitial.fix".
	 */
	private final Logger logger;
	private final String chainName;


	/**
	 * Body comes from the native library at run time and takes already serialised bytes.
	 */
	protected native void sendNative(byte[] data);

	protected BaseCppShim(long cppObjectBarePtr, String chainName)
	{
		this.cppObjectBarePtr = cppObjectBarePtr;
		this.chainName = chainName;
		this.logger = LoggerFactory.getLogger("connectivity.raldemex.interstitial."+chainName);
	}

	private final void shutdown()
	{
		synchronized(monitor)
		{
			cppObjectBarePtr=0;
		}
	}

	// Reverses the process of writeObject
	Object readObject(InputStream ios) throws IOException
	{
		// A null stream decodes to null rather than failing.
		if(ios == null)
			return null;
		// The first byte of every value is its tag, and it picks the branch below.
		ValueType vt = ValueType.getValueTypeFromByteValue((ios.getBytes(1))[0]);
		switch(vt)
		{
			// Metadata and payload are each a complete tagged value, read in that order by
			// recursion.
			case Message:
				{
					@SuppressWarnings("unchecked")
					Map<String,String> metadata = (Map<String,String>)readObject(ios);
					Object payload = readObject(ios);
					return new Message(payload, metadata);
				}

			case Null: return null;
			case Boolean: return ios.getBool();
			case Integer8Byte: return ios.getInt64();
			case Float8Byte: return ios.getFloat64();
			case DecimalString:
				{
					// Kept as BigDecimal so no precision is lost, and a string that is not a valid
					// decimal throws NumberFormatException.
					String s = ios.getString();
					return new BigDecimal(s);
				}
			case String4ByteLen:
				{
					return ios.getString();
				}
				
			case ListAny:
			{
				// The count is unsigned 32-bit and cast to int so it can presize the list.
				int len = (int)ios.getUInt32();
				List<Object> list = new ArrayList<Object>(len);
				for(int i = 0; i < len; ++i)
					list.add(readObject(ios));
				return list;
			}

			case Map:
			{
				// The map name comes before the count, and the pairs follow as key then value, put
				// into the map in the order read.
				String name = ios.getString();
				int len = (int)ios.getUInt32();
				NamedMap<Object,Object> map = new NamedMap<Object,Object>(name, len);
				for(int i = 0; i < len; ++i)
				{
					Object k = readObject(ios);
					Object v = readObject(ios);
					map.put(k,v);
				}
				return map;
			}

			case ByteArray: {
				byte[] arr = ios.getByteArray();
				// A null array from the stream becomes an empty array, so this tag never yields
				// null.
				return arr!=null ? arr : new byte[0];
			}

			// Any tag without a case here stops decoding.
			default: throw new RuntimeException("Invalid type in deserialisation");
		}
	}

	// For simplicity using Java's silly dual set of primitive and box types
	void writeObject(OutputStream dos, Object o) throws IOException
	{
		// Check for various Java primitive and box types first
		if (o != null)
		{
			// Exact class tests come first, so Double and Long never reach the generic Number
			// branch below.
			final Class<? extends Object> c = o.getClass();
			if(c == Double.class)
			{
				Double d = (Double) o;
				dos.putUInt8((short)(ValueType.Float8Byte.getNumericValue()));
				dos.putFloat64(d);
			}

			else if(c == byte[].class)
			{
				byte[] b = (byte[]) o;
				dos.putUInt8((short)(ValueType.ByteArray.getNumericValue()));
				dos.putByteArray(b, b.length);
			}

			else if(c == String.class)
			{
				dos.putUInt8((short)(ValueType.String4ByteLen.getNumericValue()));
				// Written with a 4-byte length prefix and a terminating null byte.
				dos.putNullTerminatedStringWithLenPrefix(4, (String)o);
			}
			else if(c == Boolean.class)
			{
				dos.putUInt8((short)(ValueType.Boolean.getNumericValue()));
				Boolean b = (Boolean)o;
				dos.putBool(b);
			}
			else if (c == Long.class)
			{
				dos.putUInt8((short)(ValueType.Integer8Byte.getNumericValue()));
				Long l = (Long)o;
				dos.putUInt64(l);
			}
			else if (o instanceof List<?>)
			{
				List<?> l = (List<?>)o;
				dos.putUInt8((short)(ValueType.ListAny.getNumericValue()));
				int size = l.size();
				dos.putUInt32(size);
				int count=0;
				// The count is written before the loop, so if the list changes while it is being
				// written the check after the loop throws rather than sending a count that does
				// not match the elements.
				for(Object so : l) // Iterate to safeguard against concurrent mods to list
				{
					writeObject(dos, so);
					count++;
				}
				if (count != size) throw new IllegalStateException("List's size and iterator disagree about the size");
			}
			else if (o instanceof NamedMap<?,?>)
			{
				NamedMap<?,?> m = (NamedMap<?,?>)o;
				writeMap(dos, m, m.getName());
			}
			else if (o instanceof Map<?,?>)
			{
				writeMap(dos, (Map<?,?>)o, null);
			}
			else if(o instanceof Number)
			{
				Number n = (Number)o;
				if(o instanceof Float)
				{
					// A Float is widened and sent as an 8-byte float.
					dos.putUInt8((short)(ValueType.Float8Byte.getNumericValue()));
					dos.putFloat64(n.doubleValue());
				}
				// Preserve precision rather than converting to doubles
				else if(o instanceof BigDecimal)
				{
					dos.putUInt8((short)(ValueType.DecimalString.getNumericValue()));
					BigDecimal bd = (BigDecimal)o;
					dos.putNullTerminatedStringWithLenPrefix(4, bd.toString());
				}
				else
				{
					dos.putUInt8((short)(ValueType.Integer8Byte.getNumericValue()));
					dos.putUInt64(n.longValue());
				}
			}
			else throw new RuntimeException("Invalid object type in data: "+o.getClass().getName());
		}
		else
		{
			// Null is sent as the tag byte alone, with no body.
			dos.putUInt8((short)(ValueType.Null.getNumericValue()));
		}
	}

	/**
	 * Layout is the tag, the name with a 4-byte length prefix (null for a plain Map), a 32-bit
	 * count, then each key followed by its value; the iteration count is checked against size as
	 * for lists.
	 */
	private void writeMap(OutputStream dos, Map<?,?> m, String name) throws IOException
	{
		dos.putUInt8((short)(ValueType.Map.getNumericValue()));
		dos.putNullTerminatedStringWithLenPrefix(4, name);
		int size = m.size();
		dos.putUInt32(size);
		int count=0;
		for(Object k : m.keySet())
		{
			writeObject(dos, k);
			writeObject(dos, m.get(k));
			count++;
		}
		if (count != size) throw new IllegalStateException("Map's size and iterator disagree about the size");
	}


	/**
	 * Exposes the protected count and buf so callers can move back and overwrite placeholder
	 * length fields.
	 */
	static class ResettableByteArrayOutputStream extends ByteArrayOutputStream
	{
		public ResettableByteArrayOutputStream()
		{
			super();
		}

		public ResettableByteArrayOutputStream(int hint)
		{
			super(hint);
		}

		/** Returns the current position in the buffer. I.e. the offset that the next byte will be written to. */
		int getCurrentPosition()
		{
			return count;
		}

		/** Sets the current position in the buffer. I.e. the offset that the next byte will be written to. 
		 */
		void setCurrentPosition(int p)
		{
			// Moving count back makes the next writes overwrite earlier bytes, and toByteArray
			// copies only the first count bytes, so count must be put back to the end before
			// copying.
			count = p;
		}

		/** Returns the size of the governing byte array. I.e., how many bytes can be accomodated before a growth in the buffer.*/
		int capacity()
		{
			return buf.length;
		}
	}

	/**
	 * Pool of reusable buffers, which every thread locks on this list to use.
	 */
	private ArrayList<ResettableByteArrayOutputStream> cachedBytes = new ArrayList<ResettableByteArrayOutputStream>();
	private ResettableByteArrayOutputStream getCachedByteAOS()
	{
		synchronized(cachedBytes)
		{
			// An empty pool hands out a new buffer, and otherwise the last buffer returned is
			// reused first.
			if(cachedBytes.size()==0) return new ResettableByteArrayOutputStream();
			return cachedBytes.remove(cachedBytes.size() - 1);
		}
	}

	private void returnCachedBytesAOS(ResettableByteArrayOutputStream baos)
	{
		// A buffer whose array is over 30 MiB (31,457,280 bytes) is not pooled and is left to
		// garbage collection.
		if (baos.capacity() > 30*1024*1024) return; // don't cache excessively large buffers
		synchronized(cachedBytes)
		{
			if(cachedBytes.size() < 2) // cache at most two buffers
			{
				// reset sets count to zero but keeps the array, so the next user avoids growing it
				// again.
				baos.reset();
				cachedBytes.add(baos);
			}
		}		
	}

	static class ResettableByteArrayInputStream extends ByteArrayInputStream
	{
		public ResettableByteArrayInputStream(byte[] in)
		{
			super(in);
		}
	}

	byte[] convertObjectToByteArray(Object obj) throws Exception
	{
		// If writeObject throws, this buffer is not returned to the pool.
		ResettableByteArrayOutputStream topLevel = getCachedByteAOS();
		OutputStream os = new OutputStream(topLevel);
		writeObject(os, obj);
		// toByteArray returns a copy, so the buffer can go back to the pool while ret is still in
		// use.
		byte[] ret = topLevel.toByteArray();
		returnCachedBytesAOS(topLevel);
		return ret;
	}
	
	byte[] convertListMessageToByteArray(List<Message> msgs)
	{
		try
		{
			ResettableByteArrayOutputStream topLevel = getCachedByteAOS();
			OutputStream os = new OutputStream(topLevel);
			
			// Writes a list header whose count is patched at the end, because messages that fail
			// to serialise are dropped.
			os.putUInt8((short)(ValueType.ListAny.getNumericValue()));
			int lengthPosition = topLevel.getCurrentPosition();
			os.putUInt32(0); // dummy length written at first;
			int numValidMessages = 0;
			for(Message m : msgs) {
				// Start of this message, kept so a failed message can be rewound and its bytes
				// overwritten.
				int beginningOfMessagePosition = topLevel.getCurrentPosition();
				os.putUInt8((short)ValueType.Message.getNumericValue());
				int msgLengthPosition = topLevel.getCurrentPosition();
				// Placeholder for this message's length, patched once its metadata and payload are
				// written.
				os.putUInt32(0);
				try {
					writeObject(os, m.getMetadataMap());
					writeObject(os, m.getPayload());
					numValidMessages++;
					
					int endOfMessage = topLevel.getCurrentPosition();
					topLevel.setCurrentPosition(msgLengthPosition);
					// The length includes the 4-byte field itself, so a 20-byte metadata and
					// payload body gives 24.
					os.putInt32(endOfMessage - msgLengthPosition);
					topLevel.setCurrentPosition(endOfMessage);
				} 
				catch(java.lang.StackOverflowError sofe) { //payload of message probably contains cycle in it
					topLevel.setCurrentPosition(beginningOfMessagePosition);
					logger.error("message payload contains cycles, dropping");
				}
				catch(Exception e) {
					// Any other failure also rewinds, so only whole messages stay in the output.
					topLevel.setCurrentPosition(beginningOfMessagePosition);
					logger.warn("Got exception " + e + ", dropping event", e);
				}
			}
			int endOfListPosition = topLevel.getCurrentPosition();
			topLevel.setCurrentPosition(lengthPosition);
			// Patches in the real count, so 3 messages with 1 dropped give 2.
			os.putUInt32(numValidMessages);
			topLevel.setCurrentPosition(endOfListPosition);
			
			byte[] ret = topLevel.toByteArray();
			returnCachedBytesAOS(topLevel);
			return ret;
		}
		catch(IOException e)
		{
			// IOException from the stream is rethrown unchecked.
			throw new RuntimeException("Error serialising java object", e);
		}
	}

	Object convertByteArrayToObject(byte[] arr)
	{
		try
		{
			// Any failure, including an unknown tag, is wrapped in a RuntimeException.
			return readObject(new InputStream(new ResettableByteArrayInputStream(arr)));
		}
		catch(Exception e)
		{
			throw new RuntimeException("Error deserialising java object", e);
		}
	}
}
