package com.melnenix.util.aconsole.jmx;

/**
 * JMX interface for JVM thread dump utilities.
 */
public interface JvmUtilMBean extends AdminConsoleMBeanIntf {
	public void doThreadDump();
	public String getThreadDump();
}
