/*
 * Runs a named request on the component. The PUT body is parsed into a map whose "request" list
 * supplies one type and any number of args. These are passed to the component's doRequest, and its
 * result is returned as the "response" property of a "raldemex-response" map.
 */
package com.raldemex.net.httpserver.management.handlers;

import com.raldemex.net.httpserver.HttpResponse;
import com.raldemex.net.httpserver.management.AbstractManagementRequestHandler;
import com.raldemex.net.httpserver.management.OutputFormatter;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.util.Logger;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxNamedObject;
import com.raldemex.xml.stax.StaxProperty;
import com.raldemex.xml.stax.StaxReaderHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class DoRequestHandler extends AbstractManagementRequestHandler {

	private static final Logger LOGGER = Logger.getLogger(DoRequestHandler.class);

	public DoRequestHandler(GenericComponentManagement gcm) {
		super(gcm, "/request", "PUT");
	}

	@Override
	protected void serviceRequest(Map<String,String> requestHeaders, InputStream is, HttpResponse r, OutputFormatter formatter) throws Exception {
		// If the list has no "type" entry, the empty string is passed to doRequest as the type.
		String type = ""; // some invalid type by default
		List<String> args = new ArrayList<>();

		XMLStreamReader reader = createResponseReader(requestHeaders, is);
		try {
			StaxMap m = StaxReaderHelper.parseMap(reader);
			// Every list entry is cast to StaxProperty. A repeated type keeps the last value, args
			// keep their order, and any other name aborts with an XMLStreamException before
			// doRequest runs.
			for (StaxNamedObject o: m.getList("request", false)) {
				StaxProperty p = (StaxProperty)o;
				if ("type".equals(p.getName())) {
					type = p.getValue();
				} else if ("arg".equals(p.getName())) {
					args.add(p.getValue());
				} else {
					throw new XMLStreamException("Unexpected item in request list: '"+p.getName()+"'");
				}
			}
		} finally {
			// The reader is closed even when parsing or the cast throws.
			reader.close();
		}

		if (LOGGER.debugEnabled()) LOGGER.debug("Received doRequest '"+type+"' with args: "+args);
		formatter.startMap("raldemex-response");
		// Args are copied to an array in the order they appeared, so "arg a" then "arg b" gives
		// {"a","b"}.
		formatter.appendProperty("response", gcm.doRequest(type, args.toArray(new String[args.size()])));
		formatter.endMap();
	}

}
