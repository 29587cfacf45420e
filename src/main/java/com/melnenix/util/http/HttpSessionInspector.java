package com.melnenix.util.http;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.etc.HomeTest;
import com.melnenix.util.etc.ObjectSizeEstimator;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Class which inspects HttpSession attributes and ensures their contents are serializeable and that they are keeping to a maximum size.
 */
public class HttpSessionInspector implements HttpSessionBindingListener, HttpSessionAttributeListener, Serializable {
	
    // --------------------------------------------------------------------
    // serialVersionUID
    // --------------------------------------------------------------------

    private static final long serialVersionUID = 1L;

    // --------------------------------------------------------------------
    // Private Constants
    // --------------------------------------------------------------------    

    // Defaults
    private static final String SESSION_ATTRIBUTE_SIZE_THRESHOLD_DEFAULT_VALUE = "4096";
    /**
     * Defaults in bytes: 4096 is 4 KiB per attribute and 15360 is 15 KiB per session.
     */
    private static final String SESSION_ATTRIBUTE_TOTAL_SIZE_THRESHOLD_DEFAULT_VALUE = "15360";
    /**
     * The fallback filter list, split on commas, holds a single name here.
     */
    private static final String DEFAULT_ATTRIBUTE_FILTER = "PORTAL_CONFIGURATION";
    private static Class<?> USER_LOOKUP_CACHE_CLASS = null;
    
    // --------------------------------------------------------------------
    // Private Static Variables
    // --------------------------------------------------------------------

    
    private static final Logger log = Logger.getLogger(HttpSessionInspector.class);  
    private static final String INSPECT_SESSION_KEY = "http.session.attribute.inspection";
    private static transient boolean INSPECT_SESSION;
    private static final String SESSION_ATTRIBUTE_SIZE_THRESHOLD_KEY = "http.session.attribute.size.threshold";    
	private static transient int BYTE_THRESHOLD;
	private static final String SESSION_ATTRIBUTE_TOTAL_SIZE_KEY = "http.session.total.attribute.size.threshold";
	private static final transient int TOTAL_BYTE_THRESHOLD;
	private static final String ATTRIBUTE_FILTER = "http.session.attribute.size.filter";
	private static final HashSet<String> FILTERED_ATTRIBUTES;
    
    // --------------------------------------------------------------------
    // Static Initializers
    // --------------------------------------------------------------------
    
