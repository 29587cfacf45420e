/*
 * Runs an EclipseLink persistence unit over an in-memory H2 database and checks the helpers that
 * sit on its session. These are SQL capture of each request's queries, data-access profiles per
 * request and per thread, the session log routed to log4j categories, DataAccessUtil's identity
 * map and lock reports, and platform detection. setUp registers the SqlCapture MBean and drives it
 * through a JMX proxy, enables the profiler on the session, and adds a SLEEP alias to H2 so
 * queries take measurable time. The factory, session and proxy are static and shared by every test
 * and by the nested servlet and filter, which Jetty runs on its own threads.
 */
package com.melnenix.util.dataAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.aconsole.jmx.AdminConsoleJmxRegistry;
import com.melnenix.util.aconsole.jmx.SqlCapture;
import com.melnenix.util.aconsole.jmx.SqlCaptureMBean;
import com.melnenix.util.dataAccess.profiler.DataAccessContextFilter;
import com.melnenix.util.dataAccess.profiler.DataAccessProfiler;
import com.melnenix.util.dataAccess.profiler.ThreadProfile;
import com.melnenix.util.performance.sql.QueryLoggingObject;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.identitymaps.SoftCacheWeakIdentityMap;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.logging.AbstractSessionLog;
import org.eclipse.persistence.logging.SessionLog;
import org.eclipse.persistence.sessions.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A JPA persistence unit over H2 with MelnenixSessionLog as its logger (META-INF/persistence.xml),
 * the SqlCapture MBean in EclipseLink mode and the DataAccessProfiler on its session.
 */
public class EclipseLinkHelpersTest
{
   /**
    * Set once in setUp; the servlet and filter reach it statically because Jetty creates and calls
    * them on its request threads.
    */
   static EntityManagerFactory emf;
   static Session session;
   static SqlCaptureMBean capture;

