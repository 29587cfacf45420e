package com.melnenix.util.performance.profiler.yourkit;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.performance.etc.JvmHelper;
import com.yourkit.api.Controller;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Wrapper to the YourKit {@link Controller} class.
 * <p>
 * Use this class to start and stop YourKit profiling from your code.
 * </p>
 * <p>
 * This class is intended to mirror the functionality of the Controller class. 
 * The following is required for this class to work properly:<br/>
 * 
 * + the com.yourkit.api.* classes on the classpath<br/>
 * + the YourKit agent (yjpagent) must be loaded<br/>
 * </p>
 */
public class YourKitController implements Serializable {

    private static final long serialVersionUID = 3416430191329795287L;

    /**
     * These values are bit masks tested with &. 12 = 8 + 4, and each J2EE value is its plain
     * counterpart plus 32 (44 = 12 + 32, 36 = 4 + 32), which is the bit isJ2eeCPUProfilingEnabled
     * checks.
     */
    public static final long CPU_TRACING = 12;

    public static final long CPU_SAMPLING = 4;

    public static final long J2EE_CPU_TRACING = 44;

    public static final long J2EE_CPU_SAMPLING = 36;

    public static final long STACK_TELEMETRY = 512;

    public static final long EXCEPTION_TELEMETRY = 1024;

    // Default class filters for profiling servers
    public static final String DEFAULT_FILTERS = "com.sun.*\njava.*\njavax.*\nsun.*\njrockit.*";

    /**
     * For profiling the most time-consuming of blocking operations, it can be useful to have the methods
     * excluded from intelligent filtering.  The following spec will list these blocking methods.
     */
    public static final String WALLTIME_SPEC = "# Format description: http://www.yourkit.com/docs/80/help/times.jsp\n\n"
            + "java.io.RandomAccessFile    readBytes    ([BII)I\n"
            + "java.io.RandomAccessFile    read         ()I\n"
            + "java.io.RandomAccessFile    write        (I)V\n"
            + "java.io.RandomAccessFile    writeBytes   ([BII)V\n"
            + "java.net.SocketInputStream  socketRead0  (Ljava/io/FileDescriptor;[BIII)I\n"
            + "java.net.SocketOutputStream socketWrite0 (Ljava/io/FileDescriptor;[BII)V\n";

    /** A blank walltime spec that lists no methods for the profiling operation. */
    public static final String CPUTIME_SPEC = "";

    private static String DEFAULT_SNAPSHOT_DIR = null;

    private static String CONFIGURED_SNAPSHOT_DIR = null;

    /**
     * The shared instance. It is volatile so that a controller set by one thread is seen by the
     * others.
     */
    private static volatile YourKitController controller = null;

    // Transient to make Serializable
    private transient Controller _ykControl;

    private static final String DEFAULT_CONFIGURED_SNAPSHOT_DIR = "yourkit.default.snapshot.dir";

    private static final String defaultConfiguredSnapshotDir;

    static {
        // Read once when the class loads. The fallback is a relative path with backslash
        // separators.
        defaultConfiguredSnapshotDir = AdminConfig.getInstance().getStringParameter(DEFAULT_CONFIGURED_SNAPSHOT_DIR,
                "..\\log\\snapshots");

        if (DEFAULT_SNAPSHOT_DIR == null) {
            // Stays null when USERPROFILE is unset. deleteSnapshot and getSortedSnapshots then use
            // the configured directory only.
            DEFAULT_SNAPSHOT_DIR = System.getenv("USERPROFILE") != null ? new StringBuilder(System.getenv("USERPROFILE"))
                    .append("\\Snapshots").toString() : null;
        }

        if (CONFIGURED_SNAPSHOT_DIR == null) {
            List<String> jvmStartupArgs = JvmHelper.getJvmArguments();
            Iterator<String> args = jvmStartupArgs.iterator();

            // find the agent argument and read its "dir" option
            String jvmtiConfig = null;
            String nextArg;
            // Only the first argument naming yjpagent is examined.
            while (args.hasNext() && jvmtiConfig == null) {
                nextArg = args.next();
                jvmtiConfig = nextArg.contains("yjpagent") ? nextArg : null;
            }

            // Keeps the text from the first "dir", cuts it at the next comma and takes what
            // follows "=". For example,
            // "-agentpath:/opt/yjp/libyjpagent.so=port=10001,dir=snaps,sampling" gives
            // "dir=snaps", then "snaps", which is resolved against the working directory. Without
            // "=", indexOf gives -1 and the whole fragment is kept.
            if (jvmtiConfig != null && jvmtiConfig.indexOf("dir") >= 0) {
                jvmtiConfig = jvmtiConfig.substring(jvmtiConfig.indexOf("dir"), jvmtiConfig.length());

                if (jvmtiConfig.indexOf(",") >= 0) {
                    jvmtiConfig = jvmtiConfig.substring(0, jvmtiConfig.indexOf(","));
                }

                CONFIGURED_SNAPSHOT_DIR = jvmtiConfig.substring(jvmtiConfig.indexOf("=") + 1, jvmtiConfig.length());
                CONFIGURED_SNAPSHOT_DIR = new File(CONFIGURED_SNAPSHOT_DIR).getAbsolutePath();
            }

            // With no agent argument or no dir option, the AdminConfig value is used as it is,
            // without being made absolute.
            if (CONFIGURED_SNAPSHOT_DIR == null) {
                CONFIGURED_SNAPSHOT_DIR = defaultConfiguredSnapshotDir;
            }
        }
    }

