package com.raldemex.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.spi.ExtendedLogger;

/**
 * Logging facade used throughout the product, a thin wrapper over Log4j2.
 * <p>
 * The logger name is always the category given (for a class, its full name), so
 * the levels seen here agree with those seen through commons-logging when that is
 * routed to Log4j2.
 * <p>
 * Logging is configured on first use from these system properties:
 * <ul>
 * <li><code>RALDEMEX_LOG_IMPL</code>: <code>log4j</code> (the default; Log4j2 reads its own
 * configuration, e.g. <code>log4j.configurationFile</code>) or <code>simple</code> (compared
 * ignoring case), which writes plain lines to <code>RALDEMEX_LOG_FILE</code>, or to stderr when
 * no file is given, at the level <code>RALDEMEX_LOG_LEVEL</code> (INFO when unset).</li>
 * </ul>
 * With <code>log4j</code> and no configuration file anywhere, errors only go to stderr, as Log4j2's
 * own default does.
 * <p>
 * Two levels more severe than FATAL are defined: <code>CRIT</code> and <code>#####</code>
 * (used by {@link #force(String)}, always logged).
 */
public class Logger {
	/** Custom level more severe than FATAL. */
	public static final Level CRIT = Level.forName("CRIT", 50);
	/** Custom level for messages that are always logged. */
	public static final Level FORCE = Level.forName("#####", 10);

	/**
	 * Passed with each event, so Log4j2 reports the code calling this wrapper, not this class, as
	 * the location.
	 */
	private static final String FQCN = Logger.class.getName();

	/**
	 * One Logger per category; computeIfAbsent makes repeated calls return the same object.
	 */
	private static final Map<String, Logger> loggers = new ConcurrentHashMap<>();

	private static volatile boolean configured = false;

	private final String category;
	private volatile ExtendedLogger log;

	private Logger(String category) {
		this.category = category;
	}

	/**
	 * Get the logger for a class; its category is the full class name.
	 */
	public static Logger getLogger(Class<?> c) {
		return getLogger(c.getName());
	}

	/**
	 * Get the logger for a category such as "org.apache.kafka".
	 */
	public static Logger getLogger(String category) {
		return loggers.computeIfAbsent(category, Logger::new);
	}

	/**
	 * Get the logger for the class calling this method.
	 */
	public static Logger getLogger() {
		// RETAIN_CLASS_REFERENCE is required by getCallerClass; the caller is the class that
		// called getLogger().
		return getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}

	/** Configures Log4j2 once, as the system properties say (see the class comment). */
	private static synchronized void configure() {
		// Checked again under the lock, since log() tests configured without it.
		if (configured) return;
		String impl = System.getProperty("RALDEMEX_LOG_IMPL", "log4j");
		if ("simple".equalsIgnoreCase(impl)) {
			String file = System.getProperty("RALDEMEX_LOG_FILE", "");
			String level = System.getProperty("RALDEMEX_LOG_LEVEL", "INFO");
			// Level names are upper-cased, so "debug" works; an unknown name gives INFO.
			configureSimple(file, Level.toLevel(level.trim().toUpperCase(), Level.INFO));
		} else if (!hasLog4jConfiguration()) {
			// the same as Log4j2's default configuration, but on stderr and without its complaint
			configureSimple("", Level.ERROR);
		}
		// Set only after configuring, so a thread that sees true in log() finds Log4j2 already
		// configured.
		configured = true;
	}

	private static boolean hasLog4jConfiguration() {
		// An empty property counts as no configuration file.
		if (!"".equals(System.getProperty("log4j.configurationFile", "")) 
				|| !"".equals(System.getProperty("log4j2.configurationFile", ""))) {
			return true;
		}
		ClassLoader cl = Logger.class.getClassLoader();
		for (String name: new String[] {"log4j2-test.xml", "log4j2-test.properties", "log4j2-test.json", "log4j2-test.yaml",
				"log4j2.xml", "log4j2.properties", "log4j2.json", "log4j2.yaml", "log4j2.yml", "log4j2-test.yml"}) {
			// Classpath resource names; any one present means Log4j2 has a file of its own to
			// read.
			if (cl != null && cl.getResource(name) != null) return true;
		}
		return false;
	}

