package com.raldemex.engine.debugger.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldemex.engine.EngineManagement;
import com.raldemex.engine.EngineManagementFactory;
import com.raldemex.engine.MonitorScript;
import com.raldemex.engine.debugger.DebuggerFactory;
import com.raldemex.engine.debugger.IDebugger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.engine.EngineStandIn;

/**
 * The engine_debug command line against the engine stand-in, which holds a monitor script
 * (package com.example: event Tick, monitors Counter and Other) and a CDP file lib.cdp.
 * Commands that end well run in this JVM; those that end the process with System.exit run as
 * their own process, several at once.
 */
class DebuggerCliTest
{
	/** Collects what the command line prints; kept as System.out because the CLI keeps its writer. */
	private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
	/**
	 * The stream that was System.out before capture, put back by restoreOutput.
	 */
	private static PrintStream savedOut;
	private EngineStandIn engine;

	@BeforeAll
	static void captureOutput()
	{
		savedOut = System.out;
		// Autoflush is on and the charset is UTF-8, the same one cli() uses to decode the captured
		// bytes.
		System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
	}

	@AfterAll
	static void restoreOutput()
	{
		System.setOut(savedOut);
	}

	@BeforeEach
	void startEngine() throws Exception
	{
		engine = new EngineStandIn(0, new String[0]);
		engine.start();
		// This connection only loads the script and CDP; it is closed in the finally block even if
		// an injection throws.
		EngineManagement em = EngineManagementFactory.connectToEngine("localhost", engine.getPort());
		try {
			em.injectMonitorScript(new MonitorScript("package com.example;\nevent Tick { integer n; }\n"
					+ "monitor Counter { action onload() { on all Tick() {} } }\nmonitor Other { }\n"), "Counter.mon");
			// The bytes do not matter to the hash check: stackInspectContextAndHashes expects the
			// SHA-256 of the name lib.cdp.
			em.injectCDP(new byte[] { 1, 2, 3 }, "lib.cdp");
		} finally {
			em.disconnect();
		}
	}

	@AfterEach
	void stopEngine()
	{
		engine.shutdown();
	}

	/** Runs engine_debug here and returns what it printed. */
	private String cli(String... args)
	{
		// Every call is prefixed with -p and this test's engine port, so a trailing -p in the
		// arguments is a second occurrence.
		List<String> all = new ArrayList<>(Arrays.asList("-p", Integer.toString(engine.getPort())));
		all.addAll(Arrays.asList(args));
		// Reset, run and read happen as one unit, so two cli() calls on different threads cannot
		// mix their output.
		synchronized (OUT) {
			OUT.reset();
			DebuggerCli.main(all.toArray(new String[0]));
			System.out.flush();
			// Line endings are normalised so the expected strings can use \n on any platform.
			return OUT.toString(StandardCharsets.UTF_8).replace("\r\n", "\n");
		}
	}

