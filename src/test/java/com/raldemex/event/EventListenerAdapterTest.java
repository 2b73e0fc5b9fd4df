/*
 * Checks that EventListenerAdapter.handleEvents passes each non-null event of a batch to
 * handleEvent in array order, reached through an EventConsumer lambda.
 */
package com.raldemex.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventListenerAdapterTest {

	@Test
	void deliversEachNonNullEventOfABatchInOrder() throws Exception {
		List<String> got = new ArrayList<>();
		IEventListener listener = new EventListenerAdapter() {
			@Override
			public void handleEvent(Event event) {
				got.add(event.getName());
			}
		};
		// an in-process consumer standing where the engine client's consumer is
		EventConsumer consumer = events -> listener.handleEvents(events);
		// The null element is skipped, and getName drops the argument list, so "a.A()" is recorded
		// as "a.A".
		consumer.sendEvents(new Event[] { new Event("a.A()"), null, new Event("a.B(1)", "c") });
		consumer.sendEvents(new Event[0]);
		// A plain adapter's handleEvent adds nothing to got, so only the first batch shows in the
		// list.
		new EventListenerAdapter().handleEvents(new Event[] { new Event("a.C()") });
		assertEquals(List.of("a.A", "a.B"), got);
	}
}
