/*
 * Counts SQL statements by their text, keeping one SqlEventDuration per distinct statement, which
 * gathers each run's duration through endEvent. add normalises comments first, then either updates
 * the existing entry or creates a new one under a lock on the map. Creating entries, reset and the
 * sorted snapshot all lock that same map. Recording happens only when the
 * data.access.sql.odometer.enabled setting, read once at class load, is true.
 */
package com.melnenix.util.performance.sql;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.performance.eventdurations.SqlEventDuration;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of all distinct SQL statements and counts the number of queries
 * in total as well as the number of times each (distinct) query has been run.
 */
public class SqlOdometer {

	private Map<String, SqlEventDuration> sqls = new ConcurrentHashMap<String, SqlEventDuration>();

	/**
	 * Caps the number of distinct statements. When the map already holds this many entries, a
	 * statement not seen before is not recorded, while statements already known keep counting.
	 */
	private int MAX_SIZE = 10000;
	private long startTime = System.currentTimeMillis();

	/**
	 * Sort codes accepted by getSqlEventDurations(int); any other value falls back to
	 * SORT_BY_QUERY.
	 */
	public static int SORT_BY_QUERY = 0;
	public static int SORT_BY_COUNT = 1;
	public static int SORT_BY_COUNT_REV = 2;
	public static int SORT_BY_TOTAL = 3;
	public static int SORT_BY_TOTAL_REV = 4;

	private static boolean isEnabled = AdminConfig.getInstance().getBooleanParameter(
	        "data.access.sql.odometer.enabled", false);

	private static final String COMMENT_TEXT = "/* COMMENT */";

	/**
	 * A statement already seen is looked up and counted without locking. Only a first sighting
	 * takes the lock.
	 */
	public void add(String sql, long duration) {
		if (isEnabled) {
			sql = stripComments(sql);
			SqlEventDuration eventDuration = sqls.get(sql);

			if (eventDuration != null) {
				eventDuration.endEvent(duration);
			} else {
				if (sqls.size() < MAX_SIZE) {
					// Re-checking under the lock stops two threads from each creating an entry for
					// the same new statement; the later one counts on the entry the first made.
					synchronized (sqls) {
						if (!sqls.containsKey(sql)) {
							eventDuration = new SqlEventDuration(sql);
							eventDuration.endEvent(duration);
							sqls.put(sql, eventDuration);
						} else {
							sqls.get(sql).endEvent(duration);
						}
					}
				}
			}
		}
	}

	public static boolean isEnabled() {
		return isEnabled;
	}

	public void reset() {
		synchronized (sqls) {
			sqls.clear();
			startTime = System.currentTimeMillis();
		}
	}

	public SortedSet<Map.Entry<String, SqlEventDuration>> getSqlEventDurations(int sortby) {

		if (sortby != SORT_BY_QUERY && sortby != SORT_BY_COUNT && sortby != SORT_BY_COUNT_REV
		        && sortby != SORT_BY_TOTAL && sortby != SORT_BY_TOTAL_REV)
			sortby = SORT_BY_QUERY;

		final int sortType = sortby;

		// Orders copies of the entries by key text, by run count from getCounter()._count, or by
		// summed duration from _sum cast to int. The _REV codes negate the difference. For
		// example, counts 5 and 3 give 2, so SORT_BY_COUNT puts the 3-count entry first and
		// SORT_BY_COUNT_REV puts the 5-count one first.
		SortedSet<Map.Entry<String, SqlEventDuration>> out = new TreeSet<Map.Entry<String, SqlEventDuration>>(
		        new Comparator<Map.Entry<String, SqlEventDuration>>() {
			        @Override
			        public int compare(Map.Entry<String, SqlEventDuration> o1,
			                Map.Entry<String, SqlEventDuration> o2) {
				        int res = 0;
				        if (sortType == SORT_BY_QUERY) {
					        res = o1.getKey().compareTo(o2.getKey());
				        } else if (sortType == SORT_BY_COUNT || sortType == SORT_BY_COUNT_REV) {
					        res = o1.getValue().getCounter()._count
					                - o2.getValue().getCounter()._count;
					        res = sortType == SORT_BY_COUNT_REV ? res * -1 : res;
				        } else {
					        res = (int) (o1.getValue().getCounter()._sum - o2.getValue().getCounter()._sum);
					        res = sortType == SORT_BY_TOTAL_REV ? res * -1 : res;
				        }
				        // never report equality so that entries with equal keys are all kept
				        return res == 0 ? 1 : res;
			        }
		        });

		synchronized (sqls) {
			Iterator<Map.Entry<String, SqlEventDuration>> entries = sqls.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, SqlEventDuration> entry = entries.next();
				// Each entry is copied into a DummyEntry holding the same key and value objects,
				// so the snapshot does not hold the map's own entries. Each entry's position is
				// fixed when it is added, even though the shared SqlEventDuration values keep
				// changing as add runs.
				out.add(new DummyEntry<String, SqlEventDuration>(entry.getKey(), entry.getValue()));
			}
			out = Collections.unmodifiableSortedSet(out);
		}

		return out;
	}

	/**
	 * Unlike the sorted form, this returns a live read-only view of the map, so it reflects later
	 * adds and resets.
	 */
	public Set<Map.Entry<String, SqlEventDuration>> getSqlEventDurations() {
		return Collections.unmodifiableSet(sqls.entrySet());
	}

	public long getStartTime() {
		return startTime;
	}

	public int getDistinctCount() {
		return sqls.size();
	}

	private static String stripComments(String sql) {
		String startComment = "/*";
		String endComment = "*/";
		int start = 0;
		StringBuilder builder = null;
		while ((start = builder == null ? sql.indexOf(startComment, start) : builder.indexOf(
		        startComment, start)) != -1) {
			builder = builder == null ? new StringBuilder(sql) : builder;
			int end = builder.indexOf(endComment, start);
			// a comment that is never closed runs to the end of the text
			builder.replace(start, end == -1 ? builder.length() : end + 2, COMMENT_TEXT);
			start = start + COMMENT_TEXT.length();
		}
		return builder == null ? sql : builder.toString();
	}

	/**
	 * A minimal detached Map.Entry; setValue changes only this copy, not the odometer's map.
	 */
	private static class DummyEntry<K, V> implements Map.Entry<K, V> {

		private K k;
		private V v;

		public DummyEntry(K k, V v) {
			this.k = k;
			this.v = v;
		}

		@Override
		public K getKey() {
			return k;
		}

		@Override
		public V getValue() {
			return v;
		}

		@Override
		public V setValue(V value) {
			V old = v;
			v = value;
			return old;
		}
	}
}
