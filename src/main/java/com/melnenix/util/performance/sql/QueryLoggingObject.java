/*
 * Holds one captured SQL statement along with its duration and the Verb parsed from its text. When
 * asked for, it also holds a filtered stack trace of the thread that built it. A duration of -1
 * means no timing is present, and the table name is worked out from verb and text on first request
 * and then cached.
 */
package com.melnenix.util.performance.sql;

import com.melnenix.util.performance.etc.StackTraceFilter;

public class QueryLoggingObject {

	static final StackTraceFilter nullFilter = new StackTraceFilter(".*");

	private String queryText = null;
	private Verb verb = null;
	private long duration = -1;
	private String stackTraceString = null;
	private String table = null;

	public QueryLoggingObject(String sql, long duration, boolean includeStackTrace,
	        StackTraceFilter filter) {
		this.queryText = sql;
		this.duration = duration;
		verb = Verb.getVerb(queryText);
		// The trace is taken here in the constructor, so it shows the code that was running when
		// the query was logged. A null filter falls back to nullFilter with the pattern ".*".
		if (includeStackTrace) {
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

			filter = (filter == null ? nullFilter : filter);

			stackTraceString = filter.getFilteredAsString(stackTrace);
		}
	}

	public QueryLoggingObject(String sql, long duration, boolean includeStackTrace) {
		this(sql, duration, includeStackTrace, null);
	}

	// if we do not supply a duration, the object is initialized with one that
	// would not occur. so we will assume it is empty
	public QueryLoggingObject(String sql) {
		this(sql, -1, false, null);
	}

	public boolean containsDurationInformation() {
		return duration != -1;
	}

	public String getSQL() {
		return queryText;
	}

	public long getDuration() {
		return duration;
	}

	public Verb getVerb() {
		return verb;
	}

	/**
	 * Synchronized, so the lazy lookup and the cache write happen once per object. Interning lets
	 * equal table names share one string.
	 */
	public synchronized String getTable() {
		return table = (table == null ? SqlQueryUtil.getTable(getVerb(), getSQL()).intern() : table);
	}

	public String getStackTraceAsString() {
		return stackTraceString;
	}

}
