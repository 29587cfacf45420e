/*
 * Exposes the shared PerfStats event counters over JMX as an open-type table and lets a client
 * reset them. getEventDurations walks every event name, copies its counter's fields into a
 * thirteen-value row that lines up with columns and columnDesc, and passes each row to
 * TabularDataBuilder. Any failure is logged and yields null instead of a table.
 */
package com.melnenix.util.aconsole.jmx;

import com.melnenix.util.aconsole.jmx.util.TabularDataBuilder;
import com.melnenix.util.performance.eventdurations.PerfStats;
import com.melnenix.util.performance.eventdurations.PerfStatsImpl;

import java.util.Enumeration;

import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;

import org.apache.log4j.Logger;

/**
 * Monitoring bean for JMX.
 */
public class EventDurationsJmxAdaptor implements EventDurationsJmxAdaptorMBean {
	
	/**
	 * Columns which represent the event duration table format.
	 */
	public static final String[] columns = new String[] {
		"event",
		"times",
		"min",
		"max",
		"cumulative",
		"mean",
		"sd",
		"mean(1)",
		"sd(1)",
		"mean(5)",
		"sd(5)",
		"mean(20)",
		"sd(20)"
	};

	/**
	 * Descriptions of the event duration table columns.
	 */
	public static final String[] columnDesc = new String[] {
		"Event name",
		"Times",
		"Min",
		"Max",
		"Cumulative",
		"Mean",
		"Standard Deviation",
		"Mean (last sample)",
		"Standard Deviation (last sample)",
		"Mean (last 5 samples)",
		"Standard Deviation (last 5 samples)",
		"Mean (last 20 samples)",
		"Standard Deviation (last 20 samples)"
	};


	private static final Logger log = Logger.getLogger(EventDurationsJmxAdaptor.class);

	/**
	 * Get a TabularData Table based on PerfStats counters.
	 */
	public TabularData getEventDurations()
	{
		try {
			// These types are positional: entry i must describe columns[i] and the value at
			// data[i], so reordering one of the three arrays breaks building the table or adding
			// rows.
			OpenType[] columnTypes = new OpenType[] {
				SimpleType.STRING,
				SimpleType.INTEGER,
				SimpleType.LONG,
				SimpleType.LONG,
				SimpleType.DOUBLE,
				SimpleType.DOUBLE,
				SimpleType.DOUBLE,
				SimpleType.DOUBLE,
				SimpleType.DOUBLE,
				SimpleType.DOUBLE,
				SimpleType.DOUBLE,
				SimpleType.DOUBLE,
				SimpleType.DOUBLE
			};

			TabularDataBuilder tdBuilder = new TabularDataBuilder(
					columns,
					columnDesc,
					columnTypes,
					"EventDurationsRow", "Event durations.",
					"EventDurationsTable", "System event durations table."
			);

			for (Enumeration<String> events=PerfStats.getEventCounters().keys(); 
				 events.hasMoreElements();) 
			{

				String event = events.nextElement();
				// The three sd(n) columns come from _mad scaled by 1.25, while the overall sd
				// comes from getSD; _count must box to Integer and _minimum/_maximum to Long to
				// fit the types declared above.
				PerfStatsImpl.EventCounter counter = PerfStats.getEventCounters().get(event); 
				/** All must be converted to Object to avoid ambiguity between byte/int/long */
				Object[] data = new Object[] {
					event,
					counter._count,
					counter._minimum,
					counter._maximum,
					counter._sum,
					counter.getMean(),
					counter.getSD(),
					counter._average[0],
					counter._mad[0] * 1.25,
					counter._average[1],
					counter._mad[1] * 1.25,
					counter._average[2],
					counter._mad[2] * 1.25
				};
				tdBuilder.addRow(data);
			}

			return tdBuilder.getTable();
		} catch(Exception e) {
			log.error("Error getting event durations.", e);
			return null;
		}		
	}
	
	public void resetEventDurations() {
		// Delegates to PerfStats.reset, so the change is seen by every reader of those shared
		// counters, not just this bean.
		PerfStats.reset();
	}

	@Override
	public String getName() {
		// AdminConsoleJmxRegistry uses this as the name key, producing
		// AdminConsole:type=EventDurationsJmxAdaptor,name=EventDurations.
		return "EventDurations";
	}
}
