/*
 * Exercises ConfigView.search across AdminConsole's sources. It finds a key in the bundled
 * resource, a value in the classpath override, and a default that exists only because
 * getIntParameter stored it. The helper flattens results into domain:key=value strings in the
 * sorted set's order.
 */
package com.melnenix.util.aconsole.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.aconsole.config.ConfigView.ConfigSearchResult;

import java.util.SortedSet;

import org.junit.Test;

public class ConfigViewTest
{
   private static String found(SortedSet<ConfigSearchResult> results)
   {
      StringBuilder s = new StringBuilder();
      for (ConfigSearchResult r : results)
      {
         s.append(r.domain).append(':').append(r.key).append('=').append(r.value).append(' ');
      }
      // trim drops the space after the last result, so a single hit compares equal to a plain
      // string.
      return s.toString().trim();
   }

   @Test
   public void searchesResourceOverrideAndStoredDefaults()
   {
      // The call stores 7 as the key's value, which the third search must then find among the
      // stored defaults.
      AdminConfig.getInstance().getIntParameter("aconsole.test.view.default", 7);

      assertTrue(ConfigView.getDomains().contains("AdminConsole"));
      assertEquals("AdminConsole:aconsole.config.override.file=AdminConfigurationOverride.properties",
                   found(ConfigView.search("override.file", null, true, false)));
      assertEquals("AdminConsole:aconsole.test.override=classpath",
                   found(ConfigView.search("classpath", "AdminConsole", false, true)));
      assertEquals("AdminConsole:aconsole.test.view.default=7",
                   found(ConfigView.search("aconsole\\.test\\.view\\..*", null, true, true)));
   }
}
