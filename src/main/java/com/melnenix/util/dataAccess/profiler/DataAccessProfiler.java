package com.melnenix.util.dataAccess.profiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.persistence.indirection.ValueHolderInterface;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.queries.DatabaseQuery;
import org.eclipse.persistence.sessions.Record;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.SessionProfiler;
import org.eclipse.persistence.tools.profiler.PerformanceProfiler;

/**
 * TopLink profiler to profile a DB session. To use this profiler, set it on a session by enabling it.
 * <pre>
 * DataAccessProfiler.enable(sess);
 * </pre>
 * Then <code>DataAccessProfiler</code> will intercept the calls to read collections eagerly
 * and Object Value Holders. 
 * All the threads using TopLink <code>Session</code> will be profiled as long as the
 * profiler is enabled. In case of a web application or Spring applications this shall happen ideally
 * when the applications loads through a context listener.
 * 
 * There is a <code>ThreadProfile</code> instance associated per {@link Thread} in the JVM. 
 * Each thread uses this profile to store the counter of the data accessed during an application request.
 */

public class DataAccessProfiler implements SessionProfiler {
    
    /**
     * This is marked as private.
     * Only this class needs to access it.
     */
    private PerformanceProfiler _delegate = null;

    /**
     * This is marked as private.
     * This is going to be used as a global flag to enable/ disable the profiler.
     */
    private static boolean enabled = false;
    
    /**
     * Marked as Private
     * The context per {@link Thread}. This context is profiled to capture the data per {@link Thread}
     * which could be a web request.
     */
    private static ThreadLocal<ThreadProfile> profilingContext = new ThreadLocal<ThreadProfile>();
    
    /**
     * List of all the {@link ThreadProfile} instances. They are per {@link Thread}.
     */
    private static List<ThreadProfile> threadProfileList = new ArrayList<ThreadProfile>();

    /**
     * Distributed cache merge statistics, shared by all threads.
     */
    private static ThreadProfile distributedCacheStat = new ThreadProfile("DistributedCacheStat");

    /**
     * @see  {@link DataAccessProfiler}
     */
    private DataAccessProfiler() {
        // Every SessionProfiler call also goes to this PerformanceProfiler, which keeps the
        // standard statistics. Its own profile logging is switched off.
        _delegate = new PerformanceProfiler();
        _delegate.setShouldLogProfile( false );
    }

    /**
    * Clears the TopLink profiling statistics, as well as the distributed cache statistics captured via the TopLink Distributed Command.
    */
    public synchronized static void clearProfiler( Session session ) {
        // Replaces the shared object; references taken earlier from getDistributedCacheStat keep
        // the old counts.
        initDistributedCacheStat();
        session.clearProfile();
    }

    /**
    * Create a new {@link SessionProfiler} and assign it to the given {@link Session}.
    */
    public synchronized static void newProfiler( Session session ) {
        DataAccessProfiler prof = new DataAccessProfiler();
        session.setProfiler( prof );
    }
    
    /**
     * Enable the profiler. This method needs to be called once per JVM before profiled access.
     */
    public synchronized static void enable( Session session ) {
        // An existing profiler on the session is kept, whatever its type.
        if ( session.getProfiler() == null ) {
            newProfiler( session );
        }
        synchronized( threadProfileList ) {
        // Each enable discards all thread profiles collected so far.
        threadProfileList = new ArrayList<ThreadProfile>(); // create a new list for fresh uses.
        }
        enabled = true;
    }

    /**
     * Disables profiling
     */
    public synchronized static void disable() {
        enabled = false;
    }
            
    /**
     * Returns if the profiler is enabled or not
     */
    public synchronized static boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Determines if profiling should occur or not based on whether it is enabled AND if the profiling context (thread specific) exists
     */
    public static boolean shouldProfile() {
        // While enabled, getThreadProfile creates a profile on demand, so this is in effect false
        // only while disabled. As a side effect, it can register a new profile for the current
        // thread.
        return isEnabled() && getThreadProfile() != null;
    }

