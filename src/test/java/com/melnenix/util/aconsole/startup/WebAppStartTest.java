/*
 * Deploys src/main/webapp from its web.xml in embedded Jetty and checks three things over real
 * HTTP. The startup servlet must have run the initializers. A static stylesheet must come back
 * gzipped, with the filters' headers and the same text as the file. The RemoteLogging servlet's
 * JNLP must point at the server's own address and mapping.
 */
package com.melnenix.util.aconsole.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.performance.filters.JettyRequests;
import com.melnenix.util.performance.filters.JettyRequests.Reply;
import com.melnenix.util.performance.trackers.HttpSessionTracker;
import com.melnenix.util.performance.trackers.SessionTrackerFactory;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;

import javax.management.ObjectName;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class WebAppStartTest
{
   @Test
   public void startsTheWebAppFromWebXmlAndFiltersItsResponses() throws Exception
   {
      // An absolute path under target keeps the prefilter cache independent of the webapp's
      // working directory.
      AdminConfig.getInstance().setProperty("caching.compression.prefilter.cache.location",
                                            new File("target/webapp-static-cache").getAbsolutePath());
      WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
      // Parent loader priority makes the webapp use the test's classes, so the AdminConfig and
      // tracker factory checked here are the same ones the webapp's startup changes.
      webapp.setParentLoaderPriority(true);
      Server server = JettyRequests.start(webapp);
      try
      {
         // the startup servlet ran the initializers
         assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(
               new ObjectName("AdminConsole:type=EventDurationsJmxAdaptor,name=EventDurations")));
         assertTrue(SessionTrackerFactory.getInstance() instanceof HttpSessionTracker);

         // Asks for gzip, so the compression filter has to encode the reply.
         Reply css = JettyRequests.get(server, "/css/site.css", "Accept-Encoding", "gzip");
         assertEquals(200, css.code);
         assertTrue(css.gzipped());
         // text() gives the decoded body, which must equal the source file read as UTF-8.
         assertEquals(new String(Files.readAllBytes(new File("src/main/webapp/css/site.css").toPath()), "UTF-8"), css.text());
         assertEquals("melnenix-util", css.header("X-Served-By"));
         assertTrue(css.header("Cache-Control").contains("public"));

         // the JNLP of RemoteLoggingServlet points back at its own mapping
         Reply jnlp = JettyRequests.get(server,
               "/RemoteLogging/?servletAction=configure&domain=localhost&port=8080&protocol=http&jnlpNodeParam=root");
         int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
         // The argument uses the loopback address and the connector's chosen port, not the domain
         // and port passed in the query.
         assertTrue(jnlp.text(), jnlp.text().contains("<argument>http://127.0.0.1:" + port + "/RemoteLogging/?servletAction=configure"));
      }
      finally
      {
         server.stop();
      }
   }
}
