/*
 * Makes a profiler controller operable over JMX by forwarding each interface method to one
 * controller object. The controller is fetched into a static field when the class loads, so every
 * adaptor instance drives the same controller. Exceptions thrown by the controller are not caught
 * here and reach the JMX caller. The four CPU start methods share one private helper that picks
 * the mode and fills in default filters.
 */
package com.melnenix.util.aconsole.jmx;

import com.melnenix.util.performance.profiler.yourkit.YourKitController;

public class YourKitControllerJmxAdaptor implements YourKitControllerJmxAdaptorMBean {
	
	/**
	 * Shared by all instances and obtained during class initialization, before any method runs.
	 */
	private static YourKitController control = YourKitController.getController();
	
	@Override
	public void advanceGeneration() {
		control.advanceGeneration();
	}

	@Override
	public void advanceGeneration(final String description) {
		control.advanceGeneration(description);
	}

	@Override
	public void captureHprofSnapshot() throws Exception {
		control.captureHprofSnapshot();
	}

	@Override
	public void captureSnapshot(final boolean includeHeap) throws Exception {
		control.captureSnapshot(includeHeap);
	}

	@Override
	public void captureSnapshotWithHeap() throws Exception {
		control.captureSnapshotWithHeap();
	}

	@Override
	public void captureSnapshotWithoutHeap() throws Exception {
		control.captureSnapshotWithoutHeap();
	}

	@Override
	public void disableExceptionTelemetry() throws Exception {
		control.disableExceptionTelemetry();
	}

	@Override
	public void disableStackTelemetry() throws Exception {
		control.disableStackTelemetry();
	}

	@Override
	public void enableExceptionTelemetry() throws Exception {
		control.enableExceptionTelemetry();
	}

	@Override
	public void enableStackTelemetry() throws Exception {
		control.enableStackTelemetry();
	}

	@Override
	public void forceGC() throws Exception {
		control.forceGC();
	}

	@Override
	public boolean isAgentAvailable() {
		// Asks the class through its static method rather than the stored controller instance.
		return YourKitController.agentAvailable();
	}

	@Override
	public boolean isAllocationRecordingEnabled() throws Exception {
		return control.isAllocationRecordingEnabled();
	}

	@Override
	public boolean isCPUProfilingEnabled() throws Exception {
		return control.isCPUProfilingEnabled();
	}

	@Override
	public boolean isCPUSamplingEnabled() throws Exception {
		return control.isCPUSamplingEnabled();
	}

	@Override
	public boolean isCPUTracingEnabled() throws Exception {
		return control.isCPUTracingEnabled();
	}

	@Override
	public boolean isExceptionTelemetryEnabled() throws Exception {
		return control.isExceptionTelemetryEnabled();
	}

	@Override
	public boolean isJ2eeCPUProfilingEnabled() throws Exception {
		return control.isJ2eeCPUProfilingEnabled();
	}

	@Override
	public boolean isMonitorProfilingEnabled() throws Exception {
		return control.isMonitorProfilingEnabled();
	}

	@Override
	public boolean isStackTelemetryEnabled() throws Exception {
		return control.isStackTelemetryEnabled();
	}

	@Override
	public void recordLargeAllocations(final int size) throws Exception {
		control.recordLargeAllocations(size);
	}

	@Override
	public void recordNthAllocations(final int n) throws Exception {
		control.recordNthAllocations(n);
	}
	
	/**
	 * Common path for all four CPU start methods, which differ only in the mode constant; the
	 * public (filter, inclusive) arguments arrive here as (include, filters).
	 */
	private void startCpuProfiling(final long mode, final boolean include, final String filters) throws Exception {
		// A null filter falls back to YourKitController.DEFAULT_FILTERS; any non-null string, even
		// an empty one, is passed as given.
		String actualFilters = 
			filters != null? 
					filters : YourKitController.DEFAULT_FILTERS;
		
		control.startCPUProfiling(
				mode, include, actualFilters);
	}

	@Override
	public void startCpuSampling(final String filter, final boolean inclusive) throws Exception {
		// Sampling mode; the other three starters differ only in the constant they pass.
		startCpuProfiling(YourKitController.CPU_SAMPLING, inclusive, filter);
	}

	@Override
	public void startCpuTracing(final String filter, final boolean inclusive) throws Exception {
		startCpuProfiling(YourKitController.CPU_TRACING, inclusive, filter);
	}

	@Override
	public void startCpuJ2eeSampling(final String filter, final boolean inclusive) throws Exception {
		startCpuProfiling(YourKitController.J2EE_CPU_SAMPLING, inclusive, filter);
	}

	@Override
	public void startCpuJ2eeTracing(final String filter, final boolean inclusive) throws Exception {
		startCpuProfiling(YourKitController.J2EE_CPU_TRACING, inclusive, filter);
	}

	@Override
	public void startMonitorProfiling() throws Exception {
		control.startMonitorProfiling();
	}

	@Override
	public void stopAllocationRecording() throws Exception {
		control.stopAllocationRecording();
	}

	@Override
	public void stopCPUProfiling() throws Exception {
		control.stopCPUProfiling();
	}

	@Override
	public void stopMonitorProfiling() throws Exception {
		control.stopMonitorProfiling();
	}

	@Override
	public String getName() {
		// Fixed name returned for this bean, the same for every instance.
		return "YourKitControllerAdaptor";
	}
}
