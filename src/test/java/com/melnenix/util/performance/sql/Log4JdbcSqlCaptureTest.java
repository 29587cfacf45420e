package com.melnenix.util.performance.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnenix.util.aconsole.startup.StartupConfiguration;
import com.melnenix.util.aconsole.startup.StartupService;
import com.melnenix.util.performance.etc.StackTraceFilter;

import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

public class Log4JdbcSqlCaptureTest
{
   private static final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

   private static ObjectName sqlCapture;

   @BeforeClass
   public static void startUp() throws Exception
   {
      // After init, the tests expect the SqlCapture MBean to be registered on the platform server
      // under the name held in sqlCapture.
      Map<String, String> config = new HashMap<String, String>();
      config.put("AdminConsoleJmx", "");
      config.put("Log4JdbcSqlCapture", "");
      config.put("StartupOrdering", "AdminConsoleJmx,Log4JdbcSqlCapture");
      StartupService.init(new StartupConfiguration(config));
      sqlCapture = new ObjectName("AdminConsole:type=SqlCapture,name=SqlCapture");
   }

   @Test
   public void capturesQueryThroughDriverSpyWithItsValuesAndDuration() throws Exception
   {
      server.invoke(sqlCapture, "startCapture", null, null);
      // The jdbc:log4jdbc: prefix in front of the database URL selects the spy driver.
      Connection c = DriverManager.getConnection("jdbc:log4jdbc:mysql://127.0.0.1:3306/test?useSSL=false", "root", "");
      PreparedStatement ps = c.prepareStatement("select sleep(?), ?");
      // Sleeping 0.05 s puts a lower bound of 50 ms on the duration checked below.
      ps.setDouble(1, 0.05);
      ps.setString(2, "l4");
      ps.executeQuery();
      c.close();
      server.invoke(sqlCapture, "stopCapture", null, null);

      TabularData rows = (TabularData) server.invoke(sqlCapture, "viewCapture", null, null);
      assertEquals(1, rows.size());
      CompositeData row = (CompositeData) rows.values().iterator().next();
      // The captured text has the bound values filled in, with the string quoted: select
      // sleep(0.05), 'l4'.
      assertTrue((String) row.get("statement"), ((String) row.get("statement")).startsWith("select sleep(0.05), 'l4'"));
      long duration = (Long) row.get("duration");
      assertTrue("" + duration, duration >= 50 && duration < 5000);
   }

   @Test
   public void switchedOffVerbIsNeitherLoggedNorCapturedUntilSwitchedOnAgain() throws Exception
   {
      StringWriter logged = new StringWriter();
      // Everything logged on jdbc.sqltiming from here on is copied into logged, so logging and
      // capture can be checked alike.
      Logger.getLogger("jdbc.sqltiming").addAppender(new WriterAppender(new SimpleLayout(), logged));
      Verb select = Verb.getVerbs()[Verb.SELECT];
      Connection c = DriverManager.getConnection("jdbc:log4jdbc:mysql://127.0.0.1:3306/test?useSSL=false", "root", "");
      Statement s = c.createStatement();
      // The temporary table is created before capture starts, so only later statements can appear
      // in the capture.
      s.execute("create temporary table l4_t (n int)");
      server.invoke(sqlCapture, "startCapture", null, null);
      // Returns true when the setting was applied; from here SELECT is off while UPDATE stays on.
      assertTrue(Log4JdbcController.setSqlDumpEnabled(select, false));
      s.executeQuery("select 4 from dual");
      s.executeUpdate("update l4_t set n = 4");
      assertTrue(Log4JdbcController.setSqlDumpEnabled(select, true));
      s.executeQuery("select 5 from dual");
      c.close();
      server.invoke(sqlCapture, "stopCapture", null, null);

      StringBuilder captured = new StringBuilder();
      for (Object row : ((TabularData) server.invoke(sqlCapture, "viewCapture", null, null)).values())
      {
         captured.append(((CompositeData) row).get("statement")).append('\n');
      }
      // Both the log text and the capture must leave out select 4 and keep the update and select
      // 5.
      for (String seen : new String[] { logged.toString(), captured.toString() })
      {
         assertFalse(seen, seen.contains("select 4"));
         assertTrue(seen, seen.contains("update l4_t set n = 4") && seen.contains("select 5"));
      }
   }

   @Test
   public void controllerReadsAndSetsEachOption()
   {
      assertTrue(Log4JdbcController.setDebugStackPrefix("com.melnenix"));
      assertEquals("com.melnenix", Log4JdbcController.getDebugStackPrefix());
      assertTrue(Log4JdbcController.setTraceFromApplication(true));
      assertTrue(Log4JdbcController.getTraceFromApplication());
      assertTrue(Log4JdbcController.setSqlTimingWarnThresholdMsec(7L));
      assertEquals(7L, Log4JdbcController.getSqlTimingWarnThresholdMsec());
      assertTrue(Log4JdbcController.setSqlTimingWarnThresholdEnabled(true));
      assertTrue(Log4JdbcController.getSqlTimingWarnThresholdEnabled());
      assertTrue(Log4JdbcController.setSqlTimingErrorThresholdMsec(9000L));
      assertEquals(9000L, Log4JdbcController.getSqlTimingErrorThresholdMsec());
      assertTrue(Log4JdbcController.setSqlTimingErrorThresholdEnabled(true));
      assertTrue(Log4JdbcController.getSqlTimingErrorThresholdEnabled());
      // 0 is accepted as a line length and read back unchanged.
      assertTrue(Log4JdbcController.setDumpSqlMaxLineLength(0));
      assertEquals(0, Log4JdbcController.getDumpSqlMaxLineLength());
      assertTrue(Log4JdbcController.setStatementUsageWarn(false));
      assertFalse(Log4JdbcController.getStatementUsageWarn());
      assertTrue(Log4JdbcController.setDumpSqlAddSemicolon(true));
      assertTrue(Log4JdbcController.getDumpSqlAddSemicolon());
      assertTrue(Log4JdbcController.setDumpFullDebugStackTrace(true));
      assertTrue(Log4JdbcController.getDumpFullDebugStackTrace());

      Verb[] verbs = Verb.getVerbs();
      // getSqlDumpEnabled lists the verbs still on, in this order; SELECT is expected to be on,
      // since the verb test switches it back on before it ends.
      assertTrue(Log4JdbcController.setSqlDumpEnabled(verbs[Verb.INSERT], false));
      List<Verb> enabled = Arrays.asList(Log4JdbcController.getSqlDumpEnabled());
      assertEquals(Arrays.asList(verbs[Verb.SELECT], verbs[Verb.UPDATE], verbs[Verb.DELETE], verbs[Verb.CREATE]), enabled);
   }

