/*
 * Stand-in for the database adapter (the adapter process that serves the ADBC request events over
 * JDBC), which is an outside product. It is an engine client built on the project's own event
 * service: it receives the com.raldemex.database.* requests on the default channel, answers them on
 * channel com.raldemex.adbc.service from real JDBC connections (H2 in memory by default), and plays
 * query rows back as events.
 */
package stubs.adbc;

import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.event.parser.BooleanFieldType;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.FloatFieldType;
import com.raldemex.event.parser.IntegerFieldType;
import com.raldemex.event.parser.StringFieldType;
import com.raldemex.services.adbc.internal.Constants;
import com.raldemex.services.event.EventServiceFactory;
import com.raldemex.services.event.IEventService;
import com.raldemex.services.event.IEventServiceChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Database adapter stand-in: {@code java stubs.adbc.DatabaseAdapterStandIn [settings.properties]}.
 * <p>
 * Settings (a properties file; every key optional):
 * <pre>
 * engine.host=localhost                 engine to connect to
 * engine.port=15903
 * jdbc.url=jdbc:h2:mem:adbc     URL of databases that name none
 * services=svc1,svc2                    service ids (default: one service "default" with database "default")
 * service.svc1.name=H2Source            data source name (default the id)
 * service.svc1.databases=db1            database short names
 * service.svc1.database.db1.url=...     JDBC URL (default jdbc.url)
 * service.svc1.database.db1.description=...
 * service.svc1.database.db1.user=, .password=
 * service.svc1.database.db1.init=file.sql   SQL script run once at start (statements end with ';')
 * service.svc1.namedQueries=q1
 * service.svc1.namedQuery.q1.sql=SELECT * FROM T WHERE SYM = ?
 * service.svc1.namedQuery.q1.description=...
 * service.svc1.namedQuery.q1.parameters=sym:string:IBM    name:type[:default], one per '?' in order
 * </pre>
 * The engine host and port may also be given as the system properties {@code stubs.adbc.engine.host}
 * and {@code stubs.adbc.engine.port}.
 * <p>
 * OpenDatabase opens {@code DriverManager.getConnection} on the URL of the database whose short
 * name is the requested name, or else on the requested name itself. StartQuery runs the SQL (or the
 * named query, its parameters bound as values) and plays the rows back: Native and Historical as
 * one event of the query's event type per row on the default channel, ResultEvent and
 * ResultEventHetero as a ResultSchema then one ResultEvent per row on the service channel. With
 * backtest and a time column, a {@code &TIME} event goes before each row, paced by the speed.
 * QueryStatus is sent every statusFrequency seconds and at the end, BatchDone after each batch (the
 * play-back then waits for GetNextBatch), and QueryDone last.
 */
public class DatabaseAdapterStandIn implements AutoCloseable
{
	/** The URL of databases that name none. */
	public static final String DEFAULT_JDBC_URL = "jdbc:h2:mem:adbc";
	/** The service used when the settings name none. */
	public static final String DEFAULT_SERVICE = "default";

	private static final String REPLY_CHANNEL = Constants.CHANNELNAME_ADBC_SERVICE;

	private final String host;
	private final int port;
	private final Map<String, Service> services = new LinkedHashMap<>();
	/** Connections kept open from the start, so that in-memory databases live as long as the stand-in. */
	private final List<Connection> keptConnections = new ArrayList<>();

	private final AtomicLong nextDatabaseId = new AtomicLong(1);
	private final Map<Long, OpenConnection> openDatabases = new ConcurrentHashMap<>();
	/** Running play-backs by message id of their StartQuery. */
	private final Map<Long, Player> players = new ConcurrentHashMap<>();

	private IEventService eventService;
	private volatile boolean closed = false;

	/** A configured service: its databases and named queries. */
	static class Service
	{
		String id;
		String name;
		final Map<String, String[]> databases = new LinkedHashMap<>(); // shortName -> url, description, user, password
		final Map<String, NamedQuery> namedQueries = new LinkedHashMap<>();
	}

	/** A configured named query. */
	static class NamedQuery
	{
		String name;
		String sql;
		String description;
		final List<String[]> parameters = new ArrayList<>(); // name, type, default
	}

	/** An open database. */
	static class OpenConnection
	{
		final String serviceId;
		final Connection connection;

