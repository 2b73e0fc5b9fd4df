package com.galletro.el.util.xml;

import com.raldemex.util.Logger;

import javax.xml.transform.TransformerException;

import net.sf.saxon.lib.StandardErrorListener;

public class SaxonErrorListener extends StandardErrorListener {
	protected Logger LOG = null;

	public SaxonErrorListener(Logger log) {
		if (log != null) {
			LOG = log;
		}
	}

	/**
	 * Saxon asks for fresh listeners; the copy shares the same logger.
	 */
	public StandardErrorListener makeAnother(int hostLanguage) {
		return new SaxonErrorListener(this.LOG);
	}

	public void warning(TransformerException exception) {

		// recovery policy 0: recover silently
		if (getRecoveryPolicy() == 0) {
			return;
		}
		// LOG stays null if the constructor got null, so this line would then throw
		// NullPointerException.
		if (LOG.warnEnabled()) {
			String message = getFullMessage(exception);
			LOG.warn(message);
		}
	}

	public void error(TransformerException exception) {

		// recovery policy 0: recover silently
		if (getRecoveryPolicy() == 0) {
			return;
		}
		if (LOG.errorEnabled()) {
			String message = getFullMessage(exception);
			LOG.error(message);
		}
		// recovery policy 1: recover with warnings
		if (getRecoveryPolicy() == 1) {
			return;
		} else {
			LOG.error("Processing terminated because error recovery is disabled");
			throw new RuntimeException(exception);
		}
	}

	public void fatalError(TransformerException exception) {
		// fatal errors are intentionally not logged here
	}

	/**
	 * Extracts messages and location info from an XPath exception object
	 * 
	 * @param err
	 *            XPath exception
	 * @return error message with location info
	 */
	private String getFullMessage(TransformerException err) {
		StringBuilder messageBuilder = new StringBuilder();

		if (err.getLocator() != null) {
			// Location is prefixed on its own line, e.g. a line-and-column text followed by the
			// expanded message.
			messageBuilder.append(err.getLocationAsString() + "\n");
		}
		messageBuilder.append(this.getExpandedMessage(err));

		String message = messageBuilder.toString();
		return message;
	}
}
