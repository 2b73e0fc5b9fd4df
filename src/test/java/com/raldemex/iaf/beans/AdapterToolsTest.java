/*
 * Runs the AdapterWatchBean and AdapterClientBean command-line tools in child JVMs against an
 * AdapterStandIn started in this JVM. Each child's stdout and stderr are captured to files in a
 * JUnit temp directory. Each test starts several runs before awaiting any, so they overlap against
 * the same adapter. The watch test checks text, CSV, file and polling output. The client test
 * issues reload, resume, suspend and quit, then reads the adapter's state back through the
 * AdapterStandIn object.
 */
package com.raldemex.iaf.beans;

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

import stubs.iaf.AdapterStandIn;

/** AdapterWatchBean.main and AdapterClientBean.main, run as a user would, against the adapter stand-in. */
class AdapterToolsTest {
	/**
	 * Each Run names its output files after its name argument, so runs within one test need
	 * distinct names.
	 */
	@TempDir Path tmp;

	/**
	 * Regex template for one CSV status record. It holds two numeric uptimes, the reconfiguration
	 * count from %d, then 1,1 and eight zeros, then four bracketed component statuses all taken
	 * from the second argument. With (0, "Running") it matches for example
	 * "12,12,0,1,1,0,0,0,0,0,0,0,0,[Running],[Running],{StringCodec:[Running]},{FileTransport:[Running]}".
	 */
	private static final String RECORD = "\\d+,\\d+,%d,1,1,0,0,0,0,0,0,0,0,\\[%2$s\\],\\[%2$s\\],\\{StringCodec:\\[%2$s\\]\\},\\{FileTransport:\\[%2$s\\]\\}";

