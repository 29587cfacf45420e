/*
 * Runs RemoteLoggingServlet and a work page behind LoggingContextFilter on a Jetty server that
 * listens on a free loopback port, after the remote appender is configured with timings and a
 * one-connection limit. Tests drive the servlet through HTTP query actions: start hands back an
 * appender id, connect long-polls for events, and changeLogLevel, suspend, stop and configure
 * change or describe that appender. The other tests call RemoteLogEnabledController directly. All
 * tests share the server, the AdminConfig settings and whatever controller getInstance returns at
 * the time.
 */
package com.melnenix.util.systemLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.aconsole.startup.StartupConfiguration;
import com.melnenix.util.aconsole.startup.StartupService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.NDC;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteLoggingServletTest
{
   /**
    * Created and started in start, stopped in stop.
    */
   private static Server server;
   /**
    * Holds the scheme, host and the port Jetty actually bound, so request paths are appended to
    * it.
    */
   private static String base;

   /** An application page behind LoggingContextFilter that logs what it is asked to. */
   public static class WorkServlet extends HttpServlet
   {
      /**
       * Replies with NDC depth, thread name, MDC ThreadID and hex thread id joined by bars, then
       * logs msg to remote.test at the level given; log4j's toLevel falls back to DEBUG for an
       * unknown name.
       */
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
      {
         Thread t = Thread.currentThread();
         // Written before the push below, so the depth seen is what the filter left, which the
         // test expects to be 0.
         resp.getWriter().print(NDC.getDepth() + "|" + t.getName() + "|" + MDC.get(LoggingContext.THREAD_ID) + "|" + Long.toHexString(t.getId()));
         NDC.push("work");
         Logger.getLogger("remote.test").log(Level.toLevel(req.getParameter("level")), req.getParameter("msg"));
      }
   }

   @BeforeClass
   public static void start() throws Exception
   {
      AdminConfig config = AdminConfig.getInstance();
      // a poll waits 5 s per pass, so an event that only shows after a pass is easy to tell
      config.setProperty("epass.remote.appender.buffer.check.period", "5000");
      config.setProperty("epass.remote.appender.max.poll.wait.time", "10000");
      // With one connection allowed, a second start is refused with 503 while the first appender
      // lives.
      config.setProperty("epass.remote.appender.max.connections", "1");
      // Attaches the remote appender only to the remote.test logger that WorkServlet and the tests
      // log to.
      StartupService.init(new StartupConfiguration(Collections.singletonMap("RemoteAppender", "loggers=remote.test|disable.on.root=true")));

      // Port 0 lets the system pick a free port; it is read back from the connector once started.
      server = new Server(new InetSocketAddress("127.0.0.1", 0));
      ServletContextHandler context = new ServletContextHandler();
      // Applied to every path on ordinary requests, so both servlets run inside the logging
      // context it sets.
      context.addFilter(new FilterHolder(new LoggingContextFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
      context.addServlet(new ServletHolder(new RemoteLoggingServlet()), "/RemoteLogging");
      context.addServlet(new ServletHolder(new WorkServlet()), "/work");
      server.setHandler(context);
      server.start();
      base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
   }

   @AfterClass
   public static void stop() throws Exception
   {
      server.stop();
   }

   /**
    * Returns the whole body, or "HTTP " plus the code for any non-200 reply so tests can assert
    * status as text; the \A delimiter makes the scanner read the stream as one token, and an empty
    * body gives "".
    */
   private static String call(String path) throws IOException
   {
      HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
      if (c.getResponseCode() != 200)
      {
         return "HTTP " + c.getResponseCode();
      }
      InputStream in = c.getInputStream();
      Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
      String body = s.hasNext() ? s.next() : "";
      in.close();
      return body;
   }

   private static Future<String> connect(final String id) throws InterruptedException
   {
      // Runs on its own thread so the long poll blocks there while the test thread logs.
      Future<String> poll = Executors.newSingleThreadExecutor().submit(() -> call("/RemoteLogging?servletAction=connect&appenderID=" + id));
      // let the poll start waiting
      Thread.sleep(1000);
      return poll;
   }

   @Test
   public void remoteClientGetsEventsAsTheyAreLogged() throws Exception
   {
      String id = call("/RemoteLogging?servletAction=start&logLevel=INFO");
      assertEquals("HTTP 503", call("/RemoteLogging?servletAction=start"));

      // an event logged during a poll comes back at once, with the logging request's thread,
      // NDC and MDC ThreadID (which the filter sets to that thread's id)
      Future<String> poll = connect(id);
      String[] work = call("/work?level=INFO&msg=first").split("\\|");
      // The 3 s limit is below the 5 s check period, so this passes only if the event is pushed as
      // it is logged.
      String events = poll.get(3, TimeUnit.SECONDS);
      assertEquals("0", work[0]);
      // For example, thread id 26 gives hex "1a" and an MDC value of "<0x1a> ".
      assertEquals("<0x" + work[3] + "> ", work[2]);
      // Angle brackets come back escaped in the event text, hence the &lt; and &gt; form.
      assertTrue(events, events.contains("first") && events.contains("thread=\"" + work[1] + "\"")
                 && events.contains("[work]") && events.contains("&lt;0x" + work[3] + "&gt;"));

      assertEquals("true", call("/RemoteLogging?servletAction=changeLogLevel&appenderID=" + id + "&logLevel=ERROR"));
      // An INFO event is below the new ERROR level, so it is dropped, though the page still
      // answers.
      assertEquals("0", call("/work?level=INFO&msg=hidden").split("\\|")[0]);
      call("/work?level=ERROR&msg=shown");
      // The ERROR event was logged before this poll, so it must have been kept and handed over by
      // it.
      events = connect(id).get(3, TimeUnit.SECONDS);
      assertTrue(events.contains("shown") && !events.contains("hidden"));

      // suspended: nothing is kept; stop ends a poll in progress, and the appender is gone
      assertEquals("true", call("/RemoteLogging?servletAction=suspend&appenderID=" + id));
      call("/work?level=ERROR&msg=suspended");
      poll = connect(id);
      assertEquals("true", call("/RemoteLogging?servletAction=stop&appenderID=" + id));
      // Stopping the appender ends the waiting poll with an empty body; the later connect gets
      // 410.
      assertEquals("", poll.get(3, TimeUnit.SECONDS));
      assertEquals("HTTP 410", call("/RemoteLogging?servletAction=connect&appenderID=" + id));

      String query = "/RemoteLogging?servletAction=configure&protocol=http&domain=127.0.0.1&port=8080";
      assertTrue(call(query + "&configParam=node1").contains("<param name=\"ClusterNode\" value=\"node1\"/>"));
      // The codebase is this server's own address, not the port 8080 passed in the query.
      assertTrue(call(query + "&jnlpNodeParam=node1").contains("<jnlp codebase=\"" + base + "\">"));
   }

   @Test
   public void aClosedControllerGivesWayToANewOne()
   {
      RemoteLogEnabledController closed = RemoteLogEnabledController.getInstance();
      closed.close();
      // Once closed, getInstance returns a fresh controller.
      assertNotSame(closed, RemoteLogEnabledController.getInstance());
   }

   @Test
   public void loggingGoesOnAfterTheControllerCloses()
   {
      RemoteLogEnabledController.getInstance().close();
      // Has no assertion; it passes if logging after close throws nothing.
      Logger.getLogger("remote.test").error("after close");
   }

   @Test
   public void appendersClosedWithTheControllerFreeTheirConnections() throws Exception
   {
      // the one connection allowed is in use when the controller closes
      RemoteLogEnabledController.getInstance().addAppender("INFO");
      RemoteLogEnabledController.getInstance().close();
      RemoteLogEnabledController controller = RemoteLogEnabledController.getInstance();
      // Succeeds only if closing the old controller released the single connection its appender
      // held.
      controller.deleteAppender(controller.addAppender("INFO"));
   }

   @Test
   public void launchDescriptorPointsAtThisServerWhateverHostItNames() throws Exception
   {
      // The descriptor is checked to carry this server's base, ignoring the protocol, host and
      // port asked for.
      String jnlp = call("/RemoteLogging?servletAction=configure&protocol=https&domain=elsewhere.example&port=8443&jnlpNodeParam=node1");
      assertTrue(jnlp, jnlp.contains("<jnlp codebase=\"" + base + "\">"));
      assertTrue(jnlp, jnlp.contains("<argument>" + base + "/RemoteLogging/?servletAction=configure"));
      assertFalse(jnlp, jnlp.contains("elsewhere"));
   }
}
