/*
 * Starts the AdminConsoleJmx initializer once for the class, then drives the registered
 * AdminConsole MBeans only through the platform MBean server. It covers the count of registered
 * names, the thread dump attribute and operation, and the event-duration table with its reset. It
 * also covers the profiler controller operations with snapshot capture and deletion. The snapshot
 * folder is set in AdminConfig before startup, so captured files land under target.
 */
package com.melnenix.util.aconsole.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.aconsole.startup.StartupConfiguration;
import com.melnenix.util.aconsole.startup.StartupService;
import com.melnenix.util.performance.debug.GenericThreadDumper;
import com.melnenix.util.performance.eventdurations.PerfStats;
import com.melnenix.util.performance.profiler.yourkit.YourKitController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

public class AdminConsoleJmxTest
{
   /**
    * The platform server where startUp's initializer registers the adaptors; every test looks them
    * up here by name.
    */
   private static final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

   @BeforeClass
   public static void startUp()
   {
      // Set before StartupService.init, so the value is already in place when the initializer
      // runs.
      AdminConfig.getInstance().setProperty("yourkit.default.snapshot.dir", "target/snapshots");
      // A configuration with this single entry and empty arguments runs just the AdminConsoleJmx
      // initializer.
      StartupService.init(new StartupConfiguration(Collections.singletonMap("AdminConsoleJmx", "")));
   }

   /**
    * Builds names of the form AdminConsole:type=T,name=N, the pattern each adaptor is registered
    * under.
    */
   private static ObjectName name(String type, String name) throws Exception
   {
      return new ObjectName("AdminConsole:type=" + type + ",name=" + name);
   }

   @Test
   public void registersTheAdaptors() throws Exception
   {
      // Counts every name in the AdminConsole domain, so any further MBean registered there
      // changes this number.
      assertEquals(5, server.queryNames(new ObjectName("AdminConsole:*"), null).size());
      assertEquals("SqlCapture", server.getAttribute(name("SqlCapture", "SqlCapture"), "Name"));
      assertTrue(server.isRegistered(name("Log4jJmxAdaptor", "Log4jJmxAdaptor")));
   }

   @Test
   public void threadDumpNamesThisThreadWithItsState() throws Exception
   {
      ObjectName jvm = name("JvmUtil", "JvmUtil");
      // Thread names appear quoted in the dump, so the quotes keep this name from matching inside
      // a longer one.
      String me = "\"" + Thread.currentThread().getName() + "\"";
      String dump = (String) server.getAttribute(jvm, "ThreadDump");
      int at = dump.indexOf(me);
      assertTrue(dump, at >= 0);
      // The line after the thread's header must end with its state. The current thread is running
      // while it reads the attribute, so the state is RUNNABLE.
      assertTrue(dump.substring(at).split(System.getProperty("line.separator"))[1].endsWith("State: RUNNABLE"));

      StringWriter out = new StringWriter();
      Logger log = Logger.getLogger(GenericThreadDumper.class);
      // With additivity off the dump stays out of the root logger's appenders. The writer appender
      // alone receives what doThreadDump logs through the GenericThreadDumper logger.
      log.setAdditivity(false);
      log.addAppender(new WriterAppender(new SimpleLayout(), out));
      server.invoke(jvm, "doThreadDump", null, null);
      assertTrue(out.toString().contains(me));
   }

   @Test
   public void eventDurationsReadAndReset() throws Exception
   {
      ObjectName durations = name("EventDurationsJmxAdaptor", "EventDurations");
      // Records one event named probe, which the first row of the table must then show.
      PerfStats.updateEventCounter("probe", 40, System.currentTimeMillis());
      TabularData table = (TabularData) server.getAttribute(durations, "EventDurations");
      assertEquals("probe", ((CompositeData) table.values().iterator().next()).get("event"));
      server.invoke(durations, "resetEventDurations", null, null);
      // After the reset the attribute is an empty table rather than null.
      assertTrue(((TabularData) server.getAttribute(durations, "EventDurations")).isEmpty());
   }

