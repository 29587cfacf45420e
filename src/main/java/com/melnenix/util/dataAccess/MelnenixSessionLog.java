package com.melnenix.util.dataAccess;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.persistence.internal.localization.LoggingLocalization;
import org.eclipse.persistence.internal.localization.TraceLocalization;
import org.eclipse.persistence.logging.SessionLog;
import org.eclipse.persistence.logging.SessionLogEntry;
import org.eclipse.persistence.platform.server.ServerLog;

/**
 * Custom TopLink session logging implementation for the Melnenix application
 * bridges TopLink with a custom SQL tracing implementation
 * provides a way to tune logging per category.
 */
public class MelnenixSessionLog extends ServerLog {
    /**
     * Per-category loggers are named "eclipselink.<category>", so log4j configuration can tune
     * each EclipseLink category under this root.
     */
    static	private final String        ECLIPSELINK_LOGGER_NAME = "eclipselink";
    static	private final Logger        TOPLINK_LOGGER  = Logger.getLogger (ECLIPSELINK_LOGGER_NAME);
    private DataAccessSQLCapture        sqlCap      = DataAccessSQLCapture.getInstance();

    public MelnenixSessionLog() {
    }

    /**
     * Copies the level and print flags so that swapping this log in keeps the existing session log
     * settings.
     */
    public MelnenixSessionLog (SessionLog originalSessionLog)
    {
        setLevel                 (originalSessionLog.getLevel());
        setShouldPrintConnection (originalSessionLog.shouldPrintConnection());
        setShouldPrintSession    (originalSessionLog.shouldPrintSession());
        setShouldPrintThread     (originalSessionLog.shouldPrintThread());
    }

    @Override
    protected String formatMessage(SessionLogEntry entry)
    {
        return doFormatMessage (entry);
    }

    /*
     * Translates the message if required, otherwise applies the parameters to it.
     */
    private String doFormatMessage (SessionLogEntry entry)
    {
        String message = entry.getMessage();
        final Object[] parameters = entry.getParameters();

        if (entry.shouldTranslate()) {
            // Levels above FINE (CONFIG, INFO, WARNING, SEVERE, OFF) translate through
            // LoggingLocalization; levels ALL to FINE use TraceLocalization.
            if (entry.getLevel() > SessionLog.FINE)
                message = LoggingLocalization.buildMessage (message, parameters);
            else
                message = TraceLocalization.buildMessage (message, parameters);
        } else if (parameters != null && parameters.length > 0 && message.indexOf ("{0") >= 0) {
            // Formats only when there are parameters and a "{0" placeholder, so "Rows {0}" with
            // [5] becomes "Rows 5"; other messages pass through unchanged.
            message = MessageFormat.format (message, parameters);
        }

        return message;
    }

    @Override
    public void log(SessionLogEntry logEntry) {
        doLog (logEntry);
    }

    protected void doLog (SessionLogEntry logEntry)
    {
        /*
         * if logging at driver level, let the driver handle capture.
         */
        if (!sqlCap.isDriverLevelLogging()) {
            if (isSQLEvent (logEntry))
                traceSql (logEntry);
        }

        final String nameSpace = logEntry.getNameSpace();

        // The stack trace is attached only when shouldLogExceptionStackTrace is true.
        if (logEntry.getException() == null)
            getLogger (nameSpace).log( getLog4JLevel(logEntry.getLevel()), formatMessage(logEntry));
        else {
            getLogger (nameSpace).log (getLog4JLevel(logEntry.getLevel()), formatMessage(logEntry),
                                       (shouldLogExceptionStackTrace() ? logEntry.getException() : null));
        }
    }

    // Shared by every thread that logs through the session.
    private final Map<String, Logger> loggerMap = new ConcurrentHashMap<String, Logger>();

    private Logger getLogger (String nameSpace) {
        Logger logger;

        // A null or empty category logs to the root "eclipselink" logger.
        if (nameSpace != null && nameSpace.length() > 0) {
            final String loggerName = ECLIPSELINK_LOGGER_NAME + '.' + nameSpace;
            logger    = loggerMap.get (loggerName);

            if (logger == null) {
                logger = Logger.getLogger (loggerName);
                loggerMap.put (loggerName, logger);
            }
        } else {
            logger = TOPLINK_LOGGER;
        }

        return logger;
    }

    private boolean isSQLEvent(SessionLogEntry logEntry) {
        return "sql".equals (logEntry.getNameSpace());
    }

    protected void traceSql (SessionLogEntry logEntry)
    {
        if (isSQLEvent(logEntry))
        {
            final boolean shouldBindAllParameters = logEntry.getSession().getLogin().getShouldBindAllParameters();
            sqlCap.traceSql (logEntry.getMessage(), shouldBindAllParameters);
        }
    }

    @Override
    public boolean shouldLog (int level, String category)
    {
        // The "sql" category always reports loggable so every SQL event reaches doLog and the
        // capture, whatever its log4j level.
        return "sql".equals (category) || getLogger (category).isEnabledFor (getLog4JLevel (level));
    }

    @Override
    public boolean shouldLog (int level) {
        return TOPLINK_LOGGER.isEnabledFor (getLog4JLevel (level));
    }


    @Override
    public int getLevel (String category) {
        // The reverse lookup returns the first matching index. DEBUG therefore reads back as 2
        // (FINER) even after setting 3 or 4, and a level missing from the table reads back as 0.
        return getEclipseLinkLevel (getLogger (category).getEffectiveLevel());
    }

    @Override
    public void setLevel (final int level, final String category)
    {
       // log category at level
        this.getLogger (category).setLevel (getLog4JLevel (level));
    }

    /**
     * Looks up log4J level based on numeric log level priority
     * TopLink's standard logging supports log4J, but with the non-standard level of ALL.
     * To use standard log4J, that level must first be set to DEBUG.
     */
    static final private Level[] LOG4J_LEVEL=
    {
        Level.ALL,   // Maps to 'ALL'
        Level.TRACE, // Maps to 'FINEST'
        Level.DEBUG, // Maps to 'FINER'
        Level.DEBUG, // Maps to 'FINE'
        Level.DEBUG, // Maps to 'CONFIG'
        Level.INFO,
        Level.WARN,
        Level.ERROR,
        Level.OFF    //  Maps to 'OFF'
    };

    @Override
    protected void basicLog (int level, final String category, final String message) {
        final Level logLevel = this.getLog4JLevel (level);
        getLogger (category).log (logLevel, message);
    }


    /**
     * The index is the EclipseLink level 0 to 8; for example 6 gives WARN. Values outside that
     * range throw ArrayIndexOutOfBoundsException.
     */
    private Level getLog4JLevel (int level) { return LOG4J_LEVEL[level]; }

    private int getEclipseLinkLevel(Level level) {
        for( int i = 0; i < LOG4J_LEVEL.length; ++i)
            if (LOG4J_LEVEL[i] == level) return i;

        return 0;
    }
}
