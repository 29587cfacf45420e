/*
 * Checks the performance monitor and its trackers. One test starts an embedded Jetty server with
 * HttpSessionTracker as a listener, opens three sessions and ends one. It then starts the session
 * tracker and the monitor thread through StartupService and waits for a log4j line on the
 * Performance logger that reports CPU, heap and two live sessions. Two other tests check
 * CpuTracker after busy work and check ThreadTracker's counts, one of them while another thread
 * keeps starting short-lived threads.
 */
package com.melnenix.util.performance.cpumonitor;

import static org.junit.Assert.assertTrue;

import com.melnenix.util.aconsole.startup.StartupConfiguration;
import com.melnenix.util.aconsole.startup.StartupService;
import com.melnenix.util.performance.trackers.CpuTracker;
import com.melnenix.util.performance.trackers.HttpSessionTracker;
import com.melnenix.util.performance.trackers.ThreadTracker;

import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class PerformanceMonitorTest
{
   /** Opens a session, or ends it when asked to. */
   public static class SessionServlet extends HttpServlet
   {
      protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      {
         // A bare ?end gives a non-null, empty parameter, so that request ends the session its
         // cookie names.
         if (req.getParameter("end") != null)
            req.getSession().invalidate();
         else
            req.getSession(true);
      }
   }

   /**
    * Sends one GET and returns the Set-Cookie header, or null if the response set none.
    */
   private static String get(int port, String query, String cookie) throws Exception
   {
      HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/s" + query).openConnection();
      if (cookie != null)
         c.setRequestProperty("Cookie", cookie);
      // Asking for the response code makes the request actually happen.
      c.getResponseCode();
      return c.getHeaderField("Set-Cookie");
   }

   @Test
   public void logsCpuHeapAndLiveSessionCount() throws Exception
   {
      Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
      ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
      context.addEventListener(new HttpSessionTracker());
      context.addServlet(new ServletHolder(new SessionServlet()), "/s");
      server.setHandler(context);
      server.start();
      try
      {
         Map<String, String> config = new HashMap<String, String>();
         // The tracker starts first and the monitor second, in the order StartupOrdering lists
         // them.
         config.put("SessionTracker", "trackerClass=" + HttpSessionTracker.class.getName());
         config.put("PerformanceMonitorThread", "period=1|verbose=true");
         config.put("StartupOrdering", "SessionTracker,PerformanceMonitorThread");
         StringWriter out = new StringWriter();
         Logger.getLogger("Performance").addAppender(new WriterAppender(new SimpleLayout(), out));

         int port = server.getURI().getPort();
         // Only the name=value part of the first session's cookie is kept, so that session can be
         // ended later; three sessions are opened and one is ended, which leaves 2 live.
         String first = get(port, "", null).split(";")[0];
         get(port, "", null);
         get(port, "", null);
         get(port, "?end", first);
         // Started after the sessions exist, so the monitor's report covers them.
         StartupService.init(new StartupConfiguration(config));

         // Polls up to 50 times at 100 ms, about five seconds in all, for the first line with a
         // session count.
         for (int i = 0; i < 50 && !out.toString().contains("Sessions="); i++)
            Thread.sleep(100);
         assertTrue(out.toString(), out.toString().matches("(?s).*INFO - CPU=\\d+%, usedHeap=\\d+%\\(\\d+/\\d+\\), Sessions=2\\s.*"));
      }
      finally
      {
         server.stop();
      }
   }

   @Test
   public void trackersReportCpuAndThreads()
   {
      CpuTracker cpu = new CpuTracker();
      // Spins for 300 ms so the tracker sees measurable CPU use.
      for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; )
         ;
      float busy = cpu.getPercentUtilization();
      assertTrue("" + busy, busy > 0 && busy <= 101);
      // The list of all threads includes the calling thread, which is also runnable.
      assertTrue(Arrays.asList(ThreadTracker.getAllThreads()).contains(Thread.currentThread()));
      assertTrue(new ThreadTracker().getRunnableThreadCount() >= 1);
   }

   @Test
   public void countsThreadStatesWhileThreadsEnd() throws Exception
   {
      final AtomicBoolean done = new AtomicBoolean();
      Thread churn = new Thread()
      {
         public void run()
         {
            // Threads created without a task end at once, so thread states keep changing while the
            // tracker counts.
            while (!done.get())
            {
               Thread t = new Thread();
               t.start();
            }
         }
      };
      churn.start();
      try
      {
         ThreadTracker tracker = new ThreadTracker();
         for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; )
         {
            // The counting thread itself is runnable, so RUNNABLE is at least 1.
            assertTrue(tracker.getThreadCountByStates().get(Thread.State.RUNNABLE) >= 1);
            assertTrue(tracker.getWaitingThreadCount() >= 0);
         }
      }
      finally
      {
         // Stops the churn and waits for it, so it does not outlive the test.
         done.set(true);
         churn.join();
      }
   }
}
