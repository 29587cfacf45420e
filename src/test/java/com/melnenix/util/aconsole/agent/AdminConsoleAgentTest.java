/*
 * Runs the agent's premain with no arguments and checks the effects of the startup resource's
 * entries. Four AdminConsole MBeans must be registered on the platform server, and the HTTP
 * session tracker must be installed as the factory's instance.
 */
package com.melnenix.util.aconsole.agent;

import static org.junit.Assert.assertTrue;

import com.melnenix.util.performance.trackers.HttpSessionTracker;
import com.melnenix.util.performance.trackers.SessionTrackerFactory;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class AdminConsoleAgentTest
{
   @Test
   public void premainRunsTheStartupEntriesOfTheResource() throws Exception
   {
      // With both arguments null, premain still runs and takes its entries from the startup
      // resource.
      AdminConsoleAgent.premain(null, null);

      MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
      for (String name : new String[] { "EventDurationsJmxAdaptor,name=EventDurations", "JvmUtil,name=JvmUtil",
                                        "SqlCapture,name=SqlCapture", "Log4jJmxAdaptor,name=Log4jJmxAdaptor" })
      {
         assertTrue(name, mbs.isRegistered(new ObjectName("AdminConsole:type=" + name)));
      }
      // SessionTracker=trackerClass=...HttpSessionTracker in AdminStartupConfig.properties
      assertTrue(SessionTrackerFactory.getInstance() instanceof HttpSessionTracker);
   }
}
