package com.melnenix.util.http;

/**
 * Utility class for HTTP URI operations.
 * 
 * Currently the only operation supported by this class is removal of the session ID from a URI.
 */
public class UriUtil {

	/**
	 * Given a URI string, remove an embedded session ID if present.
	 * Simply returns the substring of the parameter up to, but not including, the last ;
	 * character.  If the parameter string does not contain a ; character, the parameter
	 * is returned unmodified.
	 * 
	 * @return a string representing the URI with any embedded session ID removed.
	 */
	public static String stripSemiFromURI(String uri) {
	    int semiIdx = uri.lastIndexOf(';');
	    // A ';' at index 0 is left in place because only a positive index strips, and -1 means
	    // none. "/a.jsp;jsessionid=X" becomes "/a.jsp". A null uri throws.
	    if (semiIdx > 0) {
	        uri = uri.substring(0, semiIdx);
	    }
	    return uri;
	}

}
