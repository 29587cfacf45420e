/*
 * Sends SQL execution records to one log4j logger whose name comes from the admin configuration.
 * Completions are logged at INFO and failures at ERROR together with the throwable. Each record is
 * a new ExecutedStatementMetadata, built only when that level is enabled, so no object is
 * allocated while logging is off. The overloads cover a single SQL string, a batch of SQL strings,
 * and a statement with a batch and bind parameters.
 */
package com.melnenix.util.sqlcap.logging;

import com.melnenix.util.aconsole.AdminConfig;

import java.sql.SQLException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ScLogger {

    private static final java.lang.String NATIVE_ACONSOLE_CAPTURE_LOGGER_NAME = "data.access.sql.native.logger.name";

    /**
     * Resolved once when the class initializes; SC.sql is the default passed in for when the
     * parameter is absent.
     */
    private static final java.lang.String nativeSqlLoggerName = AdminConfig.getInstance().
            getStringParameter(NATIVE_ACONSOLE_CAPTURE_LOGGER_NAME, "SC.sql");
    /**
     * All overloads log through this one logger, so raising its level to INFO turns on capture of
     * completed statements.
     */
    private static Logger SQL_LOGGER = Logger.getLogger(nativeSqlLoggerName);

    // SQL capture is disabled by default
    static {
        // Only a logger with no level of its own is turned off, so a level the SqlCapture
        // initializer or the log4j configuration set before the first execute stays.
        if (SQL_LOGGER.getLevel() == null)
            SQL_LOGGER.setLevel(Level.OFF);
    }

    /**
     * With no SQL list set, the record renders as SQL: [sql]  Duration: [n].
     */
    public static void logQueryCompletion(final String sql, final long duration) {
        if (SQL_LOGGER.isInfoEnabled()) {
            final ExecutedStatementMetadata metadata = new ExecutedStatementMetadata();
            metadata.setStatement(sql);
            metadata.setDuration(duration);
            SQL_LOGGER.info(metadata);
        }
    }

    /**
     * Leaves the statement null, so toString prints Statement: [null] followed by each SQL string.
     */
    public static void logQueryCompletion(final java.util.List<String> sqlBatch, final long duration) {
        if (SQL_LOGGER.isInfoEnabled()) {
            final ExecutedStatementMetadata metadata = new ExecutedStatementMetadata();
            metadata.setSqls(sqlBatch);
            metadata.setDuration(duration);
            SQL_LOGGER.info(metadata);
        }
    }

    /**
     * With both statement and SQL list set, toString prints the statement and one bind line per
     * parameter set but omits the SQL list.
     */
    public static void logQueryCompletion(final String statement
            , final java.util.List<String> sqlBatch
            , final java.util.List<String[]> paramsBatch
            , final long duration) {
        if (SQL_LOGGER.isInfoEnabled()) {
            final ExecutedStatementMetadata metadata = new ExecutedStatementMetadata();
            metadata.setStatement(statement);
            metadata.setSqls(sqlBatch);
            metadata.setParameters(paramsBatch);
            metadata.setDuration(duration);
            SQL_LOGGER.info(metadata);
        }
    }

    public static void logSqlException(final String query
            , final Throwable t
            , final long duration) {
        // Checked against ERROR rather than INFO, so at level WARN or ERROR failures are still
        // recorded while completions are not.
        if (SQL_LOGGER.isEnabledFor(Level.ERROR)) {
            final ExecutedStatementMetadata metadata = new ExecutedStatementMetadata();
            metadata.setStatement(query);
            metadata.setDuration(duration);
            // The throwable goes to log4j as its separate throwable argument rather than being
            // folded into the message text.
            SQL_LOGGER.error(metadata, t);
        }
    }

    public static void logSqlException(final java.util.List<String> sqlBatch
            , final SQLException sqle, final long duration) {
        if (SQL_LOGGER.isEnabledFor(Level.ERROR)) {
            final ExecutedStatementMetadata metadata = new ExecutedStatementMetadata();
            metadata.setSqls(sqlBatch);
            metadata.setDuration(duration);

            SQL_LOGGER.error(metadata, sqle);
        }
    }

    public static void logSqlException(final String statement
            , final java.util.List<String> sqlBatch
            , final java.util.List<String[]> paramBatch
            , final SQLException sqle
            , final long duration) {
        if (SQL_LOGGER.isEnabledFor(Level.ERROR)) {
            final ExecutedStatementMetadata metadata = new ExecutedStatementMetadata();
            metadata.setStatement(statement);
            metadata.setSqls(sqlBatch);
            metadata.setParameters(paramBatch);
            metadata.setDuration(duration);
            SQL_LOGGER.error(metadata, sqle);
        }
    }
}
