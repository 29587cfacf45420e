package com.melnenix.util.aconsole.jmx;

/**
 * Alter trace level and additivity of loggers published in log4j.
 */
public interface Log4jJmxAdaptorMBean extends AdminConsoleMBeanIntf {
	public void setLevel(String logger, String level);
	public void setLevel(String logger, String level, boolean persist);
	public void setAdditivity(String logger, boolean additivity);
	public void setAdditivity(String logger, boolean additivity, boolean persist);
	public String getLevel(String logger);
	public String getAdditivity(String logger);
}
