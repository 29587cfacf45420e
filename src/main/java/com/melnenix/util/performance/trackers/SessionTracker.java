package com.melnenix.util.performance.trackers;

/**
 * This class is responsible for providing a count of the users active sessions.
 */
public interface SessionTracker 
{

	/**
	 * Returns the count of active user sessions.
	 * 
	 * @return the count of active user sessions
	 */
	public abstract int getSessionCount();

}
