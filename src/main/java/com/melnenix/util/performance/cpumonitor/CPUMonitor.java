package com.melnenix.util.performance.cpumonitor;

/**
 * Classes implementing CPUMonitor provide a way to retrieve CPU utilization information
 * for the current process, and the number of processors accessible to the
 * current virtual machine.  CPU utilization is reported in milliseconds.
 */
public abstract class CPUMonitor
{
	
	/**
	 * Returns the number of milliseconds of cpu time used by this process.
	 * 
	 * @return
	 */
	public abstract long getProcessCPUTime();
	
	/**
	 * Retrieves the operating system's process id.
	 * 
	 * @return
	 */
	public abstract int getProcessID();
	
	/**
	 * Returns the number of processors available to the operating system.
	 * 
	 * @return
	 */
	public abstract int getNumberofProcessors();
	
	/**
	 * Always returns the JMX-backed singleton. It throws RuntimeException if the platform MBean
	 * server cannot read the ProcessCpuTime attribute.
	 */
	public static CPUMonitor getInstance()
	{
		return JmxCPUMonitor.getInstance();
	}
}
