/*
 * Reads and writes named static fields of log4jdbc's DriverSpy class through reflection, so its
 * SQL logging settings can be changed at run time. Each getter fetches a field by name through
 * getStaticFieldValue and casts the boxed result to Boolean, Long, Integer or String, which is
 * then unboxed into the declared return type. Each setter passes a boxed value to
 * setStaticFieldValue and returns true when the write went through, or false when access was
 * refused. The verb methods map the five Verb constants that have flags onto the matching DumpSql
 * field names.
 */
package com.melnenix.util.performance.sql;

import java.lang.reflect.Field;
import java.util.Vector;

import net.sf.log4jdbc.DriverSpy;

public class Log4JdbcController {

	private static final Class<DriverSpy> spyClass = DriverSpy.class;

	public static String getDebugStackPrefix() {
		return (String) getStaticFieldValue("DebugStackPrefix");
	}

	public static boolean setDebugStackPrefix(String value) {
		return setStaticFieldValue("DebugStackPrefix", value);
	}

	public static boolean getTraceFromApplication() {
		return (Boolean) getStaticFieldValue("TraceFromApplication");
	}

	public static boolean setTraceFromApplication(boolean value) {
		return setStaticFieldValue("TraceFromApplication", value);
	}

	public static long getSqlTimingWarnThresholdMsec() {
		return (Long) getStaticFieldValue("SqlTimingWarnThresholdMsec");
	}

	public static boolean setSqlTimingWarnThresholdMsec(long value) {
		return setStaticFieldValue("SqlTimingWarnThresholdMsec", value);
	}

	public static boolean getSqlTimingWarnThresholdEnabled() {
		return (Boolean) getStaticFieldValue("SqlTimingWarnThresholdEnabled");
	}

	public static boolean setSqlTimingWarnThresholdEnabled(boolean value) {
		return setStaticFieldValue("SqlTimingWarnThresholdEnabled", value);
	}

	public static boolean getSqlTimingErrorThresholdEnabled() {
		return (Boolean) getStaticFieldValue("SqlTimingErrorThresholdEnabled");
	}

	public static boolean setSqlTimingErrorThresholdEnabled(boolean value) {
		return setStaticFieldValue("SqlTimingErrorThresholdEnabled", value);
	}

	public static long getSqlTimingErrorThresholdMsec() {
		return (Long) getStaticFieldValue("SqlTimingErrorThresholdMsec");
	}

	public static boolean setSqlTimingErrorThresholdMsec(long value) {
		return setStaticFieldValue("SqlTimingErrorThresholdMsec", value);
	}

	public static int getDumpSqlMaxLineLength() {
		return (Integer) getStaticFieldValue("DumpSqlMaxLineLength");
	}

	public static boolean setDumpSqlMaxLineLength(int value) {
		return setStaticFieldValue("DumpSqlMaxLineLength", value);
	}

	public static boolean getStatementUsageWarn() {
		return (Boolean) getStaticFieldValue("StatementUsageWarn");
	}

	public static boolean setStatementUsageWarn(boolean value) {
		return setStaticFieldValue("StatementUsageWarn", value);
	}

	public static boolean getDumpSqlAddSemicolon() {
		return (Boolean) getStaticFieldValue("DumpSqlAddSemicolon");
	}

	public static boolean setDumpSqlAddSemicolon(boolean value) {
		return setStaticFieldValue("DumpSqlAddSemicolon", value);
	}

	public static boolean getDumpFullDebugStackTrace() {
		return (Boolean) getStaticFieldValue("DumpFullDebugStackTrace");
	}

	public static boolean setDumpFullDebugStackTrace(boolean value) {
		return setStaticFieldValue("DumpFullDebugStackTrace", value);
	}

	/**
	 * Only SELECT, INSERT, UPDATE, DELETE and CREATE map to a flag field, and any other verb
	 * throws before a field is written. The capitalised name is appended to "DumpSql", so SELECT
	 * writes DumpSqlSelect.
	 */
	public static boolean setSqlDumpEnabled(Verb sqlVerb, boolean enabled) {
		String verb;
		switch (sqlVerb._iVerb) {
		case Verb.SELECT:
			verb = "Select";
			break;
		case Verb.INSERT:
			verb = "Insert";
			break;
		case Verb.UPDATE:
			verb = "Update";
			break;
		case Verb.DELETE:
			verb = "Delete";
			break;
		case Verb.CREATE:
			verb = "Create";
			break;
		default:
			throw new NullPointerException(
			        "Verb must be one of SELECT, INSERT, UPDATE, DELETE, or CREATE.");
		}

		// log4jdbc reads the verb flags only while its filtering is on, which it works out once
		// at load time; a switched verb turns it on so the flag takes effect at once.
		return setStaticFieldValue("DumpSqlFilteringOn", true)
		        && setStaticFieldValue("DumpSql" + verb, enabled);
	}

	/**
	 * Returns those of the five mapped verbs whose DumpSql flag is currently true, in the order
	 * Verb.getVerbs gives them. For example, with only DumpSqlSelect and DumpSqlDelete set, the
	 * result holds SELECT and DELETE.
	 */
	public static Verb[] getSqlDumpEnabled() {

		Verb[] verbs = Verb.getVerbs();

		Vector<Verb> dumpEnabled = new Vector<Verb>();
		for (int i = 0; i < verbs.length; i++) {

			String verb = null;

			switch (verbs[i]._iVerb) {
			case Verb.SELECT:
				verb = "Select";
				break;
			case Verb.INSERT:
				verb = "Insert";
				break;
			case Verb.UPDATE:
				verb = "Update";
				break;
			case Verb.DELETE:
				verb = "Delete";
				break;
			case Verb.CREATE:
				verb = "Create";
				break;
			// the rest of them are skipped, since they do not exist in the spy
			// log class
			default:
				continue;
			}

			boolean dumpEnabledForVerb = (Boolean) getStaticFieldValue("DumpSql" + verb);

			if (dumpEnabledForVerb)
				// then we should add the verb to the verbs that have debugging
				// turned on
				dumpEnabled.add(verbs[i]);
		}

		return dumpEnabled.toArray(new Verb[dumpEnabled.size()]);
	}

	/**
	 * setAccessible allows private fields to be written, and an IllegalAccessException is
	 * swallowed and reported as false. Field.set unwraps the boxed value for a primitive field, so
	 * a Boolean passed in sets a boolean field.
	 */
	private static boolean setStaticFieldValue(String fieldName, Object value) {
		try {
			Field f = getField(fieldName);
			f.setAccessible(true);
			f.set(null, value);
			return true;
		} catch (IllegalAccessException iae) {
			// silently fail
		}
		return false;
	}

	/**
	 * Returns the field's current value, or null when access is refused. For a primitive field
	 * Field.get wraps the value, which is what lets the public getters cast to Boolean, Long or
	 * Integer.
	 */
	private static Object getStaticFieldValue(String name) {
		try {
			Field f = getField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (IllegalAccessException iae) {
			// silently fail
		}
		return null;
	}

	/**
	 * Looks only at fields declared directly on DriverSpy, not at inherited ones, and an unknown
	 * name gives null.
	 */
	private static Field getField(String name) {
		try {
			return spyClass.getDeclaredField(name);
		} catch (NoSuchFieldException nsfe) {
			// silently fail
		}
		return null;
	}

}
