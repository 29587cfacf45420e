/*
 * Exposes SQL capture and SQL odometer controls as a JMX management bean. Every setter, getter and
 * start/stop call is forwarded to the shared DataAccessSQLCapture singleton, so settings changed
 * here are seen by all code that uses it. The two view methods turn captured statements or
 * odometer statistics into TabularData through TabularDataBuilder. When there is nothing to show,
 * they return a one-message table instead. Capture rows are listed only while capture is stopped;
 * while it runs, only a count is reported.
 */
package com.melnenix.util.aconsole.jmx;

import com.melnenix.util.aconsole.jmx.util.TabularDataBuilder;
import com.melnenix.util.dataAccess.DataAccessSQLCapture;
import com.melnenix.util.performance.etc.StackTraceFilter;
import com.melnenix.util.performance.eventdurations.PerfStatsImpl;
import com.melnenix.util.performance.eventdurations.SqlEventDuration;
import com.melnenix.util.performance.sql.QueryLoggingObject;
import com.melnenix.util.performance.sql.SqlOdometer;

import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;

public class SqlCapture implements SqlCaptureMBean{
	/**
	 * Column keys for the capture table; index order must match columnDesc, the column types built
	 * in viewCapture and each row's data array.
	 */
	public static final String[] columns		 	    = 
		new String[] { 
			"sequence", "tables", "statement", "stackTrace", "duration" 
		};
	
	public static final String[] columnDesc			 = 
		new String[] { 
			"Sequence", "Table(s)", "SQL statement", "Stack Trace", "Duration" 
		};
	
	/**
	 * Column keys for the odometer table, kept in the same order as odometerColumnDesc, the types
	 * in viewOdometer and each row's data array.
	 */
	public static final String[] odometerColumns     = 
		new String[] { 
			"sql", "count", "min", "max", "total", "average", "sd", "time-of-max", "rate"
		};
	
	public static final String[] odometerColumnDesc = 
		new String[] { 
			"SQL", "Count", "Min", "Max", "Total", "Average", "SD", "Time of Max", "Rate"
		};
	
	/**
	 * Singleton fetched once per bean instance; all capture settings below read and write it.
	 */
	private final DataAccessSQLCapture sqlCap = DataAccessSQLCapture.getInstance();

	public SqlCapture() {
		super();
	}
	
	@Override
	public void setStackMatchString(String regex) {
		this.sqlCap.setSqlStackTraceMatchString(regex);
	}

	@Override
	public void setStackFilter(String regex, boolean inclusive) {
		// Each call builds a new filter from the regex, passes the inclusive flag through
		// unchanged and sets the filter on the singleton.
		StackTraceFilter filter = new StackTraceFilter(regex);
		filter.setFilterInclusive(inclusive);
		this.sqlCap.setStackTraceFilter(filter);
	}

	@Override
	public String getStackFilter(){
		return this.sqlCap.getStackFilterString();
	}

	@Override
	public String getStackMatchString() {
		return this.sqlCap.getSqlStackTraceMatchString();
	}

	@Override
	public void startCapture() {
		this.sqlCap.startSQLCapture();
	}

	@Override
	public void stopCapture() {
		this.sqlCap.stopSQLCapture();
	}

	@Override
	public boolean isCaptureEnabled() {
		return this.sqlCap.isCaptureEnabled();
	}

	@Override
	public TabularData getSqlsCaptured() throws OpenDataException {
		// Reports only the count as one message cell; for example, 12 captured statements give the
		// text "12".
		return TabularDataBuilder.getSimpleMessageTable(getCapturedSqlCount() + "");
	}
	
	@Override
	public int getCapturedSqlCount() {
		// Zero while capture is off; otherwise the size of the collection returned by
		// getSQLCapture(0).
		return isCaptureEnabled()? this.sqlCap.getSQLCapture(0).size() : 0;
	}

	@Override
	public TabularData viewCapture() throws OpenDataException {
		TabularData table = null;
		
		// While capture is running, rows are not listed; the caller gets the count table from
		// getSqlsCaptured instead.
		if(isCaptureEnabled()){
			table = getSqlsCaptured();
		} else {
			// Capture is stopped here, so the collected statements are read; a null result is
			// reported as "No SQLs captured."
			Collection<QueryLoggingObject> capture = this.sqlCap.getCapture();
		
			if(capture != null){
				// Types line up with columns: sequence is INTEGER, tables, statement and stack
				// trace are STRING, and duration is LONG.
				OpenType<?>[] columnTypes = new OpenType<?>[] { 
					SimpleType.INTEGER, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING,
					SimpleType.LONG 
					};
		
				TabularDataBuilder tdBuilder = 
					new TabularDataBuilder(
						columns, columnDesc, columnTypes, "SQL", "SQL Info", "SQLTrace", 
						"SQL Trace.");
		
				Iterator<QueryLoggingObject> stmts = capture.iterator(); 
		
				// Sequence numbers start at 1 and rise by one per row, so the third statement from
				// the iterator gets 3.
				for(int i = 1; stmts.hasNext();){
					QueryLoggingObject stmt = stmts.next();
		
					Object[] data = 
						new Object[] { 
							i++, 
							stmt.getTable(), stmt.getSQL(), stmt.getStackTraceAsString(), 
							stmt.getDuration() 
						};
		
					tdBuilder.addRow(data);
				}
		
				table = tdBuilder.getTable();
			} else {
				table = TabularDataBuilder.getSimpleMessageTable("No SQLs captured.");
			}
		}
				
		return table;
	}
	
