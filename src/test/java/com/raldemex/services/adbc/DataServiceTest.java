/*
 * Starts an in-process EngineStandIn and a DatabaseAdapterStandIn backed by an in-memory H2
 * database seeded from an init script. It then creates one IDataService, shared by both tests, and
 * waits until it reports ready. The first test walks discovery, opens tradesdb, runs the bySymbol
 * named query with parameters, and collects result events delivered one row per batch. The second
 * test checks how failed queries, double closes and bad open arguments are reported. run registers
 * its listeners before starting a query so no notification is missed.
 */
package com.raldemex.services.adbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.services.adbc.internal.Constants;
import com.raldemex.services.adbc.internal.eventHelper.CloseDatabase;
import com.raldemex.services.adbc.query.BaseQuery;
import com.raldemex.services.adbc.query.NamedQuery;
import com.raldemex.services.adbc.query.ParameterData;
import com.raldemex.services.adbc.query.Query;
import com.raldemex.services.adbc.query.QueryDone;
import com.raldemex.services.adbc.query.QueryStatus;
import com.raldemex.services.event.IEventServiceChannel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.adbc.DatabaseAdapterStandIn;
import stubs.engine.EngineBinarySide;
import stubs.engine.EngineStandIn;

/**
 * The data service's jobs, through DataService and the query classes, against the engine
 * stand-in and the database adapter stand-in.
 */
class DataServiceTest
{
	/**
	 * Must match the "services" property and the service.svc1.* keys below.
	 */
	private static final String SVC = "svc1";

	private static EngineStandIn engine;
	private static DatabaseAdapterStandIn adapter;
	private static IDataService ds;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception
	{
		Path init = dir.resolve("init.sql");
		Files.write(init, Arrays.asList(
				"CREATE TABLE TRADES (SYM VARCHAR(10), PRICE DOUBLE, QTY INT);",
				"INSERT INTO TRADES VALUES ('IBM', 120.5, 100), ('MSFT', 370.25, 50), ('MSFT', 371.0, 5), ('MSFT', 372.0, 1);"),
				StandardCharsets.UTF_8);
		// Set only around the engine's creation and start and cleared in finally, so the event
		// type name applies to this engine alone.
		System.setProperty(EngineBinarySide.EVENT_TYPES_PROPERTY, Constants.EVENTTYPE_REQUEST_DATA_SOURCES.getName());
		try {
			engine = new EngineStandIn(0, new String[0]);
			engine.start();
		} finally {
			System.clearProperty(EngineBinarySide.EVENT_TYPES_PROPERTY);
		}
		Properties p = new Properties();
		p.setProperty("engine.host", "127.0.0.1");
		// The engine was created with port 0; the port it actually uses is read back through
		// getPort().
		p.setProperty("engine.port", "" + engine.getPort());
		p.setProperty("services", SVC);
		p.setProperty("service.svc1.name", "H2Source");
		p.setProperty("service.svc1.databases", "tradesdb");
		p.setProperty("service.svc1.database.tradesdb.url", "jdbc:h2:mem:dataServiceTest");
		p.setProperty("service.svc1.database.tradesdb.init", init.toString());
		p.setProperty("service.svc1.namedQueries", "bySymbol");
		// The two ? placeholders take sym and minQty in that order.
		p.setProperty("service.svc1.namedQuery.bySymbol.sql", "SELECT SYM, PRICE, QTY FROM TRADES WHERE SYM = ? AND QTY >= ? ORDER BY PRICE");
		// Each entry is name:type:default; the first test reads back name "sym" with default
		// "IBM".
		p.setProperty("service.svc1.namedQuery.bySymbol.parameters", "sym:string:IBM,minQty:integer:0");
		adapter = new DatabaseAdapterStandIn(p);
		adapter.start();
		ds = DataServiceFactory.createADBCService("127.0.0.1", engine.getPort(), null, null);
		long end = System.currentTimeMillis() + 15000;
		// Polls every 50 ms; assertTrue fails the setup once 15 seconds have passed.
		while (!ds.isDataServiceReady()) {
			assertTrue(System.currentTimeMillis() < end, "data service not ready");
			Thread.sleep(50);
		}
	}

	@AfterAll
	static void stop()
	{
		if (ds != null) {
			ds.destroy();
			ds.getEventService().close();
		}
		if (adapter != null) adapter.close();
		engine.shutdown();
	}

	/** Starts the query and waits for its end. */
	private static QueryDone run(BaseQuery query, List<QueryStatus> statuses) throws Exception
	{
		CompletableFuture<QueryDone> done = new CompletableFuture<>();
		// The done listener completes the future; get waits up to 10 seconds and throws
		// TimeoutException if the query never ends.
		query.addQueryListener(IQuery.PROPERTY_QUERY_DONE, e -> done.complete((QueryDone) e.getNewValue()));
		query.addQueryListener(IQuery.PROPERTY_QUERY_STATUS_CHANGED, e -> statuses.add((QueryStatus) e.getNewValue()));
		query.start();
		return done.get(10, TimeUnit.SECONDS);
	}

