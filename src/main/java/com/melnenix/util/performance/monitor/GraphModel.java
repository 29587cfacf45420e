package com.melnenix.util.performance.monitor;

import java.awt.Color;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

public class GraphModel {
    /**
     * Colors are handed out in this order and wrap around, so the ninth series gets yellow again.
     */
    private Color[] GRAPH_COLORS = new Color[] { Color.yellow, Color.red, Color.blue, Color.green, Color.cyan, Color.magenta, Color.orange, Color.pink, };
    /**
     * Starts at -1 because it is pre-incremented, so the first series takes index 0.
     */
    private int colorSelector = -1;
    protected double xBound;
    protected double yBound;
    OrderedSeriesMap series = new OrderedSeriesMap();
    private final String[] TABLE_HEADER = new String[] { "Series:", 
    													 "Last Sample:",
                                                         "Max Range:",
                                                         "Average:",
                                                         "% Utilization:"
                                                        };
    private HashMap<String, Object> attributes = new HashMap<String, Object>();

    protected Series getSeries(String seriesName) {
    	return series.get(seriesName);
    }

    /**
     * Get the header fields for the data table that corresponds to the current
     * data in the <b>getTableData()</b> method.
     * 
     * @return The column headers for the data table as represented by an array
     *         of <b>String</b> objects.
     */
    protected String[] getTableHeader() {
        return TABLE_HEADER;
    }

    /**
     * Get the length of fields comprising the representative data table.
     * 
     * @return The fields count
     */
    protected int getTableFieldCount() {
        return getTableHeader().length;
    }

    /**
     * Get the data to make up a text-based representation of the current data for a given series.<br/>
     * Each <i>Series</i>' data must be <b>String</b> representable.
     * 
     * @return The data that represents the current state of the series. <br/>
     *         All data is represented as <b>String</b> like so: <br/>
     *         <ul>
     *         <li><b>answer[0]</b> - the name of the series.</li>
     *         <li><b>answer[1]</b> - the last sample, or "N/A" if it was an error sample.</li>
     *         <li><b>answer[2]</b> - the maximum range of the series.</li>
     *         <li><b>answer[3]</b> - the average as a percentage of the range.</li>
     *         <li><b>answer[4]</b> - the last sample as a percentage of the range,
     *         or "N/A" if it was an error sample.</li>
     *         </ul>
     * 
     * @throws ModelException
     *             When the number of data fields does not match
     *             <b>getTableFieldCount()</b>.
     */
    protected String[] getTableData(String seriesName) throws ModelException {
        String[] result;
        Series theSeries = series.get(seriesName);
        // The first point is the newest sample. getFirst throws NoSuchElementException if no
        // sample has been sent yet.
        Series.CastPoint p = theSeries.points.getFirst();
        // Only exactly SAMPLE_ERROR counts as an error here, while Graph breaks the line at any
        // negative value.
        boolean goodSample = !(p.realPoint.y == Monitor.SAMPLE_ERROR);

        // Percentages are relative to MAX_RANGE. An average of 25 with range 200 shows as 12.5%.
        result = new String[] {
                                seriesName,
                                (goodSample ? Table.getPrettyNumericalText(p.realPoint.y) : "N/A"),
                                Table.getPrettyNumericalText(theSeries.MAX_RANGE),
                                Table.getPrettyNumericalText(100 * (theSeries.getAverage() / theSeries.MAX_RANGE)) + "%",
                                (goodSample ? Table.getPrettyNumericalText(100 * (p.realPoint.y / theSeries.MAX_RANGE)) + "%" : "N/A"),
                             };
        // Keeps the row in step with TABLE_HEADER if either array changes.
        if (result.length != getTableFieldCount())
            throw new ModelException((result.length > getTableFieldCount() ? "More data than there are fields." : "More fields than there is data."));

        return result;
    }