    /**
     * Associate the global thread local profiling context with the current thread. This would typically be a new <code>ThreadProfile</code>
     * 
     * <p>Callers must ensure you call <code>setProfilingContext( null )</code> in a finally block.
     */
    public static void setProfilingContext( Object context ) {
       
        if ( ! isEnabled() ) {
            return;
        }
        
        // Null only detaches the thread's profile; the profile stays in the list.
        if ( context == null ) {
            profilingContext.set( null );
        }else{
            // Each non-null context adds a new profile, and any earlier profile of this thread
            // stays in the list with its counts.
            ThreadProfile profile = new ThreadProfile( context );
            synchronized( threadProfileList ) {
                threadProfileList.add(profile);
            }
            profilingContext.set( profile );
        }
    }
    
    /**
     * This method is invoked when an operation updates a value to a Object value holder, 
     * that is an association of one to one object.
     * @param holder value holder instance
     * @param value value which was updated on the object value holder.
     */
    public static synchronized void profileSetVHValue(ValueHolderInterface holder, Object value) {
        if ( ! shouldProfile() ) {
            return;
        }
        getThreadProfile().incSetVH();
    }

    /**
     * This method is invoked when a client wishes to get the value from the object value holder
     * which was not yet read and populated. 
     * It updates the {@link ThreadProfile} for values from collection values and maps value type.
     * @param holder ObjectValueHolder
     * @param value value which was updated on the object value holder.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void profileGetVHValue(ValueHolderInterface holder, Object value) {
        if ( ! shouldProfile() ) {
            return;
        }
        
        // Counted on every get, whether or not the value is a collection or map.
        getThreadProfile().incGetVH();

        // Counting the contained object of value eager collection fetched by TopLink
        if ( value instanceof Collection ) {
            Collection col = (Collection) value;
            if ( col != null && ! col.isEmpty() ) {
                // Only the first element's class is looked at, and the whole size is credited to
                // it. For example, a 12-element list whose first element is a.b.Item adds 12 under
                // "Item". A null first element records nothing.
                Object val = col.iterator().next();
                if ( val != null ) {
                    getThreadProfile().incVHObjectGetCounter( getClassName( val.getClass() ), col.size() );
                }
            }
        }

        // Counting the contained object of value eager map fetched by TopLink
        if ( value instanceof Map ) {
            Map map = (Map) value;
            if ( map != null && ! map.isEmpty() ) {
                // Same rule for maps, using the first value.
                Object val = map.values().iterator().next();
                if ( val != null ) {
                    getThreadProfile().incVHObjectGetCounter( getClassName( val.getClass() ), map.size() );
                }
            }
        }
    }
    
    /**
     * Gets the list of all the profiling information collected so far per thread.
     */
    public static List<ThreadProfile> getThreadProfiles() {
        synchronized( threadProfileList ) {
        // A copy of the current list, so profiles started later are not in it.
        return Collections.unmodifiableList( new ArrayList<ThreadProfile>( threadProfileList ) );
        }
    }
    
    /**
     * Gets <b>only</b> the profiling context (thread related) associated with the current thread
     * Creates and sets the profile if the context hasn't been set yet
     */
    private static ThreadProfile getThreadProfile() {
        ThreadProfile ret = profilingContext.get(); 
        if ( ret == null ) {
            // Threads with no context get one named after the thread, e.g. "worker-3 tid=42".
            // While disabled, setProfilingContext does nothing and this returns null.
            Object id = Thread.currentThread().getName() + " tid=" + Thread.currentThread().getId();
            setProfilingContext(id);
            ret = profilingContext.get(); 
        }
        return ret;
    }

    private static String getClassName ( Class<?> clazz ) {
        String fullName = clazz.getName();
        // Simple name after the last dot. A class in no package keeps its whole name, and a nested
        // class keeps "Outer$Inner".
        return fullName.substring( fullName.lastIndexOf('.') + 1 );
    }
    
    @Override
    public void endOperationProfile(String operationName) {
        // The delegate always gets the call, even when per-thread profiling is off.
        _delegate.endOperationProfile( operationName );
        if ( ! shouldProfile() ) {
            return;
        }
        long current = System.currentTimeMillis();
        if ( StatementExecute.equals( operationName ) ) {
            // Elapsed time since the start stored by startOperationProfile. Only one start time is
            // kept per thread, so nested operations overwrite it.
            getThreadProfile().addExecutionTime( current - getThreadProfile().getCurrentOperationStart() );
        } else if ( RowFetch.equals( operationName ) ) {
            getThreadProfile().addFetchTime( current - getThreadProfile().getCurrentOperationStart() );
        }
    }

