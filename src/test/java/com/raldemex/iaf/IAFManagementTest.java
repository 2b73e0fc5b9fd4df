/*
 * Tests the IAF management client end to end and the parsing of status maps. The first test runs
 * AdapterStandIn in a child JVM on port 19563 and retries the connection until it is accepted. It
 * then drives ping, two reloads and a suspend, checks that the status reflects them, shuts the
 * adapter down and expects later calls to fail. The second test builds status XML by hand and
 * parses it into a StaxMap. IAFStatusImplementation must accept the complete map and reject a map
 * with a non-numeric count, a renamed count, a component without a status or a missing component
 * list.
 */
package com.raldemex.iaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldemex.iaf.corba.IAFStatusImplementation;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxReaderHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLInputFactory;

import org.junit.jupiter.api.Test;

import stubs.iaf.AdapterStandIn;

class IAFManagementTest {

	/**
	 * The child JVM uses this JVM's java binary and class path, so AdapterStandIn resolves as it
	 * does in the test. Its output is discarded, so nothing has to read it to keep the child from
	 * blocking on a full pipe.
	 */
	@Test
	void statusAndPingThroughTheLibrary() throws Exception {
		// the adapter runs in its own JVM, as it would
		Process p = new ProcessBuilder(System.getProperty("java.home")+File.separator+"bin"+File.separator+"java", "-XX:TieredStopAtLevel=1",
				"-cp", System.getProperty("java.class.path"), AdapterStandIn.class.getName(), "19563")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			IAFManagement iaf = null;
			// The child needs time to open port 19563, so connecting is retried every 100 ms. Once
			// the 15 s deadline has passed, the last IAFManagementException is rethrown and fails
			// the test.
			for (long deadline = System.currentTimeMillis() + 15000; iaf == null; ) {
				try {
					iaf = IAFManagementFactory.connectToAdapter("localhost", 19563);
				} catch (IAFManagementException e) {
					if (System.currentTimeMillis() > deadline) throw e;
					Thread.sleep(100);
				}
			}
			iaf.ping();
			iaf.reload();
			iaf.reload();
			iaf.suspend();
			IAFStatus status = iaf.getStatus();
			// Two reload calls give two reconfigurations, and the suspend shows up both in
			// getRaldemexStatus and in the first transport's status.
			assertEquals(2, status.getNumReconfigurations());
			assertTrue(status.getUptime() >= status.getUptimeSinceLastReconfiguration());
			assertEquals("Suspended", status.getRaldemexStatus().getStatus());
			assertEquals("mapper", status.getMapperStatus().getName());
			assertEquals("FileTransport: Suspended", status.getTransportStatus()[0].toString());
			iaf.shutdown();
			// shutdown must end the child process within 10 s. After that, a ping on the same
			// object must throw IAFManagementException.
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
			IAFManagement gone = iaf;
			assertThrows(IAFManagementException.class, gone::ping);
		} finally {
			// The child is killed in finally, so a failed assertion does not leave a JVM holding
			// port 19563.
			p.destroyForcibly();
		}
	}

	/**
	 * Encodes the XML as UTF-8 and reads it with a fresh StAX reader into the StaxMap form that
	 * IAFStatusImplementation consumes.
	 */
	private static StaxMap map(String xml) throws Exception {
		return StaxReaderHelper.parseMap(XMLInputFactory.newFactory().createXMLStreamReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	void statusNeedsEveryCountAndComponentStatuses() throws Exception {
		// Builds thirteen count props, each with the value 5.
		StringBuilder counts = new StringBuilder();
		for (String n: new String[] {"uptime", "uptimeSinceLastReconfiguration", "numReconfigurations", "numTransports", "numCodecs", "numDownstreamMappings",
				"numUpstreamMappings", "numRaldemexSinks", "numRaldemexSources", "numTransportReceived", "numTransportSent", "numRaldemexReceived", "numRaldemexSent"})
			counts.append("<prop name=\"").append(n).append("\">5</prop>");
		// An empty transportStatus list, a codecStatus list with one map C1 that has a status but
		// no name prop, and named mapper and raldemex maps.
		String parts = "<list name=\"transportStatus\"/><list name=\"codecStatus\"><map name=\"C1\"><prop name=\"status\">ok</prop></map></list>"
				+ "<map name=\"mapperStatus\"><prop name=\"name\">m</prop><prop name=\"status\">ok</prop></map>"
				+ "<map name=\"raldemexStatus\"><prop name=\"name\">r</prop><prop name=\"status\">up</prop></map>";
		IAFStatus s = new IAFStatusImplementation(map("<map name=\"x\">"+counts+parts+"</map>"));
		// a component without a name property takes the name of its map
		assertEquals("C1: ok", s.getCodecStatus()[0].toString());
		// An empty list gives a zero-length array, not null.
		assertEquals(0, s.getTransportStatus().length);

		// Each case changes one thing. numCodecs becomes "five", and the uptime prop is renamed to
		// other. The second replacement only hits name="uptime", because 'uptime"' does not occur
		// in uptimeSinceLastReconfiguration. The raldemex map loses its status, and the
		// transportStatus list is dropped.
		assertThrows(IAFManagementException.class, () -> new IAFStatusImplementation(map("<map name=\"x\">"+counts.toString().replace("\"numCodecs\">5", "\"numCodecs\">five")+parts+"</map>")));
		assertThrows(IAFManagementException.class, () -> new IAFStatusImplementation(map("<map name=\"x\">"+counts.toString().replace("uptime\"", "other\"")+parts+"</map>")));
		assertThrows(IAFManagementException.class, () -> new IAFStatusImplementation(map("<map name=\"x\">"+counts+parts.replace("<prop name=\"status\">up</prop>", "")+"</map>")));
		assertThrows(IAFManagementException.class, () -> new IAFStatusImplementation(map("<map name=\"x\">"+counts+parts.replace("<list name=\"transportStatus\"/>", "")+"</map>")));
	}
}
