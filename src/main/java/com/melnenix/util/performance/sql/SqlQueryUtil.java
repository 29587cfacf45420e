package com.melnenix.util.performance.sql;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * A collection of helper methods for getting information out of sql queries.
 * 
 */
public class SqlQueryUtil 
{
    /** The Log to which all appenders log will ultimately log. */
    private static final Logger log = Logger.getLogger(SqlQueryUtil.class);
    
    /**
     * DOTALL lets the pattern span line breaks, so a JOIN on any line of the table text selects
     * the join parsing.
     */
    private static Pattern joinPattern = Pattern.compile(".*\\s+JOIN\\s.*", Pattern.DOTALL);
    
    /** used to determine if the select table needs to be unknown */
    private static final String UNKNOWN_TABLE = "***UNKNOWN***";
    
    /**
     * Get the table out of the sql.
     * 
     * @param verb may be null, it is included to avoid an extra, probably 
     *  unnecesary, verb lookup
     * @param sql must not be null
     * @return the table(s) from the sql, may be blank or unknown if unparseable
     */
    protected static String getTable(Verb verb, String sql)
    {
    	//if we can't parse the select we will return unknown as a marker 
    	// to try to find the sub select next.
    	String result = UNKNOWN_TABLE; 
    	// Any exception while parsing leaves the result as UNKNOWN_TABLE. The text is upper-cased
    	// because the verb markers are upper case.
    	try 
    	{
        	result = getTableHelper(verb, sql.toUpperCase());
        } 
    	catch (Exception e) 
        {
        	if (log.isDebugEnabled()) {
        		log.debug("Could not get table for Verb: " + (verb != null ? verb._keyword : null)
        				+ " SQL: " + sql, e);
        	}
        }
    	
    	// The reference comparison works because the helper returns the UNKNOWN_TABLE constant
    	// itself. For a given SELECT verb it then retries on the text after the first "from", so
    	// a FROM further in can still be found.
    	if (result == UNKNOWN_TABLE && verb != null && verb._iVerb == Verb.SELECT) {
    		int firstFromIdx = sql.toLowerCase().indexOf("from");
    		if (firstFromIdx > 0) {
    			result = getTableHelper(verb, sql.substring(firstFromIdx + 4));
    		}
    	}
    	
    	return result;
    }

