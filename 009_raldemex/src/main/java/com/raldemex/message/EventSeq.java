package com.raldemex.message;

import com.raldemex.transport.rpc.OutputStream;
import com.raldemex.util.Logger;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Represents an ordered sequence of {@link com.raldemex.message.EventMessage}
 * objects.
 */
public class EventSeq implements Iterable<EventMessage>{
	private static final Logger logger = Logger.getLogger(EventSeq.class);
		 	
	/**
	 * Backing array; only indexes below number hold live events, and the array may be longer than
	 * number.
	 */
	EventMessage[] events;
	
	int number;

	/** Construct an EventSeq.
	 */
	public EventSeq() {
		// Default initial capacity of 50; appendEventMessage grows it on demand.
		this(50);
	}

	/** Construct an empty EventSeq with the specified initial capacity.
	 * 
	 * @param maxNumMessages The initial number of EventMessage objects 
	 * the EventSeq can initially hold. The real capacity may be larger than this,
	 * however but it will never be smaller.
	 */
	public EventSeq(int maxNumMessages) {
		if (logger.traceEnabled())
			logger.trace("EventSeq: Constructing, capactity = " + maxNumMessages);
		
		// A negative capacity throws NegativeArraySizeException; zero is allowed, and the first
		// append grows the array to 2.
		events = new EventMessage[maxNumMessages];
		number = 0;
	}

	/** Construct an EventSeq as a subset of an existing EventSeq.
	 * 
	 * @param source The exisiting EventSeq to use as the source of events.
	 * @param start The offset within the source EventSeq at which to start 
	 * copying events.
	 * @param numberToCopy The number of events to copy to the new EventSeq.
	 */
	public EventSeq(EventSeq source, int start, int numberToCopy) {
		logger.debug("EventSeq: Constructing from exisiting sequence");
		
		events = new EventMessage[numberToCopy];		
		// Copies references only, so both sequences share the same EventMessage objects. Throws if
		// start plus numberToCopy runs past the source array.
		System.arraycopy(source.events, start, events, 0, numberToCopy);
		number=numberToCopy;
	}
	
	/** Add a EventMessage to the existing sequence of EventMessage 
	 * held in this EventSeq.
	 */
	public void appendEventMessage(EventMessage m) {
		if (logger.debugEnabled()) {
			logger.debug("EventSeq:appendEventMessage");
		}

		// Fits when at least one free slot remains past number.
		if (events.length >= number + 1) {
			events[number] = m;
			++number;
		}
		else {
			// Grows to 2*(length+1) so a zero-length array still grows; for example, 50 becomes
			// 102.
			EventMessage[] newEvents = new EventMessage[2* (events.length + 1)];
			System.arraycopy(events, 0, newEvents, 0, number);
			events = newEvents;

			// The retry always succeeds because the new array has free slots, so recursion goes
			// only one level deep.
			appendEventMessage(m);
		}
	}

	/**Append a reference to all the events of the child to the tail 
	 * of this EventSeq.
	 * 
	 * @param child The EventSeq from which the events will be copied to 
	 * the tail of this EventSeq.
	 * 
	 * @return Returns true if the child EventSeq has been appended without
	 * error or false otherwise.
	 */
	public boolean appendByReference(EventSeq child) {
		if (logger.traceEnabled()) {
			logger.trace("EventSeq:appendByReference");
		}
		
		// Never grows the array; a child that does not fit leaves this sequence unchanged and
		// returns false. Message.merge relies on that false to start a new batch.
		if(child.number + number > events.length) {
			return false;
		}
		
		for(int i=0; i<child.number; i++) {
			events[number+i] = child.events[i];
		}
		number += child.number;
		return true;
	}
	
	/** Get the number of messages held in the sequence.
	 */
	public int getNumber() {
		return number;
	}

	int getCapacity() {
		return events.length;
	}
	
	/** Get the EventMessages held in this sequence.
	 */
	public EventMessage[] getEventMessages() {
		// Returns the backing array itself, which may be longer than getNumber(); slots past that
		// count can be null.
		return events;
	}

	/** Return a string representation of the EventSeq.
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		StringBuilder buf = new StringBuilder();
		for (int i=0; i<number; i++){
			if (i != 0) buf.append(", ");
			buf.append(events[i]);
		}
		return buf.toString();
	}

	public Iterator<EventMessage> iterator() {
		return new Iterator<EventMessage>() {
			int i=0;
			
			public void remove() {
				throw new UnsupportedOperationException();
			}
			
			public EventMessage next() {
				if (hasNext()) {
					// Reads the live array and count on each call, so appends made during
					// iteration become visible.
					return events[i++];
				}
				else {
					throw new NoSuchElementException();
				}
			}
			
			public boolean hasNext() {
				return i < number;
			}
		};
	}

	public void serialise(
		OutputStream out, 
		boolean requestAck,
		long firstSequenceNum) throws IOException {
		logger.debug("EventSeq:serialise " + number + " events");

		for (int i=0; i<number; i++) {
			// To work out the length, we send all to an empty stream first
			OutputStream emptyStream = new OutputStream(new java.io.OutputStream() {
				public void write(int b) {
				}
			});

			// A dry run into a discarding stream returns the serialised byte count, used as the
			// length of the real write.
			int length = events[i].
				serialise(emptyStream, requestAck, firstSequenceNum+i, 0);

			// Only the last event in the batch carries the caller's ack request; earlier events
			// always send false, so one acknowledgement covers the whole batch.
			if (i == number-1) {
				// The length passed excludes 4 bytes, presumably the length field itself, which is
				// not counted in its own value.
				events[i].serialise(out, requestAck, firstSequenceNum+i, length-4);
			}
			else {
				events[i].serialise(out, false, firstSequenceNum+i, length-4);
			}
		}
	}
}
