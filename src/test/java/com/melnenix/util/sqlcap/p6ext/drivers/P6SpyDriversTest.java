/*
 * Checks the P6Spy-based drivers, which take a URL made of "jdbc:aconsole" followed by a real
 * MySQL or Oracle URL, strip the prefix and pass the rest to the real driver. Start-up starts the
 * JMX and P6SpySqlCapture services and loads both drivers, and capture is read through the same
 * SqlCapture MBean name as the plain driver. One test loads P6SpySqlCaptureLogger again in a
 * private class loader to see the category lists it reads once per load. Another resets P6Spy's
 * private initialized flag by reflection. Tests that change global settings restore them in
 * finally blocks.
 */
package com.melnenix.util.sqlcap.p6ext.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnenix.util.aconsole.startup.StartupConfiguration;
import com.melnenix.util.aconsole.startup.StartupService;
import com.melnenix.util.systemLog.sql.P6SpySqlCaptureLogger;
import com.p6spy.engine.common.P6LogQuery;
import com.p6spy.engine.common.P6SpyOptions;
import com.p6spy.engine.common.P6SpyProperties;
import com.p6spy.engine.spy.P6SpyDriverCore;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class P6SpyDriversTest
{
   static final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

   static ObjectName sqlCapture;

   @BeforeClass
   public static void startUp() throws Exception
   {
      Map<String, String> config = new HashMap<String, String>();
      config.put("AdminConsoleJmx", "");
      config.put("P6SpySqlCapture", "");
      // P6SpySqlCapture takes the place of SqlCapture, but the MBean name below is the same.
      config.put("StartupOrdering", "AdminConsoleJmx,P6SpySqlCapture");
      StartupService.init(new StartupConfiguration(config));
      sqlCapture = new ObjectName("AdminConsole:type=SqlCapture,name=SqlCapture");
      Class.forName(P6SpyMySqlDriver.class.getName());
      Class.forName(P6SpyOracleDriver.class.getName());
   }

   @AfterClass
   public static void dropSpyLog()
   {
      // P6Spy 1.3 logs its start-up to spy.log in the working directory before it reads spy.properties
      new File("spy.log").delete();
   }

   @Test
   public void capturesMySqlQueryWithItsValuesAndDuration() throws Exception
   {
      // Operations without parameters are invoked with null arguments and a null signature.
      server.invoke(sqlCapture, "startCapture", null, null);
      // "jdbc:aconsole" followed by the real MySQL URL.
      Connection c = DriverManager.getConnection("jdbc:aconsolejdbc:mysql://127.0.0.1:3306/test?useSSL=false", "root", "");
      PreparedStatement ps = c.prepareStatement("select sleep(?), ?");
      ps.setDouble(1, 0.05);
      ps.setString(2, "p6");
      ps.executeQuery();
      c.close();
      server.invoke(sqlCapture, "stopCapture", null, null);

      TabularData rows = (TabularData) server.invoke(sqlCapture, "viewCapture", null, null);
      // Only the executed query is captured, not the connect or the close.
      assertEquals(1, rows.size());
      CompositeData row = (CompositeData) rows.values().iterator().next();
      // Values are inlined by type: the double 0.05 unquoted, the string 'p6' quoted.
      assertEquals("select sleep(0.05), 'p6'", row.get("statement"));
      long duration = (Long) row.get("duration");
      assertTrue("" + duration, duration >= 50 && duration < 5000);
   }

   @Test
   public void withNoIncludedCategoriesEveryCategoryNotExcludedIsLogged() throws Exception
   {
      // the lists are read when the class loads: load the SQL logger again, with statics of its own
      final String name = P6SpySqlCaptureLogger.class.getName();
      // Child-first for the logger class and its nested classes (names that start with its name,
      // such as name$CategoryTester): findLoadedClass is null on first use, so findClass defines a
      // fresh copy from the same code location. Other names go to the parent as usual.
      ClassLoader fresh = new URLClassLoader(new URL[] { P6SpySqlCaptureLogger.class.getProtectionDomain().getCodeSource().getLocation() }, getClass().getClassLoader()) {
         protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException
         {
            Class<?> c = n.startsWith(name) ? findLoadedClass(n) : super.loadClass(n, resolve);
            return c != null ? c : findClass(n);
         }
      };
      // Must come before the fresh load on the next lines, since the lists are read when that
      // class loads.
      P6LogQuery.setIncludeCategories("");
      try
      {
         Method ok = fresh.loadClass(name + "$CategoryTester").getMethod("isCategoryOk", String.class);
         ok.setAccessible(true);
         assertEquals(true, ok.invoke(null, "statement"));
         // "result" must be rejected even with no included categories, so it has to be on the
         // excluded list the class read.
         assertEquals(false, ok.invoke(null, "result"));
      }
      finally
      {
         // Puts back the configured include list for the other tests.
         P6LogQuery.setIncludeCategories(P6SpyOptions.getIncludecategories());
      }
   }

   @Test
   public void driversTakeOnlyTheirOwnUrls() throws Exception
   {
      // a URL the real driver does not serve gives null, so DriverManager goes on
      assertNull(new P6SpyMySqlDriver().connect("jdbc:h2:mem:p6", new Properties()));

      // Binds a free port and closes it at once, so the Oracle URL points at a port with most
      // likely nothing listening.
      ServerSocket socket = new ServerSocket(0);
      String oracle = "jdbc:oracle:thin:@127.0.0.1:" + socket.getLocalPort() + ":XE";
      socket.close();
      // DriverManager picks the Oracle wrapper for the prefixed URL, while the wrapper itself
      // rejects the bare Oracle URL.
      assertTrue(DriverManager.getDriver("jdbc:aconsole" + oracle) instanceof P6SpyOracleDriver);
      assertFalse(new P6SpyOracleDriver().acceptsURL(oracle));
      try
      {
         // the prefix is stripped, and Oracle's driver goes as far as the closed port
         DriverManager.getConnection("jdbc:aconsole" + oracle, "u", "p");
         fail();
      }
      catch (SQLException e)
      {
         assertTrue(e.getMessage(), e.getMessage().contains("IO Error"));
      }
      // The XA data source takes the bare Oracle URL and must also reach the closed port.
      P6SpyOracleXADataSource xa = new P6SpyOracleXADataSource();
      xa.setURL(oracle);
      try
      {
         xa.getXAConnection("u", "p");
         fail();
      }
      catch (SQLException e)
      {
         assertTrue(e.getMessage(), e.getMessage().contains("IO Error"));
      }
   }

   @Test
   public void initWithoutSpyPropertiesAnywhereLeavesP6SpyUninitialized() throws Exception
   {
      // P6Spy is not initialized, and neither its own lookup nor the context class loader finds
      // the properties
      Field initialized = P6SpyDriverCore.class.getDeclaredField("initialized");
      initialized.setAccessible(true);
      Thread thread = Thread.currentThread();
      ClassLoader loader = thread.getContextClassLoader();
      P6SpyProperties.setSpyProperties("none.properties");
      // A loader with no URLs and a null parent sees only bootstrap classes, so it cannot find
      // spy.properties.
      thread.setContextClassLoader(new URLClassLoader(new URL[0], null));
      // Forced to false so the assertion shows init did not set it.
      initialized.set(null, false);
      try
      {
         P6SpySqlDriverHelper.init();
         assertFalse((Boolean) initialized.get(null));
      }
      finally
      {
         // The flag, the context loader and the properties name are all restored, since they are
         // global to the test JVM.
         initialized.set(null, true);
         thread.setContextClassLoader(loader);
         P6SpyProperties.setSpyProperties("spy.properties");
      }
   }
}