	/** Starts engine_debug as its own process; the result is its exit code, a newline, then what it printed. */
	private CompletableFuture<String> process(String... args)
	{
		// The child uses the running JVM's java binary and class path so it sees the same classes;
		// the C1-only and serial-GC flags keep the short-lived JVMs light.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-XX:TieredStopAtLevel=1", "-XX:+UseSerialGC", "-cp", System.getProperty("java.class.path"),
				DebuggerCli.class.getName(), "-p", Integer.toString(engine.getPort())));
		cmd.addAll(Arrays.asList(args));
		return CompletableFuture.supplyAsync(() -> {
			try {
				// Merging stderr into stdout puts error messages into the returned text.
				Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
				// All output is read before waiting, so the child cannot block on a full pipe;
				// readAllBytes returns once the child closes the stream.
				String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				// A child still running after 20 seconds fails this assertion, which get() reports
				// as an ExecutionException.
				assertTrue(p.waitFor(20, TimeUnit.SECONDS));
				// For example, a failed stop gives "1\nCommand stop failed : Can not stop".
				return p.exitValue() + "\n" + out.replace("\r\n", "\n");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void enableAndDisable()
	{
		// With no command the CLI prints the status; a fresh engine starts disabled.
		assertEquals("Debugger Disabled\n", cli());
		assertEquals("", cli("enable"));
		// The raw form includes a running line here, but not in breakOnErrorEnableAndDisable where
		// the debugger is disabled.
		assertEquals("Status;enabled;True\nStatus;breakonerror;False\nStatus;running;True\n", cli("-R"));
		assertEquals("", cli("d"));
		assertEquals("Status: Debugger Disabled\n\nBreak On Error: No\n", cli("status", "-V"));
	}

	@Test
	void debuggerLeftConnectedDoesNotKeepTheProcessAlive() throws Exception
	{
		// Creating a debugger starts polling threads; they must be daemon threads, which the JVM
		// does not wait for when it exits.
		IDebugger debugger = DebuggerFactory.getDebugger("localhost", engine.getPort(), "left-connected");
		try {
			List<Thread> polling = new ArrayList<>();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().startsWith("Debugger$ProgressMonitoringThread")) polling.add(t);
			}
			assertFalse(polling.isEmpty());
			for (Thread t : polling) assertTrue(t.isDaemon(), t.getName());
		} finally {
			debugger.disconnect();
		}
	}

	@Test
	void breakpointsAddListDelete() throws Exception
	{
		// Adding by file and line echoes the resolved file and line.
		assertEquals("Counter.mon 12\n", cli("breakpoint", "add", "-f", "Counter.mon", "-l", "12"));
		// Owner and action resolve to the file Counter.mon.
		assertEquals("Counter.mon 3\n", cli("ba", "-o", "com.example.Counter", "-a", "onTick", "-l", "3", "-bo"));
		assertEquals("Counter.mon 12\nCounter.mon 3\n", cli("breakpoint", "list"));
		// The second breakpoint added gets id 2.
		assertTrue(cli("bls", "-R").endsWith("\nBreakpoint;2;action;onTick\nBreakpoint;2;file;Counter.mon\n"
				+ "Breakpoint;2;owner;com.example.Counter\nBreakpoint;2;line;3\n"));
		// by file and line, the file name ignoring case; by owner, action and line; by id
		assertEquals("", cli("breakpoint", "delete", "-f", "counter.MON", "-l", "12"));
		assertEquals("Counter.mon 3\n", cli("bls"));
		assertEquals("", cli("bd", "-o", "com.example.counter", "-a", "ONTICK", "-l", "3"));
		cli("ba", "-f", "Counter.mon", "-l", "5");
		// The new breakpoint gets id 3 even though ids 1 and 2 are free again, so deleted ids are
		// not reused.
		assertEquals("", cli("bd", "-bp", "3"));
		assertEquals("", cli("bls"));

		// Id 3 was just deleted. All four failing commands start together, and each is awaited by
		// its get() below.
		CompletableFuture<String> missing = process("breakpoint", "delete", "-bp", "3");
		CompletableFuture<String> unknownOwner = process("ba", "-o", "com.example.Nope", "-a", "onload", "-l", "1");
		CompletableFuture<String> unknownFile = process("ba", "-f", "Nope.mon", "-l", "1");
		CompletableFuture<String> noLine = process("ba", "-f", "Counter.mon");
		assertEquals("1\nCommand breakpoint delete failed : No such breakpoint", missing.get());
		// An unknown owner goes through the generic "Unexpected error" path rather than "Command
		// ... failed".
		assertTrue(unknownOwner.get().startsWith("1\nUnexpected error, exiting:\n"), unknownOwner.get());
		assertTrue(unknownOwner.get().endsWith("No monitor named com.example.Nope"), unknownOwner.get());
		assertTrue(unknownFile.get().endsWith("No code in file Nope.mon"), unknownFile.get());
		assertEquals("1\nCommand breakpoint add failed : Insufficient arguments", noLine.get());
	}

	@Test
	void breakOnErrorEnableAndDisable()
	{
		assertEquals("", cli("breakonerror", "enable"));
		// Turning on break-on-error leaves the debugger itself disabled.
		assertEquals("Status;enabled;False\nStatus;breakonerror;True\n", cli("-R"));
		assertEquals("", cli("boeoff"));
		assertTrue(cli("-V").contains("Break On Error: No\n"));
	}

	@Test
	void stopStepRunAndWait() throws Exception
	{
		// stepping while running, stopping while disabled
		assertEquals("1\nCommand stop failed : Can not stop", process("stop").get());
		cli("enable");
		CompletableFuture<String> stepRunning = process("stepinto");
		// Nothing will suspend the engine, so a one-second wait times out.
		CompletableFuture<String> waitTimeout = process("wait", "-to", "1");
		assertEquals("1\nCommand stepinto failed : Can not step", stepRunning.get());
		assertEquals("1\nUnexpected error, exiting:\nTimed out waiting for suspension", waitTimeout.get());

		// a wait without timeout ends when the engine stops
		Thread waiting = new Thread(() -> DebuggerCli.main(new String[] { "-p", Integer.toString(engine.getPort()), "wait" }));
		waiting.start();
		Thread.sleep(300);
		assertTrue(waiting.isAlive());
		// Stopping succeeds now that the debugger is enabled, which releases the waiting thread.
		assertEquals("", cli("stop"));
		waiting.join(5000);
		assertFalse(waiting.isAlive());
		// A stop requested from the command line is reported with cause Request.
		assertEquals("Status;enabled;True\nStatus;breakonerror;False\nStatus;running;False\nStatus;cause;Request\n", cli("-R"));
		assertEquals("Debugger Stopped\n", cli("status"));

		assertEquals("", cli("stepover"));
		String verbose = cli("-V");
		assertTrue(verbose.endsWith("File: Counter.mon\nLine: 2\nAction: onload\nOwner: com.example.Counter\n"
				+ "Monitor: com.example.Counter\nInstance: 1\n"), verbose);
		cli("si");
		assertTrue(cli("-R").contains("Status;cause;Step\nStatus;file;Counter.mon\nStatus;action;onload\nStatus;line;3\n"));
		cli("stepout");
		assertTrue(cli("-R").contains("Status;line;4\n"));
		// Wait returns at once when the engine is already suspended.
		assertEquals("", cli("wait"));

		assertEquals("", cli("run"));
		assertEquals("Debugger Running\n", cli());
		// disabling while stopped lets the engine run on
		cli("stop");
		cli("disable");
		cli("enable");
		assertEquals("Debugger Running\n", cli());
	}

	@Test
	void stackInspectContextAndHashes() throws Exception
	{
		// Context main has id 1, and its monitors are numbered 1 and 2 in listing order, followed
		// by a blank line.
		assertEquals("main 1\ncom.example Counter 1\ncom.example Other 2\n\n", cli("context"));
		assertEquals("Context;1;name;main\nContext;1;Monitor;1;type;Counter\nContext;1;Monitor;1;package;com.example\n"
				+ "Context;1;Monitor;2;type;Other\nContext;1;Monitor;2;package;com.example\n", cli("c", "-R"));
		// The expected hash is the SHA-256 of the name string, as 64 zero-padded hex digits.
		String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest("lib.cdp".getBytes(StandardCharsets.UTF_8))));
		assertEquals("file:lib.cdp hash:" + hash + "\n", cli("hashes"));

		cli("enable");
		cli("stop");
		cli("sov");
		assertEquals("onload main 1 com.example.Counter 1 Counter.mon 2 Monitor com.example.Counter 0\n---\n", cli("stack"));
		assertTrue(cli("s", "-R", "-fm", "0").startsWith("Frame;0;action;onload\nFrame;0;context;main\n"));
		// the monitors hold no variables
		assertEquals("", cli("inspect"));
		assertEquals("", cli("i", "-mt", "2"));

		// Failing lookups for a missing variable, monitor 7, frame 1 and context 2 run as parallel
		// child processes.
		CompletableFuture<String> noVariable = process("inspect", "-v", "count");
		CompletableFuture<String> noMonitor = process("inspect", "-mt", "7");
		CompletableFuture<String> noFrame = process("stack", "-fm", "1");
		CompletableFuture<String> noContext = process("context", "-c", "2");
		assertEquals("1\nCommand inspect failed : No variable count", noVariable.get());
		assertEquals("1\nCommand inspect failed : No such monitor : 7", noMonitor.get());
		assertEquals("1\nCommand stack failed : No such stack frame : 1", noFrame.get());
		assertEquals("1\nCommand context failed : No such context : 2", noContext.get());
	}

	@Test
	void helpUnknownCommandAndBadOption() throws Exception
	{
		CompletableFuture<String> help = process("help");
		CompletableFuture<String> helpStack = process("help", "stack");
		CompletableFuture<String> helpUnknown = process("help", "nothing");
		CompletableFuture<String> unknown = process("bogus");
		CompletableFuture<String> badOption = process("-l", "abc");
		CompletableFuture<String> noValue = process("status", "-p");
		String h = help.get();
		// Help exits with code 0 and starts with an empty line followed by the version banner.
		assertTrue(h.startsWith("0\n\nRaldemex engine_debug version 10.7.2.2.394180\n"), h);
		assertTrue(h.endsWith("The following commands are supported\n\tstatus or p\n\thashes or ha\n\tstepinto or si\n\tstepout or sot\n"
				+ "\tstepover or sov\n\trun or r\n\tstop or b\n\twait or w\n\tstack or s\n\tinspect or i\n\tcontext or c\n"
				+ "\tenable or e\n\tdisable or d\n\tbreakonerror enable or boe\n\tbreakonerror disable or boeoff\n"
				+ "\tbreakpoint add or ba\n\tbreakpoint delete or bd\n\tbreakpoint list or bls\n"), h);
		assertEquals("0\nStack help message", helpStack.get());
		// Only an unknown help topic turns help into exit code 1.
		assertEquals("1\nUnknown command: nothing\n", helpUnknown.get());
		assertEquals("1\nUnknown Command bogus\n\n", unknown.get());
		assertEquals("1\nInvalid argument -l abc\n\n", badOption.get());
		// The -p here has no value after it; the port's -p comes first.
		assertEquals("1\nInsufficient value for argument -p\n\n", noValue.get());
	}
}
