/*
 * Keeps running statistics of event durations per name in one shared table, creating a name's
 * counter at its first sample. updateEventCounter is the only path that records data. It finds or
 * creates the counter under the table's lock, then under the counter's own lock updates count,
 * minimum, maximum with the end time of that maximum, plain and squared sums, and three
 * exponential moving averages and deviations. Mean, sample variance and standard deviation are
 * derived from the sums when asked for, and dumpEventCounters logs one line per counter. _init,
 * also used by reset, replaces the table and start date, so counters that callers still hold are
 * no longer updated.
 */
package com.melnenix.util.performance.eventdurations;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class PerfStatsImpl {

	private Hashtable<String, EventCounter> _eventCounters;

	private Date _startDate;
	public static final int ALPHA_COUNT = 3;

	/** When Mean Absolute Deviation (MAD) after counter incr is
	 * _mad = ((1-alpha) * _mad) + (alpha * _sample)
	 *     = ( ^---------^     * _prevMAD)
	 *     + ( ^-----------------------------^   * _sample )
	 * then _alpha is used for Exponential Moving Average
	 */
	public static final double[] _alphas;

	static {
		final int[] times = { 1, 5, 20 };

		_alphas = new double[ times.length ];
		for (int i = 0; i < times.length; ++i)
		{
			// Each span N gives alpha = 2/(N+1): 1 gives 1.0, 5 gives 0.333 and 20 gives about
			// 0.095.
			_alphas[i] = 2.0/(1.0 + times[i]);
		}
	}

	public PerfStatsImpl()
	{
		_init();
	}


	/* begin public methods */
	public Hashtable<String, EventCounter> getEventCounters()
	{
       return _eventCounters;
	}

	public Date getStartDate()
	{
        return _startDate;
	}


	protected void _init()
	{
       _eventCounters = new Hashtable<String, EventCounter>();
       _startDate = new Date(System.currentTimeMillis());
	}

	public void reset()
	{
		_init();
	}

	public void updateEventCounter(String name, long value, long endTime)
	{
	   EventCounter ec = null;
	   double dValue=value;
	   ec = _eventCounters.get(name);
       if (null == ec)
       {
          synchronized (_eventCounters)
          {
		     // Checking again inside the lock stops two threads from each creating a counter for a
		     // new name, which would lose the samples put into the replaced one.
		     ec = _eventCounters.get(name);
             if (null == ec)
             {
	            // Seeding every average with the first sample starts the moving averages there
	            // instead of pulling them up from zero.
	            ec = new EventCounter(name, dValue);
	            _eventCounters.put(name, ec);
	         }
	      }
	   }
	   // Threads ending events of the same name update its counter one at a time.
	   synchronized (ec)
	   {
	   ec._count++;
	   if (value < ec._minimum)
		  ec._minimum = value;
	   if (value > ec._maximum) {
			 ec._maximum = value;
			 ec._endTimeOfMax=endTime;
	   }
	   ec._sum += dValue;
	   ec._sumSquares += dValue*dValue;
	   for (int i = 0; i < ALPHA_COUNT; ++i)
	   {
              // The deviation uses the average after this sample is folded in, so with alpha 1.0
              // the first span's deviation is always 0.
              double alpha = _alphas[i];

              // Compute Exponential Moving Average
              ec._average[i] = (ec._average[i] * (1.0 - alpha))
                               + (dValue * alpha);

              // Compute (Exponential) Moving Absolute Deviation
              ec._mad[i] = (ec._mad[i] * (1.0 - alpha))
                           + (Math.abs(dValue - ec._average[i]) * alpha);
	   }
	   }
	}

	public int getTimes(int i) // The i-th alpha
	{
	   // Inverts alpha = 2/(N+1) back to N with rounding: for alpha 1/3, 2*(2/3)/(1/3) = 4, plus
	   // 1.5 gives 5.5, which truncates to 5.
	   return (int)(1.5 + (2.0*(1.0 - _alphas[i])/_alphas[i]));
	}

	public void dumpEventCounters()
	{
	    org.apache.log4j.Logger _log
	    = org.apache.log4j.Logger.getLogger(PerfStats.class);

	    Enumeration<EventCounter> e = _eventCounters.elements();
	    while (e.hasMoreElements())
	    {
	        EventCounter ec = e.nextElement();
	        _log.info(ec.toString());
		}
	}

    /* end public methods */


    /* begin inner classes */
    public class EventCounter
    {
       /* begin public fields */
       public String _name = null;
       public int _count = 0;
       /**
        * The extreme start values let the first sample replace both minimum and maximum; until a
        * sample arrives, toString prints these sentinels.
        */
       public long _minimum = Long.MAX_VALUE;
       public long _maximum = Long.MIN_VALUE;
       public long  _endTimeOfMax = Long.MIN_VALUE;
       public double _sum = 0;
       public double _sumSquares = 0;
       public double _average[] = new double[ALPHA_COUNT];
       public double _mad[] = new double[ALPHA_COUNT];
       /* end public fields */

       public EventCounter(String name, double dValue)
       {
	 _name = name;
	 for (int i = 0; i < ALPHA_COUNT; ++i)
	   {
	     _average[i] = dValue;
	     _mad[i] = 0;
	   }
       }

       /* begin public methods */
       public double getMean()
       {
	 if (_count > 0)
	   return _sum / (double) _count;
	 return 0;
       }

       public double getVariance()
       {
	 // Sample variance from the sums: for samples 2 and 4, the sum is 6, the sum of squares is 20
	 // and the mean is 3, so (20 - 2*9)/1 = 2.
	 if (_count > 1)
	   return (_sumSquares - (_count * getMean() * getMean()))
	     / (_count - 1.0);
	 return 0;
       }

       public double getSD()
       {
	 double variance = getVariance();
	 // Rounding in the sum formula can leave a tiny negative variance; that case, and zero, report
	 // 0 instead of a square root error or NaN.
	 if (variance > 0)
	   return Math.sqrt(variance);
	 return 0;
       }

       public String toString()
       {
	 StringBuilder ret = new StringBuilder();
	 // Fields are space separated in the order name, count, min, max, end time of max, mean and
	 // SD, then average, deviation, alpha and span for each alpha.
	 ret.append("")
	   .append(_name)
	   .append(" ")
	   .append(_count)
	   .append(" ")
	   .append(_minimum)
	   .append(" ")
	   .append(_maximum)
       .append(" ")
	   .append(_endTimeOfMax)
	   .append(" ")
	   .append(_toString(getMean()))
	   .append(" ")
	   .append(_toString(getSD()))
	   ;
	 for (int i = 0; i < ALPHA_COUNT; ++i)
	   ret.append(" ")
	     .append(_toString(_average[i]))
	     .append(" ")
	     .append(_toString(_mad[i]))
	     .append(" ")
	     .append(_alphas[i])
	     .append(" ")
	     .append(getTimes(i));

	 return ret.toString();
       }

       String _toString(double d)
       {
	 // Rounds half up for non-negative values (2.5 gives 3); the cast saturates values beyond the
	 // int range.
	 return Integer.valueOf((int)(d + 0.5)).toString();
       }
       /* end public methods */
    }
    /* end inner classes */

}
