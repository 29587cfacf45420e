package com.melnenix.util.aconsole.jmx;

import javax.management.openmbean.TabularData;

/**
 * The JMX MBean interface for getting event duration performance stats.
 * 
 * The statistics are returned as {@link TabularData}, which is a JMX open type.
 */
public interface EventDurationsJmxAdaptorMBean extends AdminConsoleMBeanIntf {
	/**
	 * Get a TabularData Table based on PerfStats counters.
	 */
	public TabularData getEventDurations();
	
	/**
	 * Reset the event durations statistics.
	 */
	public void resetEventDurations();
}
