package com.melnenix.util.aconsole.startup;

import static org.junit.Assert.assertEquals;

import com.melnenix.util.aconsole.startup.initializers.OrderProbeInitializer;
import com.melnenix.util.performance.trackers.SessionTracker;
import com.melnenix.util.performance.trackers.SessionTrackerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StartupServiceTest
{
   /** A tracker class for the SessionTracker initializer to install. */
   public static class FixedTracker implements SessionTracker
   {
      public int getSessionCount() { return 7; }
   }

   @Test
   public void runsConfiguredInitializersOnceInStartupOrdering()
   {
      // the map the startup servlet builds from its init params
      Map<String, String> config = new HashMap<String, String>();
      config.put("OrderProbe", "tag=probe|flag");
      config.put("SessionTracker", "trackerClass=" + FixedTracker.class.getName());
      config.put("StartupOrdering", "SessionTracker,NotConfigured,NoSuchClass,OrderProbe");
      config.put("NoSuchClass", "");

      StartupService.init(new StartupConfiguration(config));
      StartupService.init(new StartupConfiguration(config));

      assertEquals(Arrays.asList("probe:FixedTracker"), OrderProbeInitializer.runs);
      assertEquals(7, SessionTrackerFactory.getInstance().getSessionCount());
   }
}
