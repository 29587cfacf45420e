/*
 * Checks how AdminConfig layers its sources. It reads one value from the bundled resource, one
 * from a classpath override, and one from an override file in a folder named by a system property.
 * It also checks how unset keys and stored defaults behave on a second lookup.
 */
package com.melnenix.util.aconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class AdminConfigTest
{
   @Test
   public void readsResourceThenClassPathAndFolderOverrides() throws Exception
   {
      File dir = new File("target/override-test");
      dir.mkdirs();
      // The override file and the system property are both in place before AdminConfig.getInstance
      // is called below.
      FileWriter out = new FileWriter(new File(dir, "AdminConfigurationOverride.properties"));
      out.write("aconsole.test.folder=folder\n");
      out.close();
      // aconsole.config.override.base1 names this property, which points at the folder
      System.setProperty("aconsole.config.dir", dir.getAbsolutePath());

      AdminConfig config = AdminConfig.getInstance();

      assertEquals("AdminStartupConfig.properties",
                   config.getStringParameter("aconsole.default.startup.config.file", "/x"));
      assertEquals("classpath", config.getStringParameter("aconsole.test.override", null));
      assertEquals("folder", config.getStringParameter("aconsole.test.folder", null));
      // an unset key keeps returning the caller's default, and a stored default is read back
      assertNull(config.getStringParameter("aconsole.test.unset", null));
      assertNull(config.getStringParameter("aconsole.test.unset", null));
      assertEquals(5, config.getIntParameter("aconsole.test.int", 5));
      // Returns 5 although 9 is passed, because the first call kept 5 as the key's value.
      assertEquals(5, config.getIntParameter("aconsole.test.int", 9));
   }
}
