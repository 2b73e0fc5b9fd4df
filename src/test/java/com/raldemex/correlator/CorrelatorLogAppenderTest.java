/*
 * Checks, through the call record kept by the EngineNatives stub, how CorrelatorLogAppender passes
 * Log4j events to the engine's dolog call: a level number, the category, the thread name in
 * brackets and the text. The first test builds a private LoggerContext from an inline XML
 * configuration; the second drives setLogLevel against the global root logger and puts its level
 * back afterwards.
 */
package com.raldemex.correlator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.junit.jupiter.api.Test;

import stubs.engine.EngineNatives;

/** Java log lines reach the engine's native dolog through the appender. */
class CorrelatorLogAppenderTest {
	/**
	 * The packages attribute lets Log4j find the appender plugin in this package, and %m hands it
	 * only the message, so category, thread and tags in the expected calls come from outside the
	 * layout.
	 */
	private static final String CONFIG = "<Configuration packages=\"com.raldemex.correlator\">"
			+ "<CustomLevels><CustomLevel name=\"CRIT\" intLevel=\"50\"/><CustomLevel name=\"#####\" intLevel=\"10\"/></CustomLevels>"
			+ "<Appenders><CorrelatorLogAppender name=\"engine\"><PatternLayout pattern=\"%m\"/></CorrelatorLogAppender></Appenders>"
			+ "<Loggers><Root level=\"debug\"><AppenderRef ref=\"engine\"/></Root></Loggers></Configuration>";

	@Test
	void logLinesReachTheEngineWithLevelAndCategory() throws Exception {
		EngineNatives.setUp();
		// Clearing after setUp leaves only this test's calls in the record.
		EngineNatives.clearCalls();
		LoggerContext context = new LoggerContext("engine-test");
		context.start(new XmlConfiguration(context, new ConfigurationSource(
				new ByteArrayInputStream(CONFIG.getBytes(StandardCharsets.UTF_8)))));
		try {
			Logger own = context.getLogger("com.raldemex.jmon.Sample");
			own.info("plain");
			own.debug("detail");
			own.log(Level.getLevel("CRIT"), "critical");
			own.error("failed", new IllegalStateException("boom"));
			context.getLogger("org.example.Other").warn("outside");
			Thread worker = new Thread(() -> own.info("from worker"), "Raldemex.worker");
			worker.start();
			worker.join();
		} finally {
			context.stop();
		}
		List<String> calls = EngineNatives.calls();
		// Starting the context logs a banner first, with an empty category; after it the expected
		// levels are info 6, debug 7, CRIT 2, error 4 and warn 5.
		assertEquals("dolog 6  [java] Logging started", calls.get(0));
		// The regex turns any bracketed thread name into [main], so the runner's thread name does
		// not matter.
		assertEquals("dolog 6 com.raldemex.jmon.Sample [main] plain", calls.get(1).replaceAll("\\[.*?\\]", "[main]"));
		assertEquals("dolog 7 com.raldemex.jmon.Sample [main] <jmon.Sample> detail", calls.get(2).replaceAll("\\[.*?\\]", "[main]"));
		assertTrue(calls.get(3).startsWith("dolog 2 ") && calls.get(3).endsWith("] critical"), calls.get(3));
		assertTrue(calls.get(4).startsWith("dolog 4 ") && calls.get(4).contains("] failed\njava.lang.IllegalStateException: boom"), calls.get(4));
		assertTrue(calls.get(5).startsWith("dolog 5 org.example.Other [") && calls.get(5).endsWith("] <org.example.Other> outside"), calls.get(5));
		// This line is not rewritten: the thread named Raldemex.worker must appear as [worker].
		assertEquals("dolog 6 com.raldemex.jmon.Sample [worker] from worker", calls.get(6));
	}

	@Test
	void setLogLevelChangesTheRootLevel() {
		EngineNatives.setUp();
		// The root level is saved here and restored in the finally block, so later tests see the
		// original level.
		Level before = LogManager.getRootLogger().getLevel();
		EngineNatives.clearCalls();
		try {
			CorrelatorLogAppender.setLogLevel(EngineNatives.DEBUG);
			assertEquals(Level.DEBUG, LogManager.getRootLogger().getLevel());
			CorrelatorLogAppender.setLogLevel(EngineNatives.ERROR);
			assertEquals(Level.ERROR, LogManager.getRootLogger().getLevel());
			CorrelatorLogAppender.setLogLevel(EngineNatives.OFF);
			assertEquals(Level.OFF, LogManager.getRootLogger().getLevel());
		} finally {
			Configurator.setRootLevel(before);
		}
		// only a level that lets INFO through is announced
		assertEquals(List.of("dolog 6  [" + Thread.currentThread().getName() + "] Set log level to DEBUG"), EngineNatives.calls());
	}
}
