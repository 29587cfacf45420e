package com.melnenix.util.performance.trackers;

import com.melnenix.util.performance.cpumonitor.CPUMonitor;

import java.io.Serializable;

/*
 * This class provides basic information about the amount of resources
 * being used at any given moment.
 * This class should be instantiated only once.
 */
public class CpuTracker implements Serializable
{
    private static final long serialVersionUID = 438822983862235744L;
	
    /**
     * Monitor used to get system information
     */
    private static CPUMonitor monitor = CPUMonitor.getInstance();
    
    
    /**
     * Creates a new CpuTracker, taking the first sample.
     */
    public CpuTracker(){
    }
    
    /**
     * Returns the CPU utilization since the previous sample, scaled by 100.
     * This information comes from the CPU monitor.
     * @return <b>float</b> utilization value
     */
    public float getPercentUtilization()
    {
	    // Utilization is 100 × CPU-time delta / wall-clock delta in ms. Two calls in the same
	    // millisecond divide by zero, giving Infinity or NaN because the arithmetic is float.
	    long thisSampleTime = System.currentTimeMillis();	    
	    long thisSample = monitor.getProcessCPUTime();
	    float utilization = 100.0F * (thisSample - lastSample) / (thisSampleTime - lastSampleTime);
	    
	    // Each call moves the baseline, so every caller sharing an instance shortens the others'
	    // interval.
	    lastSampleTime = thisSampleTime;
	    lastSample = thisSample; 
	    return utilization;
    } 
    
    /**
     * Returns the approximate cpu time for the process.
     */
    public static long getCPUTime()
    {
    	return monitor.getProcessCPUTime();
    }
    
    /**
     * Returns the number of processors available to the OS.
     */
    public static int getProcessorCount(){
    	return monitor.getNumberofProcessors();
    }
    
    /**
     * These initializers run at construction, so they provide the first sample.
     */
    private long lastSampleTime = System.currentTimeMillis();
    private long lastSample = CpuTracker.monitor.getProcessCPUTime();
}