	/** A CLI run in its own JVM (the CLIs keep their options in static fields and exit the JVM). */
	private class Run {
		final Process process;
		final File out, err;
		/**
		 * Starts the child at once without waiting, using this JVM's java binary and class path.
		 * Its stdout and stderr go to <name>.out and <name>.err in tmp.
		 */
		Run(Class<?> main, String name, String... args) throws Exception {
			List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home")+"/bin/java", "-XX:TieredStopAtLevel=1", "-XX:+UseSerialGC",
					"-cp", System.getProperty("java.class.path"), main.getName()));
			cmd.addAll(Arrays.asList(args));
			out = tmp.resolve(name+".out").toFile();
			err = tmp.resolve(name+".err").toFile();
			process = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
		}
		int exit() throws Exception {
			// Waits up to 60 s and force-kills the child on timeout before reading its exit
			// status.
			if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly();
			return process.exitValue();
		}
		/**
		 * Reads the whole capture file as UTF-8, so call it only after exit() for complete output.
		 */
		String out() throws Exception { return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8); }
		String err() throws Exception { return new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8); }
	}

	@Test
	void watchPrintsTheStatusAsTextCsvOnceOrToAFile() throws Exception {
		// The adapter runs inside this JVM on port 19560, and each child connects to it over that
		// port.
		AdapterStandIn adapter = new AdapterStandIn(19560, new String[0]);
		adapter.start();
		try {
			// With -o the tool prints one status and exits, and this run uses the default text
			// form.
			Run text = new Run(AdapterWatchBean.class, "text", "-p", "19560", "-o");
			// With -r and -t the output is one header line plus one CSV record, as the assertions
			// below check.
			Run csv = new Run(AdapterWatchBean.class, "csv", "-n", "localhost", "-p", "19560", "-o", "-r", "-t");
			// With -f the status goes to the named file, so stdout must stay empty.
			Run file = new Run(AdapterWatchBean.class, "file", "--hostname", "localhost", "-p", "19560", "-o", "-f", tmp.resolve("status.txt").toString(), "-u");
			// Without -o the tool keeps polling every 200 ms until it is killed.
			Run every = new Run(AdapterWatchBean.class, "every", "-p", "19560", "-i", "200", "-r");

			assertEquals(0, text.exit(), text.err());
			assertTrue(text.out().contains("Number of reconfigs:             0\n"), text.out());
			assertTrue(text.out().contains("Transport Status:\n   FileTransport: Running\n"), text.out());

			assertEquals(0, csv.exit(), csv.err());
			String[] lines = csv.out().split("\n");
			assertEquals(2, lines.length, csv.out());
			assertTrue(lines[0].startsWith("Uptime (ms),Since Last Reconfig (ms),# Reconfigurations,") && lines[0].endsWith(", Codec Status, Transport Status"), lines[0]);
			// A fresh adapter has 0 reconfigurations and every component Running.
			assertTrue(lines[1].matches(String.format(RECORD, 0, "Running")), lines[1]);

			assertEquals(0, file.exit(), file.err());
			assertEquals("", file.out());
			assertTrue(new String(Files.readAllBytes(tmp.resolve("status.txt")), StandardCharsets.UTF_8).contains("Codec Status:\n   StringCodec: Running\n"));

			// without -o it polls every -i ms until stopped
			Thread.sleep(1500);
			// After about 1.5 s at a 200 ms interval, at least three records are expected. The
			// last one must still be a complete, matching record.
			every.process.destroy();
			every.exit();
			String[] records = every.out().split("\n");
			assertTrue(records.length >= 3, every.out());
			assertTrue(records[records.length-1].matches(String.format(RECORD, 0, "Running")), every.out());
			// The exit hint goes to stderr, so stdout holds only records.
			assertTrue(every.err().contains("CTRL-C to exit..."), every.err());
		} finally {
			// Shutting down in finally frees port 19560 even when an assertion fails.
			adapter.shutdown();
		}
	}

	@Test
	void clientOperationsChangeTheAdapterState() throws Exception {
		AdapterStandIn adapter = new AdapterStandIn(19562, new String[0]);
		adapter.start();
		try {
			// These four runs overlap. nobody targets port 19569, where nothing listens, and
			// twoOps passes two operations at once.
			Run reload = new Run(AdapterClientBean.class, "reload", "-p", "19562", "-r");
			Run resumeRunning = new Run(AdapterClientBean.class, "resume0", "-p", "19562", "-t");
			Run nobody = new Run(AdapterClientBean.class, "nobody", "-p", "19569", "-r");
			Run twoOps = new Run(AdapterClientBean.class, "twoOps", "-p", "19562", "-r", "-s");
			assertEquals(0, reload.exit(), reload.err());
			// One reload gives exactly one reconfiguration on the adapter.
			assertEquals(1, adapter.getNumReconfigurations());
			// resuming a running adapter fails: the operation's failure is exit 2
			assertEquals(2, resumeRunning.exit());
			assertTrue(resumeRunning.err().contains("ERROR - Problem communicating with the IAF: com.raldemex.iaf.IAFManagementException: resume() failed: "), resumeRunning.err());
			// Failing to create the bean, with no adapter on the port, gives exit status 1.
			assertEquals(1, nobody.exit());
			assertTrue(nobody.err().contains("ERROR - There was a problem creating the AdapterClientBean"), nobody.err());
			// Asking for two operations gives exit status 255, distinct from the 1 and 2 cases.
			assertEquals(255, twoOps.exit());

			// From here each run is awaited before the adapter state is checked, so suspend,
			// resume and quit are observed in order.
			assertEquals(0, new Run(AdapterClientBean.class, "suspend", "-p", "19562", "-s").exit());
			assertTrue(adapter.isSuspended());
			assertEquals(0, new Run(AdapterClientBean.class, "resume", "-p", "19562", "--resume").exit());
			assertFalse(adapter.isSuspended());
			assertEquals(0, new Run(AdapterClientBean.class, "quit", "-p", "19562", "-q").exit());
			// Returns true only if the quit took effect within 10 s.
			assertTrue(adapter.awaitShutdown(10000));
		} finally {
			adapter.shutdown();
		}
	}
}
