/*
 * Accumulates data-access counts and timings for one profiling context, such as one web request or
 * thread, and also serves as the shared distributed-cache merge tally. Scalar totals count
 * value-holder reads and writes and add up statement execution and row fetch times. Maps keyed by
 * class or query name hold a Counter per key, created at zero on first use. Some maps use
 * DoubleCounter, which also records how many values were added, so a total can be read together
 * with its number of additions. The class does no locking, and its getters return the live maps.
 */
package com.melnenix.util.dataAccess.profiler;

import java.util.HashMap;
import java.util.Map;

public final class ThreadProfile {

    private final Object _id;

    private int _vhSetCounter = 0;

    private int _vhGetCounter = 0;

    private final Map<String,Counter> _vhObjectGetCounter = new HashMap<String,Counter>();

    private final Map<String,Counter> _queryTiming = new HashMap<String,Counter>();
    private final Map<String,Counter> _resultSetSize = new HashMap<String,Counter>();

    private long _executionTime = 0;
    private long _fetchTime = 0;

    private final Map<Object,Counter> _queryTypeCounter = new HashMap<Object,Counter>();
    /**
     * Holds one start time at a time. A later setCurrentOperationStart replaces it, so elapsed
     * times are measured from whichever start was set last.
     */
    private long _currentOperationStart;
    private final Map<String,Counter> _readObjectQueryCount = new HashMap<String,Counter>();

    private final Map<String,Counter> _incomingDistMergeChangeSet = new HashMap<String,Counter>();
    private final Map<String,Counter> _outgoingDistMergeChangeSet = new HashMap<String,Counter>();

    /**
     * The id is kept as given and never changed. It may be any object, such as a request
     * description or a thread name.
     */
    ThreadProfile( Object id ) {
        _id = id;
    }

    public long getExecutionTime() {
        return _executionTime;
    }

    public void addExecutionTime( long executionTime ) {
        _executionTime += executionTime;
    }

    public long getFetchTime() {
        return _fetchTime;
    }

    public void addFetchTime( long fetchTime ) {
        _fetchTime += fetchTime;
    }

    public void incSetVH() {
        _vhSetCounter++;
    }

    public void incGetVH() {
        _vhGetCounter++;
    }

    public void incVHObjectGetCounter( String clazz, int count ) {
        addDoubleCounter( _vhObjectGetCounter, clazz, count );
    }

    /**
     * Creates a Counter at zero on the first value for a key and adds to it afterwards, so two
     * calls with 1 for the same key give 2.
     */
    private static <T> void addCounter (Map<T,Counter> map, T key, long value) {
        Counter counter = map.get( key );
        if ( counter == null ) {
            counter = new Counter(0);
            map.put(key, counter);
        }
        counter.add( value );
    }

    /**
     * Works like addCounter but stores a DoubleCounter. The cast requires that the key was never
     * filled through addCounter, so each map must be used with only one helper. Adding 5 and then
     * 3 gives a total of 8 over 2 additions.
     */
    private static <T> void addDoubleCounter (Map<T,Counter> map, T key, long value) {
        DoubleCounter counter = (DoubleCounter) map.get( key );
        if ( counter == null ) {
            counter = new DoubleCounter(0,0);
            map.put(key, counter);
        }
        counter.add( value );
    }

    public long getCurrentOperationStart() {
        return _currentOperationStart;
    }

    public void setCurrentOperationStart( long _currentOperationStart ) {
        this._currentOperationStart = _currentOperationStart;
    }

    /**
     * Keys here are whatever object is passed, and each call counts one.
     */
    public void incQueryTypeCounter( Object query ) {
        addCounter( _queryTypeCounter, query, 1 );
    }

    public void addResultSetSize( String query, int count ) {
        addDoubleCounter( _resultSetSize, query, count );
    }

    public void addQueryExecutionTime( String query, long time ) {
        addDoubleCounter( _queryTiming, query, time );
    }

    public void incReadObjectQueryCount( String query ) {
        addCounter( _readObjectQueryCount, query, 1 );
    }

    public static final class DoubleCounter extends Counter {

        /**
         * Counts the calls to add since creation, independent of the values added.
         */
        private int _addTimes;

        DoubleCounter( long initialValue, int initialTimes ) {
            super( initialValue );
            this._addTimes = initialTimes;
        }

        @Override
        public void add( long val ) {
            _addTimes++;
            super.add( val );
        }

        @Override
        public String toString() {
            // Shows the total and the number of additions, so adds of 5 and 3 print "8/2".
            return get() + "/" + _addTimes;
        }
    }

    public static class Counter{

        private long _value;

        Counter( long initialValue ) {
            this._value = initialValue;
        }

        public void add(long val){
            _value+=val;
        }

        public long get() {
            return _value;
        }

        @Override
        public String toString() {
            return String.valueOf( _value );
        }
    }


    /**
     * Read-only access to the id field.
     */
    public Object getId () {
        return _id;
    }

    /**
     * Read-only access to the vhSetCounter field.
     */
    public int getVhSetCounter () {
        return _vhSetCounter;
    }

    /**
     * Read-only access to the vhGetCounter field.
     */
    public int getVhGetCounter () {
        return _vhGetCounter;
    }

    /**
     * Read-only access to the vhObjectGetCounter field.
     */
    public Map<String, Counter> getVhObjectGetCounter () {
        // The field's own map is returned, so counts added later show up in it.
        return _vhObjectGetCounter;
    }

    /**
     * Read-only access to the queryTiming field.
     */
    public Map<String, Counter> getQueryTiming () {
        return _queryTiming;
    }

    /**
     * Read-only access to the resultSetSize field.
     */
    public Map<String, Counter> getResultSetSize () {
        return _resultSetSize;
    }

    /**
     * Read-only access to the queryTypeCounter field.
     */
    public Map<Object, Counter> getQueryTypeCounter () {
        return _queryTypeCounter;
    }

    /**
     * Read-only access to the ReadObjectQueryCount field.
     */
    public Map<String, Counter> getReadObjectQueryCount () {
        return _readObjectQueryCount;
    }

    /**
     * Adds incoming distributed merge change sets for a class.
     */
    public void incIncomingDistMergeChangeSet (String className, int count){
    	// Keyed by class name; each call adds its count and records one more addition.
    	addDoubleCounter( _incomingDistMergeChangeSet, className, count );
    }

    /**
     * Adds outgoing distributed merge change sets for a class.
     */
    public void incOutgoingDistMergeChangeSet (String className, int count){
    	addDoubleCounter( _outgoingDistMergeChangeSet, className, count );
    }

    /**
     * Read-only access to the incomingDistMergeChangeSet field.
     */
    public Map<String, Counter> getIncomingDistMergeChangeSetCount () {
        return _incomingDistMergeChangeSet;
    }

    /**
     * Read-only access to the outgoingDistMergeChangeSet field.
     */
    public Map<String, Counter> getOutgoingDistMergeChangeSetCount () {
        return _outgoingDistMergeChangeSet;
    }

}
