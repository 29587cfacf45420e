/*
 * Sends requests through the event duration filter in Jetty, reads the recorded events back over
 * JMX from the EventDurations MBean, then resets them. WorkServlet sleeps 30 ms for any path not
 * starting with /fail and throws for /fail. This lets the test check each event's count, its
 * minimum time and the error case.
 */
package com.melnenix.util.performance.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnenix.util.aconsole.startup.StartupConfiguration;
import com.melnenix.util.aconsole.startup.StartupService;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

public class EventDurationFilterTest
{
   public static class WorkServlet extends HttpServlet
   {
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
      {
         // The ServletException becomes a 500 response, which the test expects to find recorded as
         // the /fail_error event.
         if (req.getRequestURI().startsWith("/fail"))
         {
            throw new ServletException("failed");
         }
         try
         {
            Thread.sleep(30);
         }
         catch (InterruptedException e)
         {
            throw new ServletException(e);
         }
      }
   }

   /** Row counts of the EventDurations MBean's table, by event name. */
   private static Map<String, Integer> durations(MBeanServer mbs, ObjectName name) throws Exception
   {
      Map<String, Integer> times = new HashMap<String, Integer>();
      for (Object row : ((TabularData) mbs.getAttribute(name, "EventDurations")).values())
      {
         CompositeData data = (CompositeData) row;
         times.put((String) data.get("event"), (Integer) data.get("times"));
         // Only /work rows are held to a minimum, since only they sleep; after the reset there are
         // no rows, so the check never runs.
         if ("/work".equals(data.get("event")))
         {
            assertTrue((Long) data.get("min") >= 30);
         }
      }
      return times;
   }

   @Test
   public void countsRequestDurationsAndResetsThemOverJmx() throws Exception
   {
      // After init, the test expects the EventDurations MBean to be reachable on the platform
      // server under the name built below.
      StartupService.init(new StartupConfiguration(Collections.singletonMap("AdminConsoleJmx", "")));
      MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
      ObjectName name = new ObjectName("AdminConsole:type=EventDurationsJmxAdaptor,name=EventDurations");

      ServletContextHandler ctx = new ServletContextHandler();
      ctx.addFilter(EventDurationFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
      ctx.addServlet(WorkServlet.class, "/*");
      Server server = JettyRequests.start(ctx);
      try
      {
         JettyRequests.get(server, "/work");
         // The ;jsessionid path parameter must not create a separate event: both requests count
         // under /work, giving 2.
         JettyRequests.get(server, "/work;jsessionid=x");
         assertEquals(500, JettyRequests.get(server, "/fail").code);
      }
      finally
      {
         server.stop();
      }
      // Read after the server has stopped, so all three requests have finished.
      Map<String, Integer> times = durations(mbs, name);
      assertEquals(Integer.valueOf(2), times.get("/work"));
      assertEquals(Integer.valueOf(1), times.get("/fail_error"));

      // The operation takes no parameters, so both the parameter and signature arrays are null.
      mbs.invoke(name, "resetEventDurations", null, null);
      assertEquals(0, durations(mbs, name).size());
   }
}
