/*
 * Configures the response header filter with add:, set: and unprefixed init parameters, and checks
 * on a DefaultServlet reply that each header arrives with its configured value. X-Both is given
 * both an add and a set and must end with only the set value.
 */
package com.melnenix.util.performance.filters;

import static org.junit.Assert.assertEquals;

import com.melnenix.util.performance.filters.JettyRequests.Reply;

import java.util.Arrays;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

public class ResponseHeaderFilterTest
{
   @Test
   public void addsAndSetsConfiguredHeaders() throws Exception
   {
      ServletContextHandler ctx = new ServletContextHandler();
      ctx.setResourceBase("target");
      FilterHolder headers = new FilterHolder(ResponseHeaderFilter.class);
      headers.setInitParameter("add:X-Added", "one");
      headers.setInitParameter("X-Plain", "two");
      // added first, then set, so the set value is the one left
      headers.setInitParameter("add:X-Both", "added");
      headers.setInitParameter("set:X-Both", "set");
      ctx.addFilter(headers, "/*", EnumSet.of(DispatcherType.REQUEST));
      ctx.addServlet(DefaultServlet.class, "/");
      Server server = JettyRequests.start(ctx);
      try
      {
         Reply reply = JettyRequests.get(server, "/");
         assertEquals("one", reply.header("X-Added"));
         assertEquals("two", reply.header("X-Plain"));
         // headers.get gives the raw list, so a leftover added value would show as a second
         // element instead of being joined.
         assertEquals(Arrays.asList("set"), reply.headers.get("X-Both"));
      }
      finally
      {
         server.stop();
      }
   }
}