   @BeforeClass
   public static void setUp() throws Exception
   {
      // Registered before the proxy is used, since the proxy only forwards calls to this name and
      // needs the MBean to be there.
      AdminConsoleJmxRegistry.getInstance().register(new SqlCapture());
      capture = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(),
            new ObjectName("AdminConsole:type=SqlCapture,name=SqlCapture"), SqlCaptureMBean.class);
      // Set before the factory is created, so capture is in EclipseLink mode for every statement
      // the unit runs.
      capture.setProvider("eclipselink");
      emf = Persistence.createEntityManagerFactory("melnenix");
      session = emf.unwrap(Session.class);
      DataAccessProfiler.enable(session);
      // Same URL as the persistence unit, as inspectsTheSessionByName checks, so the alias is made
      // in the database the unit's queries use. It maps SLEEP to Thread.sleep so a query can call
      // it.
      Connection c = DriverManager.getConnection("jdbc:h2:mem:el", "sa", "");
      c.createStatement().execute("CREATE ALIAS SLEEP FOR 'java.lang.Thread.sleep'");
      c.close();
   }

   @AfterClass
   public static void tearDown()
   {
      emf.close();
   }

   static Item item(long id, String name, int qty)
   {
      Item i = new Item();
      // Fields are set directly; the tests use distinct ids, 1 in the servlet and 2 in
      // inspectsTheSessionByName.
      i.id = id; i.name = name; i.qty = qty;
      return i;
   }

   /** A query with two parameters; a third one makes H2 sleep 5 ms in the statement. */
   static List<?> query(EntityManager em, String name, int qty, boolean sleep)
   {
      // SLEEP yields NULL, so IS NULL keeps every row and the extra condition only adds the delay.
      // The two named parameters are the two values the capture and the log show.
      return em.createQuery("SELECT i FROM Item i WHERE i.name = :n AND i.qty > :q"
            + (sleep ? " AND FUNCTION('SLEEP', 5) IS NULL" : ""))
            .setParameter("n", name).setParameter("q", qty).getResultList();
   }

   /** Stores an item and reads it back with a parameterized query, in one request. */
   public static class ItemServlet extends HttpServlet
   {
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
      {
         // The persist and the query run on the request thread inside the profiling context, so
         // both count toward the request's profile.
         EntityManager em = emf.createEntityManager();
         em.getTransaction().begin();
         em.persist(item(1, "apple", 3));
         em.getTransaction().commit();
         // Prints the number of rows found; the test itself checks only the response code.
         resp.getWriter().print(query(em, "apple", 1, true).size());
         em.close();
      }
   }

   /** Runs a query on the request's thread after the filters below it have returned. */
   public static class AfterFilter implements Filter
   {
      public void init(FilterConfig config) {}
      public void destroy() {}
      public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, javax.servlet.ServletException
      {
         // Runs the query after the chain returns, when the context filter inside this one has
         // finished with the request. The query therefore lands in a profile named after the
         // thread.
         chain.doFilter(req, resp);
         EntityManager em = emf.createEntityManager();
         query(em, "none", 0, true);
         em.close();
      }
   }

   @Test
   public void profilesAndCapturesEachRequestsQueriesOnce() throws Exception
   {
      Server server = new Server();
      ServerConnector connector = new ServerConnector(server);
      server.addConnector(connector);
      ServletContextHandler context = new ServletContextHandler();
      // Order matters: AfterFilter is added first, so it wraps DataAccessContextFilter and runs
      // after it.
      context.addFilter(new FilterHolder(new AfterFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
      context.addFilter(new FilterHolder(new DataAccessContextFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
      context.addServlet(new ServletHolder(new ItemServlet()), "/items");
      server.setHandler(context);
      server.start();
      // Profiles from earlier tests stay in the list, so the count below is taken from this base.
      int profiles = DataAccessProfiler.getThreadProfiles().size();
      // Capture is on only around the request, so setUp's own statements are not captured.
      capture.startCapture();
      try
      {
         HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + connector.getLocalPort() + "/items").openConnection();
         assertEquals(200, http.getResponseCode());
      }
      finally
      {
         // Stopping in finally keeps capture off for later tests even if the request fails.
         capture.stopCapture();
         server.stop();
      }

      // the INSERT and the SELECT each ran once, and the SELECT was captured with its values
      Connection c = DriverManager.getConnection("jdbc:h2:mem:el", "sa", "");
      // A separate JDBC connection counts the row, which shows the INSERT happened once.
      ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM ITEM WHERE ID = 1");
      rs.next();
      assertEquals(1, rs.getInt(1));
      c.close();
      int selects = 0;
      // The captured SELECT has its values inlined, so matching the literal condition with apple
      // and 1 finds the request's query but not the after-filter query.
      for (QueryLoggingObject q : DataAccessSQLCapture.getInstance().getCapture())
         if (q.getSQL().contains("(NAME = 'apple') AND (QTY > 1)")) selects++;
      assertEquals(1, selects);

      // one profile for the request with its own query only; the query run after the filter
      // went to a profile named after the thread
      ThreadProfile request = null;
      // Every other profile must be named with tid=, like the one made for the query run after the
      // filter.
      for (ThreadProfile p : DataAccessProfiler.getThreadProfiles())
         if (p.getId().toString().startsWith("/items")) request = p;
         else assertTrue(p.getId().toString().contains(" tid="));
      // Two new profiles: one for the request and one for the thread that ran the later query.
      assertEquals(profiles + 2, DataAccessProfiler.getThreadProfiles().size());
      // One ReadAllQuery in the request's profile: the persist is not a read, and the after-filter
      // query went elsewhere.
      assertEquals(1L, request.getQueryTypeCounter().get("ReadAllQuery").get());
      // The SLEEP in the request's query keeps its execution time above zero.
      assertTrue(request.getExecutionTime() > 0);
   }

   @Test
   public void logsByCategoryAndCapturesWithoutFailingQueries()
   {
      StringWriter out = new StringWriter();
      // Appender and level go on the eclipselink.sql category, so the session log's SQL messages
      // reach the writer.
      Logger.getLogger("eclipselink.sql").addAppender(new WriterAppender(new SimpleLayout(), out));
      Logger.getLogger("eclipselink.sql").setLevel(Level.DEBUG);
      // with eclipselink.logging.parameters off, 2.7 logs the values of a prepared query as a count
      AbstractSessionLog log = (AbstractSessionLog) session.getSessionLog();
      EntityManager em = emf.createEntityManager();
      capture.startCapture();
      try
      {
         // With values displayed, the capture gets the query with pear and 2 inlined.
         query(em, "pear", 2, false);
         // With display off, the log gives only a count of bound values, and the capture keeps
         // that text as logged.
         log.setShouldDisplayData(false);
         assertEquals(0, query(em, "pear", 2, false).size());
         log.setShouldDisplayData(true);
         // a ? inside a value leaves the conversion one value short
         assertEquals(0, query(em, "why?", 2, false).size());
      }
      finally
      {
         // Set again in finally, so a failed assertion doesn't leave values hidden for other
         // tests.
         log.setShouldDisplayData(true);
         capture.stopCapture();
         em.close();
      }
      // The log keeps the ? placeholders; only the capture inlines the values.
      assertTrue(out.toString().contains("DEBUG - SELECT ID, NAME, QTY FROM ITEM WHERE ((NAME = ?) AND (QTY > ?))"));
      // The three entries are read by position, in the order the three queries ran.
      Object[] sql = DataAccessSQLCapture.getInstance().getCapture().toArray();
      assertTrue(((QueryLoggingObject) sql[0]).getSQL().endsWith("((NAME = 'pear') AND (QTY > 2))"));
      assertEquals("SELECT ID, NAME, QTY FROM ITEM WHERE ((NAME = ?) AND (QTY > ?))\n\tbind => [2 parameters bound]",
                   ((QueryLoggingObject) sql[1]).getSQL());
      // The query with ? in its value is captured as a conversion error message, yet it returned
      // normally above.
      assertTrue(((QueryLoggingObject) sql[2]).getSQL().startsWith("Error while converting parameterized SQL"));
   }

   @Test
   public void inspectsTheSessionByName()
   {
      EntityManager em = emf.createEntityManager();
      em.getTransaction().begin();
      // Id 2 keeps clear of the row the servlet stores with id 1.
      em.persist(item(2, "fig", 1));
      em.getTransaction().commit();
      em.close();

      // Looks the session up by the persistence unit's name.
      DataAccessUtil util = DataAccessUtil.getInstance("melnenix");
      List<DataAccessUtil.IdentityMapInfo> infos = util.getIdentityMapInfos();
      // After sorting by package, Item's map comes first, as the next assertions expect.
      DataAccessUtil.IdentityMapInfo.sortByPackage(infos);
      assertEquals("com.melnenix.util.dataAccess", infos.get(0).packageName);
      assertEquals("SoftCacheWeakIdentityMap", infos.get(0).imClass);
      // Holds at least the item just persisted; earlier tests may have cached more.
      assertTrue(infos.get(0).currentSize >= 1);
      // No lock is held at this point, so the report has no details section.
      assertFalse(util.getIdentityMapLocksOutput().contains("Locks Details"));
      // Clearing the soft-cache maps empties Item's map, which the assertion above showed is a
      // SoftCacheWeakIdentityMap.
      util.clearSoftCacheIdentityMaps();
      assertEquals(0, util.getAllFromIdentityMap(Item.class).size());

      // Compared by identity: the thread-local session must be the very session from setUp.
      assertTrue(util.getTLSession() == session);
      assertTrue(util.getPlatform().isH2());
      assertTrue(util.getDataAccessProfiler() != null);
      assertEquals("jdbc:h2:mem:el", util.getDbUrl());
      // Logging is switched back on for later tests, and afterwards the session's log level is set
      // to INFO.
      util.setShouldLogMessages(false);
      assertFalse(util.shouldLogMessages());
      util.setShouldLogMessages(true);
      assertTrue(util.shouldLogMessages());
      session.setLogLevel(SessionLog.INFO);

      // H2 is none of the platforms PlatformDetection names
      AdminConfig.getInstance().setProperty("dbms.platform.identifier.eclipselink.session.name", "melnenix");
      assertEquals(PlatformDetection.Platform.UNKNOWN, PlatformDetection.getPlatform());
   }

   @Test
   public void threadProfilesTakenStayAsTheyWere() throws Exception
   {
      // The list is taken before the other thread runs and must not grow when that thread starts a
      // new profile.
      List<ThreadProfile> profiles = DataAccessProfiler.getThreadProfiles();
      int taken = profiles.size();
      // setProfilingContext on a new thread starts a profile for /other.
      Thread request = new Thread(() -> DataAccessProfiler.setProfilingContext("/other"));
      request.start();
      // Joining first makes sure the other thread's profile exists before the size is checked.
      request.join();
      try
      {
         assertEquals(taken, profiles.size());
      }
      finally
      {
         // drops the profile of the request
         DataAccessProfiler.enable(session);
      }
   }

   /** Its locks are released by their owner right after EclipseLink collected them. */
   public static class ReleasingIdentityMap extends SoftCacheWeakIdentityMap
   {
      public ReleasingIdentityMap(int size, ClassDescriptor descriptor, AbstractSession session, boolean isolated)
      {
         super(size, descriptor, session, isolated);
      }

      /**
       * Releases every collected lock as soon as collection ends, so the report is written after
       * the holder has already let go. It must still name the thread that was collected.
       */
      public void collectLocks(HashMap threadList)
      {
         // The superclass fills threadList, and its values are sets of CacheKey, as the loop casts
         // them.
         super.collectLocks(threadList);
         for (Object keys : threadList.values())
            for (Object key : (Set<?>) keys)
               ((CacheKey) key).release();
      }
   }

   @Test
   public void lockReleasedBeforeTheReportNamesItsCollectedThread()
   {
      AbstractSession s = (AbstractSession) session;
      ClassDescriptor descriptor = s.getDescriptor(Item.class);
      Class<?> map = descriptor.getIdentityMapClass();
      // Swapping the class and reinitializing gives Item a fresh ReleasingIdentityMap; the finally
      // block restores the old class the same way.
      descriptor.setIdentityMapClass(ReleasingIdentityMap.class);
      s.getIdentityMapAccessorInstance().initializeIdentityMap(Item.class);
      try
      {
         // Takes a lock on key 3 on this thread; the map releases it again during collection.
         s.getIdentityMapAccessorInstance().getIdentityMap(Item.class).acquireLock(3L, true, false);
         // A new DataAccessUtil on the session builds the lock report, which collects locks from
         // Item's map.
         String report = new DataAccessUtil(session).getIdentityMapLocksOutput();
         // The report must name this thread even though the lock was released before the report
         // was written.
         assertTrue(report, report.contains("<---Locks -- > " + Thread.currentThread().getName() + "\n"));
      }
      finally
      {
         descriptor.setIdentityMapClass(map);
         s.getIdentityMapAccessorInstance().initializeIdentityMap(Item.class);
      }
   }
}
