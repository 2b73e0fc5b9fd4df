/*
 * Exercises the connectivity plug-in loader through the host harness. One codec source is compiled
 * twice, into separate directories with different suffixes, and both copies are chained after the
 * interstitial codec. Messages go from the host through the chain to the transport end and back.
 * The assertions show the suffix order, each plug-in's own class loader, and which payload types
 * survive the crossing. The second test calls init directly and checks the error type and message
 * for each malformed or mismatched plug-in entry.
 */
package com.zallador.connectivity.impl.raldemex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.connectivity.AbstractCodec;
import com.zallador.connectivity.AbstractSimpleTransport;
import com.zallador.connectivity.Message;
import com.zallador.connectivity.NamedMap;
import com.zallador.connectivity.PluginConstructorParameters;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;

import stubs.engine.ConnectivityHost;
import stubs.engine.ConnectivityHost.Delivery;

/**
 * ConnectivityLoader as the engine uses it: plug-ins from their own class paths, a chain with the
 * built-in interstitial codec between the native ends, and the shims' byte form.
 */
public class ConnectivityLoaderTest {

	/** A codec appending a suffix to String payloads both ways; compiled per directory with its own suffix. */
	private static final String TAG_SOURCE = "package sample;\n"
			+ "import com.zallador.connectivity.*;\n"
			+ "public class Tag extends AbstractSimpleCodec {\n"
			+ "  public Tag(org.slf4j.Logger l, PluginConstructorParameters.CodecConstructorParameters p) throws Exception { super(l, p); }\n"
			+ "  private Message tag(Message m) { if (m.getPayload() instanceof String) m.setPayload(m.getPayload() + \"SUFFIX\"); return m; }\n"
			+ "  public Message transformMessageTowardsTransport(Message m) { return tag(m); }\n"
			+ "  public Message transformMessageTowardsHost(Message m) { return tag(m); }\n"
			+ "}\n";

	/**
	 * Writes the source with SUFFIX replaced, then compiles it with the in-process Java compiler.
	 * The class path is built from the locations of the classes that hold the plug-in API and
	 * SLF4J. -proc:none skips annotation processing. A non-zero compiler result fails the test;
	 * otherwise the class output directory is returned.
	 */
	private static Path compileTag(Path dir, String suffix) throws Exception {
		Path src = dir.resolve("src/sample/Tag.java");
		Files.createDirectories(src.getParent());
		Files.writeString(src, TAG_SOURCE.replace("SUFFIX", suffix));
		Path classes = dir.resolve("classes");
		Files.createDirectories(classes);
		String cp = Paths.get(AbstractCodec.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
				+ Paths.get(Logger.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-cp", cp, "-d", classes.toString(), src.toString());
		assertEquals(0, rc);
		return classes;
	}

	/**
	 * Pairs alternating arguments into a mutable map: map("a", 1, "b", 2) gives {a=1, b=2}. An odd
	 * count ends in ArrayIndexOutOfBoundsException, and a non-String key ends in
	 * ClassCastException.
	 */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void interstitialChainPassesMessagesBothWaysInTheShimByteForm(@TempDir Path dir) throws Throwable {
		// Only b's class directory is kept, because plug-in "a" is configured by a path relative
		// to its own directory entry.
		compileTag(dir.resolve("a"), "-a");
		Path bClasses = compileTag(dir.resolve("b"), "-b");
		Map<String, Object> config = map(
				// classpath as a String relative to "directory", and as a List of URLs
				"connectivityPlugins", map("a", map("class", "sample.Tag", "classpath", "classes", "directory", dir.resolve("a").toString()),
						"b", map("class", "sample.Tag", "classpath", Arrays.asList(bClasses.toUri().toString()))),
				"startChains", map("loop", map("plugins", Arrays.asList("raldemex.interstitial", "a", "b"),
						"subscribeChannels", Arrays.asList("in"), "defaultChannel", "out")));
		ConnectivityHost.setOutput(null);
		ConnectivityHost.start(config);
		try {
			Class<?> a = ConnectivityLoader.getClass("a", AbstractCodec.class, "a Codec");
			Class<?> b = ConnectivityLoader.getClass("b", AbstractCodec.class, "a Codec");
			// The same class name from two class paths gives two distinct classes with distinct
			// loaders. Each loader's parent is the host's loader.
			assertNotSame(a, b);
			assertNotSame(a.getClassLoader(), b.getClassLoader());
			assertSame(ConnectivityHost.class.getClassLoader(), a.getClassLoader().getParent());

			NamedMap<Object, Object> named = new NamedMap<Object, Object>("Point");
			named.put("x", 1.5);
			Map<String, Object> complex = map("i", 7L, "d", 2.5, "b", true, "s", "text", "n", null, "dec", new BigDecimal("12.345"),
					"l", Arrays.asList(1L, "two", null, named));
			// Towards the transport, "x" passes codec a and then codec b, arriving as "x-a-b". The
			// map of long, double, boolean, string, null, BigDecimal, a nested list and a named
			// map comes out equal to what was sent.
			assertEquals(1, ConnectivityHost.send("in", Arrays.asList(new Message("x"), new Message(complex))));
			List<Delivery> atTransport = ConnectivityHost.awaitTowardsTransport(2, 5000);
			assertEquals(2, atTransport.size());
			assertEquals("x-a-b", atTransport.get(0).message.getPayload());
			assertEquals("in", atTransport.get(0).channel);
			assertEquals(complex, atTransport.get(1).message.getPayload());

			// an Integer reads back as a Long; an unsupported payload is dropped and not counted
			ConnectivityHost.sendFromTransport("loop", Arrays.asList(new Message("y", map("k", 1)), new Message(new Object()), new Message(complex),
					new Message(new byte[] { 1, 2, 3 })));
			// Four messages are sent from the transport end, but only three arrive, because the
			// bare Object payload cannot cross and is dropped.
			List<Delivery> atHost = ConnectivityHost.awaitTowardsHost(4, 2000);
			assertEquals(3, atHost.size());
			// Towards the host the chain runs in reverse, b then a, so "y" becomes "y-b-a" and
			// goes to the chain's default channel "out".
			assertEquals("y-b-a", atHost.get(0).message.getPayload());
			assertEquals("out", atHost.get(0).channel);
			assertEquals(1L, atHost.get(0).message.getMetadataMap().get("k"));
			assertEquals(complex, atHost.get(1).message.getPayload());
			assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) atHost.get(2).message.getPayload());
		} finally {
			ConnectivityHost.shutdown();
		}
	}

