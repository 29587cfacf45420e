package com.melnenix.util.performance.trackers;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * This class tracks the active user HttpSession instances currently in system memory.
 */
public class HttpSessionTracker implements HttpSessionListener, SessionTracker 
{
	/** The single tracker instance, always the same object */
	private static final HttpSessionTracker trackerRef = new HttpSessionTracker();
	
	/** Keeps track of the session count so that it is not looked up per request. */
	private static final AtomicInteger sessionCount = new AtomicInteger(0);
	
	
	@Override
	public void sessionCreated(HttpSessionEvent event) {
		// Session events arrive on many threads, so the update must be atomic.
		sessionCount.incrementAndGet();
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent event) {
		sessionCount.decrementAndGet();
	}

	@Override
	public int getSessionCount() 
	{
		return sessionCount.get();
	}

	/**
	 * Return a reference to the HttpSessionTracker object.
	 * 
	 * @return the tracker to use.
	 */
	public static HttpSessionTracker getInstance() {
		return trackerRef;
	}

}
