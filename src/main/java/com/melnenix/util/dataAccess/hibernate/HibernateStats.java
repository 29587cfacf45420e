/*
 * Exposes a Hibernate SessionFactory's statistics and second-level cache as read-only sorted maps,
 * and lets callers switch statistics on and off, reset them, and evict cached entities,
 * collections or whole regions. Both constructors fix the factory and its Statistics object once,
 * and every later method reads or acts through those two fields. Scalar statistics are gathered by
 * reflection over the Statistics getters. Per-entity, per-collection and per-region views are
 * built by asking for the names first and then for the statistics of each name.
 */
package com.melnenix.util.dataAccess.hibernate;

import com.melnenix.util.aconsole.AdminConfig;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.cache.access.CollectionRegionAccessStrategy;
import org.hibernate.cache.access.EntityRegionAccessStrategy;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.stat.CollectionStatistics;
import org.hibernate.stat.EntityStatistics;
import org.hibernate.stat.SecondLevelCacheStatistics;
import org.hibernate.stat.Statistics;

/**
 * This class helps in accessing the Hibernate statistics programmatically.
 */
public class HibernateStats {

    private Statistics  sfStats;
    private SessionFactory  sf;

    private static final String    HIBERNATE_JNDI_NAME_PROPERTY = "hibernate.session.factory.name";

    /**
     * Finds the factory in JNDI under the name held in the admin configuration property. A failed
     * lookup is rethrown unchecked, so construction either yields a usable instance or fails.
     */
    public HibernateStats() {

        String hibernateSessionFactoryName = AdminConfig.getInstance().getProperty( HIBERNATE_JNDI_NAME_PROPERTY );

        try {
            sf = (SessionFactory) InitialContext.doLookup( hibernateSessionFactoryName );
        } catch ( NamingException e ) {
            throw new RuntimeException( e );
        }

        sfStats = sf.getStatistics();

    }

    public HibernateStats( SessionFactory factory ) {
        sf = factory;
        sfStats = sf.getStatistics();
    }

    public boolean isStatsEnabled() {
        return sfStats.isStatisticsEnabled();
    }

    public void setStatsEnabled( boolean enabled ) {
        sfStats.setStatisticsEnabled( enabled );
    }

    /**
     * Excludes the getters that need a name argument or return name arrays, so the result holds
     * only the no-argument scalar values. The per-name views come from the methods below.
     */
    public SortedMap<String,Object> getSimpleSessionFactoryStatistics() {

        HashSet<String> filter = new HashSet<String>();
        filter.add( "getCollectionRoleNames" );
        filter.add( "getCollectionStatistics" );
        filter.add( "getEntityNames" );
        filter.add( "getEntityStatistics" );
        filter.add( "getQueries" );
        filter.add( "getQueryStatistics" );
        filter.add( "getSecondLevelCacheRegionNames" );
        filter.add( "getSecondLevelCacheStatistics" );

        return getSessionFactoryStatistics( filter );

    }

    /**
     * Calls every public getter of the Statistics interface whose name is not in the filter. Each
     * value is keyed by the name without its "get" prefix, for example getQueryExecutionCount
     * becomes "QueryExecutionCount". The TreeMap keeps the keys in alphabetical order.
     */
    public SortedMap<String,Object> getSessionFactoryStatistics( Set<String> filter ) {

        SortedMap<String,Object> stats = new TreeMap<String,Object>();

        Method[] methods = Statistics.class.getMethods();

        for( Method m : methods ) {

            String name = m.getName();
            if ( name.startsWith( "get" ) && ! filter.contains( name ) ) {
                try {
                    stats.put( name.substring( 3 ), m.invoke( sfStats ) );
                } catch( Exception e ) {
                    Logger log = Logger.getLogger( HibernateStats.class );
                    log.warn( "Failed to invoke " + name, log.isDebugEnabled() ? e : null );
                }
            }

        }

        return Collections.unmodifiableSortedMap( stats );

    }