	/** A transport plug-in, for the wrong-kind check. */
	public static class SomeTransport extends AbstractSimpleTransport {
		public SomeTransport(Logger logger, PluginConstructorParameters.TransportConstructorParameters params) throws Exception {
			super(logger, params);
		}

		@Override
		public void deliverMessageTowardsTransport(Message m) {
		}
	}

	/** A codec built against another API: it lacks the constructor the loader calls. */
	public static class OldCodec extends AbstractCodec {
		public static final String CONNECTIVITY_API_VERSION = "9.0";

		public OldCodec(Logger logger, PluginConstructorParameters.CodecConstructorParameters params, String extra) throws Exception {
			super(logger, params);
		}

		@Override
		public void sendBatchTowardsTransport(List<Message> messages) {
		}

		@Override
		public void sendBatchTowardsHost(List<Message> messages) {
		}
	}

	private static void init(Map<String, Object> plugins) throws Exception {
		ConnectivityLoader.init(map("connectivityPlugins", plugins), ConnectivityLoaderTest.class.getClassLoader());
	}

	@Test
	public void loaderRejectsBadPluginEntries(@TempDir Path dir) throws Throwable {
		// An entry without a class, or with a numeric classpath, is rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> init(map("p", map("classpath", "x.jar"))));
		assertThrows(IllegalArgumentException.class, () -> init(map("p", map("class", "sample.Tag", "classpath", 5))));
		// A class absent from its configured class path gives ClassNotFoundException, whose
		// message names that path entry.
		ClassNotFoundException missing = assertThrows(ClassNotFoundException.class,
				() -> init(map("p", map("class", "sample.Missing", "classpath", "nowhere", "directory", dir.toString()))));
		assertTrue(missing.getMessage().contains("nowhere"), missing.getMessage());
		// A class that loads but is not a plug-in type, here String, fails init with
		// ClassCastException.
		assertThrows(ClassCastException.class, () -> init(map("p", map("class", "java.lang.String"))));

		// native plug-ins are left to the engine
		init(map("nativePlugin", map("class", "x.Y", "libraryName", "nativeLib"),
				"transport", map("class", SomeTransport.class.getName()), "old", map("class", OldCodec.class.getName())));
		// An entry with libraryName is left to the engine, so asking this loader for its class
		// reports it as unknown.
		ClassNotFoundException unknown = assertThrows(ClassNotFoundException.class,
				() -> ConnectivityLoader.getClass("nativePlugin", AbstractCodec.class, "a Codec"));
		assertEquals("Unknown plug-in 'nativePlugin'", unknown.getMessage());
		// Asking for a transport plug-in as a codec is a ClassCastException.
		assertThrows(ClassCastException.class, () -> ConnectivityLoader.newCodec("transport", "c", new HashMap<String, Object>(), 0));
		// A codec without the constructor the loader calls fails with NoSuchMethodError. The
		// message sets the class's CONNECTIVITY_API_VERSION against the running API version.
		NoSuchMethodError mismatch = assertThrows(NoSuchMethodError.class,
				() -> ConnectivityLoader.newCodec("old", "c", Collections.<String, Object>emptyMap(), 0));
		assertTrue(mismatch.getMessage().contains("built against CONNECTIVITY_API_VERSION 9.0 and running in 10.7.2.2"), mismatch.getMessage());
	}
}
