package com.melnenix.util.http;

import javax.servlet.http.HttpSession;

/**
 * Class for getting information about the user owning a session, such as the user's name.
 * Note, do NOT store the entire user object.  Only store each property of the user that you want
 * and save that value in a property of this extender class.
 * Subclasses are instantiated reflectively through a constructor taking a single <code>HttpSession</code>.
 */
public abstract class UserSessionLookupCache {
	/**
	 * May be null, since the fallback instance passes null. Subclasses should cope with that.
	 */
	protected HttpSession theSession;
	protected String userName = null;
	public UserSessionLookupCache(HttpSession session) {
		this.theSession = session;
	}
	/**
	 * Used in every inspector log message to name the session's user.
	 */
	public abstract String getName();
}
