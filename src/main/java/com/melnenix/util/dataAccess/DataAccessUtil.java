package com.melnenix.util.dataAccess;

import com.melnenix.util.dataAccess.profiler.DataAccessProfiler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.identitymaps.IdentityMap;
import org.eclipse.persistence.internal.sessions.IdentityMapAccessor;
import org.eclipse.persistence.logging.SessionLog;
import org.eclipse.persistence.platform.database.DatabasePlatform;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.factories.SessionManager;
import org.eclipse.persistence.sessions.server.ClientSession;
import org.eclipse.persistence.sessions.server.Server;

/**
 * Wraps one EclipseLink session and reads its descriptors, identity maps, login and log settings.
 * Only getDataAccessProfiler tolerates a null session; every other instance method dereferences
 * it.
 */
public class DataAccessUtil
{
   /**
    * Get an instance of this util class given the name of an EclipseLink session
    * 
    * @param sessionName
    * @return
    */
   public static DataAccessUtil getInstance(final String sessionName)
   {
      // A null session name gives an instance wrapping a null session.
      return new DataAccessUtil(getSession(sessionName));
   }
   
   /**
    * Get an EclipseLink session by name
    * @param sessionName
    * @return
    */
   public static Session getSession(final String sessionName) 
   {
      // A null name returns null without asking the SessionManager.
      return (sessionName != null ? SessionManager.getManager().getSession(sessionName) : null);
   }
   
   
   private final Session sess;
   public DataAccessUtil(Session sess)
   {
      this.sess = sess;
   }
   
   /**
    * Works in two passes: it first collects the locks of every non-aggregate class into
    * classLockMaps, then formats them. Aggregate descriptors are never passed to getIdentityMap.
    */
   public String getIdentityMapLocksOutput()
   {
      Map descriptorMap = getDescriptors();
      IdentityMapAccessor identityMapAccessor = (IdentityMapAccessor)sess.getIdentityMapAccessor();
      Set classes = descriptorMap.keySet();
      StringBuilder str = new StringBuilder(256);
      str.append("getIdentityMapLocksOutput\n----------------------\n");
      Map<Class, Map<Thread, Set<CacheKey>>> classLockMaps = new HashMap<Class, Map<Thread, Set<CacheKey>>>();
      for (Iterator it = classes.iterator(); it.hasNext();)
      {
         Class c = (Class)it.next();
         ClassDescriptor descriptor = (ClassDescriptor)descriptorMap.get(c);
         // Skip aggregate descriptors
         if (!descriptor.isAggregateDescriptor() && !descriptor.isAggregateCollectionDescriptor()) 
         {
            IdentityMap identityMap = identityMapAccessor.getIdentityMap(c);
            HashMap<Thread, Set<CacheKey>> lockMap = new HashMap<Thread, Set<CacheKey>>();
            identityMap.collectLocks(lockMap);
            classLockMaps.put(c, lockMap);
         }
      }
      
      Set<Class> classLockKeys = classLockMaps.keySet();
      for (Class classz : classLockKeys)
      {
         Map<Thread, Set<CacheKey>> lockMap = classLockMaps.get(classz);
         Set<Thread> lockKeys = lockMap.keySet();
         // The header appears once for each class that has at least one locking thread. Classes
         // with no locks add nothing between the banners.
         if (!lockKeys.isEmpty()) str.append(" Locks Details -- >\n");
         for (Thread thread : lockKeys)
         {
            Set<CacheKey> values = lockMap.get(thread);
            for (CacheKey cacheKey : values)
            {
               // The identity hash tells mutexes apart even if CacheKey overrides hashCode. It is
               // printed in decimal and hex, so 255 prints "255 Hex: ff".
               int cmHashCode = System.identityHashCode(cacheKey);
               // The name printed is the thread key the lock was collected under; the mutex's
               // active thread is null once its owner has released it since.
               str.append("\t<---Locks -- > ").append(thread.getName()).append('\n');
               str.append("\t Class :").append(classz.getName()).append('\n');
               str.append("\t cmHashCode:").append(cmHashCode).append(" Hex: ").append(Integer.toHexString(cmHashCode)).append('\n');
               str.append("\tNo. Of Readers:").append(cacheKey.getNumberOfReaders()).append('\n');
               str.append("\t No. Of Writers Waiting:").append(cacheKey.getNumberOfWritersWaiting()).append('\n');
               str.append(cacheKey.toString()).append('\n');
            }
         }
      }
      str.append(" End of getIdentityMapLocksOutput\n----------------------\n");
      return str.toString();
   }
   
