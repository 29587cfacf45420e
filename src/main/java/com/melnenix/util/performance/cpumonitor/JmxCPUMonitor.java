/*
 * Reports process CPU time, processor count and process id through the platform MBean server and
 * the OperatingSystemMXBean. Instances come only from getInstance, which sets the ObjectName that
 * getProcessCPUTime reads and probes the ProcessCpuTime attribute once. A JVM without that
 * attribute therefore fails when the monitor is created, not on each later read.
 */
package com.melnenix.util.performance.cpumonitor;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class JmxCPUMonitor
	extends CPUMonitor
{
	private static MBeanServerConnection mbeanServerConnection = ManagementFactory.getPlatformMBeanServer();
	private static OperatingSystemMXBean osMBean = ManagementFactory.getOperatingSystemMXBean();
	private static ObjectName osSystemMBeanObjectName;
	private static String processCPUTimeAttributeName = "ProcessCpuTime";
	
	private static JmxCPUMonitor monitor;
	
	private static Logger log = Logger.getLogger(JmxCPUMonitor.class);
	
	/*
	 * Initialize the singleton.
	 */
	public synchronized static CPUMonitor getInstance()
	{
		// The method is synchronized, so concurrent first callers create just one monitor.
		if (monitor == null)
		{
			try
			{
				osSystemMBeanObjectName = new ObjectName("java.lang:type=OperatingSystem");
				// The result is discarded; this read only proves the attribute is readable.
				mbeanServerConnection.getAttribute(osSystemMBeanObjectName, processCPUTimeAttributeName);
			}
			catch (Exception e)
			{
				throw new RuntimeException("Failed to initialize JmxCPUMonitor.", e);
			}
			monitor = new JmxCPUMonitor();
		}
		return monitor;
	}
	
	private JmxCPUMonitor(){}

	public int getNumberofProcessors()
	{
		return osMBean.getAvailableProcessors();
	}
	
	public long getProcessCPUTime()
	{
		// Stays -1 if the attribute read or conversion throws.
		long cpu_time = -1;
		try
		{
			cpu_time = ((Number) mbeanServerConnection.getAttribute(osSystemMBeanObjectName, processCPUTimeAttributeName)).longValue();
			// Divides by 1,000,000 times the processor count, e.g. 8,000,000,000 on 4 processors
			// gives 2,000.
			cpu_time = cpu_time / (1000*1000L*(getNumberofProcessors()));
		}
		catch (Exception re)
		{
			log.error("Unable to retrieve process CPU time.", re);
		}
		return cpu_time;
	}
	
	public int getProcessID ()
	{
		String processName =
			java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
		int pid = -1;

		// process name is usually "1234@<HOSTNAME>"; other forms carry no pid
		if (processName.matches("\\d*@.*")) {
			// Drops everything from '@' onward, so "1234@host" becomes 1234.
			pid = Integer.parseInt(processName.replaceAll("@.*", ""));
		} else {
			log.warn("PID could not be derived from process name: " + processName + ".  " + pid + " will be returned.");
		}
		return pid;
	}
	
	/**
	 * Don't allow a JmxCPUMonitor to be copied.
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone()
	throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}

}
