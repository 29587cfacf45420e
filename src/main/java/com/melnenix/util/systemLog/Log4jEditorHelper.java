package com.melnenix.util.systemLog;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.RootLogger;

/**
 * Utility for the log4j editor. A collection of static methods
 * that are used to programatically generate HTML form objects for modifying the
 * contents of those objects.
 * 
 */
public class Log4jEditorHelper {
	private static final Logger log = Logger.getLogger(Log4jEditorHelper.class);
	
	public static final String INHERIT_STRING = "INHERIT";
    private static final String[] LEVELS = {"ALL", "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "OFF", INHERIT_STRING};		
    
	/**
	 * Discover methods and strip off the "get" or "set" prefix at the beginning. This allows these methods
	 * to be displayed to the user as table headers.
	 * @param type the method name prefix
	 * 
	 */
	public static String[] findMethods (String type, Object theLogger ) {
		// Get the public method definitions only
		Method[] allMethods = (theLogger != null ? theLogger.getClass().getMethods() : null);
		
		if (allMethods != null) {
			Vector methodsOfType = new Vector ();
	
				// loop through all methods that are found
				for (int i = 0; i < allMethods.length; i++) {
		
					String methodName = allMethods[i].getName();
					// The prefix is stripped, so "getLevel" with type "get" gives "Level".
					// replaceFirst treats type as a regex, so it must not contain metacharacters.
					String displayName = (methodName.startsWith( type ) ? methodName.replaceFirst(type, "") : null);
					
					if (displayName != null && !exclude(allMethods[i])) {
						methodsOfType.add(displayName);
					}
				}
			
			// Sort alphabetically
			String[] sortedMethods = (String[]) methodsOfType.toArray(new String[0]);
			Arrays.sort(sortedMethods, String.CASE_INSENSITIVE_ORDER);		
			return sortedMethods;
		} 
		return null;
	}
	
	private static boolean exclude(Method method) {
        String methodName = method.getName();
        
	    // Keeps only no-argument getters and is-methods and one-argument setters. It drops any
	    // name that fully matches a pattern, such as getRootLogger or setPriority.
	    return ((methodName.startsWith("get") || methodName.startsWith("is")) && method.getParameterTypes().length > 0)
	        || (methodName.startsWith("set") && method.getParameterTypes().length != 1)
	        || methodName.matches(".*Priority.*")
	    	|| methodName.matches(".*CurrentCategories")
	        || methodName.matches(".*Hierarchy") 
			|| methodName.matches(".*ResourceBundle")
			|| methodName.matches(".*Root")	
			|| methodName.matches(".*RootLogger")
	    	|| methodName.matches(".*LoggerRepository")
	        || methodName.matches(".*Logger");
	}
	
	/**
	 * executes a method with the given parameter types and arguments and generates the HTML display for its result.
	 * @return the result of invoking methodName on theLogger
	 */
	public static String execute (String methodName, Object theLogger, Class[] parameters, Object[] args) {
		Object returnObject = null;		
		try {
			Method toExecute = theLogger.getClass().getMethod(methodName, parameters);						
			returnObject = toExecute.invoke (theLogger, args);
		} catch (Exception e) {
			// Any reflection failure, a missing method included, yields the string "null", while a
			// null result yields Java null from generateDisplayHTML.
			return "null";
		}		
		return generateDisplayHTML(returnObject);
	}
	
	/**
	 * Generate the HTML needed to display the contents of this object
	 * @return generate the HTML needed to display the contents of this object
	 */
	private static String generateDisplayHTML(Object o) {
		if (o == null) return null;
		if (o instanceof String) return (String) o;
		if (o instanceof RootLogger) return ((Logger) o).getName();
		if (o instanceof Logger) return ((Logger) o).getName();
		if (o instanceof Class) return o.toString().replaceFirst("class\\s+", "");
		if (o instanceof Appender) {
			Appender _appender =  (Appender) o;
			String _name       =  _appender.getName();
			
			return (_name != null ? _name : _appender.getClass().toString().replaceFirst("class\\s+", ""));
		}
		
		Object[] genericArray = toObjectArray(o);	
		
		if (genericArray.length == 0) {
			return "";
		} else if (genericArray.length == 1) {
			// A non-collection value wraps itself into a one-element array; in that case its
			// toString is used instead of recursing forever.
			return (o.equals(genericArray[0]) ? o.toString() : generateDisplayHTML(genericArray[0]));
		}
		
		// More than one result... Make this easy on the user to read
		int rows = Math.max(genericArray.length,3);
		int cols = 0;
		StringBuilder acc = new StringBuilder();
		for (int i = 0; i < genericArray.length; i++) {
			String toDisplay = generateDisplayHTML(genericArray[i]);
			
			if (toDisplay != null) {
                cols = (toDisplay.length() > cols ? toDisplay.length() : cols);
                acc.append(toDisplay).append("\n");
			} else {
			    acc.append("\n");
			}
		}		
		
		StringBuilder _response = new StringBuilder("<BR><TEXTAREA rows=\"" + rows + "\" cols=\"" + (cols + 5) + "\" wrap=\"OFF\" READONLY>");
		_response.append(acc).append("</TEXTAREA>");
		
		return _response.toString ();
	}
	
	
	/**
	 * Assumes theLogger was passed in correctly (the correct name was associated with it)
	 * @param methodBase Display name of the method without "get" or "set"
	 * @param theLogger The logger to test against
	 * @return determine if the method has a corresponding setter
	 */
	public static boolean hasSetter (String methodBase, Object theLogger) {
		// Get the public method definitions only
		Method[] allMethods = (theLogger != null ? theLogger.getClass().getMethods() : null);
		
		if (allMethods != null) {			
			// loop through all methods that are found
			for (int i = 0; i < allMethods.length; i++) {
				// Any method named set+base counts, whatever its arity.
				if (allMethods[i].getName().equals ("set" + methodBase)) { 
					return true;
				} 
			}
		}
		return false;
	}
	
	

	/**
	 * This method constructs the input mechanism (HTML form object) for the given "set" method/logger combination.
	 * @param methodName
	 * @param theLogger
	 * @return
	 */
	public static String constructInputMechanism (String methodName, Object theLogger) {
		
		if (!methodName.startsWith("set")) {
			return "null";
		}
		
		try {
		    Method[] allMethods = theLogger.getClass().getMethods ();
            Class[] argumentTypes = null;
			for (int i = 0; i < allMethods.length; i++) {
				// The last overload with this name wins. If no method matches, argumentTypes stays
				// null, and the exception is caught below and turned into "null".
				if (methodName.equals(allMethods [i].getName ())) argumentTypes = allMethods [i].getParameterTypes ();
			}
			
			if( argumentTypes.length > 1 ) return "Changing this parameter not suppported at this time.";
			
			String theGetter = methodName.replaceFirst("set", "get");
			// A no-argument getter must exist. Its return type prints as "class
			// org.apache.log4j.Level" for classes but plain "boolean" for primitives, hence the
			// prefix strip.
			String returnType = theLogger.getClass().getMethod(theGetter).getReturnType().toString();           
			if ( returnType.startsWith( "class " ) ) {
			    returnType = returnType.replaceFirst( "class ", "" );		        
			}
						
			String executeResult = execute(theGetter, theLogger, null, null);			
			
			String startSelect = "<SELECT name=\"" + methodName + "\">\n";
			
			StringBuilder construct = new StringBuilder();			
			if (returnType.equals("org.apache.log4j.Level")) {
				for (int i = 0; i < Log4jEditorHelper.LEVELS.length; i++) {
				    // The root logger has no parent, so INHERIT is offered for every logger except
				    // root.
				    if (!theLogger.equals (Logger.getRootLogger ()) || !Log4jEditorHelper.INHERIT_STRING.equals (LEVELS [i])) {
				        String levelSelected = (executeResult != null && executeResult.equals(LEVELS[i])) ? "selected" : "";
    					construct.append("<OPTION " + levelSelected + " value=\"" + LEVELS[i] + "\">" + LEVELS [i] + "</option>\n");
				    }
				}				
				
			} else if (returnType.equals ( "boolean" )) {
				String trueSelected = (executeResult != null && executeResult.equals("true")) ? "selected" : "";
                // false is selected whenever true is not, including when the current value is
                // null.
                String falseSelected = trueSelected.equals( "" ) ? "selected" : "";
				
				construct.append("<OPTION " + trueSelected + " value=\"" + "true" + "\">"  + "true"  + "</option>\n")
						 .append("<OPTION " + falseSelected + " value=\"" + "false" + "\">" + "false" + "</option>\n");
			}			
			
			// Always allow access to the null/blank option
			if (executeResult == null) {
			    // The blank option appears, selected, only when the getter returns null, so with
			    // no level set nothing else is preselected.
			    construct.append ("<OPTION selected value=\" \"> </option>\n");
			}
			
			return startSelect + construct.toString() + "</SELECT>";
		} catch (Throwable e) {
		   log.error("Unknown Error", e);
		   return "null";
		}
	}
	
	/**
	 * Enumerations and Iterators are consumed, and primitive arrays are boxed element by element
	 * through Array.get.
	 */
	public static Object[] toObjectArray(Object o) {
		if (o.getClass().isArray()) {
			return toObjectArrayHelper(o);
		} else if (o instanceof Enumeration) {
			return toObjectArrayHelper((Enumeration) o);
		} else if (o instanceof Iterator) {
			return toObjectArrayHelper((Iterator) o);
		} else {
			return new Object[] {o}; 
		}
	}
	
	// a is an array of any component type, read reflectively
	private static Object[] toObjectArrayHelper(Object a) {
		int length = Array.getLength(a);
		Vector v = new Vector(length);
		
		for (int i = 0; i < length; i++) 
			v.add(Array.get(a, i));
		
		return v.toArray();
	}
	
	private static Object[] toObjectArrayHelper(Enumeration e) {
		Vector v = new Vector();
		
		while (e.hasMoreElements()) 
			v.add(e.nextElement());
		
		return v.toArray();
	}
	
	private static Object[] toObjectArrayHelper(Iterator e) {
		Vector v = new Vector();
		
		while (e.hasNext()) 
			v.add(e.next());
		
		return v.toArray();
	}	
}
