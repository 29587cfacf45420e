/*
 * Checks the admin console's page menu. Two switches set in AdminConfig before the menu is first
 * read turn one page on and another off. Added pages appear in the same map getPages returned.
 * Adding a page under a core description throws and leaves the core page in place.
 */
package com.melnenix.util.aconsole.webconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.aconsole.AdminConsoleException;

import java.util.Map;

import org.junit.Test;

public class WebConfigurationTest
{
   @Test
   public void menuHasSwitchedPagesTakesAddedPagesAndRefusesCoreDescriptions()
   {
      // the switches are read when the menu class loads
      AdminConfig.getInstance().setProperty("aconsole.hibernate.viewer.enabled", "true");
      AdminConfig.getInstance().setProperty("aconsole.show.default.chainsaw", "false");

      Map<String, String> pages = WebConfiguration.getPages();
      assertEquals("a_console_log4j.jsp", pages.get("Logging"));
      assertTrue(pages.containsKey("Hibernate Cache View"));
      assertTrue(pages.containsKey("JDBC Logging Configuration"));
      // Chainsaw is off because its switch is false; nothing here enables the profiler page, so it
      // is absent as well.
      assertFalse(pages.containsKey("Chainsaw Remote Logging"));
      assertFalse(pages.containsKey("Data Access Profiler"));

      WebConfiguration.addPage("Orders", "orders.jsp");
      // The map taken earlier sees the new entry, so getPages returns the live map rather than a
      // copy.
      assertEquals("orders.jsp", pages.get("Orders"));
      try
      {
         WebConfiguration.addPage("Hibernate Cache View", "mine.jsp");
         fail("a core description was taken");
      }
      catch (AdminConsoleException expected)
      {
         // The refused call left the core page's own JSP in place.
         assertEquals("a_console_hibernate_cacheview.jsp", pages.get("Hibernate Cache View"));
      }
   }
}
