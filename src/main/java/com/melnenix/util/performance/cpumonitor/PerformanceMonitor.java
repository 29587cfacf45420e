package com.melnenix.util.performance.cpumonitor;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.performance.trackers.SessionTracker;
import com.melnenix.util.performance.trackers.SessionTrackerFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class will periodically log cpu time, memory and session count data at
 * the INFO logging level.   To obtain the output, the org.apache.log4j.Logger
 * named "Performance" must be enabled at the INFO level.
 * 
 * The monitor reads the following admin console parameters:
 * 
 *     epass.performance.monitor.thread.verbose (default true)
 *     epass.performance.monitor.thread.seconds (default 60)
 */
public class PerformanceMonitor
	implements Runnable
{
	private boolean _isRunning = false;
	private static final Logger log = Logger.getLogger("Performance");
	
	private static final String EPASS_CPUMONITOR_INTF_VERBOSE = "epass.performance.monitor.thread.verbose";
	/**
	 * Configuration is read once, when the instance is built. Later changes to the parameter are
	 * not seen.
	 */
	private boolean _verbose = AdminConfig.getInstance().getBooleanParameter(EPASS_CPUMONITOR_INTF_VERBOSE, true);
	
	private static final String EPASS_CPUMONITOR_INTF_SECONDS = "epass.performance.monitor.thread.seconds";
	private int _seconds = AdminConfig.getInstance().getIntParameter(EPASS_CPUMONITOR_INTF_SECONDS, 60);
	
	/**
	 * The monitor is shared by all instances and created when this class first loads.
	 */
	private static final CPUMonitor _monitor = CPUMonitor.getInstance();
	private static final SessionTracker _sessions = SessionTrackerFactory.getInstance();
	
	private long _lastWallTime = -1;
	private long _lastCPUTime = -1;
	
	/**
	 * The start method initializes and starts the monitor thread.
	 */
	public synchronized void start()
	{
		if (_monitor == null)
		{
			log.warn("PerformanceMonitor thread did not start, CPUMonitor was not defided.");
			return;
		}
		
		// start new thread
		if (! _isRunning)
		{
			_isRunning = true;
			// The "Performance" logger is static, so this level applies to every instance, not
			// just this one.
			setVerbose(_verbose);

			Thread t = new Thread(this, PerformanceMonitor.class.getName());
			// Daemon thread, so a running monitor never keeps the VM alive on shutdown.
			t.setDaemon(true);
			t.start();
		}
		log.info("PerformanceMonitor thread started");
	}
	
	/**
	 * Set the interval of the sampling of the monitor in seconds.
	 * 
	 * @param seconds The number of seconds to sleep between every sample.
	 */
	public void setPeriod(int seconds)
	{
		if (seconds < 1)
		{
			log.error("Must specify a period greater than 1 second.");
			return;
		}
		_seconds = seconds;
	}
	
	/**
	 * Sets the logging level of the logger.
	 * 
	 * @param verbose true for INFO level, false for WARN level.
	 */
	public void setVerbose (boolean verbose)
	{
		_verbose = verbose;
		
		log.setLevel(_verbose ? Level.INFO : Level.WARN);
	}

	/**
	 * @return the Logger that this monitor writes to.
	 */
	public Logger getLogger()
	{
		return log;
	}
	
	/**
	 * Instructs the monitor to stop collecting statistics.
	 */
	public synchronized void stop()
	{
		// The sampling thread only notices this at its next loop check, which comes after the
		// current sleep.
		_isRunning = false;
	}
	
	/**
	 * Returns whether or not this monitor is collecting samples.
	 * 
	 * @return true if running, or false otherwise.
	 */
	public synchronized boolean isRunning()
	{
		return _isRunning;
	}
	
	/**
	 * The first call only records a baseline, so no line is logged until one period has passed.
	 */
	private void _doSample()
	{
		// the first sample only records the baseline times
		if (_lastWallTime == -1)
		{
			log.info("init");
			_lastWallTime = System.currentTimeMillis();
			_lastCPUTime = _monitor.getProcessCPUTime();
		}
		else
		{
			long currentWallTime = System.currentTimeMillis();
			
			String percentCPU = _doSampleCPU(currentWallTime);
			String percentMemory = _doSampleMemory();
			String countSession = _doSampleSessionCount();
			
			log.info(percentCPU + ", " + percentMemory + ", " + countSession);

			// _lastCPUTime is advanced inside _doSampleCPU, so both baselines move to the same
			// sample.
			_lastWallTime = currentWallTime;
		}
	}
	
	private String _doSampleCPU(long currentWallTime)
	{
		long currentCPUTime = _monitor.getProcessCPUTime();
		
		// The result is a percentage of the elapsed wall time. Example: 30,000 ms of CPU over
		// 60,000 ms of wall time gives 50.
		int currentCPUTimePercent = (int)(100*(currentCPUTime - _lastCPUTime) / (currentWallTime - _lastWallTime));
		
		_lastCPUTime = currentCPUTime;

		return "CPU=" + currentCPUTimePercent + "%";
	}
	
	private String _doSampleMemory()
	{
		long free = Runtime.getRuntime().freeMemory();
		long total = Runtime.getRuntime().totalMemory();
		long used = total - free;
		// The percentage is of the currently allocated heap, not the maximum. Example: 256 MB used
		// of 512 MB total gives 50.
		int pcntUsed = (int)(((double)used/(double)total)*100);
		return "usedHeap=" + pcntUsed + "%("+used+"/"+total+")";
	}
	
	private String _doSampleSessionCount()
	{
		return "Sessions=" + _sessions.getSessionCount();
	}
	
	public void run()
	{
		// Checked again here because _seconds may come straight from configuration without going
		// through setPeriod.
		if (_seconds < 1)
		{
			log.error("Must specify a period greater than 1 second.");
			return;
		}

		log.info("started");
		
		while (_isRunning)
		{
			try
			{
				_doSample();
				
				Thread.sleep(1000L * _seconds);
			}
			catch (Throwable t)
			{
				log.error("Unexpected throwable in: " 
						+ getClass().getName(), t);
				stop();
			}
		}
	}
}
