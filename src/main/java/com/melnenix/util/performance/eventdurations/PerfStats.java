package com.melnenix.util.performance.eventdurations;

import java.util.Date;
import java.util.Hashtable;

/**
 * Static facade over one process-wide PerfStatsImpl.
 */
public class PerfStats {

    private static final PerfStatsImpl stats = new PerfStatsImpl();

    public static final int ALPHA_COUNT = PerfStatsImpl.ALPHA_COUNT;

    /** When Mean Absolute Deviation (MAD) after counter incr is
     * _mad = ((1-alpha) * _mad) + (alpha * _sample)
     *     = ( ^---------^     * _prevMAD)
     *     + ( ^-----------------------------^   * _sample )
     * then _alpha is used for Exponential Moving Average
     */
    public static final double[] _alphas = PerfStatsImpl._alphas;


    /* begin public methods */
    public static Hashtable<String, PerfStatsImpl.EventCounter> getEventCounters()
    {
       return stats.getEventCounters();
    }

    public static Date getStartDate()
    {
        return stats.getStartDate();
    }

    private static void _init()
    {
        stats._init();
    }

    /**
     * Replaces the counter table with a new one. Tables already returned by getEventCounters keep
     * their old entries.
     */
    public static void reset()
    {
        _init();
    }

    public static void updateEventCounter(String name, long value, long endTime)
    {
        stats.updateEventCounter( name, value, endTime );
    }

    /**
     * i selects an alpha, from 0 to ALPHA_COUNT-1.
     */
    public static int getTimes(int i) {
        return stats.getTimes(i);
    }

    public static void dumpEventCounters() {
        stats.dumpEventCounters();
    }
    /* end public methods */
}
