package com.melnenix.util.aconsole.startup.initializers;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.systemLog.RemoteAppender;

import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Adds the (remote) RemoteAppender to the root category and to 
 * the loggers specified in the init parameters or the configuration parameter 
 * remote.appender.loggers as a comma separated list of logger names. <p />
 * In addition, if the init parameter disable.on.root or the configuration
 * parameter remote.appender.disable.on.root (default false) is true,
 * the RemoteAppender will not be added to the root logger.
 * <p/>
 * Arguments may be surrounded by parentheses (i.e. (loggerName)) to indicate
 * that the RemoteAppender should only be added to logger loggerName when
 * it exists.  Otherwise, it will be ignored.
 */
public class RemoteAppenderInitializer  implements Initializer {

	@Override
	public void init(Map<String, String> params) {
		//add the Logger for any requested from the init params
		if (params.get("loggers")!=null) {
		    addRemoteAppenderToLoggers(params.get("loggers").split(","));
		}
		// Config loggers are handled after the init-parameter loggers; a null list is skipped.
		addRemoteAppenderToLoggers(AdminConfig.getInstance().getStringListParameter("remote.appender.loggers", null));
		// add to the root logger if enabled
        String disabledOnRootConfig = params.get("disable.on.root");
        // Boolean.valueOf gives false for any text other than "true" in any case, so a mistyped
        // value does not disable the root logger.
        boolean disabledOnRoot = (disabledOnRootConfig != null) ? Boolean.valueOf(disabledOnRootConfig) : false;
        if (!disabledOnRoot) {
		    // Config is read only when the init parameter did not disable it, so true from either
		    // source keeps the appender off the root.
		    disabledOnRoot = AdminConfig.getInstance().getBooleanParameter("remote.appender.disable.on.root", false);
		}
		if (!disabledOnRoot) {
            Logger.getRootLogger().addAppender(RemoteAppender.getInstance());
        }
	}
	
	private void addRemoteAppenderToLoggers(String[] loggers) {
	    if (loggers != null) {
            RemoteAppender ra=RemoteAppender.getInstance();
            for (String logger : loggers) {
            	logger=logger.trim();
            	//if it is enclosed in parentheses, only add it if it already exists
            	boolean isConditionalAdd = logger.startsWith("(") && logger.endsWith(")");
            	// Trimming happens first, so " (a) " becomes "a", but "( a )" keeps its inner
            	// spaces.
            	logger = isConditionalAdd ? logger.substring(1, logger.length() - 1)
            		: logger;
            	// LogManager.exists returns null for an unknown name, so a parenthesised name
            	// never creates a logger; plain names are created by getLogger when needed.
            	if (!isConditionalAdd || LogManager.exists(logger) != null) {
            		Logger.getLogger(logger).addAppender(ra);
            	}
            }
        }
	}
}