   /**
    * Get a map of class descriptors using the session's project
    * @return
    */
   private Map getDescriptors()
   {
      // Keys are Class objects and values are ClassDescriptor; every caller casts them that way.
      return sess.getProject().getDescriptors();
   }
   
   /**
    * Get the entire collection of objects for a particular class in the identity map
    * @param c
    * @return
    */
   public Collection getAllFromIdentityMap(Class c)
   {
      // With no selection criteria, row or indirection policy, every cached instance of c is
      // returned.
      return sess.getIdentityMapAccessor().getAllFromIdentityMap(null, c, null, null);
   }
   

   /**
    * Create a list of all the IdentityMapInfo objects across all objects in the session
    * @return the list of all IdentityMapObjects
    */
   public List<IdentityMapInfo> getIdentityMapInfos()
   {
      // Builds one entry per descriptor, in the iteration order of the descriptor map's key set.
      List<IdentityMapInfo> result = new ArrayList<IdentityMapInfo>();
      Map descriptorMap = getDescriptors();
      Set classes = descriptorMap.keySet();
      for (Iterator it = classes.iterator(); it.hasNext();)
      {
         IdentityMapInfo info = new IdentityMapInfo();
         Class c = (Class)it.next();
         String cName = c.getName();
         int lastDot;
         info.fullClassName = c.getName();
         //Get the short className (no package info)
         info.shortClassName = cName.substring(((lastDot = cName.lastIndexOf('.')) >= 0 ? lastDot+1 : 0));
         info.packageName = (lastDot >= 0 ? cName.substring(0, lastDot) : "");
         // This counts the instances cached right now, not the configured capacity.
         info.currentSize = getAllFromIdentityMap(c).size();
         ClassDescriptor desc = (ClassDescriptor)descriptorMap.get(c);
         info.maxSize = desc.getIdentityMapSize();
         //Create the identity map class name
         String imc = desc.getIdentityMapClass().toString();
         imc = imc.substring(((lastDot = imc.lastIndexOf('.')) >= 0 ? lastDot+1 : 0));
         info.imClass = imc;
         result.add(info);
      }
      return result;
   }
   
   /**
    * Holder for the identity map information.
    */
   static public class IdentityMapInfo
   {
      /**
       * Full name of class (including package)
       */
      public String fullClassName;
      /**
       * Short name of class (no package info)
       */
      public String shortClassName;
      /**
       * Package name
       */
      public String packageName;
      
      /**
       * Size of identity map
       */
      public Integer maxSize;
      
      /**
       * Current size of map
       */
      public Integer currentSize;
      
      /**
       * Identity map class
       */
      public String imClass;
      
      static public void sortByClass(List<IdentityMapInfo> infos)
      {
         // Sorts the caller's list in place. Collections.sort is stable, so entries with equal
         // short names keep their order.
         Collections.sort(infos, classComparator);
      }
      
      static public void sortByPackage(List<IdentityMapInfo> infos)
      {
         Collections.sort(infos, packageComparator);
      }
      
      static public void sortBySize(List<IdentityMapInfo> infos)
      {
         Collections.sort(infos, sizeComparator);
      }
      
      /**
       * Comparator for sorting IdentityMapInfo objects by class name
       */
      static protected Comparator<IdentityMapInfo> classComparator = new Comparator<IdentityMapInfo>()
      {
         public int compare(IdentityMapInfo info1, IdentityMapInfo info2)
         {
            return info1.shortClassName.compareTo(info2.shortClassName);
         }
      };
      
      /**
       * Comparator for sorting IdentityMapInfo objects by package name
       */
      static protected Comparator<IdentityMapInfo> packageComparator = new Comparator<IdentityMapInfo>()
      {
         public int compare(IdentityMapInfo info1, IdentityMapInfo info2)
         {
            return info1.packageName.compareTo(info2.packageName);
         }
      };
      
