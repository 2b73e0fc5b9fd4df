/*
 * Builds a sample JMon application for tests. sources() returns four Java sources as text,
 * compile() writes them under dir/src and compiles them with the system Java compiler into
 * dir/classes, and jar() zips a class tree plus extra text entries. build() chains these and runs
 * JarProcessor so the jar gains its descriptor. descriptor() produces a hand-written deployment
 * descriptor for building broken jars. Every method is static, and the private constructor
 * prevents instances.
 */
package com.raldemex.jmon;

import com.raldemex.jmon.annotation.JarProcessor;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Test fixture: a sample JMon application compiled at test time into a directory outside the
 * test class path (so that JMonApplicationClassLoader, not its parent, defines its classes).
 */
public final class SampleAppJar {

	/** The sample application's sources: two events, a monitor, a plug-in. */
	public static Map<String, String> sources() {
		// LinkedHashMap keeps insertion order, so the files are written and handed to javac in
		// this order.
		Map<String, String> s = new LinkedHashMap<String, String>();
		// An event with public fields symbol and price and a public no-arg constructor. Its
		// description "a price" appears in the generated descriptor.
		s.put("sample/Tick.java", "package sample;\n"
				+ "@com.raldemex.jmon.annotation.EventType(description=\"a price\")\n"
				+ "public class Tick extends com.raldemex.jmon.Event {\n"
				+ "  public String symbol; public double price;\n"
				+ "  public Tick() {}\n"
				+ "  public Tick(String symbol, double price) { this.symbol = symbol; this.price = price; }\n"
				+ "}\n");
		// An event with no description, which also carries a Location field.
		s.put("sample/Alert.java", "package sample;\n"
				+ "@com.raldemex.jmon.annotation.EventType\n"
				+ "public class Alert extends com.raldemex.jmon.Event {\n"
				+ "  public String symbol; public double price; public com.raldemex.jmon.Location area;\n"
				+ "  public Alert() {}\n"
				+ "  public Alert(String symbol, double price) { this.symbol = symbol; this.price = price; }\n"
				+ "}\n");
		// On load it registers two listeners. A tick priced above 100 emits an Alert on "alerts"
		// and routes a copy priced 0. A tick priced 0.0 is emitted and enqueued to the current
		// context. For example, Tick("X",150) fires the first listener, whose routed Tick("X",0)
		// fires the second. onUnload sets the system property sample.unloaded so a test can
		// observe unloading.
		s.put("sample/TickMonitor.java", "package sample;\n"
				+ "import com.raldemex.jmon.*;\n"
				+ "@com.raldemex.jmon.annotation.Application(name=\"SampleApp\", author=\"jm\", version=\"1.0\", company=\"Raldemex\", description=\"Sample\")\n"
				+ "@com.raldemex.jmon.annotation.MonitorType(name=\"TickMonitor\")\n"
				+ "public class TickMonitor implements Monitor, Unloadable {\n"
				+ "  public void onLoad() {\n"
				+ "    new EventExpression(\"all sample.Tick(*, >100):t\").addMatchListener(new MatchListener() {\n"
				+ "      public void match(MatchEvent m) {\n"
				+ "        Tick t = (Tick) m.getMatchingEvent(\"t\");\n"
				+ "        new Alert(t.symbol, t.price).emit(\"alerts\");\n"
				+ "        new Tick(t.symbol, 0).route();\n"
				+ "      }\n"
				+ "    });\n"
				+ "    new EventExpression(\"sample.Tick(*, 0.0):r\").addMatchListener(new MatchListener() {\n"
				+ "      public void match(MatchEvent m) { Event r = m.getMatchingEvent(\"r\"); r.emit(); r.enqueueTo(Context.getCurrent()); }\n"
				+ "    });\n"
				+ "  }\n"
				+ "  public void onUnload() { System.setProperty(\"sample.unloaded\", \"true\"); }\n"
				+ "}\n");
		// On start it sends sample.Tick("P",1.0) to channel "out" and sample.Tick("Q",2.0) to the
		// current context, then subscribes to "in". Each event on "in" is sent on as "got <event>"
		// to "echo", and the SHUTDOWN callback unsubscribes the same handler.
		s.put("sample/EchoPlugin.java", "package sample;\n"
				+ "import com.raldemex.epl.plugin.*;\n"
				+ "@com.raldemex.epl.plugin.annotation.EPLPlugin(name=\"Echo\")\n"
				+ "public class EchoPlugin {\n"
				+ "  private final EventHandler handler = new EventHandler() {\n"
				+ "    public void handleEvent(String channel, String event) { Correlator.sendTo(\"got \" + event, \"echo\"); }\n"
				+ "  };\n"
				+ "  public void start() {\n"
				+ "    Correlator.sendTo(\"sample.Tick(\\\"P\\\",1.0)\", new Channel(\"out\"));\n"
				+ "    Correlator.sendTo(\"sample.Tick(\\\"Q\\\",2.0)\", Context.getCurrent());\n"
				+ "    Correlator.subscribe(handler, \"in\");\n"
				+ "  }\n"
				+ "  @com.raldemex.epl.plugin.annotation.Callback(type=com.raldemex.epl.plugin.annotation.Callback.CBType.SHUTDOWN)\n"
				+ "  public void shutdown() { Correlator.unsubscribe(handler); }\n"
				+ "}\n");
		return s;
	}