    protected void addSeries(String seriesName) {
        // A repeated name is ignored, so the series keeps its color, points and position.
        if (!series.containsKey(seriesName)) {
            Series newSeries = new Series(seriesName);

            newSeries.GRAPH_COLOR = GRAPH_COLORS[(++colorSelector) % GRAPH_COLORS.length];
            series.put(seriesName, newSeries);
        }
    }

    /**
     * Snapshot of the names in the order the series were added.
     */
    protected String[] getOrderedSeriesKeys() {
        synchronized (this) {
            return series.keySet().toArray(new String[0]);
        }
    }

    /**
     * Returns the map's live key view. Adding a series while it is being iterated makes the
     * iterator throw ConcurrentModificationException.
     */
    protected Set<String> getAllSeriesNames() {
        return series.keySet();
    }

    protected void sendSample(String seriesName, double sampleVal) {
        Series theSeries = getSeries(seriesName);
        // The x of -1 is a placeholder that Graph.positionX replaces when painting. pointFactory
        // exists only after setRange, so a series needs a range before its first sample.
        Series.CastPoint p = theSeries.pointFactory.getPoint(-1, sampleVal);

        addPoint(seriesName, p);
        theSeries.gotSample = true;
    }

    protected void setRange(String seriesName, long range, boolean rescale) {
        Series theSeries = getSeries(seriesName);

        theSeries.setRange(yBound, range, rescale);
    }

    protected void setDomain(String seriesName, int domain) {
        Series theSeries = getSeries(seriesName);

        // Only the first domain takes effect, and later calls are ignored. xUnit is pixels per
        // sample: xBound 575 and domain 100 give 5.75.
        if (!theSeries.domainSet) {
            theSeries.MAX_DOMAIN = domain;
            theSeries.xUnit = xBound / theSeries.MAX_DOMAIN;
            theSeries.domainSet = true;
        }
    }

    protected void addPoint(String seriesName, Series.CastPoint p) {
        Series theSeries = getSeries(seriesName);

        theSeries.points.addFirst(p);

        // Keeps at most MAX_DOMAIN points by dropping the oldest, which is at the tail because new
        // points go to the head.
        if (theSeries.points.size() > theSeries.MAX_DOMAIN)
            theSeries.points.removeLast();
    }

    protected void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    protected Object getAttribute(String name) {
        return attributes.get(name);
    }

    // Keeps series in insertion order.
    private class OrderedSeriesMap extends TreeMap<String, Series> {
        private static final long serialVersionUID = -2161541435526609780L;
        private final HashMap<String, Integer> series_ordering;
        private int nextOrdinal = 0;

        /**
         * The comparator orders keys by the ordinal recorded in put. A key with no ordinal
         * compares as -1, so looking up an unknown name finds nothing.
         */
        OrderedSeriesMap() {
            super(new OrdinalComparator() {
                final HashMap<String, Integer> ordering = new HashMap<String, Integer>();

                @Override
                public int compare(String o1, String o2) {
                    Integer o1Ordinal = ordering.get(o1);
                    Integer o2Ordinal = ordering.get(o2);
                    int o1Order = (o1Ordinal != null ? o1Ordinal : -1);
                    int o2Order = (o2Ordinal != null ? o2Ordinal : -1);

                    return (o1Order > o2Order ? 1 : o1Order < o2Order ? -1 : 0);
                }

                @Override
                public HashMap<String, Integer> getOrdinalMapping() {
                    return ordering;
                }
            });

            // The ordering map is reached through comparator() because the anonymous comparator is
            // built inside the super call, before this object's fields can be used.
            series_ordering = ((OrdinalComparator) comparator()).getOrdinalMapping();
        }

        @Override
        public synchronized Series put(String key, Series value) {
            // The ordinal must be stored before super.put, because TreeMap compares the new key
            // during insertion.
            series_ordering.put(key, nextOrdinal++);

            return super.put(key, value);
        }
    }

    /**
     * Lets the map constructor retrieve the comparator's own ordering map.
     */
    private interface OrdinalComparator extends Comparator<String> {
        HashMap<String, Integer> getOrdinalMapping();
    }
}
