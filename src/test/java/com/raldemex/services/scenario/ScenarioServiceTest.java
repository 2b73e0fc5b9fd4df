package com.raldemex.services.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldemex.services.scenario.internal.ScenarioService;

import java.beans.PropertyChangeEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.engine.EngineStandIn;
import stubs.engine.ScenarioResponder;

/**
 * The scenario service's jobs, through ScenarioService, against the engine stand-in and its
 * scenario responder.
 */
class ScenarioServiceTest
{
	/**
	 * Three inputs carry their own validation rules: sym is trimmed, upper-cased and must be 1 to
	 * 5 characters; qty must lie in 1 to 1000; side may only be BUY or SELL and cannot change
	 * after creation. Discovery turns the defaults "", "1" and "BUY" into "", 1L and "BUY". The
	 * type dataview maps to ScenarioType.DataView.
	 */
	private static final String ORDERS = "com.raldemex.scenario.Scenario(\"Orders\",\"Orders\",\"Order entry\",[\"sym\",\"qty\",\"side\"],"
			+ "[\"string\",\"integer\",\"enumeration\"],"
			+ "[\"<validation type='string' stringcase='upper' trim='true' minlength='1' maxlength='5'/>\","
			+ "\"<validation type='integer' minvalue='1' maxvalue='1000'/>\","
			+ "\"<validation type='enumeration' mutability='immutable'><enumeration><enumvalue label='BUY'/><enumvalue label='SELL'/></enumeration></validation>\"],"
			+ "[\"\",\"1\",\"BUY\"],[\"sym\",\"qty\",\"side\",\"filled\"],[\"string\",\"integer\",\"enumeration\",\"float\"],0,{\"type\":\"dataview\"})";
	/**
	 * Its validation strings are empty, so its inputs have no rules. Discovery converts the
	 * default "10.0" to the double 10.0 and "true" to Boolean true. The type query maps to
	 * ScenarioType.Query, and the second field is the name that getScenarioByName finds.
	 */
	private static final String ALERTS = "com.raldemex.scenario.Scenario(\"Alerts\",\"Price alerts\",\"Alerts\",[\"limit\",\"active\"],"
			+ "[\"float\",\"boolean\"],[\"\",\"\"],[\"10.0\",\"true\"],[\"limit\"],[\"float\"],0,{\"type\":\"query\"})";

	/** A parameter type no scenario has: the definition is dropped. */
	private static final String BAD = "com.raldemex.scenario.Scenario(\"Bad\",\"Bad\",\"\",[\"t\"],[\"datetime\"],[\"\"],[\"\"],[],[],0,{})";

	private static EngineStandIn engine;
	private static IScenarioService service;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception
	{
		Path file = dir.resolve("scenarios.evt");
		// The comment line and the blank line yield no definitions, and placing BAD before ALERTS
		// shows that one dropped definition does not stop the ones after it.
		Files.write(file, Arrays.asList("# test scenarios", ORDERS, "", BAD, ALERTS), StandardCharsets.UTF_8);
		System.setProperty(ScenarioResponder.SCENARIOS_PROPERTY, file.toString());
		try {
			engine = new EngineStandIn(0, new String[0]);
			engine.start();
		} finally {
			System.clearProperty(ScenarioResponder.SCENARIOS_PROPERTY);
		}
		Map<String, Object> config = new HashMap<>();
		config.put("ackDataTimeout", 5000L);
		service = new ScenarioService("127.0.0.1", engine.getPort(), config, null);
		// The constructor returns before discovery finishes, so the tests wait for COMPLETE to be
		// sure every definition is present.
		waitFor(() -> service.getDiscoveryStatus() == DiscoveryStatusEnum.COMPLETE);
	}

	@AfterAll
	static void stop()
	{
		// The service is null if setup failed before it was created.
		if (service != null) service.close();
		engine.shutdown();
	}

	/**
	 * Polls every 20 ms and fails the assertion once 15 s have passed without the condition
	 * holding.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	/** The definitions, their inputs and outputs are discovered (one of an unknown type dropped), then their instances. */
	@Test
	void discoversDefinitions() throws Exception
	{
		assertEquals(new HashSet<>(Arrays.asList("Orders", "Alerts")), service.getScenarioIds());
		IScenarioDefinition orders = service.getScenarioById("Orders");
		assertEquals(Arrays.asList("sym", "qty", "side"), new ArrayList<>(orders.getInputParameterNames()));
		assertEquals(Arrays.asList(ParameterTypeEnum.STRING, ParameterTypeEnum.INTEGER, ParameterTypeEnum.ENUMERATION), orders.getInputParameterTypes());
		assertEquals(Arrays.asList("", 1L, "BUY"), orders.getInputParameterDefaults());
		assertEquals(Arrays.asList("sym", "qty", "side", "filled"), new ArrayList<>(orders.getOutputParameterNames()));
		assertEquals(ParameterTypeEnum.FLOAT, orders.getOutputParameterTypes().get(3));
		assertEquals(IScenarioDefinition.ScenarioType.DataView, orders.getType());
		IScenarioDefinition alerts = service.getScenarioByName("Price alerts");
		assertEquals(Arrays.asList(10.0, true), alerts.getInputParameterDefaults());
		assertEquals(IScenarioDefinition.ScenarioType.Query, alerts.getType());
		// A definition's own instance discovery completes separately, after the definition has
		// been discovered.
		waitFor(() -> orders.getDiscoveryStatus() == DiscoveryStatusEnum.COMPLETE);
	}

