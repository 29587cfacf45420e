/*
 * Configures SessionTrackerFactory with the tracker class named by the "trackerClass" init
 * parameter. Any exception is logged rather than rethrown, so startup continues with the factory's
 * existing setting.
 */
package com.melnenix.util.aconsole.startup.initializers;

import com.melnenix.util.performance.trackers.SessionTrackerFactory;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Initialize the SessionTrackerFactory to produce the specified 
 * SessionTracker.
 */
public class SessionTrackerInitializer  implements Initializer {
	
	private static String TRACKER_CLASS_NAME="trackerClass";
	
	@Override
	public void init(Map<String, String> params) {
		String className =params.get(TRACKER_CLASS_NAME);
		try {
			// A missing parameter is passed on as null unchanged.
			SessionTrackerFactory.setTheTrackerClass(className);
		} 
		catch (Exception e) {
			Logger.getLogger(SessionTrackerInitializer.class).error("Unable to set SessionTracker",e);
		}
		
	}

}
