/*
 * Builds a GenericComponentManagementServerImpl with one info category ("colours") and one request
 * type ("echo"), and serves it on port 19540. It runs through RaldemexHttpServer with the
 * factory's handlers and error handler. The test then compares exact response bodies for XML and
 * JSON Accept headers. call returns the status code and body joined by one space. request builds
 * the XML request document that PUT /request carries.
 */
package com.raldemex.net.httpserver.management;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldemex.net.httpserver.RaldemexHttpServer;
import com.raldemex.net.httpserver.management.impl.GenericComponentManagementServerImpl;
import com.raldemex.net.httpserver.management.impl.ManagementInfoMapProvider;
import com.raldemex.net.httpserver.management.impl.ManagementRequestImpl;
import com.raldemex.net.interfaces.GenericComponentManagementException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A component serving its own info category and request type through the 014 kit, answered in XML and in JSON. */
class ManagementServerKitTest {
	/**
	 * Prefix of successful XML answers; the 400 answer starts with the declaration only, without
	 * the stylesheet instruction.
	 */
	private static final String XML_HEAD = "<?xml version='1.0' encoding='UTF-8'?><?xml-stylesheet type=\"text/xsl\" href=\"/resources/transform.xslt\"?>";

	/** One request on its own connection ("Connection: close" lets the server's shutdown end at once). */
	private static String call(String accept, String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", 19540, path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Accept", accept);
		c.setRequestProperty("Connection", "close");
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Error statuses must be read from getErrorStream, since getInputStream throws for them.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return c.getResponseCode()+" "+new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String request(String type, String... args) {
		// type and args are inserted verbatim, so callers must escape XML specials themselves: "b
		// &lt;&amp;&gt;" reaches the echo handler as "b <&>".
		StringBuilder b = new StringBuilder("<map name=\"raldemex-request\"><list name=\"request\"><prop name=\"type\">"+type+"</prop>");
		for (String a: args) b.append("<prop name=\"arg\">").append(a).append("</prop>");
		return b.append("</list></map>").toString();
	}

	@Test
	void componentAnswersItsCategoryAndRequestInXmlAndJson() throws Exception {
		GenericComponentManagementServerImpl gcm = new GenericComponentManagementServerImpl("demo", "demoType", 19540, new String[] {"-x"})
			.registerInfoCategory("colours", new ManagementInfoMapProvider() {
				@Override public Map<String, String> getInfoMap() {
					// Insertion order is sky then grass, yet both answers list grass first, so the
					// reply does not follow the map's insertion order.
					Map<String, String> m = new LinkedHashMap<>();
					m.put("sky", "blue \"light\"");
					m.put("grass", "green");
					return m;
				}
			})
			.registerRequestHandler(new ManagementRequestImpl("echo") {
				@Override public String doRequest(String[] args) throws GenericComponentManagementException {
					// A request without arguments fails here, which the server turns into a 400
					// whose message is this text.
					if (args.length == 0) throw new GenericComponentManagementException("echo needs arguments");
					return String.join("|", args);
				}
			});
		RaldemexHttpServer server = new RaldemexHttpServer(19540, "test server", ManagementRequestHandlersFactory.createHandlers(gcm, null));
		// The error handler comes from the same component, so 404 and 501 answers use the same
		// XML/JSON error format as request failures.
		server.setErrorHandler(ManagementRequestHandlersFactory.createErrorHandler(gcm));
		server.start();
		try {
			String xml = "text/xml", json = "application/json";
			assertEquals("200 "+XML_HEAD+"<list name=\"raldemex-response\">\n\t<prop name=\"grass\">green</prop>\n\t<prop name=\"sky\">blue \"light\"</prop>\n</list>",
					call(xml, "GET", "/info/colours", null));
			// In JSON an info category becomes an array of its values only; keys are dropped and
			// inner quotes escaped.
			assertEquals("200 [\"green\",\"blue \\\"light\\\"\"]", call(json, "GET", "/info/colours", null));
			// The echoed "a|b <&>" comes back with < and & escaped but > left as is.
			assertEquals("200 "+XML_HEAD+"<map name=\"raldemex-response\">\n\t<prop name=\"response\">a|b &lt;&amp;></prop>\n</map>",
					call(xml, "PUT", "/request", request("echo", "a", "b &lt;&amp;&gt;")));
			assertEquals("200 {\"response\":\"a|b\"}", call(json, "PUT", "/request", request("echo", "a", "b")));
			// the component's own failure is a 400 carrying its message; unknown types, paths and a missing handler have their own codes
			assertEquals("400 "+"<?xml version='1.0' encoding='UTF-8'?><map name=\"raldemex-exception\">\n\t<prop name=\"message\">GenericComponentManagementException: echo needs arguments</prop>\n</map>",
					call(xml, "PUT", "/request", request("echo")));
			assertEquals("400 {\"raldemexErrorMessage\":\"GenericComponentManagementException: echo needs arguments\"}", call(json, "PUT", "/request", request("echo")));
			assertEquals("400 {\"raldemexErrorMessage\":\"InvalidRequestException: Unsupported request type for this component: 'other'\"}",
					call(json, "PUT", "/request", request("other")));
			assertEquals("404 {\"raldemexErrorMessage\":\"Not Found\"}", call(json, "GET", "/nothing/here", null));
			// /logLevel is a known path, but this component has no log-level handler, giving 501
			// rather than 404.
			assertEquals("501 {\"raldemexErrorMessage\":\"InvalidRequestException: Not implemented\"}", call(json, "GET", "/logLevel", null));
		} finally {
			server.shutdown();
		}
	}
}
