/*
 * Lazily creates and caches two writers over System.out, built by I18N.createWriter with its flag
 * set to true or false; each is created on first request and reused after that.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.util.I18N;

import java.io.Writer;

class OutputHelper {
	static private Writer utf8Writer = null;
	static private Writer defaultWriter = null;

	protected OutputHelper() {
	}

	static public Writer getUtf8Writer() {
		if (null == utf8Writer) {
			utf8Writer = I18N.createWriter(System.out, true);
		}
		return utf8Writer;
	}

	static public Writer getDefaultWriter() {
		if (null == defaultWriter) {
			defaultWriter = I18N.createWriter(System.out, false);
		}
		return defaultWriter;
	}

}
