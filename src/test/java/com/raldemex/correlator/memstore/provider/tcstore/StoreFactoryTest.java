/*
 * Builds StoreFactory as Spring bean "store1" from inline XML and uses it the way the provider API
 * is used: stores, then tables with a five-column schema, then rows. The tests cover row storage
 * and iteration, compare-and-swap, change notifications, sharing between factories with the same
 * servers, and refused configurations. Every store opened through table() is recorded and closed
 * after each test. Tests use different server addresses, so their data stays apart except where
 * sharing is the point.
 */
package com.raldemex.correlator.memstore.provider.tcstore;

import static org.junit.jupiter.api.Assertions.*;

import com.raldemex.correlator.memstore.AbstractStore;
import com.raldemex.correlator.memstore.AbstractTable;
import com.raldemex.correlator.memstore.DistMemStoreProviderException;
import com.raldemex.correlator.memstore.RowValue;
import com.raldemex.correlator.memstore.RowValueHelper;
import com.raldemex.correlator.memstore.notifications.RowChangedSubscriptionManager;
import com.raldemex.correlator.memstore.notifications.RowChangedType;
import com.raldemex.util.Logger;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;

/**
 * Drives the clustered-store memory-store provider as the engine does: the factory is a Spring bean
 * (its id is the store name), then stores, tables and rows are used through the provider API. The
 * clustered store is the in-memory stand-in, so each test names its own servers.
 */
class StoreFactoryTest {
	/**
	 * Column types in schema order, paired by position with NAMES. H maps each column position to
	 * its typed slot in a RowValue.
	 */
	private static final String[] TYPES = {"string", "integer", "float", "boolean", "decimal"};
	private static final String[] NAMES = {"name", "count", "price", "flag", "amount"};
	private static final RowValueHelper H = new RowValueHelper(TYPES);

	/**
	 * Stores are recorded as they are created and closed by closeStores after each test.
	 */
	private final List<AbstractStore> stores = new ArrayList<>();

	@AfterEach
	void closeStores() {
		stores.forEach(AbstractStore::close);
	}

