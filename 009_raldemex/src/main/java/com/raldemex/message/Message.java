package com.raldemex.message;

import com.raldemex.transport.rpc.InputStream;
import com.raldemex.transport.rpc.OutputStream;
import com.raldemex.util.Logger;
import com.raldemex.util.StringUtil;

import java.io.IOException;

/** Represents an individual message passed to/from a running transport
 * connection.
 */
public class Message {
	private static final Logger logger = Logger.getLogger(Message.class);

	/**
	 * For SEND_EVENTS these bound the events carried; firstSequenceNum + k is the sequence number
	 * of event k.
	 */
	long firstSequenceNum, lastSequenceNum;

	int type;
	
	public static final int MESSAGETYPE_UNKNOWN = -1;
	public static final int MESSAGETYPE_SEND_EVENTS = 0;
	public static final int MESSAGETYPE_INJECT_MONITORSCRIPT = 1;
	public static final int MESSAGETYPE_INJECT_JMON = 2;
	public static final int MESSAGETYPE_DELETE_NAME = 3;
	public static final int MESSAGETYPE_FORCEDELETE_NAME = 4;
	public static final int MESSAGETYPE_DELETE_ALL = 5;
	public static final int MESSAGETYPE_INJECT_CDP = 6;
		
	public static final int MESSAGETYPE_CLOSE_CONNECTION = 7;


	EventSeq events;
	InjectFragment injectFragment;
	String msg;

	MessageUserData userData;

	/** Construct a message of a particular type.
	 */
	public Message(int type) {
		this.type = type;
	}
	
	/** Construct a message of a particular type with a particular sequence number.
	 */
	public Message(long sequenceNum, int type) {
		this(type);
		firstSequenceNum = sequenceNum;
		lastSequenceNum = sequenceNum;
	}

	/** Construct a message of a particular type with a particular sequence number
	 * and a particular sequence of events.
	 */
	public Message(long sequenceNum, EventSeq eventSeq) {
		this(sequenceNum, MESSAGETYPE_SEND_EVENTS);
		// A batch of 3 starting at 10 gives lastSequenceNum 12; an empty sequence gives
		// sequenceNum - 1.
		lastSequenceNum = sequenceNum + eventSeq.getNumber() - 1;
		events = eventSeq;
	}
	
	/** Construct a message of a particular type with a particular sequence number.
	 */
	public Message(long sequenceNum, int type, InjectFragment fragment) {
		this(sequenceNum, type);
		injectFragment = fragment;
	}

	/** Construct an msg from its string representation in a buffer
	 */
	public Message(long sequenceNum, int type, String msg) {
		this(sequenceNum, type);
		this.msg = msg;
	}

	/** Construct a message as a duplicate of an existing Message
	 */
	public Message(Message that) {
		this.firstSequenceNum = that.firstSequenceNum;
		this.lastSequenceNum = that.lastSequenceNum;
		this.type = that.type;

		switch (this.type) {
		case MESSAGETYPE_UNKNOWN:
			break;

		case MESSAGETYPE_CLOSE_CONNECTION:
			// Nothing here
			break;
			
		case MESSAGETYPE_DELETE_ALL:
			// Nothing here
			break;

		case MESSAGETYPE_DELETE_NAME:
		case MESSAGETYPE_FORCEDELETE_NAME:
			this.msg = that.getStringMessage();
			break;
			
		case MESSAGETYPE_SEND_EVENTS:
			EventSeq thatEvents = that.getEventSeq();
			// Copies only the live part of the array, and the new EventSeq shares the EventMessage
			// objects.
			this.events = new EventSeq(thatEvents,0,thatEvents.number);
			break;

		case Message.MESSAGETYPE_INJECT_CDP:
		case Message.MESSAGETYPE_INJECT_JMON:
		case Message.MESSAGETYPE_INJECT_MONITORSCRIPT:
			InjectFragment thatInject = that.getInjectFragment();
			// The inject fragment is rebuilt from its fields; copying the data reference from
			// offset 0 through size is up to the InjectFragment constructor.
			this.injectFragment = new InjectFragment
			(thatInject.injectId, thatInject.internalSeqNum, 
				thatInject.isLastFragment, thatInject.data,0,thatInject.size);
			this.injectFragment.setFilename(thatInject.getFilename());
			break;
		}
 	}
	
