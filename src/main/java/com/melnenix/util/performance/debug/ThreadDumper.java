package com.melnenix.util.performance.debug;

/**
 * Performs a thread dump.  Abstracts the mechanics of output - in WebLogic the
 * VM's own thread dump is used, elsewhere a simulated dump is written to log4j
 * if available, or to System.err.
 */
public abstract class ThreadDumper
{
	/**
	 * Invoke the correct thread dumper based on target app server.
	 */
	public abstract void threadDump();
	
	public static final ThreadDumper getThreadDumper()
	{
		ThreadDumper ret;
		
		try
		{
			// This only probes for the class. If weblogic.platform.VM is found, the WebLogic
			// dumper is used, otherwise the generic one.
			Class.forName("weblogic.platform.VM");
			ret = WebLogicThreadDumper.getInstance();
		}
		catch (ClassNotFoundException cnfe)
		{
			ret = new GenericThreadDumper();
		}
		return ret;
	}
}