   @Test
   public void eventDurationsTableTravelsAsPlainTabularDataInItsOrder() throws Exception
   {
      ObjectName durations = name("EventDurationsJmxAdaptor", "EventDurations");
      // Six events give the table several rows, so the comparison below checks their order and not
      // just a single row.
      for (String event : new String[] { "e1", "e2", "e3", "e4", "e5", "e6" })
      {
         PerfStats.updateEventCounter(event, 10, System.currentTimeMillis());
      }
      TabularData table = (TabularData) server.getAttribute(durations, "EventDurations");
      // The table is written and read back with Java serialization, as it would travel to a remote
      // JMX client. The copy must come back as a plain TabularDataSupport.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(table);
      out.close();
      Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
      // Resets before the assertions, so the six events are cleared even if an assertion fails.
      server.invoke(durations, "resetEventDurations", null, null);
      assertEquals(TabularDataSupport.class, read.getClass());
      // Copying the values into lists compares rows in iteration order, so a copy with reordered
      // rows fails.
      assertEquals(new ArrayList<Object>(table.values()), new ArrayList<Object>(((TabularData) read).values()));
   }

   @Test
   public void yourKitOperationsReachTheAgent() throws Exception
   {
      ObjectName yk = name("YourKitControllerJmxAdaptor", "YourKitControllerAdaptor");
      // invoke needs the parameter class names to pick the operation; this signature serves both
      // (String, boolean) operations below.
      String[] sig = { String.class.getName(), boolean.class.getName() };
      // A null pattern and false start sampling alone. Sampling counts as CPU profiling while
      // tracing stays off.
      server.invoke(yk, "startCpuSampling", new Object[] { null, false }, sig);
      assertEquals(true, server.getAttribute(yk, "CPUSamplingEnabled"));
      assertEquals(false, server.getAttribute(yk, "CPUTracingEnabled"));
      assertEquals(true, server.getAttribute(yk, "CPUProfilingEnabled"));
      // With a package pattern and true, tracing starts and J2EE profiling is reported as enabled
      // too.
      server.invoke(yk, "startCpuJ2eeTracing", new Object[] { "com.melnenix.*", true }, sig);
      assertEquals(true, server.getAttribute(yk, "CPUTracingEnabled"));
      assertEquals(true, server.getAttribute(yk, "J2eeCPUProfilingEnabled"));
      // Stopping CPU profiling clears the overall flag set by the earlier calls.
      server.invoke(yk, "stopCPUProfiling", null, null);
      assertEquals(false, server.getAttribute(yk, "CPUProfilingEnabled"));

      // The signature names the primitive type int, matching the operation's parameter.
      server.invoke(yk, "recordNthAllocations", new Object[] { 10 }, new String[] { "int" });
      server.invoke(yk, "startMonitorProfiling", null, null);
      server.invoke(yk, "enableExceptionTelemetry", null, null);
      assertEquals(true, server.getAttribute(yk, "AllocationRecordingEnabled"));
      assertEquals(true, server.getAttribute(yk, "MonitorProfilingEnabled"));
      assertEquals(true, server.getAttribute(yk, "ExceptionTelemetryEnabled"));
      // Stack telemetry stays off, since only exception telemetry was enabled.
      assertEquals(false, server.getAttribute(yk, "StackTelemetryEnabled"));
      server.invoke(yk, "stopAllocationRecording", null, null);
      assertEquals(false, server.getAttribute(yk, "AllocationRecordingEnabled"));

      server.invoke(yk, "captureSnapshotWithoutHeap", null, null);
      // The first snapshot in sorted order is expected to be the one just captured.
      Iterator<File> snapshots = YourKitController.getSortedSnapshots();
      File snapshot = snapshots.next();
      assertTrue(snapshot.getName(), snapshot.isFile() && snapshot.getName().endsWith("-0.snapshot"));
      // deleteSnapshot removes a file in the snapshot folder and returns true.
      assertTrue(YourKitController.deleteSnapshot(snapshot.getPath()));
      assertFalse(snapshot.exists());
      // A path under another folder with the same file name gives false.
      assertFalse(YourKitController.deleteSnapshot("elsewhere/" + snapshot.getName()));
   }
}
