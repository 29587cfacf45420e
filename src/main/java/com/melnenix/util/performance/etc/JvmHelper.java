package com.melnenix.util.performance.etc;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;

/**
 * Diagnostic utilities for JVM (Java Virtual Machine) operations.
 */
public class JvmHelper {

	/**
	 * Return a list of the command line arguments that were passed into the
	 * JVM.
	 * @return The command line arguments.
	 */
	public static List<String> getJvmArguments() {
        // Only the options given to the JVM are listed. Arguments passed to the application's main
        // method are not included.
        RuntimeMXBean runBean = ManagementFactory.getRuntimeMXBean();
        return runBean.getInputArguments();        
	}  //  getJvmArguments
}
