/*
 * Lists the profiler actions and status checks that JMX exposes for YourKitControllerJmxAdaptor,
 * whose name matches this interface minus the MBean suffix, as the standard naming rule requires.
 * The boolean is-methods become read-only attributes, and every other method is an operation. Most
 * methods declare throws Exception, so a failure in the controller reaches the remote caller as an
 * error.
 */
package com.melnenix.util.aconsole.jmx;

public interface YourKitControllerJmxAdaptorMBean extends AdminConsoleMBeanIntf{
	public boolean isAgentAvailable();
	public void captureSnapshot(boolean includeHeap) throws Exception;
	public void captureSnapshotWithHeap() throws Exception;
	public void captureSnapshotWithoutHeap() throws Exception;
	
	public void captureHprofSnapshot() throws Exception;
	public void recordLargeAllocations(int size) throws Exception;
	public void recordNthAllocations(int n) throws Exception;
	public void stopAllocationRecording() throws Exception;
	
	/**
	 * The filter may be null, in which case the adaptor substitutes default filters.
	 */
	public void startCpuSampling(String filter, boolean inclusive) throws Exception;
	public void startCpuTracing(String filter, boolean inclusive) throws Exception;
	public void startCpuJ2eeSampling(String filter, boolean inclusive) throws Exception;
	public void startCpuJ2eeTracing(String filter, boolean inclusive) throws Exception;
	public void stopCPUProfiling() throws Exception;
	
	public void startMonitorProfiling() throws Exception;
	public void stopMonitorProfiling() throws Exception;
	
	public void enableStackTelemetry() throws Exception;
	public void disableStackTelemetry() throws Exception;
	
	public void enableExceptionTelemetry() throws Exception;
	public void disableExceptionTelemetry() throws Exception;
	/**
	 * Overloaded, so JMX tells the two operations apart by signature; only the second takes a
	 * description.
	 */
	public void advanceGeneration();
	public void advanceGeneration(String description);
	
	public boolean isAllocationRecordingEnabled() throws Exception;
	public boolean isCPUProfilingEnabled() throws Exception;
	public boolean isCPUSamplingEnabled() throws Exception;
	public boolean isCPUTracingEnabled() throws Exception;
	public boolean isStackTelemetryEnabled() throws Exception;
	public boolean isExceptionTelemetryEnabled() throws Exception;
	public boolean isMonitorProfilingEnabled() throws Exception;
	public boolean isJ2eeCPUProfilingEnabled() throws Exception;
	
	/**
	 * Public like every interface method, even without the modifier.
	 */
	void forceGC() throws Exception;
}