	@Override
	public TabularData viewOdometer() throws OpenDataException {
	    // When odometers are off, a message table is returned before any builder or formatter is
	    // made.
	    if( !SqlOdometer.isEnabled() )
	        return TabularDataBuilder.getSimpleMessageTable("SQL Odometers are disabled.");
	    
        // Order matches odometerColumns: key is STRING, count is INTEGER, min and max are LONG,
        // total, average and SD are DOUBLE, and time of max and rate are formatted STRING.
        OpenType<?>[] columnTypes = new OpenType<?>[] { 
                SimpleType.STRING, SimpleType.INTEGER, SimpleType.LONG, SimpleType.LONG,
                SimpleType.DOUBLE, SimpleType.DOUBLE, SimpleType.DOUBLE, SimpleType.STRING,
                SimpleType.STRING 
                };
        
        TabularDataBuilder tdBuilder = 
            new TabularDataBuilder(
                odometerColumns, odometerColumnDesc, columnTypes, "SQL", "SQL Odometer.", "SQLOdometer", 
                "SQL Odometer.");
        
        SqlOdometer odometer = DataAccessSQLCapture.getInstance().getOdometer();
        
        // Rows are added in the order that SORT_BY_TOTAL gives them.
        Iterator<Map.Entry<String, SqlEventDuration>> counts = 
            odometer.getSqlEventDurations(SqlOdometer.SORT_BY_TOTAL).iterator();
        long currentTime = System.currentTimeMillis();
        long startTime   = odometer.getStartTime();
        // Seconds elapsed since the odometer's start time, used as the divisor for every row's
        // rate.
        double sec       = (currentTime - startTime)/1000.0;
        // Rate text has at most one decimal digit, no grouping and no trailing separator: 25 calls
        // over 10.0 seconds print as 2.5/sec, and 20 over 10.0 print as 2/sec.
        DecimalFormat df = new DecimalFormat();
        df.setDecimalSeparatorAlwaysShown(false);
        df.setGroupingUsed(false);
        df.setMaximumFractionDigits(1);

        // Made per call, so no formatter instance is shared between callers of this bean.
        SimpleDateFormat dateF = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
        // Stays false when the iterator is empty, which replaces the row-less table with a message
        // table.
        boolean hadData = false;
        while (counts.hasNext()){
        	hadData = true;
            Map.Entry<String, SqlEventDuration> entry = counts.next();
            PerfStatsImpl.EventCounter counter = entry.getValue().getCounter();
            
            // The time of max is the stored millisecond value, shown as month/day/year
            // hour:minute:second plus time zone.
            Object[] data = new Object[] {
                entry.getKey(),
                counter._count,
                counter._minimum,
                counter._maximum,
                counter._sum,
                counter.getMean(),
                counter.getSD(),
                dateF.format(new Date(counter._endTimeOfMax)),
                df.format(counter._count/sec) + "/sec" 
            };
            
            tdBuilder.addRow(data);
        }
        
        return hadData ? tdBuilder.getTable() : TabularDataBuilder.getSimpleMessageTable("No SQLs captured.");
	}
	

	@Override
	public String setProvider(String provider) {
		// Any provider name other than the one compared here, ignoring case, selects the driver
		// provider; null also does, since equalsIgnoreCase(null) is false.
		this.sqlCap.setProvider("eclipselink".equalsIgnoreCase(provider)? DataAccessSQLCapture.ECLIPSELINK_PROVIDER : DataAccessSQLCapture.DRIVER_PROVIDER);
				
		// The reply is read back from the singleton, so it names the provider actually in effect.
		return "Provider is "+(this.sqlCap.isDriverLevelLogging()? "Driver" : "EclipseLink");
	}

	@Override
	public String setShowParameterized(boolean show) {
		this.sqlCap.showParameterizedSql(show);
		// Reads the flag back: true gives "Will show parameterized SQL." and false gives "Will not
		// show parameterized SQL."
		return "Will"+(this.sqlCap.willShowParameterizedSql()? "": " not")+" show parameterized SQL.";
	}

	@Override
	public String setSqlFilter(String filter) {
		this.sqlCap.setSqlFilter(filter);
		// Returns the filter as now stored, read back through getSqlFilter.
		return getSqlFilter();
	}
	
	@Override
	public String getSqlFilter() {
		Pattern pat = this.sqlCap.getSqlFilter();
		// The pattern text is wrapped in double quotes; with no pattern set, the text <null> is
		// returned.
		return pat != null? "\""+pat.pattern()+"\"" : "<null>";
	}

	@Override
	public String getName() {
		return "SqlCapture";
	}

	@Override
	public long getDurationFilter() {
		return this.sqlCap.getSqlDurationThresh();
	}

	@Override
	public boolean getFilterOnDuration(){
		return this.sqlCap.getFilterOnThresh();
	}

	@Override
	public void setDurationFilter(long thresh) {
		this.sqlCap.setSqlDurationThresh(thresh);
	}

	@Override
	public void setFilterOnDuration(boolean willFilter) {
		this.sqlCap.setFilterOnThresh(willFilter);
	}

	/**
	 * Reset the values currently held by the SqlOdometer.
	 */
	@Override
	public void resetOdometer(){
		DataAccessSQLCapture.getInstance().getOdometer().reset();
	}
	
	@Override
	public boolean isOdometerEnabled() {
		// Reads the static odometer switch; no state of this bean is involved.
		return SqlOdometer.isEnabled();
	}
}