	@Test
	void listsOpensRunsAQueryWithParametersAndCloses() throws Exception
	{
		assertArrayEquals(new String[] { SVC }, ds.getServiceIds());
		assertEquals("H2Source", ds.getDataSources()[0].getName());
		IDatabase[] dbs = ds.getDatabases(SVC, new HashMap<String, String>());
		assertEquals("tradesdb", dbs[0].getShortName());
		IADBCNamedQuery[] queries = ds.getNamedQueries(SVC, new HashMap<String, String>());
		assertEquals("bySymbol", queries[0].getName());
		List<ParameterData> params = queries[0].getParameters();
		assertEquals("sym", params.get(0).getName());
		assertEquals("IBM", params.get(0).getDefaultValue());

		long id = ds.openDatabase(SVC, "tradesdb", "", "", new HashMap<String, String>());
		// A negative id means failure; an unknown service gives -1, as reportsErrors checks.
		assertTrue(id >= 0);

		List<Map<String, String>> rows = new CopyOnWriteArrayList<>();
		// Result rows arrive as events on the ADBC service channel, not through the query's own
		// listeners.
		IEventServiceChannel channel = ds.getEventService().getChannel(new String[] { Constants.CHANNELNAME_ADBC_SERVICE });
		EventListenerAdapter rowListener = new EventListenerAdapter() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleEvent(Event event) {
				rows.add((Map<String, String>) event.getField("row"));
			}
		};
		channel.addEventListener(rowListener, Constants.EVENTTYPE_RESULT_EVENT);
		// With sym MSFT and minQty 5, the rows (370.25, 50) and (371.0, 5) match, while (372.0, 1)
		// and the IBM row do not, giving 2 rows ordered by price.
		params.get(0).setValue("MSFT");
		params.get(1).setValue("5");
		NamedQuery query = new NamedQuery(ds, SVC, id, "bySymbol", "", params, "", "", null);
		query.setReturnType(IQuery.RETURN_TYPE.ResultEvent);
		query.setBacktest(false);
		query.setRowLimit(1); // one row per batch: each batch is asked for with GetNextBatch
		List<QueryStatus> statuses = new CopyOnWriteArrayList<>();
		QueryDone done = run(query, statuses);
		// Removed so rows from later queries are not added to this list.
		channel.removeEventListener(rowListener, Constants.EVENTTYPE_RESULT_EVENT);

		assertEquals("", done.getErrorMessage());
		assertEquals(2, done.getTotalEventCount());
		assertEquals(2, rows.size());
		assertEquals("MSFT", rows.get(0).get("SYM"));
		assertEquals("5", rows.get(1).get("QTY"));
		// The first status update's last event is the cheapest matching row, priced 370.25.
		assertTrue(statuses.get(0).getLastEvent().contains("370.25"), statuses.get(0).getLastEvent());

		new CloseDatabase(ds, SVC, id, new HashMap<String, Object>()).close(true);
	}

	@Test
	void reportsErrors() throws Exception
	{
		long id = ds.openDatabase(SVC, "tradesdb", "", "", new HashMap<String, String>());
		Query missing = new Query(ds, SVC, id, "missing", "", "SELECT * FROM NO_SUCH_TABLE", "", "", null);
		missing.setReturnType(IQuery.RETURN_TYPE.ResultEvent);
		QueryDone done = run(missing, new CopyOnWriteArrayList<>());
		assertTrue(done.getErrorMessage().contains("NO_SUCH_TABLE"), done.getErrorMessage());

		new CloseDatabase(ds, SVC, id, new HashMap<String, Object>()).close(true);
		// A second close of the same id fails, and its message names the id.
		ADBCServiceException closed = assertThrows(ADBCServiceException.class,
				() -> new CloseDatabase(ds, SVC, id, new HashMap<String, Object>()).close(true));
		assertTrue(closed.getMessage().contains("" + id), closed.getMessage());

		// An unknown service yields -1 and an empty database list rather than an exception.
		assertEquals(-1, ds.openDatabase("nosuch", "tradesdb", "", "", new HashMap<String, String>()));
		assertEquals(0, ds.getDatabases("nosuch", new HashMap<String, String>()).length);
		// An empty database name and an unknown JDBC driver both throw instead.
		assertThrows(ADBCServiceException.class, () -> ds.openDatabase(SVC, "", "", "", new HashMap<String, String>()));
		assertThrows(ADBCServiceException.class, () -> ds.openDatabase(SVC, "jdbc:nosuchdriver:x", "", "", new HashMap<String, String>()));
	}
}
