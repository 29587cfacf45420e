package com.melnenix.util.systemLog;

/**
 * Generates HTML to better format the display logger names list
 * 
 */
public class LoggerHTMLRenderer {
    public static final String LINK_BASE = "./a_console_log4j_editor.jsp?loggerName=";
	/**
	 * These are indices into LOGGER_CSS_CLASS_DEFS, so their values must follow the array order.
	 */
	private static final Integer LOGGER_CSS                 		= 0;
	private static final Integer LOGGER_ADDITIVITY_FALSE_CSS        = 1;
	private static final String[] LOGGER_CSS_CLASS_DEFS = {
		  ".logger{cursor:pointer; cursor: hand; font-weight:bold; color:#008000;}"
		, ".loggerFalseAdditivity{cursor:pointer; cursor: hand; font-weight:bold; font-style:italic; color:#FF0000;}"
	};
	
	
	/**
	 * returns all the appropriate logger css classes. 
	 * This method assumes that logger classes have no attributes. Call only once per page.
	 * @return all logger css class definitions
	 * */
	public static String getLoggerCssClasses () {
	    StringBuilder buff = new StringBuilder();
	    
	    for (int i=0; i < LOGGER_CSS_CLASS_DEFS.length; i++) {
	        buff.append(LOGGER_CSS_CLASS_DEFS[i]).append("\n");
	    }
	    
	    return buff.toString ();
	}
	
	/**
	 * Creates the link to edit that logger.
	 * 
	 * @param theLogger The logger
	 * @param editText the text for the <A> link
	 * @return the <a> link text for editing/viewing this logger, or null if the logger has no name
	 */
	public static StringBuilder getLink(  LoggerInfo theLogger, StringBuilder  editText ) {
        String name = (String)theLogger.getAttribute( LoggerInfo.FULLY_QUALIFIED_NAME );
	    
        if ( name == null ) return null;
        
		// Only an explicit Boolean.FALSE gets the red style; null additivity uses the normal
		// class.
		Integer cssClass = Boolean.FALSE.equals(theLogger.getAttribute (LoggerInfo.ADDITIVITY)) ? LOGGER_ADDITIVITY_FALSE_CSS : LOGGER_CSS;
			
		StringBuilder linkBuffer = new StringBuilder();
		// The class name is the text between the leading '.' and '{', for example "logger" or
		// "loggerFalseAdditivity".
		linkBuffer.append("<a " + (cssClass != null ? "class=\"" + LOGGER_CSS_CLASS_DEFS[cssClass.intValue()].substring(1, LOGGER_CSS_CLASS_DEFS[cssClass.intValue()].indexOf ('{') ).trim() + "\" ": "" ) );
		linkBuffer.append("onclick=\"return openWindow('");
        linkBuffer.append(name);
		linkBuffer.append("')\">");
		linkBuffer.append(editText);
		linkBuffer.append("</a>");
		
		return linkBuffer;
	}
}
