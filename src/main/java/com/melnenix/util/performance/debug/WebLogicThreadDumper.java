/*
 * Triggers the WebLogic VM's own thread dump by reflection. The static block looks up the VM
 * object and its no-argument threadDump method once. If that lookup fails, the error is only
 * logged, so later calls to threadDump also fail and are logged rather than thrown.
 */
package com.melnenix.util.performance.debug;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * A singleton thread dumper implementation that runs on WebLogic.
 */
public class WebLogicThreadDumper
	extends ThreadDumper
{
	private static WebLogicThreadDumper dumper = new WebLogicThreadDumper();

	private static Object theVM;
	private static Method threadDumpMethod;
	
	static
	{
		try
		{
			Class<?> clazz = Class.forName("weblogic.platform.VM");
			Method getVMMethod = clazz.getMethod("getVM", (Class[])null);
			theVM = getVMMethod.invoke(null, (Object[])null);
			threadDumpMethod = theVM.getClass().getMethod("threadDump", (Class[])null);
		}
		catch (Exception e)
		{
			logException(e);
		}
	}

	public static ThreadDumper getInstance()
	{
		// The dumper is built during class initialization, so this normally returns that same
		// object.
		return dumper = dumper != null ? dumper : new WebLogicThreadDumper();
	}


	public void threadDump()
	{
		try 
		{ 
			// If the static lookup failed, this throws, and the exception is caught and logged
			// below.
			threadDumpMethod.invoke(theVM, (Object[])null); 
		}
		catch (Exception e)
		{
			logException(e);
		}
	}

	private WebLogicThreadDumper() 
	{
		super();
	}
	
	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException("WebLogicThreadDumper is a singleton.");
	}
	
	/*
	 * Log the exception thrown during the invocation.
	 */
	private static void logException(Exception e)
	{
		if (_log == null)
		{
			// don't initialize the logger until it's needed.
			_log = Logger.getLogger(ThreadDumper.class);
		}
		_log.error("Error invoking WebLogicThreadDumper", e);
	}
	private static Logger _log;
}
