/*
 * Runs the management CLI as separate java processes against EngineStandIn instances on fixed
 * local ports, then checks exit codes and the captured output files. The first test starts all
 * four runs before the engines on 19521 and 19522 exist, and starts those engines only after a
 * pause. That way the -W and -w runs are still waiting when their engine appears. The second test
 * covers a refused connection, a rejected log level, info category and request, and an unknown
 * option.
 */
package com.raldemex.net.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.engine.EngineStandIn;

/** GenericComponentManagementBean.main, run as a user would, against the engine stand-in. */
class GenericComponentManagementBeanTest {
	/**
	 * Per-test directory that holds each run's .out and .err files and the file written through
	 * -o.
	 */
	@TempDir Path tmp;

	/** A CLI run in its own JVM (the CLI keeps its options in static fields and may exit the JVM). */
	private static class Run {
		final Process process;
		final File out, err;
		Run(Path dir, String name, String... args) throws Exception {
			// Uses the running JVM's java binary and classpath, so the child sees the same classes
			// as the test. The two -XX flags limit JIT tiering and select the serial collector.
			List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home")+"/bin/java", "-XX:TieredStopAtLevel=1", "-XX:+UseSerialGC", "-cp", System.getProperty("java.class.path"),
					GenericComponentManagementBean.class.getName()));
			cmd.addAll(Arrays.asList(args));
			out = dir.resolve(name+".out").toFile();
			err = dir.resolve(name+".err").toFile();
			// Output goes to files, not pipes, so a child that writes a lot cannot stall on a pipe
			// nobody drains; the files are read only after exit().
			process = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
		}
		int exit() throws Exception {
			// Waits at most 60 seconds; on timeout the process is killed forcibly before its exit
			// value is read.
			if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly();
			return process.exitValue();
		}
		String out() throws Exception { return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8); }
		String err() throws Exception { return new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8); }
	}

	private static EngineStandIn startEngine(int port) throws Exception {
		// The engine's argv is just the port as text, which is why the "argv" category is expected
		// to list 19520.
		EngineStandIn e = new EngineStandIn(port, new String[] {String.valueOf(port)});
		e.start();
		return e;
	}

	@Test
	void everyOptionAgainstEngineStandIn() throws Exception {
		// late and lateToStop stay null until started, so the finally block shuts down only
		// engines that exist.
		EngineStandIn engine = startEngine(19520), late = null, lateToStop = null;
		try {
			// This run asks for deep ping, log level, two info categories and a jstack request in
			// one invocation.
			Run all = new Run(tmp, "all", "-p", "19520", "-a", "-d", "-l", "DEBUG", "-I", "argv", "-I", "categories", "-r", "jstack");
			Run allInfo = new Run(tmp, "allInfo", "-p", "19520", "-I", "");
			// Port 19521 has no engine yet, so this run must retry until the late engine starts.
			Run waitFor = new Run(tmp, "waitFor", "-n", "localhost", "-p", "19521", "-W", "20", "-o", tmp.resolve("file.txt").toString(), "-u", "-N");
			Run waitForever = new Run(tmp, "wait", "--port", "19522", "-w", "-s", "test is over");
			// Gives the two waiting runs time to begin before their engines on 19521 and 19522
			// come up.
			Thread.sleep(1500);
			late = startEngine(19521);
			lateToStop = startEngine(19522);

			// The run's stderr is the assertion message, so a failing run shows its own error
			// text.
			assertEquals(0, all.exit(), all.err());
			String out = all.out();
			for (String line: new String[] {"Deep ping:         SUCCEEDED", "Component name:    EngineStandIn", "Component type:    correlator",
					"Log level:         DEBUG", "Remote port:       19520", "Physical ID:       0", "Connections:",
					"Info category: argv\n    19520\n", "Info category: categories\n    argv\n    categories\n    envp\n    sysprop\n"})
				assertTrue(out.contains(line), line+" in\n"+out);
			assertTrue(out.contains("HttpRequestHandler"), "jstack of the engine in\n"+out);

			// an empty category asks for every category the component has
			assertEquals(0, allInfo.exit(), allInfo.err());
			for (String category: new String[] {"argv", "categories", "envp", "sysprop"})
				assertTrue(allInfo.out().contains("Info category: "+category+"\n"), category+" in\n"+allInfo.out());

			// -W retried until the engine came up; -o took stdout and stderr, -u wrote UTF-8 with a BOM
			assertEquals(0, waitFor.exit(), waitFor.err());
			byte[] file = Files.readAllBytes(tmp.resolve("file.txt"));
			// trim() drops the trailing newline but keeps U+FEFF, which is above the space
			// character, so the BOM takes part in the comparison.
			assertEquals("\uFEFFComponent name:    EngineStandIn", new String(file, StandardCharsets.UTF_8).trim());

			// -w waited, then -s stopped the engine
			assertEquals(0, waitForever.exit(), waitForever.err());
			// Returns true only if the -s stop reached the engine within 5 seconds.
			assertTrue(lateToStop.awaitShutdown(5000));
		} finally {
			engine.shutdown();
			if (late != null) late.shutdown();
			if (lateToStop != null) lateToStop.shutdown();
		}
	}

	@Test
	void failuresAreReported() throws Exception {
		EngineStandIn engine = startEngine(19523);
		try {
			// No engine listens on 19529, yet the expected exit code is 0: the failure is reported
			// only on stderr.
			Run refused = new Run(tmp, "refused", "-p", "19529", "-N");
			// Each of the three bad operations fails on its own; the run still prints its other
			// results, including the log level left at INFO.
			Run bad = new Run(tmp, "bad", "-p", "19523", "-l", "bogus", "-I", "nosuch", "-O", "-r", "nosuch");
			Run usage = new Run(tmp, "usage", "-p", "19523", "--nosuch");

			assertEquals(0, refused.exit());
			assertTrue(refused.err().contains("Caught exception from remote component:"), refused.err());
			assertTrue(refused.err().contains("Connection refused"), refused.err());

			assertEquals(0, bad.exit());
			String err = bad.err();
			assertTrue(err.contains("Set log level: Unexpected error returned from remote component: Unknown logLevel - UNKNOWN (400)"), err);
			assertTrue(err.contains("Get info: InvalidRequestException: Unsupported info category type for this component: 'nosuch'"), err);
			assertTrue(err.contains("Send request: InvalidRequestException: Unsupported request type for this component: 'nosuch'"), err);
			assertTrue(bad.out().contains("Log level:         INFO"), bad.out());

			// An unknown option prints the usage text and exits with 255.
			assertEquals(255, usage.exit());
			assertTrue(usage.err().contains("Usage: java com.raldemex.net.beans.GenericComponentManagementBean"), usage.err());
		} finally {
			engine.shutdown();
		}
	}
}
