/*
 * Stand-in for the engine's scenario service (the scenarios an engine runs; the engine is an
 * outside product). A plain responder on the stand-in's binary side: it answers the scenario
 * request events on their channels from scenario definitions read from a small file at start,
 * and keeps the instances created, edited and deleted in memory. It runs no scenario logic: an
 * output takes the value of the input of the same name, other outputs are left empty.
 */
package stubs.engine;

import com.raldemex.event.Event;
import com.raldemex.event.parser.BooleanFieldType;
import com.raldemex.event.parser.DictionaryFieldType;
import com.raldemex.event.parser.EventParser;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.IntegerFieldType;
import com.raldemex.event.parser.ParserRuntimeException;
import com.raldemex.event.parser.SequenceFieldType;
import com.raldemex.event.parser.StringFieldType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Answers the scenario service's requests on the engine stand-in:
 * <ul>
 * <li>{@code RequestScenarios{channel}}: each {@code Scenario}, then {@code RequestScenariosDone},
 * on that channel;</li>
 * <li>{@code RequestInstancesOnChannel[ByUser]}: an {@code Instance} per instance (of the owner, or
 * of "*", when by user), then {@code RequestInstancesDone}, on the given channel;</li>
 * <li>{@code Create}, {@code Edit}, {@code Delete}: {@code Acknowledge} on {@code <id>.Control},
 * then on success {@code Created}, {@code Edited} or {@code Deleted} on the data channels
 * {@code <id>.Data}, {@code <id>.Data.Raw} and {@code <id>.Data:<owner>}.</li>
 * </ul>
 * The definitions file (system property {@value #SCENARIOS_PROPERTY}) holds one
 * {@code com.raldemex.scenario.Scenario(...)} event string per line; blank lines and lines
 * starting with {@code #} are skipped.
 */
public class ScenarioResponder implements BiConsumer<String, String>
{
	/** System property naming the scenario definitions file. */
	public static final String SCENARIOS_PROPERTY = "stubs.engine.scenarios";

	private static final String PKG = "com.raldemex.scenario.";
	private static final SequenceFieldType<String> STRINGS = new SequenceFieldType<String>(StringFieldType.TYPE);

	// the scenario service's events, as the engine declares them
	static final EventType SCENARIO = new EventType(PKG + "Scenario",
			new Field<>("scenarioId", StringFieldType.TYPE), new Field<>("displayName", StringFieldType.TYPE),
			new Field<>("description", StringFieldType.TYPE), new Field<>("inputNames", STRINGS),
			new Field<>("inputTypes", STRINGS), new Field<>("inputConstraints", STRINGS),
			new Field<>("inputDefaults", STRINGS), new Field<>("outputNames", STRINGS),
			new Field<>("outputTypes", STRINGS), new Field<>("executionMode", IntegerFieldType.TYPE),
			new Field<>("extraParams", new DictionaryFieldType<String, String>(StringFieldType.TYPE, StringFieldType.TYPE)));
	static final EventType REQUEST_SCENARIOS = new EventType(PKG + "RequestScenarios", new Field<>("channel", StringFieldType.TYPE));
	static final EventType REQUEST_SCENARIOS_DONE = new EventType(PKG + "RequestScenariosDone");
	static final EventType REQUEST_INSTANCES = new EventType(PKG + "RequestInstancesOnChannel",
			new Field<>("scenarioId", StringFieldType.TYPE), new Field<>("messageId", IntegerFieldType.TYPE),
			new Field<>("channel", StringFieldType.TYPE));
	static final EventType REQUEST_INSTANCES_BY_USER = new EventType(PKG + "RequestInstancesOnChannelByUser",
			new Field<>("scenarioId", StringFieldType.TYPE), new Field<>("messageId", IntegerFieldType.TYPE),
			new Field<>("channel", StringFieldType.TYPE), new Field<>("owner", StringFieldType.TYPE));
	static final EventType REQUEST_INSTANCES_DONE = new EventType(PKG + "RequestInstancesDone",
			new Field<>("scenarioId", StringFieldType.TYPE), new Field<>("messageId", IntegerFieldType.TYPE));
	static final EventType INSTANCE = instanceType("Instance");
	static final EventType CREATED = instanceType("Created");
	static final EventType CREATE = new EventType(PKG + "Create",
			new Field<>("scenarioId", StringFieldType.TYPE), new Field<>("messageId", IntegerFieldType.TYPE),
			new Field<>("owner", StringFieldType.TYPE), new Field<>("inputFieldValues", STRINGS));
	static final EventType EDIT = new EventType(PKG + "Edit",
			new Field<>("scenarioId", StringFieldType.TYPE), new Field<>("messageId", IntegerFieldType.TYPE),
			new Field<>("scenarioInstanceId", IntegerFieldType.TYPE), new Field<>("inputFieldValues", STRINGS));
	static final EventType EDITED = new EventType(PKG + "Edited",
			new Field<>("scenarioId", StringFieldType.TYPE), new Field<>("messageId", IntegerFieldType.TYPE),
			new Field<>("scenarioInstanceId", IntegerFieldType.TYPE), new Field<>("inputFieldValues", STRINGS),
			new Field<>("outputFieldValues", STRINGS));
	static final EventType DELETE = deleteType("Delete");
	static final EventType DELETED = deleteType("Deleted");
	static final EventType ACKNOWLEDGE = new EventType(PKG + "Acknowledge",
			new Field<>("scenarioId", StringFieldType.TYPE), new Field<>("messageId", IntegerFieldType.TYPE),
			new Field<>("scenarioInstanceId", IntegerFieldType.TYPE), new Field<>("success", BooleanFieldType.TYPE),
			new Field<>("outputFieldValues", STRINGS));
	/** Declared by the engine's scenario service and listed by /correlator/info; not answered. */
	static final String CONFIGURE_UPDATES = PKG + "ConfigureUpdates";

	private static EventType instanceType(String name)
	{
		return new EventType(PKG + name,
				new Field<>("scenarioId", StringFieldType.TYPE), new Field<>("messageId", IntegerFieldType.TYPE),
				new Field<>("scenarioInstanceId", IntegerFieldType.TYPE), new Field<>("owner", StringFieldType.TYPE),
				new Field<>("state", StringFieldType.TYPE), new Field<>("inputFieldValues", STRINGS),
				new Field<>("outputFieldValues", STRINGS));
	}

	private static EventType deleteType(String name)
	{
		return new EventType(PKG + name,
				new Field<>("scenarioId", StringFieldType.TYPE), new Field<>("messageId", IntegerFieldType.TYPE),
				new Field<>("scenarioInstanceId", IntegerFieldType.TYPE));
	}

	/** A scenario instance held in memory. */
	private static class Instance
	{
		final long id;
		final String owner;
		List<String> inputs;
		List<String> outputs;
		final String state = "RUNNING";

		Instance(long id, String owner)
		{
			this.id = id;
			this.owner = owner;
		}
	}

	/** A scenario definition and its instances. */
	private static class Scenario
	{
		final Event definition;
		final String id;
		final List<String> inputNames;
		final List<String> outputNames;
		final Map<Long, Instance> instances = new LinkedHashMap<>();

		@SuppressWarnings("unchecked")
		Scenario(Event definition)
		{
			this.definition = definition;
			this.id = (String) definition.getField("scenarioId");
			this.inputNames = (List<String>) definition.getField("inputNames");
			this.outputNames = (List<String>) definition.getField("outputNames");
		}

		/** The outputs for the inputs: the value of the input of the same name, or "". */
		List<String> outputsFor(List<String> inputs)
		{
			List<String> out = new ArrayList<>();
			for (String name : outputNames) {
				int i = inputNames.indexOf(name);
				out.add(i >= 0 && i < inputs.size() ? inputs.get(i) : "");
			}
			return out;
		}
	}

	private final EngineBinarySide engine;
	private final EventParser parser = new EventParser(SCENARIO, REQUEST_SCENARIOS, REQUEST_INSTANCES,
			REQUEST_INSTANCES_BY_USER, CREATE, EDIT, DELETE);
	private final Map<String, Scenario> scenarios = new LinkedHashMap<>();
	private long lastInstanceId = 0;

	/**
	 * Attaches a responder to the binary side, if a definitions file is named.
	 *
	 * @param engine the binary side whose events are answered
	 * @param definitionsFile the scenario definitions file, or null for none
	 * @return the responder, or null when no file is named
	 * @throws IOException if the file cannot be read
	 * @throws ParserRuntimeException if a line is no Scenario event
	 */
	public static ScenarioResponder attach(EngineBinarySide engine, String definitionsFile) throws IOException
	{
		if (definitionsFile == null || definitionsFile.trim().isEmpty()) return null;
		ScenarioResponder responder = new ScenarioResponder(engine,
				Files.readAllLines(Paths.get(definitionsFile.trim()), StandardCharsets.UTF_8));
		System.out.println("EngineStandIn: scenario responder serving " + responder.getScenarioIds() + " from " + definitionsFile);
		return responder;
	}

	/**
	 * @param engine the binary side whose events are answered
	 * @param definitionLines the lines of a definitions file
	 */
	public ScenarioResponder(EngineBinarySide engine, List<String> definitionLines)
	{
		this.engine = engine;
		for (String line : definitionLines) {
			String l = line.trim();
			if (l.isEmpty() || l.startsWith("#")) continue;
			Event e = parser.parse(l);
			if (e.getEventType() != SCENARIO) throw new ParserRuntimeException("Not a " + SCENARIO.getName() + " event: " + l);
			Scenario s = new Scenario(e);
			scenarios.put(s.id, s);
		}
		engine.addEventTypes(REQUEST_SCENARIOS.getName(), REQUEST_INSTANCES.getName(), REQUEST_INSTANCES_BY_USER.getName(),
				CREATE.getName(), EDIT.getName(), DELETE.getName(), CONFIGURE_UPDATES);
		engine.addEventListener(this);
	}

	/** @return the ids of the scenarios served */
	public synchronized List<String> getScenarioIds()
	{
		return new ArrayList<>(scenarios.keySet());
	}

	/**
	 * Answers a scenario request sent to the engine; other events are ignored.
	 */
	@Override
	public void accept(String text, String channel)
	{
		String name = EventParser.getTypeName(text);
		if (name == null || !name.startsWith(PKG) || parser.getEventType(name) == null || name.equals(SCENARIO.getName())) return;
		Event e;
		try {
			e = parser.parse(text);
		} catch (ParserRuntimeException ex) {
			System.err.println("EngineStandIn: scenario responder cannot parse " + text + ": " + ex.getMessage());
			return;
		}
		synchronized (this) {
			EventType t = e.getEventType();
			if (t == REQUEST_SCENARIOS) requestScenarios((String) e.getField("channel"));
			else if (t == REQUEST_INSTANCES) requestInstances(e, null);
			else if (t == REQUEST_INSTANCES_BY_USER) requestInstances(e, (String) e.getField("owner"));
			else if (t == CREATE) create(e);
			else if (t == EDIT) edit(e);
			else if (t == DELETE) delete(e);
		}
	}

	private void requestScenarios(String channel)
	{
		for (Scenario s : scenarios.values()) send(s.definition, channel);
		send(new Event(REQUEST_SCENARIOS_DONE), channel);
	}

	private void requestInstances(Event request, String owner)
	{
		String scenarioId = (String) request.getField("scenarioId");
		Object messageId = request.getField("messageId");
		String channel = (String) request.getField("channel");
		Scenario s = scenarios.get(scenarioId);
		if (s != null) {
			for (Instance i : s.instances.values()) {
				if (owner == null || owner.equals(i.owner) || "*".equals(i.owner)) {
					send(instanceEvent(INSTANCE, s, i, messageId), channel);
				}
			}
		}
		send(new Event(REQUEST_INSTANCES_DONE).setField("scenarioId", scenarioId).setField("messageId", messageId), channel);
	}

	@SuppressWarnings("unchecked")
	private void create(Event request)
	{
		String scenarioId = (String) request.getField("scenarioId");
		Object messageId = request.getField("messageId");
		List<String> inputs = (List<String>) request.getField("inputFieldValues");
		Scenario s = scenarios.get(scenarioId);
		if (s == null || inputs.size() != s.inputNames.size()) {
			acknowledge(scenarioId, messageId, 0L, false, Collections.<String>emptyList());
			return;
		}
		Instance i = new Instance(++lastInstanceId, (String) request.getField("owner"));
		i.inputs = new ArrayList<>(inputs);
		i.outputs = s.outputsFor(inputs);
		s.instances.put(i.id, i);
		acknowledge(scenarioId, messageId, i.id, true, i.outputs);
		sendData(s, i, instanceEvent(CREATED, s, i, messageId));
	}

	@SuppressWarnings("unchecked")
	private void edit(Event request)
	{
		String scenarioId = (String) request.getField("scenarioId");
		Object messageId = request.getField("messageId");
		Long id = (Long) request.getField("scenarioInstanceId");
		List<String> inputs = (List<String>) request.getField("inputFieldValues");
		Scenario s = scenarios.get(scenarioId);
		Instance i = s == null ? null : s.instances.get(id);
		if (i == null || inputs.size() != s.inputNames.size()) {
			acknowledge(scenarioId, messageId, id, false, Collections.<String>emptyList());
			return;
		}
		i.inputs = new ArrayList<>(inputs);
		i.outputs = s.outputsFor(inputs);
		acknowledge(scenarioId, messageId, id, true, i.outputs);
		sendData(s, i, new Event(EDITED).setField("scenarioId", scenarioId).setField("messageId", messageId)
				.setField("scenarioInstanceId", id).setField("inputFieldValues", new ArrayList<>(i.inputs))
				.setField("outputFieldValues", new ArrayList<>(i.outputs)));
	}

	private void delete(Event request)
	{
		String scenarioId = (String) request.getField("scenarioId");
		Object messageId = request.getField("messageId");
		Long id = (Long) request.getField("scenarioInstanceId");
		Scenario s = scenarios.get(scenarioId);
		Instance i = s == null ? null : s.instances.remove(id);
		if (i == null) {
			acknowledge(scenarioId, messageId, id, false, Collections.<String>emptyList());
			return;
		}
		acknowledge(scenarioId, messageId, id, true, i.outputs);
		sendData(s, i, new Event(DELETED).setField("scenarioId", scenarioId).setField("messageId", messageId)
				.setField("scenarioInstanceId", id));
	}

	private Event instanceEvent(EventType type, Scenario s, Instance i, Object messageId)
	{
		return new Event(type).setField("scenarioId", s.id).setField("messageId", messageId)
				.setField("scenarioInstanceId", i.id).setField("owner", i.owner).setField("state", i.state)
				.setField("inputFieldValues", new ArrayList<>(i.inputs))
				.setField("outputFieldValues", new ArrayList<>(i.outputs));
	}

	private void acknowledge(String scenarioId, Object messageId, Long id, boolean success, List<String> outputs)
	{
		send(new Event(ACKNOWLEDGE).setField("scenarioId", scenarioId).setField("messageId", messageId)
				.setField("scenarioInstanceId", id).setField("success", success)
				.setField("outputFieldValues", new ArrayList<>(outputs)), scenarioId + ".Control");
	}

	/** Sends a data event on each form of the scenario's data channel: plain, raw and the owner's. */
	private void sendData(Scenario s, Instance i, Event e)
	{
		for (String channel : Arrays.asList(s.id + ".Data", s.id + ".Data.Raw", s.id + ".Data:" + i.owner)) send(e, channel);
	}

	private void send(Event e, String channel)
	{
		engine.route(e.getText(), channel);
	}
}