    static {
    	// A configured class name that cannot be loaded fails initialization of this class with a
    	// RuntimeException.
    	String className = AdminConfig.getInstance().getStringParameter("http.session.inspection.user.lookup.class", null);
    	if (className != null) {
			try {
				USER_LOOKUP_CACHE_CLASS = Class.forName(className);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
    	}
    	
		INSPECT_SESSION = AdminConfig.getInstance().getBooleanParameter(INSPECT_SESSION_KEY, false);
		
		// override INSPECT_SESSION -- inspect if at home
		boolean isAtHome = HomeTest.isAtHome();
		if (isAtHome && !INSPECT_SESSION) {
			log("Forcing " + INSPECT_SESSION_KEY + "=" + "true since a development or QA environment has been detected.", Level.INFO, false);
		}
		// At home, inspection is always on, whatever the configured value.
		INSPECT_SESSION = isAtHome ? true : INSPECT_SESSION;
		
		// Inspect session threshold
		BYTE_THRESHOLD = AdminConfig.getInstance().getIntParameter(SESSION_ATTRIBUTE_SIZE_THRESHOLD_KEY, Integer.parseInt(SESSION_ATTRIBUTE_SIZE_THRESHOLD_DEFAULT_VALUE));
		TOTAL_BYTE_THRESHOLD = AdminConfig.getInstance().getIntParameter(SESSION_ATTRIBUTE_TOTAL_SIZE_KEY, Integer.parseInt(SESSION_ATTRIBUTE_TOTAL_SIZE_THRESHOLD_DEFAULT_VALUE));
		
		// Initialize the hash set to contain values do NOT verify
		String[] filterList = AdminConfig.getInstance().getStringListParameter(ATTRIBUTE_FILTER, DEFAULT_ATTRIBUTE_FILTER.split(","));
		// Names in this set skip only the per-attribute size warning. They are still checked for
		// serializability and still counted in the session total.
		FILTERED_ATTRIBUTES = new HashSet<String>();
		// initialize set of filtered keys
		for(int i = 0; i < filterList.length; i++) {
			FILTERED_ATTRIBUTES.add(filterList[i]);
		}		
    }
    
    // --------------------------------------------------------------------
    // Public Methods - Interface or Abstract Method Implementations
    // --------------------------------------------------------------------
	
    /**
     * Inspects the <code>HttpSession</code> to which this object has just been bound.
     */
	public void valueBound(HttpSessionBindingEvent event) {
		// Binding or unbinding this listener triggers a scan of the whole session.
		inspectSession(event.getSession());
	}
	
	/**
     * Inspects the <code>HttpSession</code> from which this object has just been unbound.
     */
	public void valueUnbound(HttpSessionBindingEvent event) {
		inspectSession(event.getSession());
	}

	/**
     * Inspects the <code>HttpSessionBindingEvent</code> triggered by the addition
	 * of a new attribute to a <code>HttpSession</code>.
	 */
	public void attributeAdded(HttpSessionBindingEvent hsbe) {
		// Events from the container always log a stack trace, which shows where the attribute was
		// set.
		inspectSessionAttribute(hsbe, true);
	}

	/**
     * Inspects the <code>HttpSessionBindingEvent</code> triggered by the removal
	 * of an attribute from a <code>HttpSession</code>.
	 */
	public void attributeRemoved(HttpSessionBindingEvent hsbe) {
		inspectSessionAttribute(hsbe, true);
	}

	/**
     * Inspects the <code>HttpSessionBindingEvent</code> triggered by the replacement
	 * of an attribute in a <code>HttpSession</code>.
	 */
	public void attributeReplaced(HttpSessionBindingEvent hsbe) {
		// The event carries the old value; the new one is the session's current attribute.
		inspectSessionAttribute(new HttpSessionBindingEvent(hsbe.getSession(), hsbe.getName(), hsbe.getSession().getAttribute(hsbe.getName())), true);
	}
	
	/**
	 * Allows classes to inspect session objects not through this interface.  Will 
	 * inspect the session attribute and send a log message if any inspections failed.
	 * 
	 * @param hsbe	the <code>HttpSessionBindingEvent</code> to inspect
	 * @param showStackTrace	boolean indicating whether or not to show the stacktrace in the log file
	 */
	public void inspectSessionAttribute(HttpSessionBindingEvent hsbe, boolean showStackTrace) {
		if (!INSPECT_SESSION) {
			return; 
		}
		// A new lookup cache is built for each event.
		inspectAttribute(hsbe.getName(), hsbe.getValue(), sessionLookupCacheFactory(hsbe.getSession()), showStackTrace);
	}

    // --------------------------------------------------------------------
    // Private Methods
    // --------------------------------------------------------------------
    
	/**
     * Scans the objects contained in the session, issuing warnings for those which
     * have a size value greater than BYTE_THRESHOLD.  After checking for large keys,
     * the class checks the total byte size of the object attributes.  If this value is
     * greater than TOTAL_BYTE_THRESHOLD a warning will be logged.   
     */
	private void inspectSession(HttpSession theSession) {
		if (!INSPECT_SESSION) {
			return; 
		}
		Enumeration<String> objects = theSession.getAttributeNames();
		long totalSize = 0;
		boolean containsNonSerializableData = false;
		HashMap<String, Class<?>> nonSerialData = new HashMap<String, Class<?>>();
		
		// get the lazy lookup cache
		UserSessionLookupCache lookupCache = sessionLookupCacheFactory(theSession);
		
		while (objects.hasMoreElements()) {
			String attributeName = objects.nextElement();
			Object attribute = theSession.getAttribute(attributeName);
			long size = inspectAttribute(attributeName, attribute, lookupCache, false);
			// A negative size means serialization failed. The attribute is reported and left out
			// of the total.
			if (size < 0) {
				containsNonSerializableData = true;
				nonSerialData.put(attributeName, attribute.getClass());
			}
			totalSize = (size >= 0) ? totalSize + size : totalSize;
		}
		
		// Log non-serializable data warning, if necessary
		if (containsNonSerializableData) {
			String newline = System.getProperty("line.separator");
			StringBuilder errorMessage = new StringBuilder("User " + lookupCache.getName() + " has non-serializable data in its session." + newline);
			
			Iterator<Map.Entry<String, Class<?>>> badFields = nonSerialData.entrySet().iterator();
			while (badFields.hasNext()) {
				Map.Entry<String, Class<?>> e = badFields.next();
				errorMessage.append("Attribute: ").append(e.getKey()).append("  Value: ").append(e.getValue()).append(newline);
			}
			log(errorMessage, Level.ERROR, false);	
		}
		
		// The total is compared against the long sum of only the attributes that serialized.
		if (totalSize > TOTAL_BYTE_THRESHOLD) {
			log("User " + lookupCache.getName() + " has serializable session size of " + totalSize + " bytes which is greater than the configured maximum of " + TOTAL_BYTE_THRESHOLD + " bytes.", Level.WARN, false); 
		}
	}
	
	private long inspectAttribute(String theAttributeName, Object theAttribute, UserSessionLookupCache lookupCache, boolean includeStackTrace) {
		// An attribute that is itself an Object[] becomes the varargs array, so its elements are
		// sized separately and summed.
		long objectSize =  getObjectSize(theAttribute);
		if ((objectSize > BYTE_THRESHOLD) && !FILTERED_ATTRIBUTES.contains(theAttributeName)) { 
			log("User " + lookupCache.getName() + " has session object " + theAttributeName + " (" + objectSize + " bytes) which is greater than the threshold of " + BYTE_THRESHOLD + " bytes.", Level.WARN, includeStackTrace);
		} else if (objectSize < 0) {
			log("Error serializing object " + theAttributeName + " for user " + lookupCache.getName() + ".  " + ((theAttribute instanceof Serializable) ? "The object implements Serializable but could not be serialized." : "The object does not implement Serializable."), Level.ERROR, includeStackTrace);
		}
		
		// Returns -1 when the attribute could not be serialized.
		return objectSize;
	}
	
	private static long getObjectSize(Object ... o) {
		long size = 0;
		try { 
			size =  ObjectSizeEstimator.getObjectsSize(o);	
		} catch (IOException ioe) {
			// -1 marks any IOException, including NotSerializableException, for the callers'
			// negative-size checks.
			size = -1; // fail!
		}
		return size;			
	}
	
	private static void log(Object msg, Level level, boolean stackTrace) {
		// The new Throwable only records the caller's stack. It is never thrown.
		log.log(level, msg, stackTrace ? new Throwable().fillInStackTrace() : null);
	}
	
	/**
	 * Shared fallback whose name is always "Unknown". It is used when no class is configured or
	 * one cannot be built.
	 */
	private static class NullUserSessionLookupCache extends UserSessionLookupCache {
		private static volatile NullUserSessionLookupCache instance = null;
		
		@Override
		public String getName() {
			return "Unknown";
		}
		private NullUserSessionLookupCache(HttpSession session) {
			super(null);
		}
		public static NullUserSessionLookupCache getInstance() {
			if (instance == null) {
				synchronized (NullUserSessionLookupCache.class) {
					// Rechecked under the lock so concurrent first calls create one instance.
					// volatile makes the published instance visible.
					instance = instance == null ? new NullUserSessionLookupCache(null) : instance;
				}
			}
			return instance;
		}
	}
	
	private UserSessionLookupCache sessionLookupCacheFactory(HttpSession s) {
		if (USER_LOOKUP_CACHE_CLASS == null) {
			return NullUserSessionLookupCache.getInstance();
		}  else {
			try {
				// The configured class must have a public constructor taking one HttpSession.
				return (UserSessionLookupCache)  USER_LOOKUP_CACHE_CLASS.getConstructor(new Class[] { HttpSession.class }).newInstance(new Object[] { s } );
			} catch (Exception e) {
				log("Unable to create UserSessionLookupCache.  Class=" + USER_LOOKUP_CACHE_CLASS.getName(), Level.ERROR, false);
				// Construction failures are logged and fall back, so inspection never throws here.
				return NullUserSessionLookupCache.getInstance();
			}
		}
	}
}