		OpenConnection(String serviceId, Connection connection)
		{
			this.serviceId = serviceId;
			this.connection = connection;
		}
	}

	/**
	 * Reads the settings and runs each database's init script; {@link #start()} connects to the engine.
	 * @param settings the settings (see the class comment)
	 */
	public DatabaseAdapterStandIn(Properties settings) throws IOException, SQLException
	{
		host = System.getProperty("stubs.adbc.engine.host", settings.getProperty("engine.host", "localhost"));
		port = Integer.parseInt(System.getProperty("stubs.adbc.engine.port", settings.getProperty("engine.port", "15903")).trim());
		String defaultUrl = settings.getProperty("jdbc.url", DEFAULT_JDBC_URL);
		List<String> ids = list(settings.getProperty("services", ""));
		if (ids.isEmpty()) ids = Collections.singletonList(DEFAULT_SERVICE);
		for (String id: ids) {
			String p = "service." + id + ".";
			Service s = new Service();
			s.id = id;
			s.name = settings.getProperty(p + "name", id);
			List<String> dbs = list(settings.getProperty(p + "databases", ""));
			if (dbs.isEmpty() && !settings.containsKey("services")) dbs = Collections.singletonList(DEFAULT_SERVICE);
			for (String db: dbs) {
				String d = p + "database." + db + ".";
				String url = settings.getProperty(d + "url", defaultUrl);
				String user = settings.getProperty(d + "user", "");
				String password = settings.getProperty(d + "password", "");
				s.databases.put(db, new String[] { url, settings.getProperty(d + "description", ""), user, password });
				Connection c = DriverManager.getConnection(url, user, password);
				keptConnections.add(c);
				String init = settings.getProperty(d + "init");
				if (init != null && !init.trim().isEmpty()) runScript(c, new File(init.trim()));
			}
			for (String q: list(settings.getProperty(p + "namedQueries", ""))) {
				String n = p + "namedQuery." + q + ".";
				NamedQuery nq = new NamedQuery();
				nq.name = q;
				nq.sql = settings.getProperty(n + "sql", "");
				nq.description = settings.getProperty(n + "description", "");
				for (String def: list(settings.getProperty(n + "parameters", ""))) {
					String[] parts = def.split(":", 3);
					nq.parameters.add(new String[] { parts[0].trim(), parts.length > 1 ? parts[1].trim() : "string", parts.length > 2 ? parts[2] : "" });
				}
				s.namedQueries.put(q, nq);
			}
			services.put(id, s);
		}
	}

	private static List<String> list(String value)
	{
		List<String> result = new ArrayList<>();
		for (String v: value.split(",")) if (!v.trim().isEmpty()) result.add(v.trim());
		return result;
	}

