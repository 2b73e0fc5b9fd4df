package com.raldemex.event;

import com.raldemex.EngineException;
import com.raldemex.util.MonitorScriptUtils;
import com.raldemex.util.Substring;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads events for sending from an event file, batch by batch.
 * <p>
 * The file holds one item per line:
 * <ul>
 * <li>an event string, <code>pkg.Name(...)</code>, sent on the default channel;</li>
 * <li>an event string after a quoted channel name and a comma,
 * <code>"channel",pkg.Name(...)</code>, sent on that channel;</li>
 * <li><code>BATCH &lt;ms&gt;</code>, which starts a timed batch: the events after it, up to the
 * next <code>BATCH</code> line, are sent together, <code>ms</code> milliseconds after sending
 * began;</li>
 * <li>blank lines and lines starting with <code>#</code>, which are skipped.</li>
 * </ul>
 * Events before the first <code>BATCH</code> line are untimed; they are returned in batches of
 * at most {@link #MAX_UNTIMED_BATCH_SIZE}.
 */
public class EventReader {
	/** The largest number of untimed events returned in one batch. */
	public static final int MAX_UNTIMED_BATCH_SIZE = 1000;

	private static final String BATCH = "BATCH";

	private final BufferedReader reader;
	private final String defaultChannel;
	/** The offset of the batch being read, or null while the events are untimed. */
	private Long batchTime;
	/** The offset of a BATCH line read while ending the previous batch, or null. */
	private Long nextBatchTime;
	private int lineNumber;
	private boolean finished;

	/**
	 * @param reader the event file
	 * @param defaultChannel the channel of events that name none (null or "" for the engine's
	 * default channel)
	 */
	public EventReader(BufferedReader reader, String defaultChannel) {
		this.reader = reader;
		this.defaultChannel = defaultChannel;
	}

	/**
	 * Reads the next batch of events.
	 * 
	 * @param timestampOut element 0 receives the batch's offset in ms from the start of sending,
	 * or null if the batch is untimed
	 * @param finishedOut element 0 receives true if the input has ended (the list is then empty),
	 * false otherwise
	 * @return the events of the batch, each made from its text with its channel
	 * @throws EngineException if the input cannot be read or a line is not an event
	 */
	public List<Event> getNextEvents(Long[] timestampOut, Boolean[] finishedOut) throws EngineException {
		List<Event> events = new ArrayList<Event>();
		// A BATCH line that ended the previous call's batch opens this one, so its events get that
		// offset instead of the old one.
		if (nextBatchTime != null) {
			batchTime = nextBatchTime;
			nextBatchTime = null;
		}
		while (!finished) {
			String line;
			try {
				line = reader.readLine();
			} catch (IOException e) {
				throw new EngineException("EventReader - cannot read line " + (lineNumber + 1) + ": " + e.getMessage(), e);
			}
			if (line == null) {
				finished = true;
				break;
			}
			lineNumber++;
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) continue;
			Long time = parseBatchLine(line);
			if (time != null) {
				// A BATCH line after events ends this batch. Its offset is kept for the next call,
				// because the line cannot be read again.
				if (!events.isEmpty()) {
					nextBatchTime = time;
					break;
				}
				// A BATCH line before any event only sets the offset, so of several BATCH lines in
				// a row only the last one counts.
				batchTime = time;
				continue;
			}
			events.add(parseEventLine(line));
			// Only untimed events are capped; a timed batch is returned whole however long it is.
			// With 2500 untimed events the calls return 1000, 1000 and 500.
			if (batchTime == null && events.size() >= MAX_UNTIMED_BATCH_SIZE) break;
		}
		// An empty result has no offset even if a BATCH line was read. When the last events come
		// with the end of input, finished is reported on the next call, which returns an empty
		// list.
		timestampOut[0] = events.isEmpty() ? null : batchTime;
		finishedOut[0] = Boolean.valueOf(events.isEmpty() && finished);
		return events;
	}

	/**
	 * @return the offset of a <code>BATCH &lt;ms&gt;</code> line, or null if the line is not one
	 */
	private Long parseBatchLine(String line) throws EngineException {
		// Whitespace must follow BATCH, so a bare BATCH or BATCHED(...) is not a batch line and
		// goes on to event parsing.
		if (!line.startsWith(BATCH) || line.length() == BATCH.length() || !Character.isWhitespace(line.charAt(BATCH.length()))) return null;
		String offset = line.substring(BATCH.length()).trim();
		try {
			long ms = Long.parseLong(offset);
			// A negative offset is reported with the same message as text that is not a number.
			if (ms < 0) throw new NumberFormatException("negative");
			return ms;
		} catch (NumberFormatException e) {
			throw new EngineException("EventReader - line " + lineNumber + ": invalid batch time \"" + offset + "\"");
		}
	}

	private Event parseEventLine(String line) throws EngineException {
		String channel = defaultChannel;
		String eventText = line;
		// The line is never empty here, because blank lines are skipped before parsing.
		if (line.charAt(0) == '"') {
			Substring quoted = MonitorScriptUtils.getNextStringTokenFrom(new Substring(line));
			int length = quoted.length();
			// The token must be at least two characters long and end with a quote, so that the
			// channel name is closed.
			if (length < 2 || quoted.charAt(length - 1) != '"')
				throw new EngineException("EventReader - line " + lineNumber + ": unterminated channel name: " + line);
			try {
				channel = MonitorScriptUtils.getUnescapedString(quoted.substring(1, length - 1));
			} catch (ParseException e) {
				throw new EngineException("EventReader - line " + lineNumber + ": invalid channel name: " + e.getMessage(), e);
			}
			// The length includes both quotes, so the cut falls just after the closing quote.
			eventText = line.substring(length).trim();
			if (!eventText.startsWith(","))
				throw new EngineException("EventReader - line " + lineNumber + ": expected ',' after the channel name: " + line);
			eventText = eventText.substring(1).trim();
		}
		int open = eventText.indexOf('(');
		// Only the shape is checked here: a name before the first '(' and a ')' at the end.
		if (open <= 0 || !eventText.endsWith(")"))
			throw new EngineException("EventReader - line " + lineNumber + ": not an event: " + line);
		return new Event(eventText, channel);
	}
}
