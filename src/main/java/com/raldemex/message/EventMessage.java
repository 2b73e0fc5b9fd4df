package com.raldemex.message;

import com.raldemex.transport.rpc.InputStream;
import com.raldemex.transport.rpc.OutputStream;
import com.raldemex.util.StringUtil;

import java.io.IOException;

/**
 * One event in a SEND_EVENTS message: its text and its channel. The payload of its frame is the
 * text and the channel, each as a 4-byte length, the UTF-8 bytes and a terminator (a null channel
 * is the length -1 alone).
 */
public class EventMessage
{
	private final String text;
	private final String channel;

	public EventMessage(String text, String channel)
	{
		this.text = text;
		this.channel = channel;
	}

	/**
	 * Reads the payload of one event frame.
	 *
	 * @param len the number of payload bytes; bytes after the text and channel are skipped
	 */
	public EventMessage(InputStream in, int len) throws IOException
	{
		text = in.getNullTerminatedStringWithLenPrefix(4);
		channel = in.getNullTerminatedStringWithLenPrefix(4);
		// Each string costs 4 length bytes, its UTF-8 bytes and 1 terminator, or only 4 if null.
		// Text "abc" with a null channel uses 8 + 4 = 12 bytes.
		int used = stringLength(text) + stringLength(channel);
		if (used > len) {
			throw new IOException("Event of " + used + " bytes is longer than its frame (" + len + ")");
		}
		if (used < len) {
			// Skips the rest of the frame so the next read starts at the following frame.
			in.getBytes(len - used);
		}
	}

	public String getText()
	{
		return text;
	}

	public String getChannel()
	{
		return channel;
	}

	/**
	 * Writes the whole frame of this event: length, ack flag, type 0, sequence number, payload.
	 *
	 * @param len the value written as the length (EventSeq measures it with a first call)
	 * @return the number of bytes of the frame, the 4-byte length included
	 */
	public int serialise(OutputStream out, boolean requestAck, long seq, int len) throws IOException
	{
		out.putUInt32(len);
		out.putBool(requestAck);
		out.putInt8((short) Message.MESSAGETYPE_SEND_EVENTS);
		out.putUInt64(seq);
		out.putNullTerminatedStringWithLenPrefix(4, text);
		out.putNullTerminatedStringWithLenPrefix(4, channel);
		// The header is 4 length + 1 flag + 1 type + 8 sequence = 14 bytes. With "abc" and a null
		// channel this returns 14 + 12 = 26.
		return 4 + 1 + 1 + 8 + stringLength(text) + stringLength(channel);
	}

	private static int stringLength(String s)
	{
		return (s == null) ? 4 : 4 + StringUtil.getUTF8(s).length + 1;
	}

	@Override
	public String toString()
	{
		// A null or empty channel is left out. A null text prints as "null".
		return text + (channel == null || channel.length() == 0 ? "" : " on " + channel);
	}
}