	private static StoreFactory factory(String properties) {
		String xml = "<beans xmlns='http://www.springframework.org/schema/beans'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
				+ " xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd'>"
				+ "<bean id='store1' class='" + StoreFactory.class.getName() + "'>" + properties + "</bean></beans>";
		// The context is closed on return, but the bean stays usable. Property validation runs
		// while the context is built, so refused settings surface as BeanCreationException (see
		// assertRefused).
		try (GenericXmlApplicationContext ctx = new GenericXmlApplicationContext(new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8)))) {
			return ctx.getBean(StoreFactory.class);
		}
	}

	private static String prop(String name, String value) {
		return "<property name='" + name + "' value='" + value + "'/>";
	}

	/**
	 * The store is recorded before init, so it is still closed if init or createTable throws.
	 */
	private AbstractTable table(StoreFactory factory, String name) throws Exception {
		AbstractStore store = factory.createStore();
		stores.add(store);
		store.init();
		return store.createTable(name, TYPES, NAMES);
	}

	private static RowValue row(String s, long n, double f, boolean b, String d) {
		RowValue v = H.createRowValue();
		// Each setter takes the typed index of its column, not the column position itself.
		v.setString(H.getTypedIndex(0), s);
		v.setInteger(H.getTypedIndex(1), n);
		v.setFloat(H.getTypedIndex(2), f);
		v.setBoolean(H.getTypedIndex(3), b);
		// Built from the string, the BigDecimal keeps its scale, so "1.10" reads back as "1.10"
		// rather than "1.1".
		v.setDecimal(H.getTypedIndex(4), new BigDecimal(d));
		return v;
	}

	@Test
	void storesReadsUpdatesAndRemovesRows() throws Exception {
		StoreFactory f = factory(prop("servers", "localhost:9501") + prop("offheapResourceName", "main")
				+ prop("enableDatasetPersistence", "true") + prop("persistenceDataRootName", "data") + prop("connectionTimeoutSecs", "5"));
		assertEquals("store1", f.getStoreName());
		AbstractTable t = table(f, "rows");

		RowValue v = row("abc", 5, 1.5, true, "1.10");
		v.getExtraFields().put("note", "x");
		v.getExtraFields().put("seen", 7L);
		// The String and Long extra fields are kept, so the expected row carries only note and
		// seen.
		v.getExtraFields().put("other", new Object()); // not storable: dropped
		t.put("k1", v);
		RowValue expected = row("abc", 5, 1.5, true, "1.10");
		expected.getExtraFields().putAll(Map.of("note", "x", "seen", 7L));
		assertEquals(expected, t.get("k1"));
		assertEquals("1.10", t.get("k1").getDecimal(H.getTypedIndex(4)).toString());

		RowValue nan = row("n", 0, 0, false, "0");
		// NaN set through the double overload reads back as a Double NaN; assertEquals compares
		// with equals, which treats NaN as equal to itself.
		nan.setDecimal(H.getTypedIndex(4), Double.NaN);
		t.put("k2", nan);
		assertEquals(Double.NaN, t.get("k2").getDecimal(H.getTypedIndex(4)));
		assertNull(t.get("none"));

		RowValue updated = row("abd", 6, 2.5, false, "-3");
		t.put("k1", updated);
		assertEquals(updated, t.get("k1"));
		assertEquals(2, t.size());
		assertTrue(t.containsKey("k1"));
		assertFalse(t.containsKey("none"));

		Set<String> keys = new HashSet<>();
		t.forEach(e -> keys.add(e.getKey()));
		assertEquals(Set.of("k1", "k2"), keys);
		Iterator<Map.Entry<String, RowValue>> it = t.iterator();
		// Iteration order is not fixed, so the test remembers whichever key came first instead of
		// assuming k1.
		String removedKey = it.next().getKey();
		it.remove();
		assertFalse(t.containsKey(removedKey));
		assertEquals(1, t.size());
		// asking twice before next still yields the last row
		Iterator<Map.Entry<String, RowValue>> last = t.iterator();
		assertTrue(last.hasNext());
		assertTrue(last.hasNext());
		assertNotEquals(removedKey, last.next().getKey());

		t.put("k1", updated);
		assertEquals(updated, t.remove("k1"));
		assertNull(t.remove("k1"));
		t.put("k3", v);
		t.put("k4", v);
		t.clear();
		assertEquals(0, t.size());
	}

	@Test
	void compareAndSwapRefusesStaleRows() throws Exception {
		AbstractTable t = table(factory(prop("servers", "localhost:9502")), "cas");
		RowValue a = row("a", 1, 1, true, "1"), b = row("b", 2, 2, false, "2"), c = row("c", 3, 3, true, "3");

		// putIfAbsent returns null when it inserts and the current row when one exists; in that
		// case b is not stored.
		assertNull(t.putIfAbsent("k", a));
		assertEquals(a, t.putIfAbsent("k", b));
		// A row read from the table must still match the stored record to be used as the expected
		// value. A freshly built row is compared by its values instead, as the checks below show.
		RowValue cur = t.get("k");
		assertTrue(t.replace("k", cur, b));
		RowValue staleB = t.get("k");
		assertFalse(t.replace("k", cur, c), "stale record");
		assertTrue(t.replace("k", b, c), "replace gave b the stored record");
		assertFalse(t.replace("k", row("b", 2, 2, false, "2"), a), "values differ from the row");
		assertTrue(t.replace("k", row("c", 3, 3, true, "3"), a), "equal values, no record");
		assertEquals(a, t.get("k"));
		// staleB was read while b was stored; a has replaced it since, so the remove is refused.
		assertFalse(t.remove("k", staleB), "stale record");
		assertFalse(t.remove("k", c));
		assertTrue(t.remove("k", row("a", 1, 1, true, "1")));
		assertFalse(t.containsKey("k"));
		assertFalse(t.replace("k", a, b), "absent row");
		assertFalse(t.remove("k", a), "absent row");

		// Same servers, but with compare-and-swap off. replace and remove succeed even when the
		// expected row differs, and putIfAbsent overwrites c over b while returning null.
		AbstractTable plain = table(factory(prop("servers", "localhost:9502") + prop("useCompareAndSwap", "false")), "plain");
		plain.put("k", a);
		assertTrue(plain.replace("k", c, b));
		assertEquals(b, plain.get("k"));
		assertNull(plain.putIfAbsent("k", c));
		assertEquals(c, plain.get("k"));
		assertTrue(plain.remove("k", a));
		assertFalse(plain.containsKey("k"));
	}

	@Test
	void rowChangesReachSubscribers() throws Exception {
		AbstractTable t = table(factory(prop("servers", "localhost:9503")), "events");
		// A second store on the same servers with the same table name. Its change to j reaches the
		// listener subscribed through t's manager.
		AbstractTable other = table(factory(prop("servers", "localhost:9503")), "events");
		List<String> seen = new CopyOnWriteArrayList<>();
		RowChangedSubscriptionManager.RowChangedListener l = new RowChangedSubscriptionManager.RowChangedListener() {
			public void rowChanged(RowChangedType type, String key, RowValue oldValue, RowValue newValue) {
				seen.add(type + " " + key + " " + oldValue + " " + newValue);
			}
			public void missedRowChanges() {
				seen.add("missed");
			}
		};
		RowChangedSubscriptionManager mgr = t.getRowChangedSubscriptionManager();
		mgr.subscribe(l);
		t.put("k", row("a", 1, 1, true, "1"));
		t.put("k", row("b", 1, 1, true, "1"));
		t.remove("k");
		other.put("j", row("c", 1, 1, true, "1"));
		// Both value arguments are null in every notification, which matches
		// rowChangedOldValueRequired being refused at configuration time.
		assertEquals(List.of("INSERT k null null", "UPDATE k null null", "REMOVE k null null", "INSERT j null null"), seen);

		mgr.unsubscribe(l);
		t.put("k", row("a", 1, 1, true, "1"));
		assertEquals(4, seen.size());

		mgr.subscribe(l);
		// stores.get(0) is t's store, because it was the first one created in this test.
		stores.get(0).close(); // closes the table and disconnects: no more changes, and unsubscribing is a no-op
		other.put("j", row("d", 1, 1, true, "1"));
		mgr.unsubscribe(l);
		assertEquals(4, seen.size());
	}

	@Test
	void factoriesWithTheSameServersShareRows() throws Exception {
		AbstractTable t1 = table(factory(prop("servers", "localhost:9504,localhost:9505")), "shared");
		// Surrounding whitespace is trimmed from each server entry, so this factory shares rows
		// with t1.
		AbstractTable t2 = table(factory(prop("servers", " localhost:9504, localhost:9505 ")), "shared");
		// A scheme prefix on the list also leads to the same servers.
		AbstractTable t3 = table(factory(prop("servers", "terracotta://localhost:9504,localhost:9505")), "shared");
		// A different server list gives a separate table with the same name, which does not see k.
		AbstractTable elsewhere = table(factory(prop("servers", "localhost:9506")), "shared");
		RowValue a = row("a", 1, 1, true, "1");
		t1.put("k", a);
		assertEquals(a, t2.get("k"));
		assertEquals(a, t3.get("k"));
		assertTrue(t2.replace("k", t2.get("k"), row("b", 2, 2, false, "2")));
		assertEquals("b", t1.get("k").getString(H.getTypedIndex(0)));
		assertNull(elsewhere.get("k"));
	}

	@Test
	void badConfigurationIsRefusedAtStart() throws Exception {
		// Both an absent and a blank servers setting are refused.
		assertRefused("", "property 'servers' property must not be empty");
		assertRefused(prop("servers", " "), "property 'servers' property must not be empty");
		assertRefused(prop("servers", "localhost:9507") + prop("backupCopies", "1"), "does not support configuring backup copies");
		assertRefused(prop("servers", "localhost:9507") + prop("rowChangedOldValueRequired", "true"), "does not support providing old values");

		// Created without Spring, so no bean name is ever set; validation throws even though
		// servers is set. The bean id is what becomes the store name.
		StoreFactory unnamed = new StoreFactory();
		unnamed.setServers("localhost:9507");
		assertThrows(DistMemStoreProviderException.class, unnamed::afterPropertiesSet);

		StoreFactory f = factory(prop("servers", "localhost:9507") + prop("logLevel", "DEBUG"));
		// The logLevel setting is applied to the logger named here when the factory is created.
		assertTrue(Logger.getLogger("com.terracottatech").debugEnabled());
		AbstractStore store = f.createStore();
		stores.add(store);
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> store.createTable("bad", new String[] {"date"}, new String[] {"when"}));
		assertEquals("Invalid schema type: date", e.getMessage());
		assertThrows(UnsupportedOperationException.class, store::getTotalClusterMembers);
	}

	private static void assertRefused(String properties, String message) {
		// getMostSpecificCause unwraps Spring's exception chain down to the provider's own
		// exception.
		BeanCreationException e = assertThrows(BeanCreationException.class, () -> factory(properties));
		Throwable cause = e.getMostSpecificCause();
		assertInstanceOf(DistMemStoreProviderException.class, cause);
		assertTrue(cause.getMessage().contains(message), cause.getMessage());
	}
}
