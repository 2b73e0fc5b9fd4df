/*
 * Lets configured regular expressions replace the inherited rules for deciding whether a JMS
 * exception leaves a connection usable and whether it means the destination is full. The setters
 * store the regex strings, init compiles each non-empty one into a Pattern, and each check method
 * uses its pattern when one exists or else defers to the superclass. init must run after the
 * setters and before any check; otherwise the patterns stay null and every check falls back to the
 * superclass.
 */
package com.raldemex.correlator.jms.config;

import com.raldemex.correlator.jms.config.api.JmsProviderQuirksPlugin;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.StringUtil;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.jms.Connection;
import javax.jms.JMSException;

public class DefaultJmsProviderQuirksPlugin extends JmsProviderQuirksPlugin {
	private static final Logger LOGGER = Logger.getLogger(DefaultJmsProviderQuirksPlugin.class);
	
	private String destinationFullExceptionRegex, ignorableConnectionExceptionRegex;
	/**
	 * Each pattern stays null unless init compiled its regex, and a null pattern means the
	 * superclass rule applies.
	 */
	private Pattern ignorablePattern, fullPattern;
	
	public String getDestinationFullExceptionRegex() {
		return destinationFullExceptionRegex;
	}
	
	public void setDestinationFullExceptionRegex(
			String destinationFullExceptionRegex) {
		this.destinationFullExceptionRegex = destinationFullExceptionRegex;
	}

	public String getIgnorableConnectionExceptionRegex() {
		return ignorableConnectionExceptionRegex;
	}
	
	public void setIgnorableConnectionExceptionRegex(
			String ignorableConnectionExceptionRegex) {
		this.ignorableConnectionExceptionRegex = ignorableConnectionExceptionRegex;
	}
	
	@Override
	public void init() throws IllegalArgumentException {
		// An unset or empty regex leaves its pattern null instead of compiling. Invalid syntax is
		// rethrown as IllegalArgumentException naming the property and its text, so a bad
		// configuration fails at startup.
		try {
			if (!StringUtil.isEmptyString(getIgnorableConnectionExceptionRegex()))
				ignorablePattern = Pattern.compile(getIgnorableConnectionExceptionRegex());
		} catch(PatternSyntaxException e) {
			throw new IllegalArgumentException("Invalid ignorableConnectionExceptionRegex '"+getIgnorableConnectionExceptionRegex()+"': "+ ExceptionUtil.getMessageFromException(e), e);
		}
		try {
			if (!StringUtil.isEmptyString(getDestinationFullExceptionRegex()))
				fullPattern = Pattern.compile(getDestinationFullExceptionRegex());
		} catch(PatternSyntaxException e) {
			throw new IllegalArgumentException("Invalid destinationFullExceptionRegex '"+getDestinationFullExceptionRegex()+"': "+ ExceptionUtil.getMessageFromException(e), e);
		}
		
		if (ignorablePattern!=null)
			LOGGER.info("Correlator-JMS is using custom provider quirks configuration ignorableConnectionExceptionRegex='"+getIgnorableConnectionExceptionRegex()+"'");
		if (fullPattern!=null)
			LOGGER.info("Correlator-JMS is using custom provider quirks configuration destinationFullExceptionRegex='"+getDestinationFullExceptionRegex()+"'");

		// The superclass init runs only after both regexes compile, because an invalid one throws
		// before this line is reached.
		super.init();
	}
	
	@Override
	public boolean isIgnorableConnectionException(JMSException e,
			String providerType, Connection jmsConnection) throws JMSException {
		// When a custom pattern is set, the regex result is final: the provider type and
		// connection are not consulted.
		if (ignorablePattern!=null) return exceptionMatchesRegex(e, ignorablePattern);
		return super.isIgnorableConnectionException(e, providerType, jmsConnection);
	}
	@Override
	public boolean isDestinationFullException(JMSException e, String providerType) throws JMSException {
		// Same precedence as above: a configured full-destination pattern replaces the superclass
		// decision entirely.
		if (fullPattern!=null) return exceptionMatchesRegex(e, fullPattern);
		return super.isDestinationFullException(e, providerType);
	}
}