	/**
	 * Append a message from a stream.
	 * 
	 * @param in The stream containing the message.
	 * @param len The length of the message.
	 * @return Returns true if the message is successfully appended or false if 
	 * it cannot be appended to this message (mismatched type, non-contiguous
	 * sequence number or full event sequence); the stream is then reset.
	 */
	public boolean appendStream(InputStream in, int len) throws IOException{
		logger.debug("Message: Constructed from stream");
		
		assert in.markSupported();
		// The mark covers the type byte and the 8-byte sequence number, so a rejected message can
		// be pushed back for reading as a new Message.
		in.mark(9);
		int messageType=in.getInt8();
		len--;

		// Only an UNKNOWN (fresh) message accepts any type; otherwise both this message and the
		// incoming one must be SEND_EVENTS to be combined.
		if ((type != MESSAGETYPE_SEND_EVENTS || messageType != MESSAGETYPE_SEND_EVENTS) &&
		    type != MESSAGETYPE_UNKNOWN) {
			in.reset();
			return false;
		}

		long seqNum = in.getUInt64();
		len -= 8;

		// A fresh message takes its sequence range from the first record it reads.
		if (type == MESSAGETYPE_UNKNOWN) {
			firstSequenceNum = seqNum;
			lastSequenceNum = seqNum;
		}

		type = messageType;
		
		switch(messageType) {
			case MESSAGETYPE_UNKNOWN:
				break;
	
			case MESSAGETYPE_CLOSE_CONNECTION:
				break;
	
			case MESSAGETYPE_SEND_EVENTS:
				if (events == null) {
					events = new EventSeq(1000);
				}

				int number = events.getNumber();

				// Rejects a gap or reorder (the next event must be firstSequenceNum + count) and
				// stops once the 1000 capacity is reached, so the array is never grown here.
				if (seqNum != firstSequenceNum + number ||
				number >= events.getCapacity()) {
					in.reset();
					return false;
				}

				events.appendEventMessage(new EventMessage(in, len));
				// The new event sits at index number, before the increment, so it has sequence
				// number firstSequenceNum + number.
				lastSequenceNum=firstSequenceNum + number;
				break;

			case MESSAGETYPE_INJECT_CDP:
			case MESSAGETYPE_INJECT_JMON:
			case MESSAGETYPE_INJECT_MONITORSCRIPT:
				injectFragment = new InjectFragment(in, len);
				break;

			case MESSAGETYPE_DELETE_ALL:
				break;

			case MESSAGETYPE_DELETE_NAME:
			case MESSAGETYPE_FORCEDELETE_NAME:
				msg = in.getNullTerminatedStringWithLenPrefix(4);
				break;

			default:
				// The type byte and sequence number have already been read and the stream is not
				// reset.
				throw new IOException("Unknown message type");

		}

		return true;
	}

	/** The type of this message.
	 */
	public int getType() {
		return type;
	}

	/** Get the sequence of events carried by the message.
	 */
	public EventSeq getEventSeq() {
		return events;
	}

	/** Get the fragment of injected JMon containd in the message.
	 */
	public InjectFragment getInjectFragment() {
		return injectFragment;
	}

	/** Get the string data, held in various message types such as
	 * DELETE_NAME.
	 */
	public String getStringMessage() {
		return msg;
	}
	
	/** Get the sequence number of the first event in the sequence.
	 */
	public long getFirstSequenceNumber() {
		return firstSequenceNum;
	}

	/** Get the sequence number of the last event in the sequence.
	 */
	public long getLastSequenceNumber() {
		return lastSequenceNum;
	}
	
	/** Set the sequence number of the first event in the sequence.
	 */	
	public void setFirstSequenceNumber(long num) {
		firstSequenceNum = num;
	}

	/** Set the sequence number of the last message in sequence represented by this Message.
	 */
	public void setLastSequenceNumber(long num) {
		lastSequenceNum = num;
	}
	
	/** 
	 * Append a reference to a given Message to this Message.
	 * 
	 * <p>If this Message contains no events then its firstSequenceNumber field is set to 
	 * be the firstSequenceNumber of the child Message.
	 * 
	 * @return Returns true if the given message has been successfully appended by reference
	 * or false otherwise.
	 */
	public boolean appendByReference(Message child) {
		// Expects events to be non-null, as for a SEND_EVENTS message.
		if (events.number == 0) {
			firstSequenceNum = child.getFirstSequenceNumber();
		}

		else if (child.getFirstSequenceNumber() != lastSequenceNum + 1) {
			return false;
		}

		if (events.appendByReference(child.getEventSeq())) {
			// Updated only when the events fit, so a failed append leaves both sequence numbers as
			// they were, except that on an empty message the first number was already replaced
			// above.
			lastSequenceNum = child.getLastSequenceNumber();

			return true;
		}
		else {
			return false;
		}
	}

	/** As {@link #merge(Message[], int, int)} using the default 
	 * maximum batch size (1000).
	 */
	public static int merge(Message in[], int numIn) {
		return merge(in, numIn, 1000);
	}

