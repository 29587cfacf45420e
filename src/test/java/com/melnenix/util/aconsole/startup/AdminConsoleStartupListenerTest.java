/*
 * Starts an embedded Jetty server with two startup listeners in one context, each carrying its own
 * configuration. It checks that only the first listener's OrderProbe entry ran, and that the HTTP
 * session tracker was already in place when it did.
 */
package com.melnenix.util.aconsole.startup;

import static org.junit.Assert.assertEquals;

import com.melnenix.util.aconsole.startup.initializers.OrderProbeInitializer;

import java.util.Arrays;
import java.util.Collections;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

public class AdminConsoleStartupListenerTest
{
   @Test
   public void containerRunsTheGivenConfigurationOnce() throws Exception
   {
      // Port 0 lets the system choose a free port.
      Server server = new Server(0);
      ServletContextHandler context = new ServletContextHandler();
      context.addEventListener(new AdminConsoleStartupListener(
            new StartupConfiguration(Collections.singletonMap("OrderProbe", "tag=listener"))));
      // a second listener finds the startup service already run
      context.addEventListener(new AdminConsoleStartupListener(
            new StartupConfiguration(Collections.singletonMap("OrderProbe", "tag=again"))));
      server.setHandler(context);
      server.start();
      server.stop();

      // One run only, tagged listener by the first configuration; the tag again never appears.
      assertEquals(Arrays.asList("listener:HttpSessionTracker"), OrderProbeInitializer.runs);
   }
}