    /**
     * Keys are the entity names that Statistics reports, sorted. The map is read-only, but the
     * statistics objects in it are the ones Statistics returned.
     */
    public SortedMap<String,EntityStatistics> getEntityStatistics() {

        SortedMap<String,EntityStatistics> stats = new TreeMap<String,EntityStatistics>();

        String eNames[] = sfStats.getEntityNames();
        for( String name : eNames )
            stats.put( name, sfStats.getEntityStatistics( name ) );

        return Collections.unmodifiableSortedMap( stats );

    }

    public SortedMap<String,CollectionStatistics> getCollectionStatistics() {

        SortedMap<String,CollectionStatistics> stats = new TreeMap<String,CollectionStatistics>();

        String roles[] = sfStats.getCollectionRoleNames();
        for( String role : roles )
            stats.put( role, sfStats.getCollectionStatistics( role ) );

        return Collections.unmodifiableSortedMap( stats );

    }

    public SortedMap<String,SecondLevelCacheStatistics> getSecondLevelCacheStatistics() {

        SortedMap<String,SecondLevelCacheStatistics> stats = new TreeMap<String,SecondLevelCacheStatistics>();

        String regions[] = sfStats.getSecondLevelCacheRegionNames();
        for( String region : regions )
            stats.put( region, sfStats.getSecondLevelCacheStatistics( region ) );

        return Collections.unmodifiableSortedMap( stats );

    }

    /**
     * Returns the cached entries of one region as a read-only view, or an empty map when
     * Statistics has no statistics for that region name.
     */
    public Map<String,Object> getSecondLevelCache( String region ) {

        SecondLevelCacheStatistics stats = sfStats.getSecondLevelCacheStatistics( region );
        if ( stats != null )
            return Collections.unmodifiableMap( stats.getEntries() );
        else
            return Collections.emptyMap();

    }

    public void clearCollection( String roleName ) {

        sf.evictCollection( roleName );

    }

    public void clearEntity( String entityName ) {

        sf.evictEntity( entityName );

    }

    public void clearStats() {
        sfStats.clear();
    }

    /**
     * Clears the entity and collection caches that have the given region name.
     * @param region cache region name
     */
    public void clearRegion( String region ) {
        
        if ( region == null ) {
            return;
        }
        
        // Surrounding whitespace is dropped before the exact, case-sensitive comparison with each
        // region name.
        region = region.trim();

        String entityNames[] = sfStats.getEntityNames();
        String collectionRoles[] = sfStats.getCollectionRoleNames();
        
        // The persisters that report each region are reached through SessionFactoryImpl, so the
        // factory must be that class or this cast throws ClassCastException.
        SessionFactoryImpl factory = (SessionFactoryImpl) sf;

        for ( String name : entityNames ) {
            EntityRegionAccessStrategy accessStrategy = factory.getEntityPersister( name ).getCacheAccessStrategy();
            // Entities with no cache access strategy are not cached and are skipped. A match
            // evicts every cached instance of that entity through clearEntity.
            if ( accessStrategy != null && region.equals( accessStrategy.getRegion().getName() ) ) {
                clearEntity( name );
            }
        }
        
        
        for ( String role : collectionRoles ) {
            CollectionRegionAccessStrategy accessStrategy = factory.getCollectionPersister( role ).getCacheAccessStrategy();
            // Collections are checked the same way, so one call clears both kinds of cached data
            // that share the region.
            if ( accessStrategy != null && region.equals( accessStrategy.getRegion().getName() ) ) {
                clearCollection( role );
            }
        }
        
    }
    
    public String getDbUrl() {
        
        // The URL comes from the JDBC metadata of a stateless session's connection. Any
        // SQLException while reading it yields "UNKNOWN". Closing the session gives the
        // connection back.
        StatelessSession s = sf.openStatelessSession();
        Connection c = s.connection();
        try {
            return c.getMetaData().getURL();
        } catch ( SQLException e ) {
            return "UNKNOWN";
        } finally {
            // A close failure is only printed, so it never replaces the URL or "UNKNOWN" already
            // chosen for return.
            try {
                s.close();
            } catch ( HibernateException e ) {
                e.printStackTrace();
            }
        }

    }

}
