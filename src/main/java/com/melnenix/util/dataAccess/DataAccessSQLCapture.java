/*
 * A single log4j appender that records executed SQL in memory for later viewing and tallies
 * statements in an `SqlOdometer`. Statements arrive by one of two routes, chosen by the provider
 * mode. In EclipseLink mode they come through `traceSql`. In driver mode, the default, they come
 * through `append`, which sends native metadata, P6Spy queries and log4jdbc text to separate
 * parsers. Each route checks `willLog` (a running capture exists and the optional whole-text regex
 * matches), builds display text, may flag a stack trace, and passes a `QueryLoggingObject` to the
 * size-capped `addToCapture`. `startSQLCapture` and `stopSQLCapture` rotate a two-slot array
 * holding the running capture and the last completed one.
 */
package com.melnenix.util.dataAccess;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.performance.etc.StackTraceFilter;
import com.melnenix.util.performance.sql.QueryLoggingObject;
import com.melnenix.util.performance.sql.SqlOdometer;
import com.melnenix.util.sqlcap.logging.ExecutedStatementMetadata;
import com.melnenix.util.systemLog.sql.P6SpySqlCaptureLogger;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class DataAccessSQLCapture extends AppenderSkeleton {
    private static final Logger log = Logger.getLogger(DataAccessSQLCapture.class);

    private static final String DATA_ACCESS_SQL_SIZE_WARNING = 
            "data.access.sql.size.warning";
    /**
     * Statements longer than this many characters log a warning with a fresh stack trace; default
     * 10000.
     */
    private final int SQL_LENGTH_WARNING = 
        AdminConfig.getInstance().getIntParameter(
                DATA_ACCESS_SQL_SIZE_WARNING , 10000);

    private static final String DATA_ACCESS_SQL_TRACE_FILTER = 
        "data.access.sql.trace.filter";
    private static String DEFAULT_FILTER = ".*(avinamart|melnenix|dicarta|zeborg).*";
    /**
     * Read once when the class loads. A non-empty value becomes the default `StackTraceFilter`
     * built in the constructor, and null or empty means no default filter.
     */
    private static final String STACKTRACE_FILTER_REGEXP = 
            AdminConfig.getInstance().getStringParameter(
                DATA_ACCESS_SQL_TRACE_FILTER, DEFAULT_FILTER);
    
    
    private static final String DATA_ACCESS_SQL_TIMINGS = 
            "data.access.sql.trace.timings";
    /**
     * Used only by the log4jdbc path: when true, the duration is parsed from the message's
     * trailing braces, otherwise it stays -1.
     */
    public boolean getTimings = 
            AdminConfig.getInstance().getBooleanParameter(
                    DATA_ACCESS_SQL_TIMINGS, true);
    
    private static final String DATA_ACCESS_SQL_CONVERT_PARAMETERIZED =
            "data.access.sql.trace.convert.parameterized.sql";
    /**
     * Read through `willShowParameterizedSql`. Inside `traceSql` a parameter of the same name
     * shadows this field, so that method must go through the getter.
     */
    public boolean convertParameterizedSQL = 
            AdminConfig.getInstance().getBooleanParameter(
                    DATA_ACCESS_SQL_CONVERT_PARAMETERIZED, false);
    
    private static final String DATA_ACCESS_SQL_ENABLE_FORMAT = 
            "data.access.sql.enable.format";
    /**
     * Static and shared by all callers of `formatSQL(String, int)`; when false, text is returned
     * without inserted line breaks.
     */
    public static boolean formatSQLEnabled = 
            AdminConfig.getInstance().getBooleanParameter(
                    DATA_ACCESS_SQL_ENABLE_FORMAT, false);

    private static final String DATA_ACCESS_SQL_MAX_QUERY_DURATION = 
        "data.access.sql.max.query.duration";
    /**
     * Threshold in milliseconds. A duration equal to or above it is logged as an error, and
     * `setSqlDurationThresh` can change it at runtime.
     */
    private long maxQueryDuration = 
        AdminConfig.getInstance().getLongParameter(DATA_ACCESS_SQL_MAX_QUERY_DURATION, 10000L);
    

    private static final String MAX_QUERIES = "data.access.sql.max.queries";
    /**
     * Upper bound on how many statements the running capture holds; further ones are dropped.
     */
    private final int maxQueries =
        AdminConfig.getInstance().getIntParameter(MAX_QUERIES, 10000);

    private static final String P6SPY_LOGGER_NAME = "p6spy";
    private static final String NATIVE_ACONSOLE_CAPTURE_LOGGER_NAME = 
        "data.access.sql.native.logger.name";
    private final String nativeSqlLoggerName = 
        AdminConfig.getInstance().getStringParameter(
                NATIVE_ACONSOLE_CAPTURE_LOGGER_NAME, "SC.sql");

    
    /**
     * When true, the native, log4jdbc and P6Spy paths capture only statements at or over the
     * duration threshold. `traceSql` does not consult it.
     */
    private boolean filterOnThresh = false;

    /**
     * Break point passed to every `formatSQL` call.
     */
    private static final int MAX_SQL_STRING_LENGTH = 120;

    /**
     * Null when the configured regex is empty.
     */
    public final StackTraceFilter defaultFilter;
    /**
     * Handed to each new `QueryLoggingObject`, so changing it affects only statements captured
     * afterwards.
     */
    private StackTraceFilter currentFilter;
    /**
     * When set, a statement is captured only if the whole text matches (`matches()`, not
     * `find()`).
     */
    private Pattern sqlFilter = null;
    /**
     * Searched with `find()`; a hit anywhere in the SQL sets the stack-trace flag on that capture
     * entry.
     */
    private Pattern _sqlStackTraceMatchPattern = null;

    /**
     * Must stay below `STACKTRACE_FILTER_REGEXP`: static fields initialize in textual order, so
     * the constructor sees that value already set.
     */
    private static final DataAccessSQLCapture sqlCap = new DataAccessSQLCapture();

    private DataAccessSQLCapture() {
        super();
        // Instance field initializers have already run here, so `AdminConfig` values such as
        // `maxQueries` are available.
        currentFilter = defaultFilter = 
            (STACKTRACE_FILTER_REGEXP != null && STACKTRACE_FILTER_REGEXP
            .length() > 0) ? new StackTraceFilter(STACKTRACE_FILTER_REGEXP,
                StackTraceFilter.FilterOption.Class) : null;
    }

    public static DataAccessSQLCapture getInstance() {
        return sqlCap;
    }
    
    /**
     * Fed by `traceSql`, `nativeAppend` and `p6spyAppend` before `willLog` is checked, so it
     * counts statements even when no capture is running; `log4jdbcAppend` does not add to it.
     */
    private final SqlOdometer odometer = new SqlOdometer();

    public SqlOdometer getOdometer() {
        return odometer;
    }

    public void setSqlStackTraceMatchString(String sqlStringMatch) {
        // A blank or uncompilable regex clears the pattern, which turns stack-trace flagging off
        // rather than throwing to the caller.
        if (sqlStringMatch == null || sqlStringMatch.length() <= 0) {
            _sqlStackTraceMatchPattern = null;
        } else {
            try {
                _sqlStackTraceMatchPattern = Pattern.compile(sqlStringMatch);
            } catch (PatternSyntaxException e) {
                // protect against bad input
                _sqlStackTraceMatchPattern = null;
            }
        }
    }

    
    public String getSqlStackTraceMatchString() {
        return (_sqlStackTraceMatchPattern == null) ? null : _sqlStackTraceMatchPattern
            .pattern();
    }

    public void setStackTraceFilter(StackTraceFilter filter) {
        synchronized (this) {
            // Takes the same monitor as `addToCapture`.
            currentFilter = filter;
        }
    }
    
    public String getStackFilterString() {
        return currentFilter == null ? null : currentFilter.getFilterString();
    }

    public void restoreDefaultFilter() {
        currentFilter = defaultFilter;
    }
    
    /**
     * With no filter, QueryLoggingObject's match-everything filter applies, which is inclusive.
     */
    public boolean isFilterInclusive() {
        return currentFilter == null || currentFilter.isFilterInclusive();
    }
    
    public void startSQLCapture() {
        // Whatever was running, possibly null, becomes the completed capture. Calling this when
        // nothing runs therefore sets the completed slot to null before starting an empty
        // `Vector`.
        setSQLCapture(COMPLETED_CAPTURE, getSQLCapture(RUNNING_CAPTURE));
        setSQLCapture(RUNNING_CAPTURE, new Vector<QueryLoggingObject>());
    }

    public void stopSQLCapture() {
        // Calling stop a second time copies the now-null running slot over the completed one,
        // losing the last capture.
        setSQLCapture(COMPLETED_CAPTURE, getSQLCapture(RUNNING_CAPTURE));
        setSQLCapture(RUNNING_CAPTURE, null);
    }

    public boolean isCaptureEnabled() {
        return getSQLCapture(RUNNING_CAPTURE) != null;
    }

    /**
     * Returns the last completed capture, or null while a capture is running.
     */
    public Collection<QueryLoggingObject> getCapture() {
        if(isCaptureEnabled()) {
            return null;
        }
        return getSQLCapture(COMPLETED_CAPTURE);
    }

    // the two possible available providers:
    public static final int ECLIPSELINK_PROVIDER = 0;

    public static final int DRIVER_PROVIDER = 1;

    // by default we start up in driver logging mode
    private int currentProvider = DRIVER_PROVIDER;

    // slot 0 holds the running capture, slot 1 the last completed one
    private static final int RUNNING_CAPTURE = 0;
    private static final int COMPLETED_CAPTURE = 1;
    /**
     * Built as a raw `List` array because Java cannot create generic arrays. `setSQLCapture` and
     * `getSQLCapture` accept any index, and only 0 and 1 exist.
     */
    private final Collection<QueryLoggingObject>[] _SQLCapture =
        new List[2];

    public void setSQLCapture(int i, Collection<QueryLoggingObject> c) {
        _SQLCapture[i] = c;
    }

    public Collection<QueryLoggingObject> getSQLCapture(int i) {
        return _SQLCapture[i];
    }

    public boolean isTraceEnabled() {
        // Same test as `isCaptureEnabled`; `willLog` relies on it.
        return _SQLCapture[RUNNING_CAPTURE] != null;
    }

    public boolean requiresLayout() {
        // False because the message objects are read directly from each event; no layout is
        // applied.
        return false;
    }

    public void traceSql(String sqlText) {
        // Passing true leaves the display choice to the field, through `willShowParameterizedSql`.
        traceSql(sqlText, true);
    }

    public void traceSql(String sqlText, boolean convertParameterizedSQL) {
        // This entry point serves only EclipseLink mode; in driver mode statements arrive through
        // `append` instead. `sqlText` must be non-null for the length check below.
        if (isDriverLevelLogging()) {
            return;
        }

        if (sqlText.length() > SQL_LENGTH_WARNING) {
            log.warn("SQL statement is too long - " + sqlText, new Exception());
        }
        
        // the duration is unknown at this point
        odometer.add(sqlText, -1L);
        
        if (willLog(sqlText)) {
    
            StringBuilder modSql = new StringBuilder();
     
            
            // Both branches catch conversion failures, so capture never fails the logged query.
            if (convertParameterizedSQL && willShowParameterizedSql()) {
                // When parameterized SQL is shown, the inlined version comes first and the
                // original text follows under a heading.
                try {
                    // Note that this can throw a RuntimeException of some kind.
                    String convSql = formatSQL(new ParameterizedSQLConverter(sqlText).getSQLString(), MAX_SQL_STRING_LENGTH);
                    modSql
                        .append(convSql)
                        .append("\n\nParameterized SQL:\n\n")
                        .append(formatSQL(sqlText, MAX_SQL_STRING_LENGTH));
                } catch (RuntimeException e) {
                    modSql.append("Error while converting parameterized SQL:\n\n").append(sqlText);
                }
            } else {
                try {
                    // Even when parameterized SQL is not shown, the converted text is used, so
                    // bind values are inlined.
                    modSql.append(formatSQL(new ParameterizedSQLConverter(sqlText).getSQLString(), MAX_SQL_STRING_LENGTH));
                } catch (RuntimeException e) {
                    modSql.append("Error while converting parameterized SQL:\n\n").append(sqlText);
                }
            }
            
            boolean includeStackTrace = false;
            if ( _sqlStackTraceMatchPattern != null) {
                Matcher stackMatcher = _sqlStackTraceMatchPattern.matcher(sqlText);
                includeStackTrace = stackMatcher.find();
            }
    
            // -1 marks the duration as unknown; `captureTimed` and `filterOnThresh` are bypassed
            // here.
            addToCapture(new QueryLoggingObject(modSql.toString().trim(), -1L, includeStackTrace, currentFilter));
            }

    }

    /**
     * Accepts events only in driver-level mode; events from the native logger name go to
     * nativeAppend, P6Spy's queries to p6spyAppend and all others are read as log4jdbc output.
     */
    public void append(LoggingEvent event) {
        // In EclipseLink mode every event is ignored, so the same appender can stay attached in
        // both modes.
        if (!isDriverLevelLogging()) {
            return;
        }

        if (nativeSqlLoggerName.equals(event.getLoggerName())) {
            nativeAppend(event);
        } else if (P6SPY_LOGGER_NAME.equals(event.getLoggerName())
                && event.getMessage() instanceof P6SpySqlCaptureLogger.CapturedQuery) {
            p6spyAppend((P6SpySqlCaptureLogger.CapturedQuery) event.getMessage());
        } else {
            log4jdbcAppend(event);
        }
    }

    /**
     * Replaces each `?` from left to right with the next value in single quotes. For `"a=? and
     * b=?"` with `["1"]`, the loop emits `"a='1'"`, stops when the values run out, and appends the
     * rest, giving `"a='1' and b=?"`. Values beyond the last `?` are ignored.
     */
    private String toSql(String statement, String[] params) {
        
        StringBuilder sb = new StringBuilder();
        int stmtStartPtr = 0;
        int stmtEndPtr = statement.indexOf('?');
        for (String s : params) {
            if (stmtEndPtr == -1) {
                break;
            }
            sb.append(statement.substring(stmtStartPtr, stmtEndPtr));
            sb.append("'").append(s).append("'");
            
            stmtStartPtr = stmtEndPtr + 1;
            stmtEndPtr = statement.indexOf('?', stmtStartPtr);
        }

        // append remaining part of statement after last parameter
        if (statement.length() > stmtStartPtr) {
            sb.append(statement.substring(stmtStartPtr));
        }
        
        return sb.toString();
    }
        
    
    /**
     * Turns each non-empty single-quoted literal into `?`, so statements differing only in
     * literals share an odometer key. For example, `"name='bob'"` becomes `"name=?"`; an empty
     * `''` is left as is.
     */
    private final Pattern parameterizer = Pattern.compile("'[^']+'");
    private void nativeAppend(LoggingEvent event) {
        
        try{
            // A message of another type throws `ClassCastException` here, which the catch below
            // turns into an error log.
            ExecutedStatementMetadata msg = ((ExecutedStatementMetadata)event.getMessage());
            String sqlText = msg.getStatement();
            long duration = msg.getDuration();
            boolean isBatch = msg.isBatch();
            
            // an executeBatch with no addBatch ran no statement
            if (isBatch && msg.getSqls().isEmpty()) {
                // Returns before the odometer, so an empty batch is not counted.
                return;
            }
            
            // A null statement marks a batch of separate SQL strings, whose display text is a
            // `[BATCH]` header plus one line per string.
            boolean isPureBatch = (sqlText == null);
            if (isPureBatch) {
                List<String> sqls = msg.getSqls();
                StringBuilder sb = new StringBuilder();
                sb.append("[BATCH]\n");
                for (String sql : sqls) {
                    sb.append(sql).append('\n');
                }
                
                sqlText = sb.toString();
            }
            
            // Log the parameterized version of the query in the odometer.
            if (isPureBatch) {
                // Keys a pure batch by its first statement.
                String odometerSql = "[BATCH] " + msg.getSqls().get(0) + " ...";
                // For example, `"[BATCH] insert into t values('a') ..."` is recorded as `"[BATCH]
                // insert into t values(?) ..."`.
                odometerSql = parameterizer.matcher(odometerSql).replaceAll("?");
                odometer.add(odometerSql,
                             msg.getDuration());
            } else if (isBatch) {
                // A batch of one prepared statement keeps its statement text as the key, without
                // literal replacement.
                odometer.add(sqlText,
                             msg.getDuration());
            } else {
                odometer.add(parameterizer.matcher(sqlText).replaceAll("?"),
                             msg.getDuration());
            }

            // Check for long-running queries
            boolean durationOk = checkQueryDuration(sqlText, duration);
   
            if (sqlText.length() > SQL_LENGTH_WARNING && !isBatch) {
                log.warn("SQL statement is too long - " + sqlText, new Exception());
            }
            
            if(durationOk && filterOnThresh) {
                // Fast statements stop here under `filterOnThresh`, after they have already been
                // counted in the odometer.
                return;
            }
             
            StringBuilder modSql = null;
            // Resets to the raw statement, so a pure batch, whose statement is null, takes the
            // else branch and rebuilds its text from `getSqls`.
            sqlText = msg.getStatement();
            if (sqlText != null) {
                if (willLog(sqlText)) {
                    modSql = new StringBuilder();             
                    List<String[]> params = msg.getParameters();          
                    List<String> sqls = msg.getSqls();
                
                    if (isBatch) {
                        // A prepared batch shows the statement once plus one `bind=>` line per
                        // parameter set; otherwise each SQL string of the batch is listed.
                        if(willShowParameterizedSql()) {
                            modSql.append(sqlText);
                            modSql.append("\n\n");
                            for(String[] pSet : params) {
                                modSql.append("bind=>").append(Arrays.toString(pSet)).append("\n\n");
                            }
                        }
                        else {
                            for( String sql : sqls ) {
                                modSql.append(sql).append("\n");
                            }
                        }
                    } else {
                        if( params != null )  {
                            if(willShowParameterizedSql()) {
                                modSql.append(sqlText);
                                modSql.append("\n\n");
                                for(String[] pSet : params) {
                                    modSql.append("bind=>").append(Arrays.toString(pSet)).append("\n\n");
                                }
                            }
                            else {
                                // Each parameter set yields its own inlined statement via `toSql`.
                                for( String[] pSet : params ) {
                                    modSql.append(toSql(sqlText, pSet)).append("\n\n");
                                }
                            }
                        }
                        else {
                            modSql.append(sqlText);
                        }
                    }
                }
            } else {
                List<String> statements = msg.getSqls();
                // For a pure batch, the SQL filter is tested only against the first statement.
                if (statements.size() > 0 && willLog(statements.get(0))) {
                    modSql = new StringBuilder();
                    for ( String sql : statements ) {
                        modSql.append(sql).append("\n\n");
                    }
                }
            }
           
            if(modSql != null) {
                String toLog = formatSQL(modSql.toString(), MAX_SQL_STRING_LENGTH).trim();
                
                boolean includeStackTrace = false;
                if ( _sqlStackTraceMatchPattern != null) {
                    // pure batches have no single statement, so match the batch text
                    Matcher stackMatcher = _sqlStackTraceMatchPattern.matcher(sqlText != null ? sqlText : toLog);
                    includeStackTrace = stackMatcher.find();
                }
                addToCapture(new QueryLoggingObject(toLog, duration, includeStackTrace, currentFilter));   
            }
            return;
        } catch (Exception e) {
            // A non-metadata message logs an error and drops the event. Any other failure is
            // rethrown as an `Error`, which escapes `append`.
            if(!(event.getMessage() instanceof ExecutedStatementMetadata)) {
                log.error("Must use a Logger that logs messages of type " + ExecutedStatementMetadata.class);
            }
             else {
                 throw new Error(e);
             }
        }
       
     
    }
    
    /**
     * Captures the first run of digits in the text.
     */
    private static final Pattern integerPattern = Pattern.compile(".*?(\\d+).*");

    private void log4jdbcAppend(LoggingEvent event) {
        String msg = event.getMessage().toString();
        
        // The SQL is taken as everything before the last `{`. If `{` is missing or at index 0, the
        // whole message is kept and a warning is logged.
        int endOfText = msg.lastIndexOf('{');
        String sqlText = msg; // default
        if (endOfText > 0) {
            sqlText = msg.substring(0, endOfText);
        } else { // unexpected message
            log.warn("Unexpected SQL message: " + sqlText);
        }
        
        if (sqlText.startsWith("{WARNING: Statement used to run SQL} ")) {
            // Drops the warning prefix up to its first `}` so only the SQL remains.
            sqlText = sqlText.substring(sqlText.indexOf('}') + 1).trim();
        }
        
        sqlText = sqlText.trim();
        
        // Batch messages skip the length warning.
        boolean isBatch = sqlText.startsWith("batching");

        if (!isBatch && sqlText.length() > SQL_LENGTH_WARNING) {
            log.warn("SQL statement is too long - " + sqlText, new Exception());
        }
        
        if (willLog(sqlText)) {
            int duration = -1;
            if (getTimings) {

                // For a message ending `"select 1 {executed in 12 msec}"`, the text from `{` up to
                // `}` yields `"12"` as group 1, so the duration is 12. Without a matching brace
                // pair, the duration stays -1.
                int timingStart = msg.lastIndexOf('{');
                int timingEnd = msg.lastIndexOf('}');
                
                Matcher m = timingStart >= 0 && timingEnd > timingStart
                        ? integerPattern.matcher(msg.substring(timingStart, timingEnd)) : null;
                if (m != null && m.matches()) {
                    duration = Integer.parseInt(m.group(1));
                } else {
                    log.warn("Could not determine timing for message: " + msg);
                    duration = -1;
                }
            }
            
            captureTimed(sqlText, duration);
        }
    }

    /**
     * P6Spy gives the SQL with its values, the prepared statement and the duration. The odometer
     * counts the prepared statement, or the SQL with its literals as ? when there is none.
     */
    private void p6spyAppend(P6SpySqlCaptureLogger.CapturedQuery query) {
        String sqlText = query.sql.trim();
        odometer.add(query.preparedStatement.length() > 0 ? query.preparedStatement
                : parameterizer.matcher(sqlText).replaceAll("?"), query.duration);

        // The length check uses the SQL with its values filled in, not the prepared statement.
        if (sqlText.length() > SQL_LENGTH_WARNING) {
            log.warn("SQL statement is too long - " + sqlText, new Exception());
        }

        if (willLog(sqlText)) {
            captureTimed(sqlText, query.duration);
        }
    }

    /**
     * Captures a timed statement unless it is within the duration threshold and only slow ones
     * are captured.
     */
    private void captureTimed(String sqlText, long duration) {
        // Shared by the log4jdbc and P6Spy paths. The threshold check runs before the
        // `filterOnThresh` exit so slow statements are logged either way.
        boolean durationOk = checkQueryDuration(sqlText, duration);

        if(durationOk && filterOnThresh) {
            return;
        }

        boolean includeStackTrace = false;
        if ( _sqlStackTraceMatchPattern != null) {
            Matcher stackMatcher = _sqlStackTraceMatchPattern.matcher(sqlText);
            includeStackTrace = stackMatcher.find();
        }

        addToCapture(new QueryLoggingObject(sqlText, duration, includeStackTrace, currentFilter));
    }

    private boolean checkQueryDuration(String sql, long duration) {
        // Equality counts as exceeding: with the default 10000, a 10000 ms query is logged and
        // returns false. A -1 (unknown) duration never exceeds, because the threshold cannot be
        // set below 0.
        if (duration >= maxQueryDuration) {
            log.error("Query took " + duration + "ms which exceeds the threshold of " + maxQueryDuration + "ms:\n" + sql , new Throwable());
            return false;
        }
        return true;
    }

    public void close() {
    }

    /**
     * Inserts a newline before the first space at or after each break point. With break point 120
     * and a space at 125, the newline goes in at 125 and the next search starts at 247, which
     * steps past the inserted character. The loop ends once no later space exists or the position
     * passes the end.
     */
    private static String formatSQL(StringBuilder sb, int breakPoint) {
        int next = breakPoint;
        while ( next > 0 && next < sb.length() ) {
            next = sb.indexOf(" ", next);
            if ( next > 0 ) {
                sb.insert(next, '\n');
                next = next + breakPoint + 2;
            }
        }
        return sb.toString();
    }

    private static String formatSQL(String s, int breakPoint) {  
        if(formatSQLEnabled) {
            StringBuilder sb = new StringBuilder(s.length());
            return formatSQL(sb.append(s), breakPoint);
        }
        return s;
    }

    /**
     * Synchronized so the size check and the add are one step, keeping the cap exact under
     * concurrent loggers; statements beyond getMaxQueries are dropped. Callers reach this only
     * after willLog has seen slot 0 non-null, but another thread may have stopped the capture
     * since; the statement is then dropped.
     */
    private synchronized void addToCapture(QueryLoggingObject sql) {
        Collection<QueryLoggingObject> capture = _SQLCapture[RUNNING_CAPTURE];
        if (capture != null && capture.size() < getMaxQueries()) {
            capture.add(sql);
        }
    }

    /**
     * Inlines values from a trailing `"bind => [...]"` section into the `?` placeholders of the
     * text before it.
     */
    private static class ParameterizedSQLConverter {
        
        private final String sqlText;
        
        /**
         * When true, quoted string values get an `N` prefix.
         */
        private static final boolean USE_UNICODE = 
                AdminConfig.getInstance().getBooleanParameter(
                        "epass.database.makeSQLStringUnicode", false);
        
        private static final String TOPLINK_PARAMETERIZED_SQL_BIND_STRING =
            "bind =>";
        
        public ParameterizedSQLConverter(String sqlText) {
            this.sqlText = sqlText;
        }
        
        private String getSQLString() {
            // get bind values
            int bindValuePos = sqlText.indexOf(TOPLINK_PARAMETERIZED_SQL_BIND_STRING);
            if (bindValuePos == -1) {
                // no parameters to handle
                return sqlText;
            }
            
            String bindValues = sqlText.substring(bindValuePos);
            String parameterizedSQL = sqlText.substring(0, bindValuePos);
            // Keeps the text between the first `[` and the last `]` after the marker. For `"a=?
            // and b=? bind => [5, abc]"`, `bindValues` is `"5, abc"`, giving the values `"5"` and
            // `" abc"`.
            bindValues = bindValues.substring(bindValues.indexOf('['));
            bindValues = bindValues.substring(1, bindValues.lastIndexOf(']'));
            // EclipseLink 2.7 logs only "[2 parameters bound]" unless eclipselink.logging.parameters
            // is true; there are no values to inline then.
            if (bindValues.matches("\\d+ parameters? bound")) {
                return sqlText;
            }
            String[] valueArr = bindValues.split(",");
            Map<Integer, String> parameterizedValues = new HashMap<Integer, String>();
                   
            // Maps each value's position to its text in order, so the nth `?` receives value n.
            int paramCount = 0;
            for (String value: valueArr) {
                parameterizedValues.put(paramCount, value);
                paramCount++;
            }
            
            StringBuilder modSqlBuilder = new StringBuilder(parameterizedSQL);
            int valuePos = modSqlBuilder.indexOf("?");
           
            paramCount = 0;
            while (valuePos > 0) {
                String value = parameterizedValues.get(paramCount);
                value = value.trim();
                // `null` in any case is inserted bare. Blobs, integers and doubles are left
                // unquoted, an empty string becomes quotes, date-like text gets timestamp syntax,
                // and anything else is quoted.
                if (!"null".equalsIgnoreCase(value)){
                    if (isBlob(value)) {
                        // leave this value as is, this is a representation of a
                        // byte array.
                    } else if (isInteger(value)) {
                        // leave this value as is, do not quote it since it is
                        // an integer.
                    } else if (isDouble(value)) {
                        // leave as is
                    } else if ("".equals(value)) {
                        value = quoteSqlString(value);
                    } else if (isDateAndTime(value)) {
                        value = formatToDateTime(value);
                    } else {
                        value = quoteSqlString(value);
                    }
                }
                // Replaces the single `?` character, then searches again from the start for the
                // next placeholder.
                modSqlBuilder.replace(valuePos, valuePos + 1, value);
                valuePos = modSqlBuilder.indexOf("?");
                paramCount++;
            }
            
            return modSqlBuilder.toString();        
        }
        
        private String quoteSqlString(String value) {
            StringBuilder stringBuilder = new StringBuilder(value.length() + 3);
            if (USE_UNICODE){
                stringBuilder.append('N');
            }
            // For example, `abc` becomes `'abc'`, or `N'abc'` with `USE_UNICODE`.
            stringBuilder.append("'").append(value).append("'");
            return stringBuilder.toString();
        }
        
        private boolean isInteger(String value) {
            try {
                Integer.parseInt(value);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        
        private boolean isDouble(String value) {
            try {
                Double.parseDouble(value);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        
        private boolean isDateAndTime(String value) {
            try {
                // Succeeds whenever the value is accepted as a `SimpleDateFormat` pattern string.
                // A letter that is not a pattern letter makes the constructor throw, and the value
                // falls through to quoting.
                new SimpleDateFormat(value, Locale.getDefault());
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
        
        private boolean isBlob(String value) {
            return value.startsWith("[B@");
        }
        
        private String formatToDateTime(String value) {
            // Uses the JDBC timestamp escape syntax.
            return "{ts '" + value + "'}";
        }
    }
    
    public void setSqlFilter(Pattern filter) {
        this.sqlFilter = filter;
    }

    public void setSqlFilter(String regex) {
        // A blank regex clears the filter. `DOTALL` lets `.` span the newlines of multi-line SQL.
        // An invalid regex throws `PatternSyntaxException` to the caller.
        this.sqlFilter = regex == null || "".equals(regex.trim()) ? null : Pattern.compile(regex, Pattern.DOTALL);
    }
    
    public Pattern getSqlFilter() {
        return sqlFilter;
    }

    private boolean willLog(String sql) {
        // A running capture must exist; with a filter set, the entire SQL text must match it.
        return this.isTraceEnabled() 
           && (this.sqlFilter == null || this.sqlFilter.matcher(sql).matches());
    }

    public void showParameterizedSql(boolean show) {
        this.convertParameterizedSQL = show;
    }

    public boolean willShowParameterizedSql() {
        return this.convertParameterizedSQL;
    }

    public void setSqlDurationThresh(long thresh) {
        // Negative values are ignored, leaving the previous threshold.
        if(thresh >= 0) {
            this.maxQueryDuration = thresh;
        }
    }
    
    public long getSqlDurationThresh() {
        return this.maxQueryDuration;
    }

    public void setFilterOnThresh(boolean b) {
        this.filterOnThresh = b;
    }

    public boolean getFilterOnThresh() {
        return this.filterOnThresh;
    }

    public boolean isDriverLevelLogging() {
        return currentProvider == DRIVER_PROVIDER;
    }

    public void setProvider(int provider) {
        // Other values are ignored. Switching to EclipseLink mode makes `append` drop events and
        // lets `traceSql` record.
        if (provider == DRIVER_PROVIDER || provider == ECLIPSELINK_PROVIDER) {
            this.currentProvider = provider;
        }
    }

    public int getMaxQueries() {
        return this.maxQueries;
    }
}
