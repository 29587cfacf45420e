package com.melnenix.util.dataAccess;

import com.melnenix.util.aconsole.AdminConfig;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.eclipse.persistence.platform.database.DatabasePlatform;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.factories.SessionManager;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;

public class PlatformDetection 
{
   /**
    * Enumeration of all supported platforms
    */
   public enum Platform{ MYSQL, ORACLE, MSSQL, POSTGRE, SYBASE, DB2, HSQL, UNKNOWN};
   
   /**
    * Only a detected platform sticks; while detection yields UNKNOWN, every call repeats all
    * lookups.
    */
   private static Platform cachedPlatform= Platform.UNKNOWN;
   private static final Logger log = Logger.getLogger (PlatformDetection.class);
   /**
    * Determine the platform by attempting to ues the following technologies, in (approximately)
    * the following order:
    * <ol>
    * <li> Use {@link #getPlatformFromDataSource} 
    * <li> Use {@link #getPlatformFromEclpseLink}
    * <li> Use {@link #getPlatformFromHibernate}
    * </ol>
    * @return the detected {@link Platform}
    */
   public static Platform getPlatform()
   {
      //If we've determined it before (and it wasn't unknown), return now
      if (!Platform.UNKNOWN.equals(cachedPlatform)) return cachedPlatform;
      
      //try to obtain from data source
      cachedPlatform = getPlatformFromDataSource();
      // The order is data source, then EclipseLink session, then Hibernate, and the first
      // non-UNKNOWN answer wins and is cached.
      if (!Platform.UNKNOWN.equals(cachedPlatform)) return cachedPlatform;
      
      //try to obtain from EclipseLink Session
      cachedPlatform = getPlatformFromEclpseLink();
      if (!Platform.UNKNOWN.equals(cachedPlatform)) return cachedPlatform;
      
      //try to obtain from Hibernate SessionFactory
      cachedPlatform = getPlatformFromHibernate();
      if (!Platform.UNKNOWN.equals(cachedPlatform)) return cachedPlatform;
      
      // When all three fail, UNKNOWN is returned and nothing is remembered.
      return cachedPlatform;
   }
   
   /**
    * If 'dbms.platform.identifier.datasource.jndi.name' is defined, find the {@link Platform} 
    * via javax.sql.DataSource, using the configured JNDI location.
    * @return the detected {@link Platform}
    */
   public static Platform getPlatformFromDataSource()
   {
      String dataSourceJndiLocation = AdminConfig.getInstance().getProperty("dbms.platform.identifier.datasource.jndi.name",null);
      // An unset property skips the JNDI lookup entirely.
      return (dataSourceJndiLocation != null ? getPlatformFromDataSource(dataSourceJndiLocation) : Platform.UNKNOWN);
   }
   /**
    * Find the {@link Platform} via javax.sql.DataSource, using the provided JNDI location.
    * @return the detected {@link Platform}
    */
   public static Platform getPlatformFromDataSource(String ds_jndi)
   {
      try
      {
         Object o = InitialContext.doLookup(ds_jndi);
         // Any lookup, cast or SQL failure is caught below and gives UNKNOWN, logged only at debug
         // level. The borrowed connection goes back to the data source.
         if (o == null) return Platform.UNKNOWN;
         try (Connection c = ((DataSource)o).getConnection())
         {
            return getPlatformFromConnection(c);
         }
      }
      catch(Exception e)
      {
         if (log.isDebugEnabled()) log.debug("Error finding DataSource: " + ds_jndi,e);
      }
      return Platform.UNKNOWN;
   }

