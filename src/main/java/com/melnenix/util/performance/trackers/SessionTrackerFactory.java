package com.melnenix.util.performance.trackers;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * A factory class for a session tracker.  When using this object the configuration
 * should unify all documentation (BDD, etc.) to use this class whenever user session
 * count information is needed.  This class defaults to the HttpSessionTracker if
 * not otherwise configured.
 */
public class SessionTrackerFactory 
{
	/**
	 * Stays the HttpSessionTracker until one of the setters replaces it.
	 */
	private static SessionTracker theTracker =
		HttpSessionTracker.getInstance();

    public static SessionTracker getInstance()
    {
        return theTracker;
    }
    
	public static void setTheTracker(SessionTracker tracker) 
	{
		theTracker = tracker;
	}
	
	/**
	 * Set the session tracker.  Requires a no argument constructor.
	 * 
	 * @param className the class of the implementation
	 * 
	 * @throws ClassNotFoundException if the implementation jar is not
	 *  available
	 * @throws IllegalAccessException if the constructor is not accessible
	 * @throws InstantiationException if the class cannot be instantiated
	 */
	public static void setTheTrackerClass(String className) 
		throws ClassNotFoundException,
			IllegalAccessException, 
			InstantiationException 
	{
		// The class needs an accessible no-argument constructor. If it is not a SessionTracker,
		// the cast throws ClassCastException and the current tracker is kept.
		Class<?> trackerClass = Class.forName(className);
		theTracker = (SessionTracker)trackerClass.newInstance();
	}
	
	/**
	 * Set the session tracker.  Requires a specified argument constructor.
	 * 
	 * @param className the class of the implementation
	 * @param args arguments for the constructor, type must match exactly
	 * 
	 * @throws ClassNotFoundException if the implementation jar is not
	 *  available
	 * @throws IllegalAccessException if the constructor is not accessible
	 * @throws InstantiationException if the class cannot be instantiated
	 * @throws NoSuchMethodException if no matching constructor exists
	 * @throws InvocationTargetException if the constructor throws
	 */
	public static void setTheTrackerClass(String className, Object[] args) 
			throws ClassNotFoundException,
					IllegalAccessException, 
					InstantiationException,
					NoSuchMethodException, 
					InvocationTargetException 
	{
		Class<?> trackerClass = Class.forName(className);
		// Parameter types come from the arguments' runtime classes, so they must match exactly: an
		// Integer argument finds no int or Object parameter. A null argument throws
		// NullPointerException.
		Class<?>[] argClasses = new Class<?>[args.length];
		for (int i = 0; i < argClasses.length; ++i) {
			argClasses[i] = args[i].getClass();
		}
		
		Constructor<?> constructor = 
			trackerClass.getConstructor(argClasses);
		// Assigned only after construction succeeds; on any exception the previous tracker stays
		// in place.
		theTracker = (SessionTracker)constructor.newInstance(args);
	}
}
