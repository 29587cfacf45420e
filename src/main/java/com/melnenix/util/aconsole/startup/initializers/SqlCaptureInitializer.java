/*
 * Hooks SQL capture into log4j at startup, based on configuration flags read when the object is
 * built. When native capture is on, `init` sets up a dedicated logger whose events go to the
 * shared `DataAccessSQLCapture` appender. When log4jdbc is on, `init` hands its setup to a helper
 * initializer. The log4jdbc flag is then overwritten with whether that helper reports it
 * configured anything.
 */
package com.melnenix.util.aconsole.startup.initializers;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.dataAccess.DataAccessSQLCapture;

import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SqlCaptureInitializer implements Initializer {

    private static final String NATIVE_ACONSOLE_CAPTURE_LOGGER_NAME = 
            "data.access.sql.native.logger.name";
    /**
     * Same key and default as `DataAccessSQLCapture`'s own logger-name field. The appender routes
     * an event to its native handler only when the event's logger name equals its copy, so the two
     * values must agree.
     */
    private final String nativeSqlLoggerName = 
        AdminConfig.getInstance().getStringParameter(
                NATIVE_ACONSOLE_CAPTURE_LOGGER_NAME, "SC.sql");
    
    private static final String SQL_CAPTURE_P6SPY_ENABLED = "sql.capture.p6spy.enabled";
    private final boolean p6SpyEnabled =
        AdminConfig.getInstance().getBooleanParameter(
                SQL_CAPTURE_P6SPY_ENABLED, false);

    private static final String SQL_CAPTURE_LOG4JDBC_ENABLED = 
            "sql.capture.log4jdbc.enabled";
    /**
     * Not final, because `init` replaces it with the helper's result.
     */
    private boolean log4jdbcEnabled = 
        AdminConfig.getInstance().getBooleanParameter(
                SQL_CAPTURE_LOG4JDBC_ENABLED, false);

    private static final String SQL_CAPTURE_NATIVE_ENABLED = 
            "sql.capture.native.enabled";
    private final boolean nativeCaptureEnabled = 
        AdminConfig.getInstance().getBooleanParameter(
                SQL_CAPTURE_NATIVE_ENABLED, true);

    @Override
    public void init(Map<String, String> params) {
        
        // An unmodifiable view, so the helper initializer cannot change the caller's map.
        params = Collections.unmodifiableMap(params);
        Logger log = Logger.getLogger(SqlCaptureInitializer.class);

        Logger nativeLogger = null;
        if (nativeCaptureEnabled) {
            nativeLogger = Logger.getLogger(nativeSqlLoggerName);
            // With additivity off, native SQL events reach only the appender added below and not
            // the appenders of ancestor loggers. The INFO level drops anything logged below INFO.
            nativeLogger.setAdditivity(false);
            nativeLogger.setLevel(Level.INFO);
            // The singleton appender handles these events only in driver-level mode; in
            // EclipseLink mode its append returns at once.
            nativeLogger.addAppender(DataAccessSQLCapture.getInstance());
            log.info("Native SQL Capture Enabled");
        }

        if (log4jdbcEnabled) {
            Log4JdbcSqlCaptureInitializer log4jdbcInit =
                new Log4JdbcSqlCaptureInitializer();

            log4jdbcInit.init(params);
            // A true flag that the helper could not act on ends up false, so the warning branch
            // runs.
            log4jdbcEnabled = log4jdbcInit.didConfigure();
            if (log4jdbcEnabled) {
                log.info("Configured log4jdbc for SQL logging");
            } else {
                log.warn("log4jdbc not configured for SQL logging.");
            }
        }

    }
    
}
