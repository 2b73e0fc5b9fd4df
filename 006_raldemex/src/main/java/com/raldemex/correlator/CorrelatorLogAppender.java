package com.raldemex.correlator;

import java.io.Serializable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name="CorrelatorLogAppender", category="Core", elementType="appender")

/** Log4j2 appender that is used when running in the correlator, to 
 * enable log messages from Java code to come out in the correlator log. 
 */
public class CorrelatorLogAppender extends AbstractAppender
{
	// when set, the logger category is not prefixed to messages
	private static final boolean suppressLoggerCategory = Boolean.getBoolean("com.raldemex.util.Logger.suppressLoggerCategory");

	// native log level values
	private static int TRACE;
	private static int DEBUG;
	private static int INFO;
	private static int WARN;
	private static int ERROR;
	private static int CRIT;
	private static int FATAL;
	private static int FORCE;
	private static int OFF;
	static Level LEVEL_FORCE;
	static Level LEVEL_CRIT;
	
	private static Level translateLogLevel(int level) {
		// The native values are never assigned here, so the ordering they need is only what these
		// comparisons imply: a larger number is more verbose, so TRACE and DEBUG are matched by
		// range before the exact matches below.
		if (level>=TRACE) return Level.TRACE;
		if (level>=DEBUG) return Level.DEBUG;
		if (level==INFO) return Level.INFO;
		if (level==WARN) return Level.WARN;
		if (level==ERROR) return Level.ERROR;
		if (level==FATAL) return Level.FATAL;
		
		// Only reached after the standard levels, so CRIT and FORCE map to the custom Log4j2
		// levels looked up in start(); before start() these are null.
		if (level==CRIT) return LEVEL_CRIT;
		if (level==FORCE) return LEVEL_FORCE;
		// Any value below FORCE is quieter than everything, so it turns logging off; a value
		// between known levels that matched nothing falls through to FATAL.
		if (level<FORCE) return Level.OFF;
		
		return Level.FATAL;
	}
	/**
	 * Checks run from least to most specific, so the first level at or below the event level wins;
	 * an event at WARN fails the TRACE, DEBUG and INFO checks and returns WARN.
	 */
	private static int translateLogLevel(Level level) {
		if (level.isLessSpecificThan(Level.TRACE)) return TRACE;
		if (level.isLessSpecificThan(Level.DEBUG)) return DEBUG;
		if (level.isLessSpecificThan(Level.INFO)) return INFO;
		if (level.isLessSpecificThan(Level.WARN)) return WARN;
		if (level.isLessSpecificThan(Level.ERROR)) return ERROR;
		if (level.isLessSpecificThan(Level.FATAL)) return FATAL;
		// If LEVEL_CRIT or LEVEL_FORCE is still null because start() has not run, these
		// comparisons cannot be made, so this order depends on start() running first.
		if (level.isLessSpecificThan(LEVEL_CRIT)) return CRIT;
		if (level.isLessSpecificThan(LEVEL_FORCE)) return FORCE;
		return OFF;
	}

	@PluginFactory
	public static CorrelatorLogAppender createAppender(@PluginAttribute("name") String name,
			@PluginElement("Filters") Filter filter, @PluginElement("Layout") Layout<? extends Serializable> layout,
			@PluginAttribute("IgnoreExceptions") boolean isIgnoreExceptions) {
		return new CorrelatorLogAppender(name, filter, layout, isIgnoreExceptions);
	}

	
	public CorrelatorLogAppender(String name, Filter filter,
			Layout<? extends Serializable> layout, boolean ignoreExceptions) {
		super(name, filter, (Layout<Serializable>) layout, ignoreExceptions);
	}

	@Override
	public void start() {
		// The custom levels must be looked up before any event is appended, because both
		// translateLogLevel methods compare against them.
		LEVEL_FORCE = Level.getLevel("#####");
		LEVEL_CRIT = Level.getLevel("CRIT");
		dolog("", INFO, "Logging started", "java");
		super.start();
	}
	
	/** Implemented in native code */
	native static void dolog(String loggerName, int level, String message, String threadName);
	
	@Override
	public void append(LogEvent loggingEvent)
	{
		int l = translateLogLevel(loggingEvent.getLevel()); // translate from Log4j2 logging levels to native logging levels
		String thread = loggingEvent.getThreadName();
		String msg = loggingEvent.getMessage().getFormattedMessage();
		// A null formatted message is logged as "(null)" so the native call and the concatenation
		// below always get text.
		msg = msg==null?"(null)":msg;
		if (loggingEvent.getThrownProxy()!=null) { 
			// append the stack trace to the message
			msg = msg+"\n"+loggingEvent.getThrownProxy().getExtendedStackTraceAsString().trim();
		}
		if (!suppressLoggerCategory) {
			String category = loggingEvent.getLoggerName();
			// Debug and more verbose output always shows the category; otherwise only categories
			// outside com.raldemex and com.galletro get one, with a "com.raldemex." prefix removed from
			// the shown name.
			if (l>=DEBUG || (!category.startsWith("com.raldemex.")&&!category.startsWith("com.galletro."))) msg = "<"+category.replace("com.raldemex.", "")+"> "+msg;
		}
		thread = thread.replace("Raldemex.", ""); // remove the "Raldemex." prefix
		
		dolog(loggingEvent.getLoggerName(), l, msg, thread);
	}

	public boolean requiresLayout() {
		return true;
	}

	public void close() { }

	/**
	 * Called when the log level of the correlator is updated.
	 * @param level the new native log level
	 */
	public static void setLogLevel(int level) {
		// A null logger name in Configurator.setLevel sets the root logger, so every logger
		// without its own level follows the native level.
		Level lvl = translateLogLevel(level);
		Configurator.setLevel(null, lvl);
		// The confirmation is logged only when the new level lets INFO messages through, since a
		// larger number is more verbose.
		if (level>=INFO) {
			dolog("", INFO, "Set log level to "+lvl, Thread.currentThread().getName());
		}
	}

}
