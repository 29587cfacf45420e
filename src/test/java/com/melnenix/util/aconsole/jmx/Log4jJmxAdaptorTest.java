/*
 * Sets logger levels and additivity through the Log4jJmxAdaptor MBean with persistence on, then
 * checks the same state in the console's logger tree HTML and level chooser. Finally it resets
 * log4j and reloads the copied XML file, which proves the changes were written to it. The file is
 * a copy of the main log4j.xml in a folder whose name holds a space.
 */
package com.melnenix.util.aconsole.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.aconsole.startup.StartupConfiguration;
import com.melnenix.util.aconsole.startup.StartupService;
import com.melnenix.util.systemLog.Log4jEditorHelper;
import com.melnenix.util.systemLog.LoggerHierarchyMap;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.junit.Test;

public class Log4jJmxAdaptorTest
{
   @Test
   public void setsLevelsOverJmxAndPersistsThemToTheLog4jFile() throws Exception
   {
      // a folder with a space in its name: the file is still found
      File xml = new File("target/log4j jmx/log4j.xml");
      xml.getParentFile().mkdirs();
      // REPLACE_EXISTING and deleting the .bak file beside it start each run from the untouched
      // main file, so nothing persisted by an earlier run remains.
      Files.copy(new File("src/main/resources/log4j.xml").toPath(), xml.toPath(), StandardCopyOption.REPLACE_EXISTING);
      new File(xml.getPath() + ".bak").delete();
      // no file under the log4j.config.xml key, so the one named by -Dlog4j.configuration is used
      AdminConfig.getInstance().setProperty("log4j.config.xml", "target/log4j jmx/absent.xml");
      // Both settings are in place before StartupService.init registers the adaptor.
      System.setProperty("log4j.configuration", xml.getPath());
      StartupService.init(new StartupConfiguration(Collections.singletonMap("AdminConsoleJmx", "")));

      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      ObjectName name = new ObjectName("AdminConsole:type=Log4jJmxAdaptor,name=Log4jJmxAdaptor");
      String[] set = { "java.lang.String", "java.lang.String", "boolean" };
      // Creates the logger first, so setLevel has an existing logger to change.
      Logger.getLogger("jmx.probe");
      // The third argument true asks for the change to be written to the file, which the reload at
      // the end checks.
      server.invoke(name, "setLevel", new Object[] { "jmx.probe", "DEBUG", true }, set);
      server.invoke(name, "setAdditivity", new Object[] { "jmx.probe", false, true }, new String[] { "java.lang.String", "boolean", "boolean" });
      // The name root addresses the root logger.
      server.invoke(name, "setLevel", new Object[] { "root", "WARN", true }, set);
      String[] get = { "java.lang.String" };
      assertEquals("DEBUG", server.invoke(name, "getLevel", new Object[] { "jmx.probe" }, get));
      // getAdditivity returns the flag as a String.
      assertEquals("false", server.invoke(name, "getAdditivity", new Object[] { "jmx.probe" }, get));

      // the editor page's logger tree and level chooser
      assertTrue(LoggerHierarchyMap.getMap().toHTML().contains("openWindow('jmx.probe')\">probe</a> -- DEBUG"));
      assertTrue(Log4jEditorHelper.constructInputMechanism("setLevel", Logger.getLogger("jmx.probe")).contains("<OPTION selected value=\"DEBUG\">"));

      // log4j reads the persisted file back
      LogManager.resetConfiguration();
      DOMConfigurator.configure(xml.getPath());
      assertEquals(Level.DEBUG, Logger.getLogger("jmx.probe").getLevel());
      assertFalse(Logger.getLogger("jmx.probe").getAdditivity());
      assertEquals(Level.WARN, Logger.getRootLogger().getLevel());
      // The root logger still has appenders after the reload, so writing the file kept the
      // original appender elements.
      assertTrue(Logger.getRootLogger().getAllAppenders().hasMoreElements());
   }
}