	/** An instance is created, edited and deleted, each change reported to the listeners. */
	@Test
	void createsEditsAndDeletes() throws Exception
	{
		IScenarioDefinition orders = service.getScenarioById("Orders");
		List<String> changes = new CopyOnWriteArrayList<>();
		List<Object> fromCallback = new CopyOnWriteArrayList<>();
		// The listener ignores discovery-status events and records only the part of each property
		// name after its last dot. On InstanceAdded it calls createInstance from inside the
		// callback, and it records the class of whatever exception that call throws.
		orders.addListener((PropertyChangeEvent e) -> {
			if (e.getPropertyName().equals(IScenarioDefinition.PROPERTY_INSTANCE_DISCOVERY_STATUS)) return;
			changes.add(e.getPropertyName().substring(e.getPropertyName().lastIndexOf('.') + 1));
			if (e.getPropertyName().equals(IScenarioDefinition.PROPERTY_INSTANCE_ADDED)) {
				try {
					orders.createInstance("bob");
				} catch (Exception ex) {
					fromCallback.add(ex.getClass());
				}
			}
		});
		Map<String, Object> inputs = new HashMap<>();
		inputs.put("sym", " aapl ");
		inputs.put("qty", 3L);
		// createInstance writes the normalised values back into the map it is given: " aapl " is
		// trimmed and upper-cased to "AAPL". side is absent from the map, so it takes its default,
		// BUY.
		IScenarioInstance instance = orders.createInstance("alice", inputs);
		assertNotNull(instance);
		assertEquals("AAPL", inputs.get("sym"));
		assertEquals("alice", instance.getOwner());
		assertEquals(InstanceStateEnum.RUNNING, instance.getState());
		assertEquals("AAPL", instance.getValue("sym"));
		assertEquals("BUY", instance.getValue("side"));
		// Exactly one entry shows that InstanceAdded arrived once and that the nested
		// createInstance was refused with IllegalCallingThreadException.
		assertEquals(Collections.singletonList(IllegalCallingThreadException.class), fromCallback);

		List<Object> qty = new CopyOnWriteArrayList<>();
		// A listener on one parameter receives only that parameter's new values.
		instance.addListener("qty", e -> qty.add(e.getNewValue()));
		assertTrue(instance.edit(Collections.singletonMap("qty", 10L)));
		assertEquals(10L, instance.getValue("qty"));
		assertEquals(Collections.singletonList(10L), qty);
		assertEquals(1, orders.getInstancesForOwner("alice").size());

		assertTrue(instance.delete());
		assertTrue(orders.getInstances().isEmpty());
		// Only the three instance changes remain, in the order they were made.
		assertEquals(Arrays.asList("InstanceAdded", "InstanceEdited", "InstanceRemoved"), changes);
	}

	/** Inputs that break their constraints are refused with the bundle's messages, and nothing is sent. */
	@Test
	void refusesInvalidInputs() throws Exception
	{
		IScenarioDefinition orders = service.getScenarioById("Orders");
		// qty 5000 is above maxvalue 1000. The map is a mutable HashMap because createInstance may
		// write normalised values into it.
		InvalidInputParameterException e = assertThrows(InvalidInputParameterException.class,
				() -> orders.createInstance("alice", new HashMap<>(Collections.singletonMap("qty", 5000L))));
		assertEquals("qty", e.getValidationFailureMessages().get(0).getParameterName());
		assertEquals("The value must be between 1 and 1000.", e.getValidationFailureMessages().get(0).getMessage());
		assertTrue(e.getMessage().endsWith("The value must be between 1 and 1000."));

		Map<String, Object> bad = new HashMap<>();
		// All four failures are reported in one exception: 3 is an Integer rather than a Long,
		// price is not an input, HOLD is not an enumeration value, and "TOOLONG" has 7 characters,
		// more than the limit of 5.
		bad.put("qty", 3);
		bad.put("price", 1.0);
		bad.put("side", "HOLD");
		bad.put("sym", "TOOLONG");
		e = assertThrows(InvalidInputParameterException.class, () -> orders.createInstance("alice", bad));
		Map<String, String> messages = new HashMap<>();
		for (ValidationFailureMessage m : e.getValidationFailureMessages()) messages.put(m.getParameterName(), m.getMessage());
		assertEquals("The value must be an integer (Long).", messages.get("qty"));
		assertEquals("There is no input parameter of this name.", messages.get("price"));
		assertEquals("The value is not one of the allowed values.", messages.get("side"));
		assertEquals("The value must be between 1 and 5 characters long.", messages.get("sym"));
		// A refused create leaves no instance behind.
		assertTrue(orders.getInstances().isEmpty());

		IScenarioInstance instance = orders.createInstance("alice", new HashMap<>(Collections.singletonMap("side", "SELL")));
		// side is immutable, so even a change to the allowed value BUY is refused and SELL stays.
		e = assertThrows(InvalidInputParameterException.class, () -> instance.edit(new HashMap<>(Collections.singletonMap("side", "BUY"))));
		assertEquals("The parameter side cannot be changed.", e.getValidationFailureMessages().get(0).getMessage());
		assertEquals("SELL", instance.getValue("side"));
		assertTrue(instance.delete());
		// The second delete returns false rather than throwing.
		assertFalse(instance.delete(), "the engine refuses to delete it twice");
	}
}
