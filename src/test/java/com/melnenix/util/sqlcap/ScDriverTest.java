/*
 * Exercises the SQL capture driver and its data sources against an in-memory H2 database and a
 * MySQL server on the local machine, reading the results back through the SqlCapture MBean over
 * the platform MBean server. The start-up method starts the JMX and capture services and loads
 * ScDriver, and every test then drives capture with startCapture and stopCapture. Each test then
 * checks the rows returned by viewCapture or viewOdometer. The capture and the odometer are shared
 * process-wide state, so each test resets or brackets what it reads.
 */
package com.melnenix.util.sqlcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.aconsole.startup.StartupConfiguration;
import com.melnenix.util.aconsole.startup.StartupService;
import com.melnenix.util.sqlcap.logging.ScLogger;

import java.lang.management.ManagementFactory;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScDriverTest
{
   /**
    * Needs a MySQL server on port 3306 with a database named test and a root user with an empty
    * password.
    */
   static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/test?useSSL=false";

   static final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

   /**
    * Set once in startUp; mbean and capture cannot be used before it.
    */
   static ObjectName sqlCapture;

   @BeforeClass
   public static void startUp() throws Exception
   {
      // Set before StartupService.init, so it is in place before the start-up services run.
      AdminConfig.getInstance().setProperty("data.access.sql.odometer.enabled", "true");
      Map<String, String> config = new HashMap<String, String>();
      config.put("AdminConsoleJmx", "");
      config.put("SqlCapture", "");
      // Lists AdminConsoleJmx first, so it is started before SqlCapture.
      config.put("StartupOrdering", "AdminConsoleJmx,SqlCapture");
      StartupService.init(new StartupConfiguration(config));
      sqlCapture = new ObjectName("AdminConsole:type=SqlCapture,name=SqlCapture");
      // Loading the driver class lets DriverManager resolve the jdbc:sc: URLs used below.
      Class.forName(ScDriver.class.getName());
   }

   static Object mbean(String operation, Object... args) throws Exception
   {
      // The signature is built from the first argument only: none gives a null signature, a
      // Boolean gives "boolean" (for example setShowParameterized(true)), and anything else gives
      // "java.lang.String".
      String[] types = args.length == 0 ? null : new String[] { args[0].getClass() == Boolean.class ? "boolean" : "java.lang.String" };
      return server.invoke(sqlCapture, operation, args, types);
   }

   /** The captured statements, each followed by its duration, in capture order. */
   static List<Object> capture() throws Exception
   {
      List<Object> rows = new ArrayList<Object>();
      for (Object row : ((TabularData) mbean("viewCapture")).values())
      {
         // Each row adds two entries, the trimmed statement and then its duration, so frequency
         // counts rows and indexOf(statement) + 1 finds a row's duration.
         rows.add(((String) ((CompositeData) row).get("statement")).trim());
         rows.add(((CompositeData) row).get("duration"));
      }
      return rows;
   }

   /** Plain, prepared, callable and batch statements, as an application runs them. */
   static void run(Connection c, String dropProc, String createProc) throws Exception
   {
      Statement st = c.createStatement();
      st.execute("drop table if exists sc_t");
      st.execute("create table sc_t (id int, name varchar(9))");
      st.execute(dropProc);
      st.execute(createProc);
      // The same prepared statement is reused for the batch below, so parameters not set again
      // keep their old values.
      PreparedStatement ps = c.prepareStatement("insert into sc_t values (?, ?)");
      ps.setInt(1, 1);
      ps.setString(2, "one");
      ps.executeUpdate();
      CallableStatement cs = c.prepareCall("{call sc_p(?)}");
      cs.setInt(1, -4);
      cs.execute();
      mbean("setShowParameterized", true);
      ps.setInt(1, 2);
      ps.setString(2, "two");
      ps.addBatch();
      ps.setInt(1, 3);
      // Parameter 2 is not set again, so this batch entry still binds "two" and is captured as
      // bind=>[3, two].
      ps.addBatch();
      ps.executeBatch();
      // Turned off again so later captures, such as select sleep, show their values inlined.
      mbean("setShowParameterized", false);
      c.close();
   }

   @Test
   public void capturesStatementsThroughDriverAndDataSources() throws Exception
   {
      mbean("startCapture");
      // The H2 alias maps sc_p to Math.abs(int), so the same {call sc_p(?)} works on both
      // databases.
      run(DriverManager.getConnection("jdbc:sc:jdbc:h2:mem:sc"), "drop alias if exists sc_p", "create alias sc_p for 'java.lang.Math.abs(int)'");
      run(DriverManager.getConnection("jdbc:sc:" + MYSQL, "root", ""), "drop procedure if exists sc_p", "create procedure sc_p(a int) select abs(a)");
      ScDataSource ds = new ScDataSource();
      ds.setClassName("org.h2.jdbcx.JdbcDataSource");
      // Properties are key=value pairs split on '|', with or without spaces around it (compare the
      // XA setup below).
      ds.setProperties("url=jdbc:h2:mem:ds | user=sa");
      ds.getConnection().createStatement().executeQuery("select 'ds'");
      ScXADataSource xa = new ScXADataSource();
      xa.setClassName("com.mysql.jdbc.jdbc2.optional.MysqlXADataSource");
      xa.setProperties("url=" + MYSQL + "|user=root");
      // Kept open past stopCapture so the odometer check can run it again.
      PreparedStatement sleep = xa.getXAConnection().getConnection().prepareStatement("select sleep(?)");
      sleep.setDouble(1, 0.05);
      sleep.executeQuery();
      mbean("stopCapture");

      List<Object> rows = capture();
      for (String sql : new String[] { "create table sc_t (id int, name varchar(9))", "insert into sc_t values ('1', 'one')",
                                       "{call sc_p('-4')}",
                                       "insert into sc_t values (?, ?)\n\nbind=>[2, two]\n\nbind=>[3, two]" })
      {
         // Each statement appears exactly twice, once from the H2 run and once from the MySQL run;
         // the inlined insert shows the int 1 captured as '1'.
         assertEquals(sql, 2, Collections.frequency(rows, sql));
      }
      assertTrue(rows.contains("select 'ds'"));
      Long slept = (Long) rows.get(rows.indexOf("select sleep('0.05')") + 1);
      // select sleep(0.05) must take at least 50 ms; 5000 ms bounds a slow database.
      assertTrue("" + slept, slept >= 50 && slept < 5000);

      // the odometer counts by parameterized statement; its rate is per second of real time
      mbean("resetOdometer");
      sleep.executeQuery();
      // Only the first odometer row is read; resetOdometer just above leaves the re-run sleep as
      // the one row.
      CompositeData odometer = (CompositeData) ((TabularData) mbean("viewOdometer")).values().iterator().next();
      assertEquals("select sleep(?)", odometer.get("sql"));
      assertEquals(1, odometer.get("count"));
      assertNotEquals("9223372036854775807/sec", odometer.get("rate"));
   }

   @Test
   public void wrapperEdgesGiveTheDriversOwnResults() throws Exception
   {
      // no real driver for the URL: DriverManager's own error, not a NullPointerException
      try
      {
         DriverManager.getConnection("jdbc:sc:jdbc:nosuch:x");
         fail();
      }
      catch (SQLException e)
      {
      }
      // An inner URL no real driver serves gives an empty property list.
      assertEquals(0, new ScDriver().getPropertyInfo("jdbc:sc:jdbc:nosuch:x", new Properties()).length);

      Connection c = DriverManager.getConnection("jdbc:sc:jdbc:h2:mem:edges");
      Statement st = c.createStatement();
      // The statement's getConnection must return an object equal to the connection that created
      // it.
      assertTrue(c.equals(c) && st.equals(st) && c.equals(st.getConnection()));

      mbean("startCapture");
      // An empty batch returns a zero-length array.
      assertEquals(0, st.executeBatch().length);
      // parameters logged for SQL with no '?' are left out
      ScLogger.logQueryCompletion("select 1", null, Collections.singletonList(new String[] { "x" }), 3);
      mbean("stopCapture");
      assertEquals(Collections.<Object>singletonList("select 1"), capture().subList(0, 1));
      // Size 2 means exactly one row, so the empty batch above captured nothing.
      assertEquals(2, capture().size());
   }

   @Test
   public void statementWithAnUnclosedCommentOpenerRunsAndIsCounted() throws Exception
   {
      mbean("resetOdometer");
      Connection c = DriverManager.getConnection("jdbc:sc:jdbc:h2:mem:comment");
      c.createStatement().executeQuery("select 1 -- /* one");
      c.close();
      CompositeData odometer = (CompositeData) ((TabularData) mbean("viewOdometer")).values().iterator().next();
      assertEquals("select 1 -- /* COMMENT */", odometer.get("sql"));
   }
}
