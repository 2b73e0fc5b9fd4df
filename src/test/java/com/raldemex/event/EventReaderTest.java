/*
 * Checks EventReader, which reads event lines from text and hands them out in batches through
 * getNextEvents. The batch time and the end-of-input flag come back through one-element arrays
 * used as out-parameters. A line may start with a quoted channel and a comma; otherwise the
 * reader's default channel is used. BATCH lines set the time of the events that follow them.
 */
package com.raldemex.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.raldemex.EngineException;

class EventReaderTest {

	/**
	 * Renders each event as channel|text so that a batch compares as a list of strings.
	 */
	private static List<String> describe(List<Event> events) {
		List<String> out = new ArrayList<>();
		for (Event e : events) out.add(e.getChannel() + "|" + e.getText());
		return out;
	}

	@Test
	void readsBatchesWithChannelsAndTimes() throws Exception {
		// The comment and blank lines are skipped, the quoted channel decodes to ch "1", and the
		// spaces around a.C(2) are trimmed.
		String file = "# comment\n"
				+ "a.A(1)\n"
				+ "\n"
				+ "\"ch \\\"1\\\"\", a.B(\"x\")\n"
				+ "BATCH 100\n"
				+ "  a.C(2)  \n"
				+ "\"c2\",a.D()\n"
				+ "BATCH 250\n"
				+ "BATCH 300\n"
				+ "&TIME(1.5)\n";
		EventReader reader = new EventReader(new BufferedReader(new StringReader(file)), "def");
		Long[] time = new Long[1];
		Boolean[] finished = new Boolean[1];

		// Events before the first BATCH line form an untimed batch, so the time stays null.
		assertEquals(List.of("def|a.A(1)", "ch \"1\"|a.B(\"x\")"), describe(reader.getNextEvents(time, finished)));
		assertNull(time[0]);
		assertEquals(Boolean.FALSE, finished[0]);

		assertEquals(List.of("def|a.C(2)", "c2|a.D()"), describe(reader.getNextEvents(time, finished)));
		assertEquals(100L, time[0]);

		// No events sit between BATCH 250 and BATCH 300, so this batch carries 300, and &TIME(1.5)
		// is read as an ordinary event.
		assertEquals(List.of("def|&TIME(1.5)"), describe(reader.getNextEvents(time, finished)));
		assertEquals(300L, time[0]);
		assertEquals(Boolean.FALSE, finished[0]);

		// At end of input an empty list comes back with finished true, and later calls repeat
		// that.
		assertTrue(reader.getNextEvents(time, finished).isEmpty());
		assertEquals(Boolean.TRUE, finished[0]);
		assertTrue(reader.getNextEvents(time, finished).isEmpty());
		assertEquals(Boolean.TRUE, finished[0]);
	}

	@Test
	void splitsLongUntimedRunsAndRejectsBadLines() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < EventReader.MAX_UNTIMED_BATCH_SIZE + 1; i++) sb.append("e.E(").append(i).append(")\n");
		EventReader reader = new EventReader(new BufferedReader(new StringReader(sb.toString())), "");
		Long[] time = new Long[1];
		Boolean[] finished = new Boolean[1];
		// One line over the limit splits into a full batch and a batch holding the single
		// remaining event.
		assertEquals(EventReader.MAX_UNTIMED_BATCH_SIZE, reader.getNextEvents(time, finished).size());
		assertEquals(1, reader.getNextEvents(time, finished).size());
		assertTrue(reader.getNextEvents(time, finished).isEmpty() && finished[0]);

		// Each bad line follows a valid event in the same untimed run, so the first call already
		// fails.
		for (String bad : new String[] { "not an event", "\"unterminated,a.A()", "\"c\" a.A()", "BATCH soon", "BATCH -1", "\"bad\\q\",a.A()" }) {
			EventReader r = new EventReader(new BufferedReader(new StringReader("a.A()\n" + bad + "\n")), null);
			assertThrows(EngineException.class, () -> r.getNextEvents(time, finished), bad);
		}
	}
}
