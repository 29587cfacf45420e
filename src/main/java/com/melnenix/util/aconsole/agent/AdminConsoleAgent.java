/*
 * Java agent whose premain, called by the JVM before main, only constructs a StartupService.
 */
package com.melnenix.util.aconsole.agent;

import com.melnenix.util.aconsole.startup.StartupService;

import java.lang.instrument.Instrumentation;

public class AdminConsoleAgent {
	public static void premain(String agentArguments,
			                   Instrumentation instrumentation) {
		// Start the AdminConsole startup services
		new StartupService();
	}	
}
