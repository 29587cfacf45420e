package com.melnenix.util.performance.sql;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.performance.etc.StackTraceFilter;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j appender that, while a capture is running, records each SQL statement logged through the
 * SQL timing logger as a QueryLoggingObject with its duration and, optionally, a filtered stack
 * trace.
 */
public class DataAccessSQLCapture extends AppenderSkeleton {

	private static final Logger log = Logger.getLogger(DataAccessSQLCapture.class);

	private static final String DATA_ACCESS_SQL_SIZE_WARNING = "data.access.sql.size.warning";
	private static final int SQL_LENGTH_WARNING = AdminConfig.getInstance().getIntParameter(
	        DATA_ACCESS_SQL_SIZE_WARNING, 10000);

	private static final String DATA_ACCESS_SQL_LOGGER = "data.access.sql.logger";
	public static final String SQL_LOGGER = AdminConfig.getInstance().getStringParameter(
	        DATA_ACCESS_SQL_LOGGER, "jdbc.sqltiming");

	private static final String DATA_ACCESS_SQL_TRACE_FILTER = "data.access.sql.trace.filter";
	private static String DEFAULT_FILTER = ".*(avinamart|melnenix|dicarta|zeborg).*";
	private static final String STACKTRACE_FILTER_REGEXP = AdminConfig.getInstance()
	        .getStringParameter(DATA_ACCESS_SQL_TRACE_FILTER, DEFAULT_FILTER);

	/**
	 * A null or empty filter setting leaves no default filter, and QueryLoggingObject then falls
	 * back to its match-everything filter.
	 */
	public static final StackTraceFilter defaultFilter = (STACKTRACE_FILTER_REGEXP != null && STACKTRACE_FILTER_REGEXP
	        .length() > 0) ? new StackTraceFilter(STACKTRACE_FILTER_REGEXP,
	        StackTraceFilter.FilterOption.Class) : null;

	private static StackTraceFilter currentFilter = null;

	private static Pattern _sqlStackTraceMatchPattern = null;

	/**
	 * A null, empty or uncompilable expression turns stack-trace recording off instead of raising
	 * an error.
	 */
	public static void setSqlStackTraceMatchString(String sqlStringMatch) {
		if (sqlStringMatch != null && sqlStringMatch.length() > 0) {
			try {
				_sqlStackTraceMatchPattern = Pattern.compile(sqlStringMatch);
			} catch (PatternSyntaxException patternSyntaxException) {
				_sqlStackTraceMatchPattern = null;
			}
		} else {
			_sqlStackTraceMatchPattern = null;
		}
	}

	public static String getSqlStackTraceMatchString() {
		return _sqlStackTraceMatchPattern == null ? null : _sqlStackTraceMatchPattern.pattern();
	}

	static {
		currentFilter = defaultFilter;
	}

	public static void setStackTraceFilter(StackTraceFilter filter) {
		synchronized (DataAccessSQLCapture.class) {
			currentFilter = filter;
		}
	}

	public static String getStackFilterString() {
		return currentFilter == null ? null : currentFilter.getFilterString();
	}

	public static void restoreDefaultFilter() {
		currentFilter = defaultFilter;
	}

	/**
	 * With no filter, QueryLoggingObject's match-everything filter applies, which is inclusive.
	 */
	public static boolean isFilterInclusive() {
		return currentFilter == null || currentFilter.isFilterInclusive();
	}

	/**
	 * Slot 0 holds the capture in progress and slot 1 the last finished one. Whatever was running
	 * moves to slot 1 before a new empty list replaces it.
	 */
	public static void startSQLCapture() {
		enableSqlTracing(true);

		// Save any existing capture
		setSQLCapture(1, getSQLCapture(0));

		// Add a new empty vector to hold query statistics
		setSQLCapture(0, new Vector<QueryLoggingObject>());
	}

	public static void stopSQLCapture() {
		enableSqlTracing(false);

		// Save any existing capture
		setSQLCapture(1, getSQLCapture(0));

		// Null out the SQL capture array.
		setSQLCapture(0, null);
	}