	/** Runs a script of statements each ending with ';' at the end of a line; lines starting with -- are comments. */
	private static void runScript(Connection c, File file) throws IOException, SQLException
	{
		StringBuilder statement = new StringBuilder();
		try (Statement st = c.createStatement()) {
			for (String line: Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().startsWith("--")) continue;
				statement.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					String sql = statement.toString().trim();
					st.execute(sql.substring(0, sql.length() - 1));
					statement.setLength(0);
				}
			}
			if (!statement.toString().trim().isEmpty()) st.execute(statement.toString());
		}
	}

	/** Connects to the engine and starts answering requests. */
	public void start()
	{
		eventService = EventServiceFactory.createEventService(host, port, "DatabaseAdapterStandIn");
		IEventServiceChannel requests = eventService.addChannel(new String[] { Constants.CHANNELNAME_UNNAMED }, new HashMap<String, Object>());
		EventType[] types = { Constants.EVENTTYPE_REQUEST_DATA_SOURCES, Constants.EVENTTYPE_REQUEST_DATABASES,
				Constants.EVENTTYPE_REQUEST_NAMED_QUERIES, Constants.EVENTTYPE_OPEN_DATABASE, Constants.EVENTTYPE_CLOSE_DATABASE,
				Constants.EVENTTYPE_START_QUERY, Constants.EVENTTYPE_GET_NEXT_BATCH, Constants.EVENTTYPE_STOP_QUERY,
				Constants.EVENTTYPE_PAUSE_QUERY, Constants.EVENTTYPE_STOP_ALL_QUERIES };
		EventListenerAdapter listener = new EventListenerAdapter() {
			@Override
			public void handleEvent(Event event) {
				try {
					handleRequest(event);
				} catch (RuntimeException e) {
					System.err.println("DatabaseAdapterStandIn: failed to handle " + event.getText() + ": " + e);
				}
			}
		};
		for (EventType t: types) requests.addEventListener(listener, t);
	}

	/** @return true while connected to the engine */
	public boolean isConnected()
	{
		return eventService != null && eventService.isConnected();
	}

	/** Stops every play-back, closes the databases and the engine connection. */
	@Override
	public void close()
	{
		closed = true;
		for (Player p: players.values()) p.stop("Adapter closed");
		for (Player p: players.values()) {
			try {
				p.thread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (eventService != null) eventService.close();
		for (OpenConnection oc: openDatabases.values()) closeQuietly(oc.connection);
		openDatabases.clear();
		for (Connection c: keptConnections) closeQuietly(c);
		keptConnections.clear();
	}

	private static void closeQuietly(Connection c)
	{
		try {
			c.close();
		} catch (SQLException e) {
			// closing anyway
		}
	}

	private void handleRequest(Event e)
	{
		String type = e.getName();
		if (type.equals(Constants.EVENTTYPE_REQUEST_DATA_SOURCES.getName())) {
			Event r = new Event(Constants.EVENTTYPE_DATA_SOURCES);
			r.setField("messageId", e.getField("messageId"));
			r.setField("errorMessage", "");
			List<Event> list = new ArrayList<>();
			for (Service s: services.values()) {
				Event ds = new Event(Constants.EVENTTYPE_DATA_SOURCE);
				ds.setField("serviceId", s.id);
				ds.setField("name", s.name);
				list.add(ds);
			}
			r.setField("dataSources", list);
			reply(r);
		} else if (type.equals(Constants.EVENTTYPE_REQUEST_DATABASES.getName())) {
			Event r = replyTo(e, Constants.EVENTTYPE_DATABASES);
			Service s = services.get(e.getField("serviceId"));
			List<Event> list = new ArrayList<>();
			if (s == null) {
				r.setField("errorMessage", unknownService(e));
			} else {
				for (Map.Entry<String, String[]> db: s.databases.entrySet()) {
					Event d = new Event(Constants.EVENTTYPE_DATABASE);
					d.setField("shortName", db.getKey());
					d.setField("dbUrl", db.getValue()[0]);
					d.setField("description", db.getValue()[1]);
					list.add(d);
				}
			}
			r.setField("databases", list);
			reply(r);
		} else if (type.equals(Constants.EVENTTYPE_REQUEST_NAMED_QUERIES.getName())) {
			Event r = replyTo(e, Constants.EVENTTYPE_NAMED_QUERIES);
			Service s = services.get(e.getField("serviceId"));
			List<Event> list = new ArrayList<>();
			if (s == null) {
				r.setField("errorMessage", unknownService(e));
			} else {
				for (NamedQuery q: s.namedQueries.values()) {
					Event nq = new Event(Constants.EVENTTYPE_NAMED_QUERY);
					nq.setField("name", q.name);
					nq.setField("description", q.description);
					List<Event> params = new ArrayList<>();
					for (String[] p: q.parameters) {
						Event pd = new Event(Constants.EVENTTYPE_PARAMETER_DATA);
						pd.setField("name", p[0]);
						pd.setField("type", p[1]);
						pd.setField("defaultValue", p[2]);
						params.add(pd);
					}
					nq.setField("parameters", params);
					list.add(nq);
				}
			}
			r.setField("namedQueries", list);
			reply(r);
		} else if (type.equals(Constants.EVENTTYPE_OPEN_DATABASE.getName())) {
			Event r = replyTo(e, Constants.EVENTTYPE_DATABASE_OPERATION_ACK);
			r.setField("databaseId", Long.valueOf(-1));
			Service s = services.get(e.getField("serviceId"));
			if (s == null) {
				r.setField("errorMessage", unknownService(e));
			} else {
				String name = (String) e.getField("databaseName");
				String[] db = s.databases.get(name);
				String url = db != null ? db[0] : name;
				String user = (String) e.getField("userName");
				String password = (String) e.getField("password");
				if (db != null && user.isEmpty() && password.isEmpty()) {
					user = db[2];
					password = db[3];
				}
				try {
					Connection c = DriverManager.getConnection(url, user, password);
					String autoCommit = (String) e.getField("autoCommit");
					if ("true".equalsIgnoreCase(autoCommit) || "false".equalsIgnoreCase(autoCommit)) c.setAutoCommit(Boolean.parseBoolean(autoCommit));
					if (Boolean.TRUE.equals(e.getField("readOnly"))) c.setReadOnly(true);
					long id = nextDatabaseId.getAndIncrement();
					openDatabases.put(id, new OpenConnection(s.id, c));
					r.setField("databaseId", Long.valueOf(id));
				} catch (SQLException ex) {
					r.setField("errorMessage", "Cannot open database " + name + ": " + ex.getMessage());
				}
			}
			reply(r);
		} else if (type.equals(Constants.EVENTTYPE_CLOSE_DATABASE.getName())) {
			Event r = replyTo(e, Constants.EVENTTYPE_DATABASE_OPERATION_ACK);
			Long id = (Long) e.getField("databaseId");
			r.setField("databaseId", id);
			OpenConnection oc = openDatabases.get(id);
			if (oc == null || !oc.serviceId.equals(e.getField("serviceId"))) {
				r.setField("errorMessage", "Unknown database id " + id);
			} else {
				boolean running = false;
				for (Player p: players.values()) {
					if (p.databaseId == id.longValue()) {
						running = true;
						if (Boolean.TRUE.equals(e.getField("force"))) p.stop("Database closed");
					}
				}
				if (running && !Boolean.TRUE.equals(e.getField("force"))) {
					r.setField("errorMessage", "Queries are running on database " + id);
				} else {
					openDatabases.remove(id);
					closeQuietly(oc.connection);
				}
			}
			reply(r);
		} else if (type.equals(Constants.EVENTTYPE_START_QUERY.getName())) {
			Player p = new Player(e);
			players.put(p.messageId, p);
			p.thread.start();
		} else if (type.equals(Constants.EVENTTYPE_GET_NEXT_BATCH.getName())) {
			Player p = players.get(e.getField("messageId"));
			if (p != null) p.nextBatch(e);
		} else if (type.equals(Constants.EVENTTYPE_STOP_QUERY.getName())) {
			Player p = players.get(e.getField("messageId"));
			if (p != null) p.stop("Query stopped");
		} else if (type.equals(Constants.EVENTTYPE_PAUSE_QUERY.getName())) {
			Player p = players.get(e.getField("messageId"));
			if (p != null) p.pause();
		} else if (type.equals(Constants.EVENTTYPE_STOP_ALL_QUERIES.getName())) {
			for (Player p: players.values()) if (p.serviceId.equals(e.getField("serviceId"))) p.stop("Query stopped");
			reply(replyTo(e, Constants.EVENTTYPE_STOP_ALL_QUERIES_ACK));
		}
	}

	private static String unknownService(Event e)
	{
		return "Unknown serviceId " + e.getField("serviceId");
	}

	/** @return a reply of the given type with the request's messageId and serviceId and an empty errorMessage */
	private static Event replyTo(Event request, EventType type)
	{
		Event r = new Event(type);
		r.setField("messageId", request.getField("messageId"));
		r.setField("serviceId", request.getField("serviceId"));
		if (hasField(type, "errorMessage")) r.setField("errorMessage", "");
		return r;
	}

	private static boolean hasField(EventType type, String name)
	{
		for (com.raldemex.event.parser.Field<?> f: type.getFields()) if (f.getName().equals(name)) return true;
		return false;
	}

	/** Sends an event on the reply channel. */
	private void reply(Event e)
	{
		send(new Event(e.getText(), REPLY_CHANNEL));
	}

	private void send(Event e)
	{
		if (eventService == null) return;
		try {
			eventService.sendEvent(e);
		} catch (Exception ex) {
			System.err.println("DatabaseAdapterStandIn: cannot send " + e.getText() + ": " + ex);
		}
	}

	/** Plays back one query in a thread of its own. */
	class Player implements Runnable
	{
		final Long messageId;
		final String serviceId;
		final long databaseId;
		final Thread thread;
		private final Event start;
		private final Map<String, String> extraParams;

		private double statusFrequency;
		private long batchSize;
		private boolean batchSizeIncludesTimeEvents;
		private double speed;
		private boolean paused = false;
		private boolean batchRequested = false;
		private volatile String stopReason = null;

		private long eventCount = 0;
		private double lastEventTime = 0;
		private String lastEvent = "";

		@SuppressWarnings("unchecked")
		Player(Event start)
		{
			this.start = start;
			messageId = (Long) start.getField("messageId");
			serviceId = (String) start.getField("serviceId");
			databaseId = ((Long) start.getField("databaseId")).longValue();
			extraParams = (Map<String, String>) start.getField("extraParams");
			setPlayback(start);
			thread = new Thread(this, "DatabaseAdapterStandIn query " + messageId);
			thread.setDaemon(true);
		}

		private synchronized void setPlayback(Event e)
		{
			statusFrequency = ((Double) e.getField("statusFrequency")).doubleValue();
			batchSize = ((Long) e.getField("batchSize")).longValue();
			batchSizeIncludesTimeEvents = Boolean.TRUE.equals(e.getField("batchSizeIncludesTimeEvents"));
			speed = ((Double) e.getField("backtestSpeed")).doubleValue();
		}

		synchronized void nextBatch(Event e)
		{
			setPlayback(e);
			paused = false;
			batchRequested = true;
			notifyAll();
		}

		synchronized void pause()
		{
			paused = true;
		}

		synchronized void stop(String reason)
		{
			if (stopReason == null) stopReason = reason;
			notifyAll();
		}

		/** Waits while paused; @return false if stopped */
		private synchronized boolean waitWhilePaused() throws InterruptedException
		{
			while (paused && stopReason == null) wait();
			return stopReason == null;
		}

		/** Sends BatchDone and waits for GetNextBatch; @return false if stopped */
		private boolean batchDone() throws InterruptedException
		{
			Event b = new Event(Constants.EVENTTYPE_BATCH_DONE);
			b.setField("messageId", messageId);
			b.setField("serviceId", serviceId);
			b.setField("reason", "batchSize");
			b.setField("eventCount", Long.valueOf(eventCount));
			b.setField("lastEventTime", Double.valueOf(lastEventTime));
			b.setField("lastEvent", lastEvent);
			synchronized (this) {
				batchRequested = false;
			}
			reply(b);
			synchronized (this) {
				while (!batchRequested && stopReason == null) wait();
				return stopReason == null;
			}
		}

		private void status()
		{
			Event s = new Event(Constants.EVENTTYPE_QUERY_STATUS);
			s.setField("messageId", messageId);
			s.setField("serviceId", serviceId);
			s.setField("eventCount", Long.valueOf(eventCount));
			s.setField("lastEventTime", Double.valueOf(lastEventTime));
			Map<String, String> xp = new HashMap<>();
			xp.put("lastEvent", lastEvent);
			s.setField("extraParams", xp);
			reply(s);
		}

		@Override
		public void run()
		{
			String error = "";
			try {
				error = play();
			} catch (SQLException e) {
				error = e.getMessage();
			} catch (InterruptedException e) {
				error = "Interrupted";
			} catch (RuntimeException e) {
				error = e.toString();
			} finally {
				players.remove(messageId);
			}
			if (error.isEmpty() && stopReason != null) error = stopReason;
			if (!closed || stopReason == null) {
				status();
				Event d = new Event(Constants.EVENTTYPE_QUERY_DONE);
				d.setField("messageId", messageId);
				d.setField("serviceId", serviceId);
				d.setField("errorMessage", error);
				d.setField("eventCount", Long.valueOf(eventCount));
				d.setField("lastEventTime", Double.valueOf(lastEventTime));
				reply(d);
			}
		}

		/** @return the error, "" if none */
		@SuppressWarnings("unchecked")
		private String play() throws SQLException, InterruptedException
		{
			OpenConnection oc = openDatabases.get(databaseId);
			if (oc == null || !oc.serviceId.equals(serviceId)) return "Unknown database id " + databaseId;
			String query = (String) start.getField("query");
			List<String> values = new ArrayList<>();
			List<String> valueTypes = new ArrayList<>();
			String sql;
			if (Boolean.TRUE.equals(start.getField("namedQuery"))) {
				NamedQuery nq = services.get(serviceId).namedQueries.get(query);
				if (nq == null) return "Unknown named query " + query;
				Map<String, String> given = (Map<String, String>) start.getField("namedQueryparameters");
				for (String[] p: nq.parameters) {
					values.add(given.containsKey(p[0]) ? given.get(p[0]) : p[2]);
					valueTypes.add(p[1]);
				}
				sql = nq.sql;
			} else {
				sql = query;
				for (String v: (List<String>) start.getField("inputParameters")) {
					values.add(v);
					valueTypes.add("string");
				}
			}
			String returnType = (String) start.getField("returnType");
			boolean native_ = returnType.equals("Native") || returnType.equals("Historical");
			String eventType = (String) start.getField("eventType");
			if (native_ && eventType.isEmpty()) return "No event type given for a " + returnType + " query";
			String timeColumn = (String) start.getField("timeColumn");
			boolean backtest = Boolean.TRUE.equals(start.getField("backtest")) && !timeColumn.isEmpty();

			try (PreparedStatement st = oc.connection.prepareStatement(sql)) {
				for (int i = 0; i < values.size(); i++) bind(st, i + 1, values.get(i), valueTypes.get(i));
				try (ResultSet rs = st.executeQuery()) {
					ResultSetMetaData md = rs.getMetaData();
					int n = md.getColumnCount();
					String[] labels = new String[n];
					int timeIndex = -1;
					for (int i = 0; i < n; i++) {
						labels[i] = md.getColumnLabel(i + 1);
						if (labels[i].equalsIgnoreCase(timeColumn)) timeIndex = i;
					}
					if (backtest && timeIndex < 0) return "Time column " + timeColumn + " is not in the result";
					if (!native_) sendSchema(labels, md);
					String before = extraParams.get("sendEventBeforeQueryResults");
					if (before != null && !before.isEmpty()) send(new Event(before));

					long inBatch = 0;
					long lastStatus = System.currentTimeMillis();
					double previousTime = Double.NaN;
					while (rs.next()) {
						if (!waitWhilePaused()) return "";
						Object[] row = new Object[n];
						for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
						if (timeIndex >= 0) lastEventTime = seconds(row[timeIndex]);
						if (backtest) {
							double s;
							synchronized (this) {
								s = speed;
							}
							if (s > 0 && !Double.isNaN(previousTime) && lastEventTime > previousTime) {
								long millis = (long) ((lastEventTime - previousTime) * 1000 / s);
								synchronized (this) {
									long end = System.currentTimeMillis() + millis;
									while (stopReason == null && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
								}
								if (stopReason != null) return "";
							}
							previousTime = lastEventTime;
							send(new Event("&TIME(" + FloatFieldType.TYPE.format(Double.valueOf(lastEventTime)) + ")"));
							if (batchSizeIncludesTimeEvents) inBatch++;
						}
						Event out;
						if (native_) {
							StringBuilder text = new StringBuilder(eventType).append('(');
							for (int i = 0; i < n; i++) {
								if (i > 0) text.append(',');
								text.append(literal(row[i], md.getColumnType(i + 1)));
							}
							out = new Event(text.append(')').toString());
						} else {
							Event r = new Event(Constants.EVENTTYPE_RESULT_EVENT);
							r.setField("messageId", messageId);
							r.setField("serviceId", serviceId);
							r.setField("schemaId", Long.valueOf(1));
							Map<String, String> values2 = new LinkedHashMap<>();
							for (int i = 0; i < n; i++) values2.put(labels[i], row[i] == null ? "" : text(row[i]));
							r.setField("row", values2);
							out = new Event(r.getText(), REPLY_CHANNEL);
						}
						send(out);
						eventCount++;
						inBatch++;
						lastEvent = out.getText();
						double frequency;
						long size;
						synchronized (this) {
							frequency = statusFrequency;
							size = batchSize;
						}
						if (frequency > 0 && System.currentTimeMillis() - lastStatus >= frequency * 1000) {
							status();
							lastStatus = System.currentTimeMillis();
						}
						if (size > 0 && inBatch >= size) {
							if (!batchDone()) return "";
							inBatch = 0;
						}
						if (stopReason != null) return "";
					}
				}
			}
			return "";
		}

		private void sendSchema(String[] labels, ResultSetMetaData md) throws SQLException
		{
			Event s = new Event(Constants.EVENTTYPE_RESULT_SCHEMA);
			s.setField("messageId", messageId);
			s.setField("serviceId", serviceId);
			s.setField("schemaId", Long.valueOf(1));
			List<String> order = new ArrayList<>();
			Map<String, String> types = new LinkedHashMap<>();
			for (int i = 0; i < labels.length; i++) {
				order.add(labels[i]);
				types.put(labels[i], typeName(md.getColumnType(i + 1), md.getScale(i + 1)));
			}
			s.setField("fieldOrder", order);
			s.setField("fieldTypes", types);
			s.setField("indexFields", new ArrayList<String>());
			reply(s);
		}
	}

	/** Binds a value given as text, converted by its parameter type. */
	private static void bind(PreparedStatement st, int index, String value, String type) throws SQLException
	{
		String t = type.toLowerCase();
		try {
			if (t.equals("integer") || t.equals("long") || t.equals("int")) st.setLong(index, Long.parseLong(value.trim()));
			else if (t.equals("float") || t.equals("double")) st.setDouble(index, Double.parseDouble(value.trim()));
			else if (t.equals("decimal")) st.setBigDecimal(index, new BigDecimal(value.trim()));
			else if (t.equals("boolean")) st.setBoolean(index, Boolean.parseBoolean(value.trim()));
			else st.setString(index, value);
		} catch (NumberFormatException e) {
			throw new SQLException("Parameter " + index + ": \"" + value + "\" is not a valid " + type);
		}
	}

	/** @return the time of a time column value in seconds */
	private static double seconds(Object value)
	{
		if (value instanceof java.util.Date) return ((java.util.Date) value).getTime() / 1000.0;
		if (value instanceof java.time.LocalDateTime) return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value).getTime() / 1000.0;
		if (value instanceof java.time.OffsetDateTime) return ((java.time.OffsetDateTime) value).toInstant().toEpochMilli() / 1000.0;
		if (value instanceof java.time.LocalDate) return java.sql.Date.valueOf((java.time.LocalDate) value).getTime() / 1000.0;
		if (value instanceof Number) return ((Number) value).doubleValue();
		if (value == null) return 0;
		return Double.parseDouble(value.toString().trim());
	}

	private static boolean isTime(Object value)
	{
		return value instanceof java.util.Date || value instanceof java.time.temporal.Temporal;
	}

	/** @return the value as text (times in seconds) */
	private static String text(Object value)
	{
		return isTime(value) ? FloatFieldType.TYPE.format(Double.valueOf(seconds(value))) : value.toString();
	}

	/** @return the event-field type name of a column */
	private static String typeName(int sqlType, int scale)
	{
		switch (sqlType) {
			case Types.BOOLEAN: case Types.BIT: return "boolean";
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: return "integer";
			case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
			case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return "float";
			case Types.DECIMAL: case Types.NUMERIC: return scale == 0 ? "integer" : "decimal";
			default: return "string";
		}
	}

	/** @return the value as an event-string literal of its column's type */
	private static String literal(Object value, int sqlType)
	{
		switch (typeName(sqlType, value instanceof BigDecimal ? ((BigDecimal) value).scale() : 0)) {
			case "boolean": return BooleanFieldType.TYPE.format(value == null ? Boolean.FALSE : (Boolean) value);
			case "integer": return IntegerFieldType.TYPE.format(Long.valueOf(value == null ? 0 : ((Number) value).longValue()));
			case "float": return FloatFieldType.TYPE.format(Double.valueOf(value == null ? 0 : seconds(value)));
			case "decimal": return FloatFieldType.TYPE.format(Double.valueOf(value == null ? 0 : ((Number) value).doubleValue()));
			default: return StringFieldType.TYPE.format(value == null ? "" : value.toString());
		}
	}

	/**
	 * Starts the stand-in and runs until the process is stopped.
	 * @param args [settings.properties]
	 */
	public static void main(String[] args) throws Exception
	{
		Properties settings = new Properties();
		if (args.length > 0) {
			try (InputStream in = new FileInputStream(args[0])) {
				settings.load(in);
			}
		}
		final DatabaseAdapterStandIn adapter = new DatabaseAdapterStandIn(settings);
		adapter.start();
		Runtime.getRuntime().addShutdownHook(new Thread(adapter::close));
		System.out.println("DatabaseAdapterStandIn serving " + adapter.services.keySet() + " through the engine at " + adapter.host + ":" + adapter.port);
		Thread.currentThread().join();
	}
}
