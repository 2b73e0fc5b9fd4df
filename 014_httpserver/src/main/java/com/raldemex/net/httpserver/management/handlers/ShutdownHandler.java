/*
 * Shuts the component down on a PUT whose body carries a reason property. The reason and the
 * client's remote address are logged, the reason is handed to the component's shutdown, and an
 * empty "raldemex-response" map is returned.
 */
package com.raldemex.net.httpserver.management.handlers;

import com.raldemex.net.httpserver.HttpResponse;
import com.raldemex.net.httpserver.management.AbstractManagementRequestHandler;
import com.raldemex.net.httpserver.management.OutputFormatter;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.util.Logger;
import com.raldemex.xml.stax.StaxReaderHelper;

import java.io.InputStream;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

public class ShutdownHandler extends AbstractManagementRequestHandler {

	private static final Logger LOGGER = Logger.getLogger(ShutdownHandler.class);

	public ShutdownHandler(GenericComponentManagement gcm) {
		super(gcm, "/shutdown", "PUT");
	}

	@Override
	protected void serviceRequest(Map<String,String> requestHeaders, InputStream is, HttpResponse r, OutputFormatter formatter) throws Exception {
		XMLStreamReader reader = createResponseReader(requestHeaders, is);
		try {
			String reason = StaxReaderHelper.readProperty(reader, "reason");
			LOGGER.force("Shutting down in response to client ("+requestHeaders.get("remote-address")+") request: "+reason);
			gcm.shutdown(reason);
		} finally {
			// The reader is closed whether or not shutdown throws; if it does throw, no response
			// map is written.
			reader.close();
		}
		formatter.startMap("raldemex-response");
		formatter.endMap();
	}

}
