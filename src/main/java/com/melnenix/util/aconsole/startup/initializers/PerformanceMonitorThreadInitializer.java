/*
 * Builds a PerformanceMonitor, applies optional overrides from the init parameter map for its
 * period, verbosity and log output format, and then starts it. A value that fails validation is
 * logged as an error and that setting is left as the monitor was constructed. An explicit format
 * pattern takes precedence over the standard-format flag. Either one attaches a console appender
 * writing to System.out to the monitor's logger.
 */
package com.melnenix.util.aconsole.startup.initializers;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.performance.cpumonitor.PerformanceMonitor;

import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Initialize the performance monitor and start its thread running.
 */
public class PerformanceMonitorThreadInitializer  implements Initializer {
	public static final String PERIOD="period";
	public static final String VERBOSE="verbose";
	public static final  String USE_STANDARD_FORMAT="standardFormat";
	public static final  String OVERRIDE_FORMAT="overrideFormat";
	
	@Override
	public void init(Map<String, String> params) {
		PerformanceMonitor monitor=new PerformanceMonitor() ;
		String periodOverride=params.get(PERIOD);
		String verboseOverride=params.get(VERBOSE);
		String useStandardFormat=params.get(USE_STANDARD_FORMAT);
		String overrideFormat=params.get(OVERRIDE_FORMAT);
		// A non-numeric period such as "5s" is logged and skipped rather than aborting startup.
		if(periodOverride!=null){
			try{
				monitor.setPeriod(Integer.parseInt(periodOverride));
			}catch(NumberFormatException nfe){
				Logger.getLogger(PerformanceMonitorThreadInitializer.class).error("Unable to set period to "+periodOverride,nfe);
			}
		}
		if(verboseOverride!=null){
			// Checked explicitly because Boolean.parseBoolean returns false for any other text, so
			// "yes" would silently turn verbosity off instead of being reported.
			if(verboseOverride.equalsIgnoreCase("true")||verboseOverride.equalsIgnoreCase("false")){
				monitor.setVerbose(Boolean.parseBoolean(verboseOverride)) ;
			}else{
				Logger.getLogger(PerformanceMonitorThreadInitializer.class).error("Unable to set verbosity to "+verboseOverride);
			}
		}
		// Skipped when overrideFormat is present, so the explicit pattern wins and init adds at
		// most one appender; "false" leaves the logger unchanged.
		if(useStandardFormat!=null && overrideFormat==null){
			if(useStandardFormat.equalsIgnoreCase("true")||useStandardFormat.equalsIgnoreCase("false")){
				if(Boolean.parseBoolean(useStandardFormat)){
					String defaultPattern="<%d{MMM d, yyyy hh:mm:ss a z}> <%p> <%c> %m%n";
					String configuredPattern=AdminConfig.getInstance().getProperty("performance.monitor.thread.default.pattern", defaultPattern);
					formatLogger(monitor.getLogger(), configuredPattern);
				}
			}else{
				Logger.getLogger(PerformanceMonitorThreadInitializer.class).error("Unable to set output format override.  Must be true or false not "+useStandardFormat);
			}
		}
		if(overrideFormat!=null){
			formatLogger(monitor.getLogger(),overrideFormat);
		}
		// Started only after every override is applied, so the running monitor sees the final
		// settings.
		monitor.start();
	}
	/**
	 * Format to the specified log to the specified pattern.
	 * @param log  The log to reformat.
	 * @param format  The layout pattern to set.
	 */
	private void formatLogger(Logger log, String format){
		// Turning additivity off keeps events out of ancestor loggers' appenders, so they print
		// only through the new console appender.
		log.setAdditivity(false);
		Appender performanceAppender= new ConsoleAppender(new PatternLayout(format),"System.out");
		log.addAppender(performanceAppender);
	}
}
