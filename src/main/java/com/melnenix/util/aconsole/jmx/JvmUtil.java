package com.melnenix.util.aconsole.jmx;

import com.melnenix.util.performance.debug.ThreadDumpHelper;

/**
 * JMX bean giving access to JVM thread dumps.
 */
public class JvmUtil implements JvmUtilMBean {
	public void doThreadDump() { ThreadDumpHelper.threadDump(); }
	public String getThreadDump() { return ThreadDumpHelper.getSimulatedThreadDump(); }
	public String getName() { return "JvmUtil"; }
}
