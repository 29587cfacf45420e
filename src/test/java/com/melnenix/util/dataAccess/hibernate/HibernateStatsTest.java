/*
 * Checks HibernateStats and PlatformDetection against in-memory H2 databases, with JNDI served
 * from a static map through a dynamic proxy. The statistics test builds a session factory with a
 * second-level cache and registers it in JNDI under a name that AdminConfig hands to
 * HibernateStats. It then runs inserts, a cached get and a query, and checks the counters, the
 * cache contents and the clearing of both. The two detection tests check that repeated detection
 * calls leave the number of open H2 sessions unchanged. Every test sets the initial context
 * factory system property first, and all of them share the one static name map.
 */
package com.melnenix.util.dataAccess.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.dataAccess.Item;
import com.melnenix.util.dataAccess.PlatformDetection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

public class HibernateStatsTest
{
   /** An in-memory JNDI context for the session factory to bind itself into, as in a container. */
   public static class MemoryContextFactory implements InitialContextFactory, InvocationHandler
   {
      /**
       * Shared by every proxy and every test in the class, so bindings made in one test stay
       * visible in the next.
       */
      static final Map<Object, Object> names = new HashMap<Object, Object>();

      public Context getInitialContext(Hashtable<?, ?> env)
      {
         // Each call gives a new Context proxy, but every proxy routes through this handler and
         // the same map.
         return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class }, this);
      }

      public Object invoke(Object proxy, Method m, Object[] args)
      {
         // Only rebind stores and only lookup reads. Every other Context method, bind included,
         // does nothing and returns null, and a lookup of an unbound name also gives null.
         if (m.getName().equals("rebind")) names.put(args[0], args[1]);
         return m.getName().equals("lookup") ? names.get(args[0]) : null;
      }
   }

   static final String ITEM = Item.class.getName();

   @Test
   public void reportsStatisticsOfTheFactoryBoundInJndi()
   {
      // Set before the factory is built so that its JNDI registration lands in the map.
      System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MemoryContextFactory.class.getName());
      // The hashtable cache provider with a read-write strategy for Item lets a later get in a
      // fresh session be served from the second-level cache.
      SessionFactory sf = new Configuration().addAnnotatedClass(Item.class)
            .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
            .setProperty("hibernate.connection.url", "jdbc:h2:mem:hb")
            .setProperty("hibernate.connection.username", "sa")
            .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
            .setProperty("hibernate.hbm2ddl.auto", "create")
            .setProperty("hibernate.cache.use_second_level_cache", "true")
            .setProperty("hibernate.cache.provider_class", "org.hibernate.cache.HashtableCacheProvider")
            .setProperty("hibernate.session_factory_name", "hibernate/factory")
            .setCacheConcurrencyStrategy(ITEM, "read-write")
            .buildSessionFactory();
      // Points HibernateStats at the JNDI name the factory was registered under.
      AdminConfig.getInstance().setProperty("hibernate.session.factory.name", "hibernate/factory");

      HibernateStats stats = new HibernateStats();
      // Statistics start off and are switched on before any work, so every count below comes from
      // this test alone.
      assertFalse(stats.isStatsEnabled());
      stats.setStatsEnabled(true);
      Session s = sf.openSession();
      s.beginTransaction();
      // Two inserts, ids 1 and 2 with quantities 1 and 2, which give EntityInsertCount 2.
      for (int id = 1; id <= 2; id++)
      {
         Item i = new Item();
         i.id = id; i.name = "item" + id; i.qty = id;
         s.save(i);
      }
      s.getTransaction().commit();
      s.close();
      // A new session has an empty first-level cache, so the get of id 1 must come from the
      // second-level cache and counts as its one hit.
      s = sf.openSession();
      s.get(Item.class, 1L);
      // Only item2 has that name, and its quantity 2 is above 1, so one row comes back; this is
      // the single query execution counted below.
      assertEquals(1, s.createQuery("from Item where name = :n and qty > :q").setString("n", "item2").setInteger("q", 1).list().size());
      s.close();

      Map<String, Object> figures = stats.getSimpleSessionFactoryStatistics();
      assertEquals(2L, figures.get("EntityInsertCount"));
      assertEquals(1L, figures.get("QueryExecutionCount"));
      assertEquals(1L, figures.get("SecondLevelCacheHitCount"));
      assertFalse(figures.containsKey("EntityNames"));
      assertEquals(2L, stats.getEntityStatistics().get(ITEM).getInsertCount());
      assertTrue(stats.getCollectionStatistics().isEmpty());
      // Both saved items are held in the cache region named after the entity class.
      assertEquals(2L, stats.getSecondLevelCacheStatistics().get(ITEM).getElementCountInMemory());
      assertEquals(2, stats.getSecondLevelCache(ITEM).size());
      assertEquals("jdbc:h2:mem:hb", stats.getDbUrl());

      // The region name is padded with spaces, and the test expects it to be trimmed before the
      // region is cleared.
      stats.clearRegion(" " + ITEM + " ");
      assertEquals(0, stats.getSecondLevelCache(ITEM).size());
      // clearStats resets the factory counters to zero; the cache itself was emptied separately
      // above.
      stats.clearStats();
      assertEquals(0L, stats.getSimpleSessionFactoryStatistics().get("EntityInsertCount"));
      sf.close();
   }

   /** Open sessions of the in-memory H2 database that c is connected to, c included. */
   static int sessions(Connection c) throws SQLException
   {
      // Counts every session of the database, the counting connection included, so comparing two
      // counts shows connections that were opened and not closed.
      ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
      rs.next();
      return rs.getInt(1);
   }

   @Test
   public void platformDetectionGivesBackTheDataSourcesConnection() throws Exception
   {
      System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MemoryContextFactory.class.getName());
      JdbcDataSource ds = new JdbcDataSource();
      ds.setURL("jdbc:h2:mem:pd");
      ds.setUser("sa");
      // Bound straight into the shared map, so the lookup of jdbc/pd finds the data source without
      // any rebind.
      MemoryContextFactory.names.put("jdbc/pd", ds);
      // Holding this connection keeps the in-memory database alive between the detection calls,
      // since H2 drops an in-memory database when its last connection closes; the same connection
      // also does the counting.
      Connection c = ds.getConnection();
      int open = sessions(c);
      // With three calls, a connection left open by each call would raise the count by three; H2
      // is expected to be reported as UNKNOWN.
      for (int i = 0; i < 3; i++)
         assertEquals(PlatformDetection.Platform.UNKNOWN, PlatformDetection.getPlatformFromDataSource("jdbc/pd"));
      assertEquals(open, sessions(c));
      c.close();
   }

   @Test
   public void platformDetectionClosesTheSessionFactorysSession() throws Exception
   {
      System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MemoryContextFactory.class.getName());
      SessionFactory sf = new Configuration().addAnnotatedClass(Item.class)
            .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
            .setProperty("hibernate.connection.url", "jdbc:h2:mem:pdh")
            .setProperty("hibernate.connection.username", "sa")
            .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
            .setProperty("hibernate.session_factory_name", "hibernate/pd")
            .buildSessionFactory();
      // Uses the same URL as the factory, so this connection sees the factory's sessions in the
      // count.
      Connection c = DriverManager.getConnection("jdbc:h2:mem:pdh", "sa", "");
      // One detection call is made before the baseline count, so any connection the factory keeps
      // open after its first use is part of the baseline and only leaks from later calls change
      // the count.
      assertEquals(PlatformDetection.Platform.UNKNOWN, PlatformDetection.getPlatformFromHibernate("hibernate/pd"));
      int open = sessions(c);
      for (int i = 0; i < 2; i++)
         assertEquals(PlatformDetection.Platform.UNKNOWN, PlatformDetection.getPlatformFromHibernate("hibernate/pd"));
      assertEquals(open, sessions(c));
      sf.close();
      c.close();
   }
}
