/*
 * Reads and changes the component's log level. GET only reports the current level. PUT first reads
 * a logLevel property from the body, maps it to a GenericComponentLogLevel constant and applies
 * it. Both methods then report the level in effect under "raldemex-response", so a rejected PUT
 * sets a 400 status but still writes the current level.
 */
package com.raldemex.net.httpserver.management.handlers;

import static com.raldemex.net.interfaces.GenericComponentManagement.GenericComponentLogLevel.LOGLEVEL_UNKNOWN;

import com.raldemex.net.httpserver.HttpResponse;
import com.raldemex.net.httpserver.management.AbstractManagementRequestHandler;
import com.raldemex.net.httpserver.management.OutputFormatter;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagement.GenericComponentLogLevel;
import com.raldemex.util.Logger;
import com.raldemex.xml.stax.StaxReaderHelper;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

public class LogLevelHandler extends AbstractManagementRequestHandler {

	private static final Logger LOGGER = Logger.getLogger(LogLevelHandler.class);

	public LogLevelHandler(GenericComponentManagement gcm) {
		super(gcm, "/logLevel", "GET", "PUT");
	}

	@Override
	protected void serviceRequest(Map<String,String> requestHeaders, InputStream is, HttpResponse r, OutputFormatter formatter) throws Exception {
		if (requestHeaders.get("method").equals("PUT")) {
			// modifies the log level...
			XMLStreamReader reader = createResponseReader(requestHeaders, is);
			try {
				String logLevel = StaxReaderHelper.readProperty(reader, "logLevel");
				try {

					// The value is upper-cased with the US locale and prefixed, so "debug" is
					// looked up as the name "LOGLEVEL_DEBUG". The fixed locale keeps the case
					// mapping independent of the default locale. A name with no matching constant
					// makes valueOf throw IllegalArgumentException, which is handled below as a
					// 400.
					GenericComponentLogLevel gcLogLevel = GenericComponentLogLevel.valueOf(
							"LOGLEVEL_" + logLevel.toUpperCase(Locale.US));

					// LOGLEVEL_UNKNOWN is a real constant but is never applied, so a body of
					// "unknown" is refused with 400 like a bad name.
					if (gcLogLevel != LOGLEVEL_UNKNOWN) {
						gcm.setLogLevel(gcLogLevel);
						LOGGER.force("Setting logLevel in response to client ("+requestHeaders.get("remote-address")+") request: " + logLevel);
					} else {
						LOGGER.warn("Ignoring unknown logLevel - " + logLevel);
						r.setStatus(400, "Unknown logLevel - " + logLevel); // return 400 for illegal log levels
					}
				} catch (Exception e) {
					// Any failure here, including a null logLevel or a failing setLogLevel, is
					// reported as a 400 instead of propagating.
					LOGGER.errorWithDebugStackTrace("Exception setting logLevel - ", e);
					r.setStatus(400, "Exception setting logLevel - " + e.getMessage());
				}
			} finally {
				reader.close();
			}
		}

		// Written after any PUT handling, so it shows the level actually in effect, which is
		// unchanged if the PUT was rejected.
		formatter.startMap("raldemex-response");
		formatter.appendProperty("logLevel", gcm.getLogLevel().getLogLevel());
		formatter.endMap();

	}
}