    @Override
    public Object profileExecutionOfQuery(DatabaseQuery databaseQuery, Record databaseRow,AbstractSession session) {
        // Taken before execution, so the time recorded in finally covers the whole query,
        // including a failing one.
        long current = System.currentTimeMillis();
        try {
            if ( shouldProfile() && databaseQuery.isReadObjectQuery() && databaseQuery.getReferenceClass() != null) {
                getThreadProfile().incReadObjectQueryCount( getClassName( databaseQuery.getReferenceClass() ) );
            }
            // The delegate runs the query once and profiles it; its result is returned to the caller.
            Object ret = _delegate.profileExecutionOfQuery( databaseQuery, databaseRow, session );
            if ( shouldProfile() && ret instanceof Collection && (databaseQuery.isReadAllQuery() || databaseQuery.isReportQuery()) ) {
                getThreadProfile().incQueryTypeCounter( getClassName( databaseQuery.getClass() ) );
                getThreadProfile().addResultSetSize( getClassName( databaseQuery.getReferenceClass() ), ((Collection<?>) ret).size() );
            }
            return ret;
        } finally {
            // Recorded in finally so that time is counted even when the query throws. Only
            // read-all and report queries are timed.
            if ( shouldProfile() && databaseQuery.getReferenceClass() != null ) {
                if ( databaseQuery.isReadAllQuery() || databaseQuery.isReportQuery() ) {
                    getThreadProfile().addQueryExecutionTime( getClassName( databaseQuery.getReferenceClass() ), System.currentTimeMillis() - current );
                }
            }
        }
    }

    @Override
    public void setSession(Session session) {
        _delegate.setSession( session );
    }

    @Override
    public void startOperationProfile(String operationName) {
        _delegate.startOperationProfile( operationName );
        if ( ! shouldProfile() ) {
            return;
        }
        if ( StatementExecute.equals( operationName ) || RowFetch.equals( operationName ) ) {
            getThreadProfile().setCurrentOperationStart( System.currentTimeMillis() );
        } 
    }
    
    public PerformanceProfiler getDelegate() {
        return _delegate;
    }
    
    // ------------- delegate functions below

    @Override
    public void update(String operationName, Object executionData) {
        _delegate.update( operationName, executionData );
    }

    @Override
    public void occurred(String operationName, AbstractSession session) {
        _delegate.occurred( operationName, session );
    }

    @Override
    public void occurred(String operationName, DatabaseQuery query, AbstractSession session) {
        _delegate.occurred( operationName, query, session );
    }

    @Override
    public void setProfileWeight(int profileWeight) {
        _delegate.setProfileWeight( profileWeight );
    }

    @Override
    public int getProfileWeight() {
        return _delegate.getProfileWeight();
    }

    /** 
     * Initializes the delegate profiler.
     */
    public void initialize() {
        _delegate.initialize();
    }
    
    /**
     * Records the number of distributed merge change sets for a class, by direction (INCOMING or OUTGOING).
     */
    public static void captureTopLinkDistributedMergeChangeSetCount(String className, String direction, int mergeChangeSetCount){
    	// Case is ignored. Any other direction records nothing.
    	if ( "INCOMING".equalsIgnoreCase( direction ) ) {
    		getDistributedCacheStat().incIncomingDistMergeChangeSet( className, mergeChangeSetCount);
    	}
    	if ( "OUTGOING".equalsIgnoreCase( direction ) ) {
    		getDistributedCacheStat().incOutgoingDistMergeChangeSet( className, mergeChangeSetCount);
    	}
    }

    /**
     * Gets the distributed cache merge statistics.
     */
    public static ThreadProfile getDistributedCacheStat() {
        return distributedCacheStat;
    }

    /**
     * Resets the distributed cache merge statistics.
     */
    public static void initDistributedCacheStat(){
    	distributedCacheStat = new ThreadProfile("DistributedCacheStat");
    }
    

	@Override
	public void endOperationProfile(String operationName, DatabaseQuery query,
			int profileWeight) {
		// The query and weight are ignored; only the operation name is used.
		endOperationProfile( operationName );
	}

	@Override
	public void startOperationProfile(String operationName,
			DatabaseQuery query, int profileWeight) {
		startOperationProfile( operationName );
	}

}