    /**
     * Creates the YourKit controller, or shares the one already created.
     * @throws Exception if the YourKit agent is unavailable
     */
    public YourKitController() throws Exception {
        // The first instance that obtains a Controller becomes the shared one, and later instances
        // reuse its Controller. If new Controller() throws, controller stays null and the next
        // attempt tries again.
        if (controller == null) {
            _ykControl = new Controller();
            controller = this;
        } else {
            this._ykControl = controller._ykControl;
        }
    }

    /** Retrieves the already instantiated YourKit controller or creates a new instance */
    public static YourKitController getController() {
        try {
            // Returns null when the agent is unavailable. The failure is logged only at debug
            // level, and each call retries.
            return controller = controller != null ? controller : new YourKitController();
        } catch (Exception e) {
            Logger.getLogger(YourKitController.class).debug("YourKit agent unavailable.", e);
            return null;
        }
    }

    /** Determines if the YourKit agent is available and can be used. */
    public static boolean agentAvailable() {
        // Creates the shared controller as a side effect when the agent is present.
        return YourKitController.getController() != null;
    }

    /**
     * Captures a snapshot on the first monitored JVM.
     * @param includeHeap whether to include the heap in the captured snapshot
     * @return a file pointing to the captured snapshot
     * @throws Exception if the profiling process fails
     */
    public File captureSnapshot(boolean includeHeap) throws Exception {
        // true maps to flag 1 and false to flag 0.
        return this.captureSnapshot(includeHeap ? 1L : 0L);
    }

    /**
     * Captures a snapshot on the first monitored JVM.
     * @param includeHeap whether to include the heap in the captured snapshot
     * @param doubleEscape whether to double the backslashes in the returned path
     * @return a String of the location of the captured snapshot
     * @throws Exception if the profiling process fails
     */
    public String captureSnapshotReturnLocation(boolean includeHeap, boolean doubleEscape) throws Exception {
        String path = captureSnapshot(includeHeap).getAbsolutePath();

        if (doubleEscape) {
            // The regex matches one backslash and the replacement writes two, so
            // C:\snaps\a.snapshot becomes C:\\snaps\\a.snapshot.
            path = path.replaceAll("\\\\", "\\\\\\\\");
        }

        return path;
    }

    /**
     * Captures a snapshot on the first monitored JVM.
     * @return a file pointing to the captured snapshot
     * @throws Exception if the profiling process fails
     */
    public File captureSnapshotWithHeap() throws Exception {
        return this.captureSnapshot(true);
    }

    /**
     * Captures a snapshot on the first monitored JVM.
     * @return a file pointing to the captured snapshot
     * @throws Exception if the profiling process fails
     */
    public File captureSnapshotWithoutHeap() throws Exception {
        return this.captureSnapshot(false);
    }

    /**
     * Captures a heap dump on the first monitored JVM.
     * @return a file pointing to the captured heap dump
     * @throws Exception if the profiling process fails
     */
    public File captureHprofSnapshot() throws Exception {
        return this.captureSnapshot(17L);
    }

    /** 
     * Captures a snapshot using the specified flags on the first monitored JVM.
     * @param flags the snapshot flags passed to the agent
     * @return a file pointing to the captured snapshot
     * @throws Exception if the profiling process fails
     */
    protected File captureSnapshot(long flags) throws Exception {
        return new File(this._ykControl.captureSnapshot(flags));
    }

