package com.melnenix.util.performance.sql;

/**
 * Describes a sql verb and how to find the tables to which it is
 * associated.
 * 
 */
public class Verb {
	/** the verb used for a select */
	public static final int SELECT = 0;
	/** the verb used for an insert */
	public static final int INSERT = 1;
	/** the verb used for an update */
	public static final int UPDATE = 2;
	/** the verb used for a delete */
	public static final int DELETE = 3;
	/** the verb used for a create */
	public static final int CREATE = 4;
	/** some other unknown verb */
	public static final int UNKNOWN = 5;
	
	/**
	 * Verbs as found in the prepared statement.
	 * Order is important.
	 */
	private static final Verb[] _verbs = new Verb[6];
	
	public int _iVerb = -1;
	public String _keyword = null;
	public String _preTable = null;
	public String _postTable = null;

	/**
	 * Array index equals each verb's constant. The leading and trailing spaces in the markers keep
	 * them from matching inside identifiers. UPDATE has no keyword before its table, so the verb
	 * itself is the pre-table marker.
	 */
	static
    {
    	_verbs[SELECT] = new Verb(SELECT, "SELECT", " FROM ", " WHERE ");
    	_verbs[INSERT] = new Verb(INSERT, "INSERT", " INTO ", " (");
    	_verbs[UPDATE] = new Verb(UPDATE, "UPDATE", "UPDATE ", " SET ");
    	_verbs[DELETE] = new Verb(DELETE, "DELETE", " FROM ", " WHERE ");
    	_verbs[CREATE] = new Verb(CREATE, "CREATE", "", "");
    	// The empty keyword matches any text at offset 0, so the scan in getVerb always ends here
    	// at the latest. It must stay last.
    	_verbs[UNKNOWN] = new Verb(UNKNOWN, "", "", "");
    }

	public Verb(int iVerb, String keyword, String preTable, String postTable) 
	{
    	_iVerb = iVerb;
    	_keyword = keyword;
    	_preTable = preTable;
    	_postTable = postTable;
    }

	/**
	 * Copies only the array; the Verb objects with their public fields are still shared.
	 */
	public static Verb[] getVerbs() {
		Verb[] copy = new Verb[_verbs.length];
		System.arraycopy(_verbs, 0, copy, 0, _verbs.length);
		return copy;
	}
	
	/**
	 * Get a Verb instance from the sql.
	 * @param sql
	 * @return the Verb or Verb.UNKNOWN if it could not figure it out
	 */
	public static Verb getVerb(String sql) {
		return getVerb(sql, true);
	}
	
	private static Verb getVerb(String sql, boolean allowSpecial) {
		Verb verb = _verbs[Verb.UNKNOWN];
    	for (int i = 0; i < _verbs.length; ++i) {
    		Verb candidate = _verbs[i];
            // Case-insensitive prefix match at offset 0, so leading whitespace prevents a match.
            if (sql.regionMatches(true, 0, candidate._keyword, 0, 
            		candidate._keyword.length())) 
            	// ignore case
            {
                verb = candidate;
                break;
            }
        }
    	
    	// The recursive call passes false, so the special case is applied at most once.
    	if (allowSpecial && verb == _verbs[Verb.UNKNOWN]) {
    		verb = getVerbSpecialCase(sql);
    	}
    	
    	return verb;
	}
	
	/**
	 * Only a case-sensitive "batching" prefix is handled. The statement after "1:" decides the
	 * verb.
	 */
	private static Verb getVerbSpecialCase(String sql) {
		Verb verb = _verbs[Verb.UNKNOWN];
		if (sql.startsWith("batching")) {
			int start = sql.indexOf("1:") + 2;
			int stop = Math.max(sql.indexOf("2:"), sql.length());
			sql = sql.substring(start, stop).trim();
			verb = getVerb(sql, false);
		}
		
		return verb;
	}
}