      /**
       * Comparator for sorting IdentityMapInfo objects by size
       */
      static protected Comparator<IdentityMapInfo> sizeComparator = new Comparator<IdentityMapInfo>()
      {
         public int compare(IdentityMapInfo info1, IdentityMapInfo info2)
         {
            // The arguments are reversed, so the largest current size comes first.
            return info2.currentSize.compareTo(info1.currentSize);
         }
      };
   }
   
   /**
    * Clear out the caches contained by reference SoftCacheWeakIdentityMaps
    */
   public void clearSoftCacheIdentityMaps()
   {
      // Reinitializes the identity map of each root descriptor whose map class simple name is
      // SoftCacheWeakIdentityMap, compared case-insensitively.
      Map descriptorMap = sess.getProject().getDescriptors();
      Set classes = descriptorMap.keySet();
      for (Iterator it = classes.iterator(); it.hasNext();)
      {
         Class descClass = (Class)it.next();
         ClassDescriptor desc = (ClassDescriptor)descriptorMap.get(descClass);
         //For now, skip child descriptors.
         if (desc.isChildDescriptor()) continue;
         
         //determine if the identity map is a SoftCacheWeakIdentityMap
         String imc = desc.getIdentityMapClass().toString();
         int lastDot;
         // Uses the same simple-name extraction as getIdentityMapInfos.
         imc = imc.substring(((lastDot = imc.lastIndexOf('.')) >= 0 ? lastDot+1 : 0));

         //if it is... refresh it
         if ("SoftCacheWeakIdentityMap".equalsIgnoreCase(imc))
         {
            // This discards every cached object of the class, not only softly held ones.
            sess.getIdentityMapAccessor().initializeIdentityMap(descClass);
         }
      }
   }
   
   /**
    * Tries to get the session for [ThreadLocal] applications - Will return the same session for non-threadlocal apps
    */
   public Session getTLSession()
   {
  	 // The session must be a Server, or the cast throws ClassCastException. The client session is
  	 // acquired only to read its parent. It is released in finally after the return value is
  	 // computed; if acquiring fails, clientSession stays null and nothing is released.
  	 ClientSession clientSession = null;
  	 try
  	 {
  		 clientSession = ((Server)sess).acquireClientSession();
  	 	 return clientSession.getParent();
  	 } finally
  	 {
  		 if (clientSession != null) clientSession.release();
  	 }
  	 
   }
   
   
   /**
    * Get the platform used by the current session
    * @return the platform used by the current session
    */
   public DatabasePlatform getPlatform()
   {
      return sess.getPlatform();
   }
   
   /**
    * Get the data access profiler used by the current session
    * @return the data access profiler used by the current session
    */
   public DataAccessProfiler getDataAccessProfiler()
   {
      // The profiler must be a DataAccessProfiler, or the cast throws ClassCastException.
      return  sess != null ? (DataAccessProfiler)sess.getProfiler() : null;
   }
   
   /**
    * Does the current session log messages?
    * @return boolean describing if the session logs messages
    */
   public boolean shouldLogMessages()
   {
      return sess.shouldLogMessages();
   }
   
   /**
    * Set the logging level on the session (0 for log, 8 for don't log)
    * @param shouldLogMessages
    */
   public void setShouldLogMessages(boolean shouldLogMessages)
   {
      // In EclipseLink levels, 0 is ALL and 8 is OFF, matching the ends of the level table in
      // MelnenixSessionLog.
      sess.setLogLevel(shouldLogMessages ? SessionLog.ALL : SessionLog.OFF);
   }
   
   /**
    * @return the jdbc url corresponding to the session
    */
   public String getDbUrl()
   {
       String url = null;
       // Every call opens a new connection just to read its URL, and finally closes it. If
       // connecting throws, nothing is closed and the exception propagates.
       Connection c = (Connection) sess.getDatasourceLogin().connectToDatasource(sess.getDatasourceLogin().buildAccessor(), sess);
       try
       {
          url = c.getMetaData().getURL();
      }
      catch (SQLException e)
      {
         // A metadata failure yields "UNKNOWN" rather than an exception. A failure on close is
         // only printed, and the URL is still returned.
         url = "UNKNOWN";
      }
      finally
      {
         try
         {
            c.close();
         } catch (SQLException e)
         {
            e.printStackTrace();
         }
      }
       
       return url;
   }
   
}
