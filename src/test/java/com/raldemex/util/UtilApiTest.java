/*
 * Tests several utilities: file-type lookup by suffix and name, WakeupHeap's blocking on a
 * sequence number, MessageErrorStore's per-sequence entries, and CollectionUtil sorting and
 * membership along with ObjectPair used as a map key.
 */
package com.raldemex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class UtilApiTest {

	@Test
	void fileExtensionsByLongestSuffixAndDockerfileByName() {
		// a.routing.txt resolves to the routing config type rather than plain .txt, so the longer
		// suffix wins.
		assertEquals(RaldemexFileExtension.ROUTING_CONFIG, RaldemexFileExtension.getExtensionOf(new File("a.routing.txt")));
		// A Dockerfile is recognised by its name even inside a directory.
		assertEquals(RaldemexFileExtension.DOCKER_FILE, RaldemexFileExtension.getExtensionOf(new File("dir/Dockerfile")));
		// A name with no dot, even one that matches an extension, is unknown.
		assertEquals(RaldemexFileExtension.UNKNOWN, RaldemexFileExtension.getExtensionOf(new File("mon")));
	}

	@Test
	void wakeupHeapBlocksUntilSequenceReachedAndStopReleasesWaiters() throws Exception {
		WakeupHeap heap = new WakeupHeap(0);
		// The heap starts at 0, so waiting for 0 returns true without blocking.
		assertTrue(heap.blockUntil(0));

		AtomicBoolean result = new AtomicBoolean();
		Thread waiter = new Thread(() -> { try { result.set(heap.blockUntil(5)); } catch (InterruptedException e) { } });
		waiter.start();
		// 3 is below the target 5, so the waiter is expected to be alive after a 100 ms join.
		heap.notify(3);
		waiter.join(100);
		assertTrue(waiter.isAlive(), "3 < 5: still waiting");
		// 7 is at least 5, so the waiter returns true.
		heap.notify(7);
		waiter.join(5000);
		assertFalse(waiter.isAlive());
		assertTrue(result.get());

		// Presetting true means the false checked below must come from blockUntil.
		result.set(true);
		Thread stopped = new Thread(() -> { try { result.set(heap.blockUntil(10)); } catch (InterruptedException e) { } });
		stopped.start();
		// Stopping releases waiters with false, and any later blockUntil also returns false.
		heap.stop();
		stopped.join(5000);
		assertFalse(stopped.isAlive());
		assertFalse(result.get());
		assertFalse(heap.blockUntil(20));

		// With the interrupt flag set on this thread, the blocking call throws
		// InterruptedException.
		Thread.currentThread().interrupt();
		assertThrows(InterruptedException.class, () -> new WakeupHeap(0).blockUntil(1));
	}

	@Test
	void messageErrorStoreKeepsEntriesPerSequenceUntilCleared() {
		MessageErrorStore store = new MessageErrorStore();
		// Entries are kept per sequence number in the order they are added, together with their
		// levels.
		store.addError(5, 2, "a warning");
		store.addError(5, 3, "an error");
		store.addError(6, 3, "other");
		assertEquals(2, store.numErrors(5));
		assertEquals(2, store.getError(5, 0).getErrorLevel());
		assertEquals("a warning", store.getError(5, 0).getMessage());
		assertEquals("an error", store.getError(5, 1).getMessage());
		// An unseen sequence number has no entries, and clearing 5 leaves sequence 6 intact.
		assertEquals(0, store.numErrors(7));
		store.clearErrors(5);
		assertEquals(0, store.numErrors(5));
		assertEquals(1, store.numErrors(6));
	}

	@SuppressWarnings("deprecation")
	@Test
	void collectionUtilSortsAndMatchesAndObjectPairIsAKey() {
		assertEquals(List.of("a", "b", "c"), CollectionUtil.sortedList(Set.of("c", "a", "b")));
		Map<String, Integer> map = new HashMap<>(Map.of("b", 2, "c", 3, "a", 1));
		List<Map.Entry<String, Integer>> entries = CollectionUtil.sortedMapEntrySet(map.entrySet());
		// The entries come back sorted by key, in the same order as a TreeMap gives.
		assertEquals(List.copyOf(new TreeMap<>(map).entrySet()), entries);

		assertTrue(CollectionUtil.isInList("x", "a", "x"));
		// The varargs parameter also accepts an explicit array, and null below is reported as not
		// in the list.
		assertTrue(CollectionUtil.isInList(2, new Integer[] {1, 2}));
		assertFalse(CollectionUtil.isInList("y", "a", "x"));
		assertFalse(CollectionUtil.isInList(null, "a"));

		Map<ObjectPair<String, String>, Integer> functions = new HashMap<>();
		functions.put(new ObjectPair<>("fn", "upper"), 1);
		// A pair from create equals a constructed pair with the same values; the reversed pair
		// below is a different key.
		assertEquals(1, functions.get(ObjectPair.create("fn", "upper")));
		assertEquals(null, functions.get(ObjectPair.create("upper", "fn")));
	}
}