	/** Merge a sequential batch of messages.
	 * 
	 * <p>This begins by allocating an EventSeq and then appending
	 * Messages to the EventSeq by reference until the maximum batch
	 * size is reached or until a child not of type SEND_EVENTS
	 * is reached. When this happens,
	 * the current Message is inserted in the list and the new 
	 * Message is inserted immediately after it with the correct 
	 * sequenceNumber. The process then recommences with a new EventSeq
	 * to be appended to.
	 * 
	 * @param in The Messages to merge.
	 * @param numIn The number of Messages.
	 * @param maxBatch The maximum batch size.
	 * @return Returns the number of Messages in the sequence after 
	 * merging. 
	 */
	public static int merge(Message in[], int numIn, int maxBatch) { 
		// Merges in place into in[]: out never passes i, so each write only overwrites entries
		// that have already been read. Sequence numbers are renumbered from the first message
		// onward.
		EventSeq eventSeq = null;

		int out = 0;
		int nextEvent = 0;
		long nextSequenceNum;

		if (numIn <= 0) return 0;

		nextSequenceNum = in[0].getFirstSequenceNumber();

		for (int i=0; i<numIn; i++) {
			Message thatMessage = in[i];

			int type = thatMessage.type;

			// A non-event message closes the pending batch first, which keeps the output in its
			// original order.
			if (type != Message.MESSAGETYPE_SEND_EVENTS) {
				if (nextEvent > 0) {
					in[out] = new Message(nextSequenceNum, eventSeq);
					nextSequenceNum += eventSeq.getNumber();
					out++;
					eventSeq = null;
					nextEvent = 0;
				}

				in[out] = new Message(thatMessage);
				// Each non-event message uses one sequence number.
				nextSequenceNum ++;
				out++;
			}
			else {
				if (nextEvent == 0) {
					// Each batch can hold up to maxBatch events; appendByReference never grows it.
					eventSeq = new EventSeq(maxBatch);
				}
				
				// Try to append - if it fails, start again with a new EventSeq
				
				if (eventSeq.appendByReference(thatMessage.events)) {
					nextEvent++;
				}
				else {
					if (eventSeq.getNumber() > 0) {
						in[out] = new Message(nextSequenceNum, eventSeq);
						nextSequenceNum += eventSeq.getNumber();
						eventSeq = null;
						out++;
					}
					
					nextEvent = 0;
					eventSeq = new EventSeq(maxBatch);
					
					// A retry on an empty batch fails only when one child holds more than maxBatch
					// events; that child is then copied out on its own.
					boolean worked = eventSeq.appendByReference(thatMessage.events);
					
					if (!worked) {
						in[out] = new Message(thatMessage);
						nextSequenceNum += thatMessage.events.getNumber();
						out++;
						eventSeq = null;
					}
					else
						nextEvent++;
				}
			}
		}

		if (nextEvent > 0) {
			in[out] = new Message(nextSequenceNum, eventSeq);
			out++;
			eventSeq = null;
		}

		return out;
	}
	
	/**
	 * String representation of a Message.
	 */
	public String toString() {
		return "Message(" + firstSequenceNum + " - " + lastSequenceNum + 
					", type=" +  type + ")";
	}

	void writeHeader(OutputStream wrappedOut, boolean requestAck, int length) throws IOException {
		// The length counts everything after this 4-byte field: 1 ack flag, 1 type and 8 sequence
		// bytes make 10, and the payload comes on top.
		wrappedOut.putUInt32(length);
		wrappedOut.putBool(requestAck);
		wrappedOut.putInt8((short)getType());
		wrappedOut.putUInt64(firstSequenceNum);
	}
	
	public void writeToOutputStream(OutputStream wrappedOut, boolean requestAck) throws IOException {
		logger.debug("Message: writeToOutputStream");
		switch (getType()) {
		case Message.MESSAGETYPE_DELETE_NAME:
		case Message.MESSAGETYPE_FORCEDELETE_NAME:
			byte[] strbytes = StringUtil.getUTF8(msg);
			int length = 1 + 1 + 8 + 4 + strbytes.length + 1; // ackflag+msgtype+seqnum+strlen+string+terminator
			writeHeader(wrappedOut, requestAck, length);
			wrappedOut.putInt32(strbytes.length);	// string length excludes the null terminator written after it
			wrappedOut.putBytes(strbytes);
			wrappedOut.putInt8((short)0); 
			break;
		case Message.MESSAGETYPE_DELETE_ALL:
		case Message.MESSAGETYPE_UNKNOWN:
		case Message.MESSAGETYPE_CLOSE_CONNECTION:
			// These types have no payload, so the length is 10: the ack flag, type and sequence
			// number.
			writeHeader(wrappedOut, requestAck, 10);
			break;
		case Message.MESSAGETYPE_SEND_EVENTS:
			// Events write their own headers, one record per event; see EventSeq.serialise.
			events.serialise(wrappedOut, requestAck, firstSequenceNum);
			break;
		case Message.MESSAGETYPE_INJECT_JMON:
		case Message.MESSAGETYPE_INJECT_MONITORSCRIPT:
		case Message.MESSAGETYPE_INJECT_CDP:
			writeHeader(wrappedOut, requestAck, 10+injectFragment.getSerialisedLength());
			injectFragment.serialise(wrappedOut);
			break;
		default:
			break;
		}
	}
	
}
