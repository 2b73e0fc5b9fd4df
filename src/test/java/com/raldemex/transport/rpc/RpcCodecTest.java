/*
 * Exercises the RPC wire codec through the package's own InputStream and OutputStream wrappers,
 * which sit over plain byte-array streams. The first test pins the big-endian primitive layout.
 * The second sends typed Value arguments through a request frame and an error reply, and checks
 * the reply slot of Exchange. The third writes event, inject, delete and close messages into one
 * buffer and reads them back frame by frame, each frame being a 32-bit length, a boolean flag and
 * a body.
 */
package com.raldemex.transport.rpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldemex.message.EventMessage;
import com.raldemex.message.EventSeq;
import com.raldemex.message.InjectFragment;
import com.raldemex.message.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The RPC codec and the message stream: byte layout, round trips through the frame readers the
 * connections use, and the error paths.
 */
class RpcCodecTest
{
	/**
	 * Wraps raw bytes in the package's reader so that each check starts at offset 0 of its own
	 * buffer.
	 */
	private static InputStream in(byte[] b)
	{
		return new InputStream(new ByteArrayInputStream(b));
	}

	@Test
	void streamLayoutIsBigEndianAndWrittenStraightThrough() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out = new OutputStream(bytes);
		out.putUInt32(0x01020304L);
		// no flush: the bytes are already in the wrapped stream, where callers patch lengths
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, bytes.toByteArray());
		out.putUInt16(0xBEEF);
		out.putUInt64(-2L);
		out.putNullTerminatedStringWithLenPrefix(4, "h\u00e9");
		out.putNullTerminatedStringWithLenPrefix(4, null);
		// Only the first 2 of the 3 bytes are written, and getByteArray later returns exactly
		// those two with no count passed in, so the count must travel with the array.
		out.putByteArray(new byte[] { 9, 8, 7 }, 2);
		byte[] b = bytes.toByteArray();
		// The offsets follow from the writes above: 4 bytes of UInt32, 2 of UInt16 and 8 of UInt64
		// put the first string at 14. Its prefix is 3, the UTF-8 byte count of h plus the two-byte
		// é rather than the character count 2. The zero terminator comes after the text and is not
		// counted, so the string ends at 22.
		assertArrayEquals(new byte[] { 0, 0, 0, 3, 'h', (byte) 0xc3, (byte) 0xa9, 0 }, Arrays.copyOfRange(b, 14, 22));

		InputStream i = in(b);
		assertEquals(0x01020304L, i.getUInt32());
		assertEquals(0xBEEF, i.getUInt16());
		assertEquals(-2L, i.getUInt64());
		assertEquals("h\u00e9", i.getString());
		assertNull(i.getString());
		assertArrayEquals(new byte[] { 9, 8 }, i.getByteArray());
		assertThrows(EOFException.class, i::getBool);

		// a string without its terminator, and a length running past the end
		assertThrows(IOException.class, () -> in(new byte[] { 0, 0, 0, 1, 'x', 'y' }).getString());
		// Here the prefix claims 9 bytes while only one follows, which must surface as
		// EOFException; the missing terminator above only needs to be an IOException.
		assertThrows(EOFException.class, () -> in(new byte[] { 0, 0, 0, 9, 'x' }).getString());
	}

	@Test
	void valuesAndFramesRoundTrip() throws Exception
	{
		// The boolean of the numeric constructor selects the width. -5 with false is read with
		// getInteger32 and 1L<<40 with true with getInteger64, while the same 1L<<40 with false is
		// refused below because it does not fit in 32 bits.
		List<Value> args = Arrays.asList(new Value(true), new Value(-5, false), new Value(1L << 40, true),
				new Value("text"), new Value((String) null), new Value("7.5", ValueType.DecimalString),
				new Value(Arrays.asList(new Value("a", ValueType.String4ByteLen), new Value("b c", ValueType.String4ByteLen)), ValueType.String4ByteLen));
		byte[] frame = Request.ConvertRequestToByteArray(42, new Request("connectSender", args));
		InputStream i = in(frame);
		// The frame opens with a 16-bit kind, 0 for this request and 2 for the error reply below,
		// then the 64-bit id given to the converter, here 42; ReadRequest starts after both.
		assertEquals(0, i.getUInt16());
		assertEquals(42, i.getUInt64());
		Request r = Request.ReadRequest(i);
		assertEquals("connectSender", r.getName());
		List<Value> v = r.getValues();
		assertTrue(v.get(0).getBoolean());
		assertEquals(-5, v.get(1).getInteger32());
		assertEquals(1L << 40, v.get(2).getInteger64());
		assertEquals("text", v.get(3).getString());
		assertEquals(ValueType.Null, v.get(4).getType());
		assertNull(v.get(4).getString());
		assertEquals("7.5", v.get(5).getString());
		assertEquals("b c", v.get(6).getValueList().get(1).getString());
		// ReadRequest must consume the body exactly, leaving nothing behind for the next frame.
		assertEquals(0, i.available());

		assertEquals(0, new Request("ping", null).getValues().size());
		i = in(ResponseException.ConvertResponseExceptionToByteArray(3, new ResponseException("Request not recognised")));
		assertEquals(2, i.getUInt16());
		assertEquals(3, i.getUInt64());
		assertEquals("Request not recognised", ResponseException.ReadResponseException(i).getMessage());

		// type rules and bad input
		assertThrows(IOException.class, () -> new Value(1L << 40, false));
		assertThrows(IOException.class, () -> new Value("x").getBoolean());
		assertThrows(IOException.class, () -> new Value(true).getInteger64());
		assertThrows(IOException.class, () -> Value.read(in(new byte[] { 99 })));
		// A list element whose type differs from the declared String4ByteLen is rejected at
		// construction, with an unchecked exception unlike the IOException type errors above.
		assertThrows(IllegalArgumentException.class, () -> new Value(Arrays.asList(new Value(true)), ValueType.String4ByteLen));

		Exchange<Response, ResponseException> ex = new Exchange<>("ping");
		assertThrows(java.util.concurrent.TimeoutException.class, () -> ex.waitForReply(20));
		ex.postResponse(new ResponseException("Connection Closed"));
		ex.postResponse(new Response(null));
		// The error posted first is what the waiter sees; the Response posted after it does not
		// replace it.
		assertEquals("Connection Closed", assertThrows(ResponseException.class, () -> ex.waitForReply(20)).getMessage());
	}

	@Test
	void messageFramesRoundTrip() throws IOException
	{
		EventSeq events = new EventSeq(2);
		events.appendEventMessage(new EventMessage("E(1)", "c1"));
		events.appendEventMessage(new EventMessage("E(\"\u00fc\")", null));
		// Offset 1 and size 12 select monitor M {} from the bytes and drop the leading x, which is
		// the text the reader gets back.
		InjectFragment fragment = new InjectFragment(7, 1, true, "xmonitor M {}".getBytes(StandardCharsets.UTF_8), 1, 12);
		fragment.setFilename("m.mon");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream out = new OutputStream(bytes);
		// The event message goes out as two frames, one per event. The flag read after each length
		// is false on the first and true on the second, and appending both to one Message gives
		// sequence numbers 5 and 6.
		new Message(5, events).writeToOutputStream(out, true);
		new Message(7, Message.MESSAGETYPE_INJECT_MONITORSCRIPT, fragment).writeToOutputStream(out, true);
		new Message(8, Message.MESSAGETYPE_DELETE_NAME, "M").writeToOutputStream(out, true);
		new Message(9, Message.MESSAGETYPE_CLOSE_CONNECTION).writeToOutputStream(out, false);

		// read as MessageConnection does: the events of consecutive frames join one message
		InputStream i = in(bytes.toByteArray());
		Message m = new Message(-1);
		boolean[] acks = new boolean[4];
		for (int k = 0; k < 2; k++) {
			// The length counts the flag byte, so the body handed to appendStream is len - 1
			// bytes.
			int len = (int) i.getUInt32();
			acks[k] = i.getBool();
			assertTrue(m.appendStream(i, len - 1));
		}
		assertFalse(acks[0]);
		assertTrue(acks[1]);
		assertEquals(5, m.getFirstSequenceNumber());
		assertEquals(6, m.getLastSequenceNumber());
		assertEquals("c1", m.getEventSeq().getEventMessages()[0].getChannel());
		assertEquals("E(\"\u00fc\")", m.getEventSeq().getEventMessages()[1].getText());

		int len = (int) i.getUInt32();
		i.getBool();
		assertFalse(m.appendStream(i, len - 1)); // an inject does not join the events; the stream is reset
		Message inject = new Message(-1);
		assertTrue(inject.appendStream(i, len - 1));
		assertEquals("m.mon", inject.getInjectFragment().getFilename());
		assertEquals("monitor M {}", new String(inject.getInjectFragment().getData(), 0, inject.getInjectFragment().getSize(), StandardCharsets.UTF_8));

		len = (int) i.getUInt32();
		i.getBool();
		Message delete = new Message(-1);
		delete.appendStream(i, len - 1);
		assertEquals("M", delete.getStringMessage());
		assertEquals(8, delete.getFirstSequenceNumber());
		// The next field is already the close frame's length, which shows the delete body was read
		// to its last byte.
		assertEquals(10, i.getUInt32());

		// a frame whose length does not match its inject payload
		ByteArrayOutputStream bad = new ByteArrayOutputStream();
		fragment.serialise(new OutputStream(bad));
		// A length one byte longer than the serialised fragment makes the stream constructor
		// throw.
		assertThrows(IOException.class, () -> new InjectFragment(in(bad.toByteArray()), bad.size() + 1));
	}
}
