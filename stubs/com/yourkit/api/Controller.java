/*
 * Stand-in for the YourKit profiler agent's control API (com.yourkit.api.Controller).
 * The real agent is a native JVMTI library that no package registry serves, so this plain
 * replacement lets the library's YourKit code run: it keeps the profiling modes that the calls
 * set as status bits, writes snapshots as text files (thread stacks and heap figures) into the
 * folder that AdminConfig's yourkit.default.snapshot.dir names, where YourKitController lists and
 * deletes them, and runs real garbage collections. It does no profiling.
 */
package com.yourkit.api;

import com.melnenix.util.aconsole.AdminConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;

public class Controller {

    private static final long ALLOCATION_RECORDING = 2;
    private static final long CPU_MODES = 4 | 8 | 32;
    private static final long MONITOR_PROFILING = 128;
    private static final long STACK_TELEMETRY = 512;
    private static final long EXCEPTION_TELEMETRY = 1024;

    private static long status = 0;
    private static int generation = 0;

    public Controller() throws Exception {
    }

    /** Snapshots go to the folder named by yourkit.default.snapshot.dir (YourKitController sets its default). */
    public String captureSnapshot(long flags) throws Exception {
        File dir = new File(AdminConfig.getInstance().getProperty("yourkit.default.snapshot.dir"));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create snapshot directory " + dir);
        }
        File file = new File(dir, "snapshot-" + System.currentTimeMillis() + "-" + flags + ".snapshot");
        PrintWriter out = new PrintWriter(new FileWriter(file));
        try {
            MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            out.println("flags=" + flags + " status=" + getStatus() + " generation=" + generation);
            out.println("heap used=" + heap.getUsed() + " committed=" + heap.getCommitted() + " max=" + heap.getMax());
            for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
                out.print(info);
            }
        } finally {
            out.close();
        }
        return file.getPath();
    }

    public void startAllocationRecording(boolean recordEachEnabled, int recordEach, boolean sizeLimitEnabled, int sizeLimit) throws Exception {
        set(ALLOCATION_RECORDING, true);
    }

    public void stopAllocationRecording() throws Exception {
        set(ALLOCATION_RECORDING, false);
    }

    public void startCPUProfiling(long mode, String filters, String walltimeSpec) throws Exception {
        set(CPU_MODES, false);
        set(mode, true);
    }

    public void stopCPUProfiling() throws Exception {
        set(CPU_MODES, false);
    }

    public void startMonitorProfiling() throws Exception {
        set(MONITOR_PROFILING, true);
    }

    public void stopMonitorProfiling() throws Exception {
        set(MONITOR_PROFILING, false);
    }

    public void enableStackTelemetry() throws Exception {
        set(STACK_TELEMETRY, true);
    }

    public void disableStackTelemetry() throws Exception {
        set(STACK_TELEMETRY, false);
    }

    public void enableExceptionTelemetry() throws Exception {
        set(EXCEPTION_TELEMETRY, true);
    }

    public void disableExceptionTelemetry() throws Exception {
        set(EXCEPTION_TELEMETRY, false);
    }

    public synchronized void advanceGeneration(String description) {
        generation++;
    }

    /** Runs a collection; returns the used heap in bytes before and after it. */
    public long[] forceGC() throws Exception {
        long before = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
        System.gc();
        return new long[] { before, ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() };
    }

    public long getStatus() throws Exception {
        synchronized (Controller.class) {
            return status;
        }
    }

    private static synchronized void set(long bits, boolean on) {
        status = on ? status | bits : status & ~bits;
    }
}
