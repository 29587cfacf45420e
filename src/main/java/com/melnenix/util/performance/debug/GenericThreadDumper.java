package com.melnenix.util.performance.debug;

import java.lang.reflect.Method;

/**
 * This version of thread dumper does not make any assumptions about the log
 * framework available to the program; instead it introspects a little bit to
 * try and find log4j, and it "logs" via the <code>info()</code> method of the
 * <code>org.apache.log4j.Logger</code> object for the GenericThreadDumper class.
 * If it cannot find a log4j installation, it prints the thread dump to the
 * system's error stream.
 */
public class GenericThreadDumper
    extends ThreadDumper
{

	/**
	 * Use reflection to find the Log4j Logger class if it exists, instantiate a
	 * logger for the GenericThreadDumper at the default logging level, and call
	 * the logger's info() method to print out the thread dump.
	 * 
	 * If the Logger class doesn't exist, print the thread dump to System.err.
	 */
	static Object logger;
	static Method loggingMethod;
	/**
	 * Log4j is looked up by reflection so this class loads and works without log4j on the
	 * classpath. Any failure leaves loggingMethod null.
	 */
	static
	{
		try
		{
			Class<?> loggerClass = Class.forName("org.apache.log4j.Logger");
			logger = loggerClass.getMethod("getLogger", Class.class).invoke(loggerClass, 
					GenericThreadDumper.class);
			// The info method is looked up on the logger's own class.
			loggingMethod = logger.getClass().getMethod("info", Object.class);
		}
		catch (Throwable t)
		{
			//loggingMethod stays null; output goes to STDERR.
		}
	}
	
    public void threadDump() {
        writeThreadDump(ThreadDumpHelper.getSimulatedThreadDump());
    }

    private void writeThreadDump(String dump) {
        // If the reflective call fails, the dump still reaches System.err instead of being lost.
        if (loggingMethod != null) {
            try {
                loggingMethod.invoke(logger, dump);
                return;
            }
            catch (Exception e) {
                // fall through
            }
        }
        System.err.println(dump);
    }

}