	private static void configureSimple(String file, Level level) {
		ConfigurationBuilder<BuiltConfiguration> b = ConfigurationBuilderFactory.newConfigurationBuilder();
		b.setConfigurationName("raldemex-simple");
		String pattern = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%t] - <%c> %m%n";
		AppenderComponentBuilder appender;
		if (file == null || file.isEmpty()) {
			appender = b.newAppender("out", "Console").addAttribute("target", ConsoleAppender.Target.SYSTEM_ERR);
		} else {
			appender = b.newAppender("out", "File").addAttribute("fileName", file).addAttribute("append", true);
		}
		appender.add(b.newLayout("PatternLayout").addAttribute("pattern", pattern));
		b.add(appender);
		b.add(b.newRootLogger(level).add(b.newAppenderRef("out")));
		BuiltConfiguration config = b.build();
		// start the context with this configuration, so Log4j2 never looks for its own one;
		// if something already started it, replace its configuration
		LoggerContext ctx = Configurator.initialize(config);
		// A context that had already started keeps its own configuration on initialize; comparing
		// with config detects that case.
		if (ctx == null || ctx.getConfiguration() != config) {
			Configurator.reconfigure(config);
		}
	}

	private ExtendedLogger log() {
		ExtendedLogger l = log;
		if (l == null) {
			// Configuration must come before the first LogManager.getLogger, which would otherwise
			// start Log4j2 with its own configuration search.
			if (!configured) configure();
			l = (ExtendedLogger) LogManager.getLogger(category);
			// Not synchronised: two threads may both do the lookup, and each ends with a logger
			// for the same category.
			log = l;
		}
		return l;
	}

	private void log(Level level, String msg, Throwable t) {
		log().logIfEnabled(FQCN, level, null, msg, t);
	}

	/**
	 * Sets the level of this logger's category, e.g. "OFF", "WARN", "ERROR" or "DEBUG".
	 */
	public void setThreshold(String level) {
		// Forces configuration first; configuring afterwards would replace the whole configuration
		// and drop this level.
		log();
		// An unknown name gives INFO; a null level throws NullPointerException.
		Configurator.setLevel(category, Level.toLevel(level.trim().toUpperCase(), Level.INFO));
	}

	public void trace(String msg) { log(Level.TRACE, msg, null); }
	public void debug(String msg) { log(Level.DEBUG, msg, null); }
	public void debug(String msg, Throwable t) { log(Level.DEBUG, msg, t); }
	public void info(String msg) { log(Level.INFO, msg, null); }
	public void warn(String msg) { log(Level.WARN, msg, null); }
	public void warn(String msg, Throwable t) { log(Level.WARN, msg, t); }
	public void error(String msg) { log(Level.ERROR, msg, null); }
	public void error(String msg, Throwable t) { log(Level.ERROR, msg, t); }
	public void fatal(String msg) { log(Level.FATAL, msg, null); }
	public void fatal(String msg, Throwable t) { log(Level.FATAL, msg, t); }
	public void crit(String msg) { log(CRIT, msg, null); }
	/** Logs a message that is always shown, whatever the level. */
	public void force(String msg) { log(FORCE, msg, null); }

	/**
	 * Logs a warning with the exception's message; the full stack trace is added only when
	 * debug logging is enabled.
	 */
	public void warnWithDebugStackTrace(String msg, Throwable t) {
		withDebugStackTrace(Level.WARN, msg, t);
	}

	/**
	 * Logs an error with the exception's message; the full stack trace is added only when
	 * debug logging is enabled.
	 */
	public void errorWithDebugStackTrace(String msg, Throwable t) {
		withDebugStackTrace(Level.ERROR, msg, t);
	}

	private void withDebugStackTrace(Level level, String msg, Throwable t) {
		// Checked first, so the text is not built when the level is off.
		if (!log().isEnabled(level)) return;
		// msg and the description are joined with no separator, so callers end msg with e.g. ": ".
		String text = msg + ExceptionUtil.getMessageFromException(t);
		// The stack trace goes with the event only when DEBUG is enabled for this category.
		log(level, text, debugEnabled() ? t : null);
	}

	public boolean traceEnabled() { return log().isTraceEnabled(); }
	/**
	 * Same as traceEnabled.
	 */
	public boolean isTraceEnabled() { return traceEnabled(); }
	public boolean debugEnabled() { return log().isDebugEnabled(); }
	public boolean infoEnabled() { return log().isInfoEnabled(); }
	public boolean warnEnabled() { return log().isWarnEnabled(); }
	public boolean errorEnabled() { return log().isErrorEnabled(); }

	@Override
	public String toString() {
		return "Logger<" + category + ">";
	}
}
