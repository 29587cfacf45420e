package com.melnenix.util.performance.eventdurations;

/**
 * Simple class that performance wraps a sql query and stores the total time in the EventCounter class.
 */
public class SqlEventDuration extends EventDuration {
	
	/**
	 * Each instance keeps its own PerfStatsImpl. Durations passed to endEvent(long) go only to
	 * this object and not to the shared PerfStats.
	 */
	private PerfStatsImpl stats = new PerfStatsImpl();
	
	public SqlEventDuration( String name ) {
		super(name);
	}
	
	public void endEvent( long queryDuration ) {
		stats.updateEventCounter( _name, queryDuration, System.currentTimeMillis() );
	}
	
	public PerfStatsImpl.EventCounter getCounter() {
		return stats.getEventCounters().get(_name);
	}

}