	public static boolean isCaptureEnabled() {
		return getSQLCapture(0) != null;
	}

	/**
	 * Returns null while a capture is running. Otherwise it returns the list saved by the last
	 * start or stop, which is null if none ran.
	 */
	public static Collection<QueryLoggingObject> getCapture() {
		if (isCaptureEnabled()) {
			return null;
		}
		return getSQLCapture(1);
	}

	// Stores query logging objects captured
	private static Collection<QueryLoggingObject>[] _SQLCapture = new List[2];

	/**
	 * The index must be 0 (running capture) or 1 (saved capture).
	 */
	public static void setSQLCapture(int index, Collection<QueryLoggingObject> capture) {
		_SQLCapture[index] = capture;
	}

	public static Collection<QueryLoggingObject> getSQLCapture(int index) {
		return _SQLCapture[index];
	}

	public static boolean isTraceEnabled() {
		return _SQLCapture[0] != null;
	}

	public static void enableSqlTracing(boolean enable) {
		Logger sqlLogger = Logger.getLogger(SQL_LOGGER);

		// an additive logger is only ever switched on here, never off
		if (!sqlLogger.getAdditivity() || enable) {
			sqlLogger.setLevel(enable ? Level.INFO : Level.OFF);
		}
	}

	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	public boolean getTimings = true;
	public boolean convertParameterizedSQL = false;

	@Override
	public void append(LoggingEvent event) {
		// For a message like "select 1 {executed in 12 msec}", the text before the last '{' is
		// "select 1 " and the duration is 12. Taking the last brace keeps braces inside the SQL.
		String msg = event.getMessage().toString();
		int endOfText = msg.lastIndexOf('{');
		String sqlText = msg;

		// If there is no brace, or the brace is the first character, the whole message is kept as
		// the SQL text and only a warning is logged.
		if (endOfText > 0)
			// strip off the part after {
			sqlText = msg.substring(0, endOfText);
		else
			log.warn("Unexpected SQL message: " + sqlText);

		// This length check runs for every message, whether or not a capture is running.
		if (sqlText.length() > SQL_LENGTH_WARNING) {
			log.warn("SQL statement is too long - " + sqlText, new Exception());
		}

		if (isTraceEnabled()) {
			// -1 marks a missing duration. QueryLoggingObject reports it as having no duration
			// information.
			int duration = -1;

			if (getTimings) {
				// The duration must sit between the last "in " and the last " m" of the message.
				int timingStart = msg.lastIndexOf("in ");
				timingStart += 3;

				int timingEnd = msg.lastIndexOf(" m");

				// get the SQL timing from the logged message; a message without one keeps -1
				try {
					duration = Integer.parseInt(msg.substring(timingStart, timingEnd));
				} catch (IndexOutOfBoundsException | NumberFormatException e) {
					duration = -1;
				}
			}

			StringBuilder modSql = new StringBuilder();

			// if we want to get the converted SQL string
			if (convertParameterizedSQL)
				try {
					String convSql = new ParameterizedSQLConverter(sqlText).getSQLString();
					modSql.append(convSql).append("\n\nParameterized SQL:\n\n").append(sqlText);
				} catch (RuntimeException e) {
					modSql.append("Error while converting parameterized SQL:\n\n").append(sqlText);
				}
			else
				modSql.append(sqlText);

			modSql.append("\n\n");
			boolean includeStackTrace = false;
			// A stack trace is recorded only when some part of the SQL text matches the configured
			// expression, using find rather than a full match.
			if (_sqlStackTraceMatchPattern != null
			        && _sqlStackTraceMatchPattern.matcher(sqlText).find()) {
				includeStackTrace = true;
			}

			// another thread may have stopped the capture since it was seen running
			Collection<QueryLoggingObject> capture = _SQLCapture[0];
			if (capture != null)
				capture.add(new QueryLoggingObject(modSql.toString(), duration, includeStackTrace,
				        currentFilter));
		}
	}

	/**
	 * Turns TopLink-style "sql bind => [v1, v2]" text into SQL with the bound values written in
	 * place of each '?', for display.
	 */
	private static class ParameterizedSQLConverter {
		private final String sqlText;

