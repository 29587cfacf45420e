/*
 * Checks StartupService.init against a configuration map. Entries run once in the order
 * StartupOrdering gives, names with no entry or with no class are passed over, and a second init
 * does nothing. Also checks the built-in startup resource, and that a disabled SQL capture
 * initializer configures nothing.
 */
package com.melnenix.util.aconsole.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.aconsole.startup.initializers.Log4JdbcSqlCaptureInitializer;
import com.melnenix.util.aconsole.startup.initializers.OrderProbeInitializer;
import com.melnenix.util.performance.trackers.SessionTracker;
import com.melnenix.util.performance.trackers.SessionTrackerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StartupServiceTest
{
   /** A tracker class for the SessionTracker initializer to install. */
   public static class FixedTracker implements SessionTracker
   {
      /**
       * A fixed count of 7 lets the test tell this tracker from any other.
       */
      public int getSessionCount() { return 7; }
   }

   @Test
   public void runsConfiguredInitializersOnceInStartupOrdering()
   {
      // the map the startup servlet builds from its init params
      Map<String, String> config = new HashMap<String, String>();
      config.put("OrderProbe", "tag=probe|flag");
      config.put("SessionTracker", "trackerClass=" + FixedTracker.class.getName());
      // SessionTracker comes first, so OrderProbe finds FixedTracker already installed when it
      // records itself.
      config.put("StartupOrdering", "SessionTracker,NotConfigured,NoSuchClass,OrderProbe");
      config.put("NoSuchClass", "");

      StartupService.init(new StartupConfiguration(config));
      // A second init with the same map leaves a single run recorded.
      StartupService.init(new StartupConfiguration(config));

      // probe:FixedTracker shows that the tag value stops at the | and that the tracker was
      // installed before the probe ran.
      assertEquals(Arrays.asList("probe:FixedTracker"), OrderProbeInitializer.runs);
      assertEquals(7, SessionTrackerFactory.getInstance().getSessionCount());
   }

   @Test
   public void withNoSettingTheBuiltInResourceNameIsLoaded()
   {
      // With the setting removed, the no-argument configuration falls back to its built-in
      // resource name, whose Log4JdbcSqlCapture entry has empty arguments.
      AdminConfig.getInstance().remove("aconsole.default.startup.config.file");
      assertEquals("", new StartupConfiguration().getConfig().get("Log4JdbcSqlCapture"));
   }

   @Test
   public void disabledLog4JdbcCaptureStaysOffOutsideDevelopment()
   {
      AdminConfig.getInstance().setProperty("log4jdbc.sql.capture.enabled", "false");
      AdminConfig.getInstance().setProperty("log4jdbc.sql.capture.disabled.if.dev", "true");
      Log4JdbcSqlCaptureInitializer initializer = new Log4JdbcSqlCaptureInitializer();
      // With capture off and the dev switch set, init with no arguments must leave didConfigure
      // false.
      initializer.init(Collections.<String, String>emptyMap());
      assertFalse(initializer.didConfigure());
   }
}