    /**
     * performs the work of getting information out of the sql.
     * 
     * @param givenVerb the Verb given by the caller.  may be null if
     *  passing from internal recursive method.
     * @param sql the sql to parse
     * @return the table information
     */
    private static String getTableHelper(Verb givenVerb, String sql) 
    {
        // TUNE -- consider a faster version of this method
        //
    	// note we assume a parameterized sql string will be appended to the sql
    	// ignore parameterized sql section.
    	int startParam = sql.indexOf("PARAMETERIZED SQL:");
    	// Cuts off the appended parameterized section so its text is never searched for table
    	// markers.
    	sql = startParam != -1 ? sql.substring(0, startParam) : sql;
    	
    	Verb verb = givenVerb;
    	if (verb == null) {
    		verb = Verb.getVerb(sql);
    	}
    	
    	if (verb._iVerb == Verb.UNKNOWN) {
    		return UNKNOWN_TABLE;
    	}
    	
    	String table = "";
    	// Matching ignores the kind of whitespace, so "\nFROM\t" matches the " FROM " marker.
    	int preTableIdx = indexOf(sql, verb._preTable);
    	if (preTableIdx == -1) {
    		return UNKNOWN_TABLE;
    	}
    	
    	// The search starts at the pre-table marker, so a WHERE before the FROM is ignored. A
    	// SELECT with no WHERE returns UNKNOWN_TABLE here.
    	int postTableIdx = indexOf(sql, verb._postTable, preTableIdx);
    	if (postTableIdx == -1) {
    		return UNKNOWN_TABLE;
    	} 
    	
    	//check for a subselect between the from and where clauses
    	if (verb._iVerb == Verb.SELECT) {
    		// A '(' between FROM and WHERE is taken as a subselect. Example: "SELECT * FROM
    		// (SELECT A FROM B WHERE X=1) T WHERE Y=2" gives sub "B" and outer "T", returned as
    		// "B/T".
    		int ssStart = sql.indexOf('(', preTableIdx);
        	if (ssStart > 0 && ssStart < postTableIdx) {
        		int nesting = 1; //start nesting at one since we found the '(' above
        		int last = ssStart + 1;
        		// Walks to the matching ')', counting nested parentheses; last ends one past it.
        		while (nesting > 0 && last < sql.length()) {
        			char current = sql.charAt(last);
        			if (current == '(') {
        				++nesting;
        			} else if (current == ')') {
        				--nesting;
        			}
        			last++;
        		}
        		
        		String subSelect = sql.substring(ssStart + 1, last -1);
        		StringBuilder sb = new StringBuilder();
        		// The outer query is the text with the whole parenthesized block removed.
        		String outerSelect = sb.append(sql.substring(0, ssStart))
        			.append(sql.substring(last)).toString();
        		
        		//parse select and outer select
        		subSelect = getTableHelper(givenVerb, subSelect.trim()).trim();
        		outerSelect = getTableHelper(givenVerb, outerSelect.trim()).trim();
        		
        		// Prefers whichever side parsed; if both did, the result is "sub/outer".
        		if ("".equals(subSelect) || UNKNOWN_TABLE.equals(subSelect)) {
        			return outerSelect;
        		} else if ("".equals(outerSelect) || UNKNOWN_TABLE.equals(outerSelect)) {
        			return subSelect;
        		} else {
        			sb.setLength(0);
        			return sb.append(subSelect).append("/").append(outerSelect).toString();
        		}
        	}
    	}
    	
    	if (preTableIdx != -1 && postTableIdx == -1) {
    		int newlineIdx = sql.lastIndexOf("\n");
    		if (newlineIdx > 0) {
    			postTableIdx = newlineIdx;
    		} else {
    			postTableIdx = sql.length();
    		}
    	}
    	
    	// The table text lies between the end of the pre-table marker and the start of the
    	// post-table marker.
    	if (-1 != preTableIdx &&
    			postTableIdx > preTableIdx) 
    	{
    	    table =
    	    	sql.substring(preTableIdx + verb._preTable.length(), 
    	    			postTableIdx);
    	}
    		
    	
    	// insert statements can have more tokens
    	// split on space
    	if (-1 != table.indexOf(" ")) 
    	{
    	    StringBuilder sb = new StringBuilder();
    	    StringTokenizer st = new StringTokenizer(table);
    	    
    	    // Join form: the first token and the token after each JOIN are tables, joined with
    	    // '+'. Example: "A X JOIN B Y ON X.I=Y.I" gives "A+B".
    	    boolean useJoinMethod = joinPattern.matcher(table).matches();
    	    
    	    if (useJoinMethod) {
    	    	boolean nextIsTable = true;
    	    	boolean prependPlus = false;
    	    	while (st.hasMoreTokens()) {
    	    		String token = st.nextToken();
    	    		if ("JOIN".equals(token)) {
    	    			nextIsTable = true;
    	    			continue;
    	    		}
    	    		
    	    		if (nextIsTable) {
    	    			if (prependPlus) {
    	    				sb.append('+');
    	    			}
    	    			
    	    			sb.append(token);
    	    			
    	    			prependPlus = true;
    	    			nextIsTable = false;
    	    		}
    	    	}
    	    } else {
    	    	// Otherwise tokens are taken as table/alias pairs and every second token is
    	    	// dropped. Example: "A X B Y" gives "A+B".
    	    	int i = 0;
    	    	while (st.hasMoreTokens()) 
    	    	{
    	    		String token = st.nextToken();
    	    		// TUNE StringBuilder.append(char) vs. StringBuilder.append(char[])?
    	    		if (i % 2 == 1) 
    	    		{
    	    			//skip alias
    	    			i++;
    	    			continue;
    	    		}
    	    		if (0 != sb.length()) {
    	    			sb.append("+");
    	    		}
    	    		
    	    		sb.append(token);
    	    		
    	    		i++;
    	    	}
    	    }
    	    
    	    table = sb.toString();
    	}
    	
    	return table.trim();
    }
    
    /**
     * Check if src contains target.  Special handling for whitespace.
     * 
     * @return the index of the first character of target in src, -1 if not found
     */
    private static int indexOf(String src, String target) 
    {
    	return indexOf(src, target, 0);
    }

    /**
     * Check if src contains target.  Special handling for whitespace.
     * 
     * @param start index to start searching
     * @return the index of the first character of target in src, -1 if not found
     */
    private static int indexOf(String src, String target, int start) 
    {
    	if (null != src &&
    			null != target) 
    	{
    		int srcLen = src.length();
    		int tarLen = target.length();
    		
    		for (int i = start; i < srcLen; ++i) 
    		{
    			//jump to first matching char
    			if (charEql(src.charAt(i), target.charAt(0))) 
    			{
    				// The inner loop advances i. After a mismatch i goes back to the candidate, so
    				// the outer ++i resumes one character later.
    				int idx = i;
    				for (int x = 0; x < tarLen && i < srcLen;
    						++x, ++i) 
    				{
    					char srcChar = src.charAt(i);
    					char tar = target.charAt(x);
    					if (!charEql(srcChar, tar)) {
    						break;
    					} else if (x == tarLen - 1) {
    						return idx;
    					}
    				}
    				
    				//not found, put i back and keep looking!
					i = idx;
    			}
    		}
    	}
    	
    	//must not be there
    	if (log.isDebugEnabled()) {
    		log.debug("Could not find target in src.  target: " + target
    				+ " src: " + src + " start: " + start);
    	}
    	return -1;
    }
    
    /**
     * CR, LF and tab are treated as a space; every other character is compared exactly.
     */
    private static boolean charEql(char ch1, char ch2) 
    {
    	switch (ch1) {
    	case('\r'):
    	case('\n'):
    	case('\t'): {
    		ch1 = ' ';
    	}
    	}
    	switch (ch2) {
    	case('\r'):
    	case('\n'):
    	case('\t'): {
    		ch2 = ' ';
    	}
    	}
    	
    	return ch1 == ch2;
    }
}