   @Test
   public void captureStoppedWhileAStatementIsBeingCapturedLetsTheStatementRun() throws Exception
   {
      // This is the singleton from the dataAccess package, a different class from the
      // DataAccessSQLCapture of this package used further down.
      final com.melnenix.util.dataAccess.DataAccessSQLCapture cap = com.melnenix.util.dataAccess.DataAccessSQLCapture.getInstance();
      // another thread stops the capture while this one reports its statement as slow, after the
      // capture was seen running
      AppenderSkeleton stopper = new AppenderSkeleton()
      {
         protected void append(LoggingEvent event)
         {
            // Only the slow-query report, whose message begins with Query took, triggers the stop;
            // all other events pass through.
            if (!event.getRenderedMessage().startsWith("Query took")) return;
            Thread other = new Thread(() -> cap.stopSQLCapture());
            other.start();
            // The join keeps the reporting thread inside append until the stop has finished on the
            // other thread. So executeQuery returns only if stopping can complete while the report
            // is under way.
            try { other.join(); } catch (InterruptedException e) { }
         }
         public void close() {}
         public boolean requiresLayout() { return false; }
      };
      long thresh = cap.getSqlDurationThresh();
      Logger.getLogger(cap.getClass()).addAppender(stopper);
      // A threshold of 0 is set so that select 6 is reported; the old value, saved above, is put
      // back in finally.
      cap.setSqlDurationThresh(0);
      server.invoke(sqlCapture, "startCapture", null, null);
      try
      {
         Connection c = DriverManager.getConnection("jdbc:log4jdbc:mysql://127.0.0.1:3306/test?useSSL=false", "root", "");
         c.createStatement().executeQuery("select 6 from dual");
         c.close();
      }
      finally
      {
         Logger.getLogger(cap.getClass()).removeAppender(stopper);
         cap.setSqlDurationThresh(thresh);
      }
      // The stop made on the other thread must have taken effect.
      assertFalse(cap.isCaptureEnabled());
   }

   @Test
   public void timingLoggerMessageWithoutItsTimingIsCapturedWithoutDuration()
   {
      Vector<QueryLoggingObject> captured = new Vector<QueryLoggingObject>();
      // Captured statements go into this Vector; it is set back to null in finally so it is not
      // left in place.
      DataAccessSQLCapture.setSQLCapture(0, captured);
      try
      {
         // The message holds only the SQL text, with no timing, as a timing logger event without
         // its timing would.
         new DataAccessSQLCapture().append(new LoggingEvent(null, Logger.getLogger(DataAccessSQLCapture.SQL_LOGGER), Level.INFO, "select 7 from dual", null));
      }
      finally
      {
         DataAccessSQLCapture.setSQLCapture(0, null);
      }
      assertEquals(1, captured.size());
      assertTrue(captured.get(0).getSQL().startsWith("select 7 from dual"));
      // With no timing in the message, the captured object must report no duration.
      assertFalse(captured.get(0).containsDurationInformation());
   }

   @Test
   public void stackFilterCanBeSetAgainAfterANullOne()
   {
      // Setting a filter must still work after a null one, and restoreDefaultFilter puts the
      // default back in finally.
      DataAccessSQLCapture.setStackTraceFilter(null);
      try
      {
         DataAccessSQLCapture.setStackTraceFilter(new StackTraceFilter("com.x.*"));
         assertEquals("com.x.*", DataAccessSQLCapture.getStackFilterString());
      }
      finally
      {
         DataAccessSQLCapture.restoreDefaultFilter();
      }
   }

   @Test
   public void noStackFilterReadsAsNoneAndInclusive()
   {
      // Both the static filter of this package's class and the singleton's filter are cleared;
      // with no filter, each must read as null and inclusive.
      com.melnenix.util.dataAccess.DataAccessSQLCapture cap = com.melnenix.util.dataAccess.DataAccessSQLCapture.getInstance();
      DataAccessSQLCapture.setStackTraceFilter(null);
      cap.setStackTraceFilter(null);
      try
      {
         assertNull(DataAccessSQLCapture.getStackFilterString());
         assertTrue(DataAccessSQLCapture.isFilterInclusive());
         assertNull(cap.getStackFilterString());
         assertTrue(cap.isFilterInclusive());
      }
      finally
      {
         DataAccessSQLCapture.restoreDefaultFilter();
         cap.restoreDefaultFilter();
      }
   }

   @Test
   public void tableOfUnparsableSqlWithoutAGivenVerbIsUnknown()
   {
      // select 1 names no table, so the lookup falls back to the ***UNKNOWN*** marker.
      assertEquals("***UNKNOWN***", SqlQueryUtil.getTable(null, "select 1"));
   }
}
