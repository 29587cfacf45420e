/*
 * Lets a JMX client read and change log4j logger levels and additivity by logger name, where
 * "root" in any case means the root logger. Setters warn about unknown loggers but still apply the
 * change, and the three-argument variants then pass the logger to Log4jConfiguration to persist
 * it.
 */
package com.melnenix.util.aconsole.jmx;

import com.melnenix.util.systemLog.Log4jConfiguration;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Monitoring bean for JMX.
 */
public class Log4jJmxAdaptor implements Log4jJmxAdaptorMBean {

	private static final Logger log = Logger.getLogger(Log4jJmxAdaptor.class);
	
	public static final String INHERIT = "inherit";
	
	public String getAdditivity(String logger) {
		// Unknown loggers give null here, whereas getLevel returns a text message instead.
		return doesLoggerExist(logger) ? 
				Boolean.toString(getLogger(logger).getAdditivity()) : null;						
	}

	/**
	 * Get the level of the specified logger.
	 * Returns String rather than log4j Level to avoid serialization/exception
	 * loading issues in the external monitoring software.
	 */
	public String getLevel(String logger) {
		if (doesLoggerExist(logger)) {
			Level level = getLogger(logger).getLevel();
			// A null level means the logger takes its level from an ancestor, reported as
			// "inherit".
			return level != null ? level.toString() : INHERIT;
		} else {
			return "Logger not found: " + logger;
		}
	}
	
	public void setAdditivity(String logger, boolean additivity) {
		warnIfNotExist(logger);
		// Logger.getLogger creates a missing logger, so the change still takes effect after the
		// warning.
		getLogger(logger).setAdditivity(additivity);
	}
	
	public void setAdditivity(String logger, boolean additivity, boolean persist) {
		setAdditivity(logger, additivity);
		// Persisting runs after the change so Log4jConfiguration receives the updated logger.
		if (persist)
			persist(logger);
	}

	public void setLevel(String logger, String level) {
		warnIfNotExist(logger);
		// Compared in lower case, so "INHERIT" also clears the level.
		boolean isInherit = level.toLowerCase().equals(INHERIT);
		// Can't set level 'inherit' on root
		if (!isRoot(logger) || !isInherit) {
			getLogger(logger).setLevel(isInherit ? null : toLevel(level));			
		}
	}
	
	public void setLevel(String logger, String level, boolean persist) {
		setLevel(logger, level);
		if (persist)
			persist(logger);
	}
	
	public String getName() {
		return "Log4jJmxAdaptor";
	}
	
	private void warnIfNotExist(String logger) {
		if (!doesLoggerExist(logger))
			log.warn("Logger does not exist: " + logger);
	}
	private boolean doesLoggerExist(String logger) {
		// LogManager.exists returns null for loggers not yet created; root always counts as
		// existing.
		return isRoot(logger) ? true : LogManager.exists(logger) != null;
	}
	private void persist(String logger) {
		Logger l = getLogger(logger);
		Log4jConfiguration.getInstance().persist(l);
	}
	
	private Logger getLogger(String logger) {
		return isRoot(logger) ? Logger.getRootLogger() : Logger.getLogger(logger);
	}
	
	private boolean isRoot(String logger) {
		return logger.toLowerCase().equals("root");
	}

	private Level toLevel(String level) {
		Level l = null;
    	if (level != null) {
    		l = Level.toLevel(level);
    		// Level.toLevel falls back to a default for unknown names, so its result is kept only
    		// when its name equals the input; otherwise INFO is used, e.g. "warn" gives WARN but
    		// "verbose" gives INFO.
    		l = level.equalsIgnoreCase(l.toString()) ? l : Level.INFO;
    	}
		return l;
	}
}
