/*
 * Runs HttpSessionInspector as a session listener in an embedded Jetty server and serves one
 * request through a servlet that sets session attributes. It then compares the inspector's log4j
 * lines with the expected warnings and errors. AdminConfig switches inspection on and names
 * UserLookup, which reads the user name from the session's "user" attribute. A separate test
 * checks Purify.makeJavascriptSafe.
 */
package com.melnenix.util.http;

import static org.junit.Assert.assertEquals;

import com.melnenix.util.aconsole.AdminConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class HttpSessionInspectorTest
{
   /** The application's way to name a session's user. */
   public static class UserLookup extends UserSessionLookupCache
   {
      public UserLookup(HttpSession session) { super(session); }
      /**
       * Each servlet sets "user" before its other attributes, so the name is present when those
       * attributes are checked.
       */
      public String getName() { return (String) theSession.getAttribute("user"); }
   }

   public static class LoginServlet extends HttpServlet
   {
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
      {
         HttpSession session = req.getSession();
         session.setAttribute("user", "alice");
         // Larger than the 4096-byte threshold named in the expected warning.
         session.setAttribute("report", new byte[5000]);
         // A plain Object is not Serializable, so it produces the error line rather than a size
         // warning.
         session.setAttribute("connection", new Object());
      }
   }

   public static class ReplaceServlet extends HttpServlet
   {
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
      {
         HttpSession session = req.getSession();
         session.setAttribute("user", "alice");
         session.setAttribute("report", "small");
         // The attribute first holds a small string and is then replaced; only one warning is
         // expected, and it is for the replacing array.
         session.setAttribute("report", new byte[5000]);
      }
   }

   @Test
   public void warnsOnOversizedAndNonSerializableAttributesNamingTheUser() throws Exception
   {
      assertEquals("[WARN User alice has session object report (5027 bytes) which is greater than the threshold of 4096 bytes., "
                   + "ERROR Error serializing object connection for user alice.  The object does not implement Serializable.]",
                   inspect(new LoginServlet()).toString());
   }

   @Test
   public void aReplacedAttributeIsCheckedByItsNewValue() throws Exception
   {
      assertEquals("[WARN User alice has session object report (5027 bytes) which is greater than the threshold of 4096 bytes.]",
                   inspect(new ReplaceServlet()).toString());
   }

   @Test
   public void javascriptSafeTextKeepsItsBackslashesAndLineEndsInsideTheLiteral()
   {
      // Traced: the backslash is doubled, the double quote becomes a space, the single quote
      // becomes a backtick, and CR and LF become the two-character escapes backslash r and
      // backslash n, so the output stays on one line.
      assertEquals("a\\\\ b`c\\r\\nd\\\\", Purify.makeJavascriptSafe("a\\\"b'c\r\nd\\"));
   }

   /** The lines the inspector logs while the servlet serves one request. */
   private static List<String> inspect(HttpServlet servlet) throws Exception
   {
      final List<String> lines = new ArrayList<String>();
      // Collects each event as its level, a space and the message, the form the tests compare
      // against.
      Logger.getLogger(HttpSessionInspector.class).addAppender(new AppenderSkeleton() {
         protected void append(LoggingEvent e) { lines.add(e.getLevel() + " " + e.getMessage()); }
         public void close() { }
         public boolean requiresLayout() { return false; }
      });
      // Set before the server starts and before any session exists.
      AdminConfig.getInstance().setProperty("http.session.attribute.inspection", "true");
      AdminConfig.getInstance().setProperty("http.session.inspection.user.lookup.class", UserLookup.class.getName());

      // Port 0 lets the system pick a free port, which is read back from the connector below.
      Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
      ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
      context.addEventListener(new HttpSessionInspector());
      context.addServlet(new ServletHolder(servlet), "/login");
      server.setHandler(context);
      server.start();
      try
      {
         // Opening and closing the stream performs one GET on /login.
         new URL("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/login").openStream().close();
      }
      finally
      {
         // Stopped in finally so a failed request does not leave the server running.
         server.stop();
      }
      return lines;
   }
}
