/*
 * Reports the component's identity and process details as one "raldemex-response" map. It covers
 * name, type, versions, build, host, user, process id, memory figures, port, ids, working
 * directory and uptime, each read from the management interface at request time.
 */
package com.raldemex.net.httpserver.management.handlers;

import com.raldemex.net.httpserver.HttpResponse;
import com.raldemex.net.httpserver.management.AbstractManagementRequestHandler;
import com.raldemex.net.httpserver.management.OutputFormatter;
import com.raldemex.net.interfaces.GenericComponentManagement;

import java.io.InputStream;
import java.util.Map;

public class InfoHandler extends AbstractManagementRequestHandler {

	public InfoHandler(GenericComponentManagement gcm) {
		super(gcm, "/info");
	}

	@Override
	protected void serviceRequest(Map<String,String> requestHeaders, InputStream is, HttpResponse r, OutputFormatter formatter) throws Exception {
		formatter.startMap("raldemex-response");
		formatter.appendProperty("name", gcm.getName());
		formatter.appendProperty("type", gcm.getType());
		formatter.appendProperty("componentVersion", gcm.getComponentVersion());
		formatter.appendProperty("productVersion", gcm.getProductVersion());
		formatter.appendProperty("buildNumber", gcm.getBuildNumber());
		formatter.appendProperty("buildPlatform", gcm.getBuildPlatform());
		formatter.appendProperty("hostname", gcm.getHostname());
		formatter.appendProperty("username", gcm.getUsername());
		// Numeric values are concatenated onto an empty string so each is passed as text; a pid of
		// 4321 becomes "4321". The "port" property comes from getRemotePort.
		formatter.appendProperty("pid", ""+gcm.getPID());
		formatter.appendProperty("vmemory", ""+gcm.getVMemory());
		formatter.appendProperty("pmemory", ""+gcm.getPMemory());
		formatter.appendProperty("port", ""+gcm.getRemotePort());
		formatter.appendProperty("physicalId", ""+gcm.getPhysicalId());
		formatter.appendProperty("logicalId", ""+gcm.getLogicalId());
		formatter.appendProperty("currentDirectory", gcm.getCurrentDirectory());
		formatter.appendProperty("uptime", ""+gcm.getUptime());
		formatter.endMap();
	}
}