    /**
     * Deletes the snapshot at the given path. (Succeeds only if the snapshot is stored in a default
     * or configured YK snapshot directory)
     * 
     * @param fileName the path of the snapshot
     * @return boolean indicating whether the file was deleted
     * @throws Exception if no snapshot directory is known or the deletion fails
     */
    public static boolean deleteSnapshot(String fileName) throws Exception {
        // Throws only when neither directory is known.
        if (DEFAULT_SNAPSHOT_DIR == null && CONFIGURED_SNAPSHOT_DIR == null) {
            throw new Exception("Could not find snapshot store directory.");
        }
        File toDelete = new File(fileName);
        File indexToDelete = new File(fileName + ".index");

        File parentDirectory = toDelete.getParentFile();

        // Only the immediate parent counts. File.equals compares path strings without resolving
        // them, so a relative name or a file in a subdirectory returns false and nothing is
        // deleted.
        if (parentDirectory != null
                && ((CONFIGURED_SNAPSHOT_DIR != null && parentDirectory.equals(new File(CONFIGURED_SNAPSHOT_DIR))) || (DEFAULT_SNAPSHOT_DIR != null && parentDirectory
                .equals(new File(DEFAULT_SNAPSHOT_DIR))))) {
            // The snapshot is removed first, and the index is still tried even when that fails. A
            // failed snapshot deletion is reported ahead of a failed index deletion.
            boolean deleted = toDelete.delete();
            // delete the index only if it exists
            boolean indexDeleted = !(indexToDelete.exists()) || indexToDelete.delete();

            if (deleted && indexDeleted) {
                return true;
            }

            if (!deleted) {
                throw new Exception("Could not delete snapshot.");
            }

            if (!indexDeleted) {
                throw new Exception("Could not delete snapshot index.");
            }
        }

        return false;
    }