   /**
    * If 'dbms.platform.identifier.eclipselink.session.name' is defined, find the {@link Platform}
    * based on the EclipseLink Session {@link org.eclipse.persistence.platform.database.DatabasePlatform}
    * 
    * @return the detected {@link Platform}
    */
   public static Platform getPlatformFromEclpseLink()
   {
      String sessionName = AdminConfig.getInstance().getProperty("dbms.platform.identifier.eclipselink.session.name",null);
      return (sessionName != null ? getPlatformFromEclipseLink(sessionName) : Platform.UNKNOWN);
   }
   /**
    * Find the {@link Platform} based on the EclipseLink Session {@link org.eclipse.persistence.platform.database.DatabasePlatform}, using the provided name.
    * 
    * @return the detected {@link Platform}
    */   
   public static Platform getPlatformFromEclipseLink(String sessionName)
   {
      // Unlike the JNDI paths, there is no catch here, so any exception from the session lookup
      // propagates out of getPlatform.
      Session sess = SessionManager.getManager().getSession(sessionName);
      DatabasePlatform dPlat = sess.getPlatform();
      
      //Check both Oracle flags before the other platforms
      Platform plat = Platform.UNKNOWN;
      // The first matching flag wins, so both Oracle flags are tested before any other platform.
      if (dPlat.isOracle() || dPlat.isOracle9())
      {
         plat = Platform.ORACLE;
      }
      else if (dPlat.isMySQL())
      {
         plat = Platform.MYSQL;
      }
      else if (dPlat.isSQLServer())
      {
         plat = Platform.MSSQL;
      }
      else if (dPlat.isPostgreSQL())
      {
         plat = Platform.POSTGRE;
      }
      else if (dPlat.isSybase())
      {
         plat = Platform.SYBASE;
      }
      else if (dPlat.isDB2())
      {
         plat = Platform.DB2;
      }
      else if (dPlat.isHSQL())
      {
         plat = Platform.HSQL;
      }
      return plat;
   }
   
   /**
    * If 'dbms.platform.identifier.eclipselink.session.factory.jndi.name' is defined, find the {@link Platform} 
    * via org.hibernate.SessionFactory, using the configured JNDI location.
    * @return the detected {@link Platform}
    */
   public static Platform getPlatformFromHibernate()
   {
      String sessionName = AdminConfig.getInstance().getProperty("dbms.platform.identifier.eclipselink.session.factory.jndi.name",null);
      return (sessionName != null ? getPlatformFromHibernate(sessionName) : Platform.UNKNOWN);
   }
   /**
    * Find the {@link Platform} via org.Hibernate.SessionFactory, using the provided JNDI location.
    * @return the detected {@link Platform}
    */
   public static Platform getPlatformFromHibernate(String sessFac_jndi)
   {
      try
      {
         Object o = InitialContext.doLookup(sessFac_jndi);
         // A stateless session is opened only to borrow its JDBC connection for the metadata read;
         // closing the session gives the connection back.
         if (o == null) return Platform.UNKNOWN;
         StatelessSession s = ((SessionFactory)o).openStatelessSession();
         try
         {
            return getPlatformFromConnection(s.connection());
         }
         finally
         {
            s.close();
         }
      }
      catch(Exception e)
      {
         if (log.isDebugEnabled()) log.debug("Error finding SessionFactory: " + sessFac_jndi,e);
      }
      return Platform.UNKNOWN;
   }
   
   //Do the basics to populate a Platform object from a JDBC Connection
   private static Platform getPlatformFromConnection(Connection c) throws SQLException
   {
      // A SQLException propagates to the JNDI callers, which turn it into UNKNOWN.
      return productName2Platform(c.getMetaData().getDatabaseProductName());
   }
   
   
   /**
    * Matches substrings after removing spaces and lowercasing, first hit wins: "PostgreSQL" gives
    * POSTGRE, "HSQL Database Engine" gives HSQL. A null name throws NullPointerException, which
    * the JNDI callers catch.
    */
   private static Platform productName2Platform(String pName)
   {
      //Try to compute our platform
      String dbName = pName.replace(" ", "").toLowerCase();
      Platform plat = Platform.UNKNOWN;
      if (dbName.contains("oracle")) plat = Platform.ORACLE;
      else if (dbName.contains("mysql")) plat = Platform.MYSQL;
      else if (dbName.contains("mssql")) plat = Platform.MSSQL;
      else if (dbName.contains("postgre")) plat = Platform.POSTGRE;
      else if (dbName.contains("sybase")) plat = Platform.SYBASE;
      else if (dbName.contains("db2")) plat = Platform.DB2;
      else if (dbName.contains("hsql")) plat = Platform.HSQL;
      return plat;
   }
    
}
