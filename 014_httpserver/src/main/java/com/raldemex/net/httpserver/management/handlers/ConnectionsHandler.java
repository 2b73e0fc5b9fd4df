/*
 * Builds the management response that lists a component's senders and receivers, taken from the
 * connection set that the management interface returns. Each sender or receiver becomes a map
 * keyed by its name, holding its remote host, port and ids. Receivers also carry their slow flags
 * and a nested list of channel names. The formatter is driven as a stream of nested start and end
 * calls, and done is called once the outer map is closed.
 */
package com.raldemex.net.httpserver.management.handlers;

import com.raldemex.net.httpserver.HttpResponse;
import com.raldemex.net.httpserver.management.AbstractManagementRequestHandler;
import com.raldemex.net.httpserver.management.OutputFormatter;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagement.GenericComponentConnectionSet;
import com.raldemex.net.interfaces.GenericComponentManagement.GenericComponentReceiver;
import com.raldemex.net.interfaces.GenericComponentManagement.GenericComponentSender;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Lists the component's senders and receivers under an "raldemex-response" map. Every start call is
 * paired with an end call so the formatter's nesting stays balanced.
 */
public class ConnectionsHandler extends AbstractManagementRequestHandler {

	public ConnectionsHandler(GenericComponentManagement gcm) {
		super(gcm, "/connections");
	}

	@Override
	protected void serviceRequest(Map<String,String> requestHeaders, InputStream is, HttpResponse r, OutputFormatter formatter) throws Exception {
		formatter.startMap("raldemex-response");
		// Null checks on each list and on the channels keep a missing piece from aborting the
		// response. A null or empty list still emits its start and end, so the list key is present
		// but has no entries.
		GenericComponentConnectionSet connectionsSet = gcm.getConnections();
		// With no connection set, the response is an empty "raldemex-response" map with no senders or
		// receivers lists.
		if (connectionsSet != null) {
			List<GenericComponentSender> senders = connectionsSet.getSenders();
			List<GenericComponentReceiver> receivers = connectionsSet.getReceivers();

			formatter.startList("senders");
			if (senders != null) {
				for (GenericComponentSender sender : senders) {
					formatter.startMap(sender.getName());
					formatter.appendProperty("remoteHost", sender.getRemoteHost());
					// Non-string fields are converted with String.valueOf, so a port of 8080 is
					// written as "8080" and a boolean as "true" or "false".
					formatter.appendProperty("remotePort", String.valueOf(sender.getRemotePort()));
					formatter.appendProperty("physicalId", String.valueOf(sender.getPhysicalId()));
					formatter.appendProperty("logicalId", String.valueOf(sender.getLogicalId()));
					formatter.endMap();
				}
			}
			formatter.endList();

			formatter.startList("receivers");
			if (receivers != null) {
				for (GenericComponentReceiver receiver : receivers) {
					formatter.startMap(receiver.getName());
					formatter.appendProperty("remoteHost", receiver.getRemoteHost());
					formatter.appendProperty("remotePort", String.valueOf(receiver.getRemotePort()));
					formatter.appendProperty("physicalId", String.valueOf(receiver.getPhysicalId()));
					formatter.appendProperty("logicalId", String.valueOf(receiver.getLogicalId()));
					formatter.appendProperty("slow", String.valueOf(receiver.isSlow()));
					formatter.appendProperty("disconnectIfSlow", String.valueOf(receiver.disconnectIfSlow()));
					List<String> channels = receiver.getChannels();
					formatter.startList("channels");
					if (channels != null && !channels.isEmpty()) {
						for (String channel : channels) {
							// Formatters that cannot key entries inside a list get an empty
							// property key instead of "name". Every channel is appended in the
							// list's order either way.
							formatter.appendProperty(formatter.supportsPropertyKeyInList()? "name" : "", channel);
						}
					}
					formatter.endList();
					formatter.endMap();
				}
			}
			formatter.endList();
		}

		formatter.endMap();
		// Called only after the outer map is closed, on both the null and the non-null
		// connection-set paths.
		formatter.done();
	}

}
