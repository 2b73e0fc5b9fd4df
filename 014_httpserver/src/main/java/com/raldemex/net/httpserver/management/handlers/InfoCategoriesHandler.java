/*
 * Serves one category of component information, chosen by the path text after /info/. It is
 * written as a flat "raldemex-response" list of name and value properties, and a category the
 * component rejects yields a 404.
 */
package com.raldemex.net.httpserver.management.handlers;

import com.raldemex.net.httpserver.HttpResponse;
import com.raldemex.net.httpserver.management.AbstractManagementRequestHandler;
import com.raldemex.net.httpserver.management.OutputFormatter;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagement.GenericComponentInfo;
import com.raldemex.net.interfaces.GenericComponentManagement.GenericComponentInfoTuple;
import com.raldemex.net.interfaces.GenericComponentManagementException;

import java.io.InputStream;
import java.util.Map;

public class InfoCategoriesHandler extends AbstractManagementRequestHandler {

	public InfoCategoriesHandler(GenericComponentManagement gcm) {
		super(gcm, "/info/*");
	}

	@Override
	protected void serviceRequest(Map<String,String> requestHeaders, InputStream is, HttpResponse r, OutputFormatter formatter) throws Exception {
		// The category is everything after "/info/", so /info/memory gives "memory" and /info/a/b
		// gives "a/b".
		String cat = requestHeaders.get("path").substring("/info/".length());
		GenericComponentInfo info;
		try {
			info = gcm.getInfo(cat);
		} catch (GenericComponentManagementException e) {
			// Only management exceptions are turned into a 404; the exception is rethrown, so the
			// request still fails with it and no list is written.
			r.setStatus(404,"Not Found");
			throw e;
		}
		formatter.startList("raldemex-response");
		for (GenericComponentInfoTuple t : info.getData()) {
			formatter.appendProperty(t.getName(), t.getValue());
		}
		formatter.endList();
	}
}