	/** Compiles sources into dir/classes against the project's classes. */
	public static Path compile(Path dir, Map<String, String> sources) throws IOException {
		// classes is created up front because javac -d writes into an existing directory.
		Path src = dir.resolve("src");
		Path classes = dir.resolve("classes");
		Files.createDirectories(classes);
		List<String> args = new ArrayList<String>();
		args.add("-d");
		args.add(classes.toString());
		args.add("-cp");
		try {
			// The class path is wherever Event's classes were loaded from. Going through toURI and
			// Path.of turns URL escapes such as %20 back into a file path.
			args.add(Path.of(Event.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
		} catch (java.net.URISyntaxException e) {
			throw new IOException(e);
		}
		for (Map.Entry<String, String> e : sources.entrySet()) {
			// Each key is a relative source path such as sample/Tick.java, and its package
			// directories are created before writing.
			Path file = src.resolve(e.getKey());
			Files.createDirectories(file.getParent());
			Files.write(file, e.getValue().getBytes(StandardCharsets.UTF_8));
			args.add(file.toString());
		}
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// Null streams let javac use System.in, out and err, so diagnostics appear in the test
		// output. A nonzero result becomes an IOException.
		if (javac.run(null, null, null, args.toArray(new String[0])) != 0) {
			throw new IOException("sample sources do not compile");
		}
		return classes;
	}

	/** Jars every file under classes, plus extra entries (name -> text). */
	public static Path jar(Path classes, Path jar, Map<String, String> extra) throws IOException {
		// try-with-resources closes the walk stream and the zip before the path is returned, so
		// the archive is complete when it is read.
		try (OutputStream os = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(os);
				Stream<Path> files = Files.walk(classes)) {
			// Only regular files are added, so directories get no entries. Sorting keeps the entry
			// order stable.
			for (Path f : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				// Entry names are relative to classes with forward slashes, as zip expects, for
				// example classes/sample/Tick.class becomes sample/Tick.class.
				zip.putNextEntry(new ZipEntry(classes.relativize(f).toString().replace('\\', '/')));
				zip.write(Files.readAllBytes(f));
				zip.closeEntry();
			}
			// Extra entries come after the classes. A name that repeats an earlier entry makes
			// ZipOutputStream throw a ZipException.
			for (Map.Entry<String, String> e : extra.entrySet()) {
				zip.putNextEntry(new ZipEntry(e.getKey()));
				zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return jar;
	}

	/** The sample application jar with its descriptor written by JarProcessor. */
	public static Path build(Path dir) throws IOException {
		// The jar is built with no extra entries. JarProcessor then adds META-INF/jmon-jar.xml to
		// the same path, which is returned.
		Path jar = jar(compile(dir, sources()), dir.resolve("sample.jar"), Map.of());
		JarProcessor.main(new String[] { jar.toString() });
		return jar;
	}

	/** A descriptor with the given application-classes content. */
	public static String descriptor(String applicationClasses) {
		// The given application-classes XML is inserted without escaping into a descriptor named
		// Bad, under the same XML declaration and DOCTYPE that DirectoryProcessor writes.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE jmon-jar PUBLIC \"-//Raldemex, Inc.//DTD Java Monitors 1.2//EN\" \"http://www.dtd-host.example/dtd/jmon-jar_1_2.dtd\">\n"
				+ "<jmon-jar><name>Bad</name><application-classes>" + applicationClasses + "</application-classes></jmon-jar>\n";
	}

	private SampleAppJar() {
	}
}
