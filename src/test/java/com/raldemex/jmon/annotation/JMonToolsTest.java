/*
 * Tests descriptor generation and verification on the sample application, which is compiled once
 * per class in @BeforeAll into a static temp directory. Each test then works in its own temp
 * directory. DirectoryProcessor writes a descriptor that ApplicationInfo reads back.
 * DirectoryProcessor run in a child JVM with bad arguments must print usage and exit 1.
 * JarProcessor must replace an existing descriptor inside a jar. VerifyBean runs on a good jar and
 * on one whose descriptor names a missing class, with System.out captured.
 */
package com.raldemex.jmon.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldemex.jmon.SampleAppJar;
import com.raldemex.jmon.beans.VerifyBean;
import com.raldemex.jmon.internal.ApplicationInfo;
import com.raldemex.jmon.internal.ApplicationVerificationException;
import com.raldemex.jmon.internal.asm.JMonJarXMLAnnotationProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DirectoryProcessor, JarProcessor and VerifyBean on the sample application. */
class JMonToolsTest {
	@TempDir
	static Path shared;
	static Path classes;
	/**
	 * A fresh directory for each test, so outputs from one test never reach another.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void compileSample() throws Exception {
		classes = SampleAppJar.compile(shared, SampleAppJar.sources());
	}

	@Test
	void directoryProcessorWritesTheDescriptor() throws Exception {
		Path out = dir.resolve("jmon-jar.xml");
		// -r visits package directories, -d names the class tree and -o the output file.
		DirectoryProcessor.main(new String[] { "-r", "-d", classes.toString(), "-o", out.toString() });
		String xml = Files.readString(out);
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE jmon-jar PUBLIC "
				+ "\"-//Raldemex, Inc.//DTD Java Monitors 1.2//EN\" \"http://www.dtd-host.example/dtd/jmon-jar_1_2.dtd\">\n"), xml);
		assertTrue(xml.contains("<!--Raldemex JMon application deployment descriptor-->\n<jmon-jar>"), xml);
		// Parsing the written descriptor maps event, monitor and plug-in names to their classes,
		// which shows that every annotation in the sample was found.
		try (InputStream in = Files.newInputStream(out)) {
			ApplicationInfo info = new ApplicationInfo(in);
			assertEquals("SampleApp", info.getName());
			assertEquals("1.0", info.getVersion());
			assertEquals("sample.Tick", info.getEventClassName("sample.Tick"));
			assertEquals("sample.Alert", info.getEventClassName("sample.Alert"));
			assertEquals("sample.TickMonitor", info.getMonitorClassName("TickMonitor"));
			assertEquals("sample.EchoPlugin", info.getPluginClassName("Echo"));
		}
		assertTrue(xml.contains("<description>a price</description>"));
		// without -r the package directories are not visited: no @Application is found
		Exception e = assertThrows(Exception.class,
				() -> new JMonJarXMLAnnotationProcessor().processDirectory(classes.toFile(), false, null));
		// Without recursion only the top directory is scanned, and the error message names the
		// missing annotation.
		assertTrue(e.getMessage().contains("No class or package annotated with @"));
	}

	@Test
	void directoryProcessorExitsWithUsageOnBadArguments() throws Exception {
		// Runs an unknown option, and -r with no other arguments. Each case runs in a child JVM so
		// that its exit status can be checked.
		for (String[] args : List.of(new String[] { "-x" }, new String[] { "-r" })) {
			ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), DirectoryProcessor.class.getName());
			pb.command().addAll(List.of(args));
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			Process p = pb.start();
			// stderr is read to the end before waitFor so the child cannot block on a full pipe,
			// and stdout is discarded.
			String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(1, p.waitFor());
			assertTrue(err.contains("Usage: java " + DirectoryProcessor.class.getName()), err);
		}
	}

	@Test
	void jarProcessorWritesTheDescriptorIntoTheJar() throws Exception {
		// The jar already holds a META-INF/jmon-jar.xml whose content is just "old".
		Path jar = SampleAppJar.jar(classes, dir.resolve("app.jar"),
				Map.of("META-INF/jmon-jar.xml", "old"));
		JarProcessor.main(new String[] { jar.toString() });
		try (ZipFile zip = new ZipFile(jar.toFile())) {
			List<String> names = zip.stream().map(ZipEntry::getName).collect(Collectors.toList());
			// Exactly one entry with that name remains, so the old descriptor was replaced rather
			// than duplicated, and the class entries survive.
			assertEquals(1, names.stream().filter("META-INF/jmon-jar.xml"::equals).count());
			assertTrue(names.contains("sample/Tick.class") && names.contains("sample/EchoPlugin.class"));
			String xml = new String(zip.getInputStream(zip.getEntry("META-INF/jmon-jar.xml")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(xml.contains("<monitor-name>TickMonitor</monitor-name>"), xml);
		}
	}

	@Test
	void verifyBeanReportsSuccessAndFailure() throws Exception {
		Path jar = SampleAppJar.jar(classes, dir.resolve("good.jar"), Map.of());
		JarProcessor.main(new String[] { jar.toString() });
		// The bad descriptor declares monitor M with class sample.Missing, which is absent from
		// the jar.
		Path bad = SampleAppJar.jar(classes, dir.resolve("bad.jar"), Map.of("META-INF/jmon-jar.xml", SampleAppJar.descriptor(
				"<monitor><monitor-name>M</monitor-name><monitor-class>sample.Missing</monitor-class></monitor>")));
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is swapped for an autoflushing stream, so everything VerifyBean prints lands
		// in out.
		System.setOut(new PrintStream(out, true));
		try {
			VerifyBean.main(new String[] { "-v", jar.toString() });
			VerifyBean bean = new VerifyBean(bad.toUri().toURL());
			// verify() on the bad jar must throw, and its failure report is still printed, as the
			// last assertion checks.
			assertThrows(ApplicationVerificationException.class, bean::verify);
		} finally {
			// System.out is restored in finally, so later tests print normally even if an
			// assertion fails.
			System.setOut(stdout);
			// The static s_filename is set back to null by reflection, so later VerifyBean uses in
			// this JVM start without it.
			Field filename = VerifyBean.class.getDeclaredField("s_filename");
			filename.setAccessible(true);
			filename.set(null, null);
		}
		String text = out.toString();
		assertTrue(text.contains("JMon verification succeeded.\n\nApplication name: SampleApp\n"), text);
		assertTrue(text.contains("    Monitor name: TickMonitor"), text);
		assertTrue(text.contains("JMon verification failed: ApplicationVerifier.verifyClassesExist() - Failed to find the class "
				+ "for a Monitor specified in the Application Deployment Descriptor.  Class name: sample.Missing"), text);
	}
}