		private final static boolean USE_UNICODE = AdminConfig.getInstance().getBooleanParameter(
		        "epass.database.makeSQLStringUnicode", false);

		private static final String TOPLINK_PARAMETERIZED_SQL_BIND_STRING = "bind =>";

		public ParameterizedSQLConverter(String sqlText) {
			this.sqlText = sqlText;
		}

		private String getSQLString() {

			int bindValuePos = sqlText.indexOf(TOPLINK_PARAMETERIZED_SQL_BIND_STRING);

			if (bindValuePos == -1)
				return sqlText;

			String bindValues = sqlText.substring(bindValuePos);
			String parameterizedSQL = sqlText.substring(0, bindValuePos);
			// The values are the text between the first '[' and the last ']' after the bind
			// marker, split on every comma.
			bindValues = bindValues.substring(bindValues.indexOf('['));
			bindValues = bindValues.substring(1, bindValues.lastIndexOf(']'));

			String[] valueArr = bindValues.split(",");

			// we need to put them in a map with the index so we can easily tell
			// which number the parameter was
			Map<Integer, String> parameterizedValues = new HashMap<Integer, String>();

			int paramCount = 0;
			for (String value : valueArr) {
				parameterizedValues.put(paramCount, value);
				paramCount++;
			}

			// get the base of the SQL
			StringBuilder modSqlBuilder = new StringBuilder(parameterizedSQL);

			int valuePos = modSqlBuilder.indexOf("?");

			paramCount = 0;

			// while we still have parameters to replace
			while (valuePos > 0) {
				// replace the parameter with the value that was in the bind
				// list with the question mark
				String value = parameterizedValues.get(paramCount);
				value = value.trim();

				// The order of these tests matters. Integers are tested before doubles, and empty
				// strings are quoted before the date test. Anything that matches nothing is quoted
				// as a string.
				if ("null".equalsIgnoreCase(value)) {
					// do nothing - replace the parameter w/ a null
				} else if (isBlob(value)) {
					// do nothing - we do not want a blob in the SQL
				} else if (isInteger(value)) {
					// do nothing - an int is an int
				} else if (isDouble(value)) {
					// do nothing - a double is a double
				} else if ("".equals(value)) {
					// if empty string we should change it to the DB version of
					// an empty string
					value = quoteSqlString(value);
				} else if (isDateAndTime(value)) {
					value = formatToDateTime(value);
				} else {
					value = quoteSqlString(value);
				}

				// Each pass fills the first remaining '?', so parameters are taken left to right
				// in bind order.
				modSqlBuilder.replace(valuePos, valuePos + 1, value);

				// get the next one
				valuePos = modSqlBuilder.indexOf("?");

				paramCount++;
			}

			return modSqlBuilder.toString();
		}

		/**
		 * For example, abc becomes 'abc', or N'abc' when the Unicode setting is on.
		 */
		private String quoteSqlString(String value) {
			StringBuilder stringBuilder = new StringBuilder(value.length() + 3);
			if (USE_UNICODE) {
				stringBuilder.append('N');
			}

			stringBuilder.append("'").append(value).append("'");
			return stringBuilder.toString();
		}

		private boolean isInteger(String value) {
			try {
				Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return false;
			}

			return true;
		}

		private boolean isDouble(String value) {
			try {
				Double.parseDouble(value);
			} catch (NumberFormatException e) {
				return false;
			}

			return true;
		}

		private boolean isDateAndTime(String value) {
			try {
				// The created format is not used; it only matters whether the
				// value is accepted as a date/time pattern.
				new SimpleDateFormat(value, Locale.getDefault());
			} catch (RuntimeException e) {
				return false;
			}

			return true;
		}

		private boolean isBlob(String value) {
			// "[B@" begins the default toString of a Java byte array, so binary values are left as
			// that text.
			return value.startsWith("[B@");
		}

		private String formatToDateTime(String value) {
			// Wraps the value in the JDBC timestamp escape; for example, x becomes {ts 'x'}.
			return "{ts '" + value + "'}";
		}
	}
}