    /**
     * Returns a list of YourKit snapshots sorted based on modification date.
     * @return an iterator over a sorted list of File representing the existing
     * YourKit snapshot
     */
    public static Iterator<File> getSortedSnapshots() {
        // Stays null, not an empty iterator, when neither directory yields a .snapshot file or
        // both listings fail.
        Iterator<File> sortedSnapshots = null;

        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".snapshot");
            }
        };

        File[] configuredDirFiles = CONFIGURED_SNAPSHOT_DIR != null ? new File(CONFIGURED_SNAPSHOT_DIR)
                .listFiles(filter) : null;

        File[] defaultDirFiles = DEFAULT_SNAPSHOT_DIR != null ? new File(DEFAULT_SNAPSHOT_DIR).listFiles(filter)
                : null;

        if ((configuredDirFiles != null && configuredDirFiles.length > 0)
                || (defaultDirFiles != null && defaultDirFiles.length > 0)) {

            File[][] snapshotSources = { configuredDirFiles, defaultDirFiles };

            // newest first; ties broken by path so no snapshot is dropped
            TreeSet<File> snapshotSorter = new TreeSet<File>(new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // The long difference is only tested by sign, so it is never narrowed to int.
                    // Equal times fall back to the path, which keeps files that share a timestamp.
                    // A path present in both listings appears once.
                    long result = f1.lastModified() - f2.lastModified();
                    return result > 0 ? -1 : (result < 0 ? 1 : f1.compareTo(f2));
                }
            });

            for (int x = 0; x < snapshotSources.length; x++) {
                if (snapshotSources[x] != null) {
                    for (int y = 0; y < snapshotSources[x].length; y++) {
                        snapshotSorter.add(snapshotSources[x][y]);
                    }
                }
            }

            sortedSnapshots = snapshotSorter.iterator();
        }

        return sortedSnapshots;
    }

    /**
     * Enables the allocation recording feature on the first monitored JVM.
     * Subsequent objects allocated in this JVM will be recorded.
     * 
     * @param recordEachEnabled whether allocation should be recorded every N objects
     * @param recordEach the number of objects for which allocation should be recorded; valid if recordEachEnabled
     * @param sizeLimitEnabled whether allocation should be recorded only for allocations equal or larger than N
     * @param sizeLimit the size limit in bytes; valid if sizeLimitEnabled
     * @throws Exception if the profiling process fails
     */
    public void startAllocationRecording(boolean recordEachEnabled, int recordEach, boolean sizeLimitEnabled,
            int sizeLimit) throws Exception {
        this._ykControl.startAllocationRecording(recordEachEnabled, recordEach, sizeLimitEnabled, sizeLimit);
    }

    /**
     * Enables the allocation recording feature on the first monitored JVM.
     * Subsequent objects allocated in this JVM will be recorded.
     * Recording will collect objects only larger than N bytes. 
     * @param sizeLimit the size limit in bytes
     * @throws Exception if the profiling process fails
     */
    public void recordLargeAllocations(int sizeLimit) throws Exception {
        // The option not in use is switched off and passed a count of 0.
        startAllocationRecording(false, 0, true, sizeLimit);
    }

    /**
     * Enables the allocation recording feature on the first monitored JVM.
     * Subsequent objects allocated in this JVM will be recorded.
     * Recording will collect every N'th object.
     * @param recordEach the number of objects for which allocation should be recorded
     * @throws Exception if the profiling process fails
     */
    public void recordNthAllocations(int recordEach) throws Exception {
        startAllocationRecording(true, recordEach, false, 0);
    }

    /**
     * Disables the allocation recording feature on the first monitored JVM.
     * @throws Exception if the profiling process fails
     */
    public void stopAllocationRecording() throws Exception {
        this._ykControl.stopAllocationRecording();
    }

    /**
     * Enables CPU profiling on the first monitored JVM.
     * Subsequent threads in this JVM will be profiled.
     * 
     * @param profilingType one of CPU_SAMPLING, CPU_TRACING, J2EE_CPU_SAMPLING, 
     * J2EE_CPU_TRACING
     * @param filtered whether to prepend "+" to the filters
     * @param filters comma-delimited "+"-prepended inclusive filters or "-"-prepended
     * exclusive filters, e.g., +com.foo.*,-java.*
     * @throws Exception if the profiling process fails
     */
    public void startCPUProfiling(long profilingType, boolean filtered, String filters) throws Exception {
        startCPUProfiling(profilingType, filtered, filters, false);
    }

    /**
     * Enables CPU profiling on the first monitored JVM.
     * Subsequent threads in this JVM will be profiled.
     * 
     * @param profilingType one of CPU_SAMPLING, CPU_TRACING, J2EE_CPU_SAMPLING, 
     * J2EE_CPU_TRACING
     * @param filtered whether to prepend "+" to the filters
     * @param filters comma-delimited "+"-prepended inclusive filters or "-"-prepended
     * exclusive filters, e.g., +com.foo.*,-java.*
     * @param cpuTime whether to use the blank spec instead of the walltime spec
     * @throws Exception if the profiling process fails
     */
    public void startCPUProfiling(long profilingType, boolean filtered, String filters, boolean cpuTime)
            throws Exception {
        startCPUProfilingHelper(profilingType, filtered, filters, cpuTime);
    }

    private void startCPUProfilingHelper(long profilingType, boolean filtered, String filters, boolean cpuTime)
            throws Exception {
        // Runs of commas collapse to one, then each comma becomes a newline. "+" is placed only in
        // front of the first entry. With filtered true, "com.foo.*,,org.bar.*" becomes
        // "+com.foo.*\norg.bar.*". filters must not be null.
        this._ykControl.startCPUProfiling(profilingType, (filtered ? "+" : "") + filters.replaceAll(",+", ",")
                .replaceAll(",", "\n"), cpuTime ? CPUTIME_SPEC : WALLTIME_SPEC);
    }

    /**
     * Disables CPU profiling on the first monitored JVM.
     * @throws Exception if the profiling process fails
     */
    public void stopCPUProfiling() throws Exception {
        this._ykControl.stopCPUProfiling();
    }

    /**
     * Enables monitor profiling on the first monitored JVM.
     * Subsequent threads in this JVM will be profiled.
     * @throws Exception if the profiling process fails
     */
    public void startMonitorProfiling() throws Exception {
        this._ykControl.startMonitorProfiling();
    }

    /**
     * Disables monitor profiling on the first monitored JVM.
     * @throws Exception if the profiling process fails
     */
    public void stopMonitorProfiling() throws Exception {
        this._ykControl.stopMonitorProfiling();
    }

    /**
     * Enables stack telemetry on the first monitored JVM.
     * Subsequent threads in this JVM will use telemetry.
     * @throws Exception if the profiling process fails
     */
    public void enableStackTelemetry() throws Exception {
        this._ykControl.enableStackTelemetry();
    }

    /**
     * Disables stack telemetry on the first monitored JVM.
     * @throws Exception if the profiling process fails
     */
    public void disableStackTelemetry() throws Exception {
        this._ykControl.disableStackTelemetry();
    }

    /**
     * Enables exception telemetry on the first monitored JVM.
     * Subsequent exceptions in this JVM will be recorded.
     * @throws Exception if the profiling process fails
     */
    public void enableExceptionTelemetry() throws Exception {
        this._ykControl.enableExceptionTelemetry();
    }

    /**
     * Disables exception telemetry on the first monitored JVM.
     * @throws Exception if the profiling process fails
     */
    public void disableExceptionTelemetry() throws Exception {
        this._ykControl.disableExceptionTelemetry();
    }

    /**
     * Advances the object generation.
     */
    public void advanceGeneration() {
        // The new generation gets a null description.
        advanceGeneration(null);
    }

    /**
     * Advances the object generation.
     * @param description the description of the new generation
     */
    public void advanceGeneration(String description) {
        this._ykControl.advanceGeneration(description);
    }

    /**
     * Triggers full GC of the first monitored JVM.
     * @return the values reported by the agent
     * @throws Exception if the profiling process fails
     */
    public long[] forceGC() throws Exception {
        return this._ykControl.forceGC();
    }

    /**
     * Retrieves the status of the JVM.
     * @return the status of this JVM
     * @throws Exception if the profiling process fails
     */
    public long getStatus() throws Exception {
        return this._ykControl.getStatus();
    }

    /**
     * Indicates whether allocation recording is enabled.
     * @return the allocation recording status of the first monitored JVM
     * @throws Exception if the profiling process fails
     */
    public boolean isAllocationRecordingEnabled() throws Exception {
        return getStatusHelper(2L);
    }

    /**
     * Indicates whether the CPU profiling feature is enabled.
     * @return the CPU profiling status of the first monitored JVM
     * @throws Exception if the profiling process fails
     */
    public boolean isCPUProfilingEnabled() throws Exception {
        return getStatusHelper(CPU_SAMPLING, CPU_TRACING);
    }

    /**
     * Indicates whether the CPU sampling profiling feature is enabled.
     * @return the sampling status of the first monitored JVM
     * @throws Exception if the profiling process fails
     */
    public boolean isCPUSamplingEnabled() throws Exception {
        return getStatusHelper(CPU_SAMPLING);
    }

    /**
     * Indicates whether the CPU tracing profiling feature is enabled.
     * @return the tracing status of the first monitored JVM
     * @throws Exception if the profiling process fails
     */
    public boolean isCPUTracingEnabled() throws Exception {
        return getStatusHelper(CPU_TRACING);
    }

    /**
     * Indicates whether the first monitored JVM is telemetering.
     * @return the stack telemetry status of the first monitored JVM
     * @throws Exception if the profiling process fails
     */
    public boolean isStackTelemetryEnabled() throws Exception {
        return getStatusHelper(STACK_TELEMETRY);
    }

    /**
     * Indicates whether the first monitored JVM is recording exceptions.
     * @return the exception telemetry status of the first monitored JVM
     * @throws Exception if the profiling process fails
     */
    public boolean isExceptionTelemetryEnabled() throws Exception {
        return getStatusHelper(EXCEPTION_TELEMETRY);
    }

    /**
     * Indicates whether monitor profiling is enabled.
     * @return the monitor profiling status of the first monitored JVM
     * @throws Exception if the profiling process fails
     */
    public boolean isMonitorProfilingEnabled() throws Exception {
        return getStatusHelper(128L);
    }

    /**
     * Indicates whether the J2EE CPU profiling feature is enabled.
     * @return the J2EE profiling status of the first monitored JVM
     * @throws Exception if the profiling process fails
     */
    public boolean isJ2eeCPUProfilingEnabled() throws Exception {
        return getStatusHelper(32L);
    }

    /**
     * Helper method for the isXXEnabled() methods.
     * @param flag the status flags to check
     * @return true if any flag matches the current status
     * @throws Exception if the profiling process fails
     */
    private boolean getStatusHelper(long... flag) throws Exception {
        long status = this.getStatus();
        boolean result = false;

        for (int i = 0; !result && i < flag.length; ++i) {
            // A flag matches when all its bits are in the status, so sampling (4) does not pass
            // the tracing flag 12, while tracing passes both.
            result = (status & flag[i]) == flag[i];
        }

        return result;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // nothing is written; the controller is re-acquired on deserialization
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // writeObject stores no fields, so nothing is read from the stream. The agent's Controller
        // is taken from the shared instance, which is created here when the agent is loaded.
        YourKitController shared = YourKitController.getController();
        _ykControl = shared != null ? shared._ykControl : null;
    }
}
