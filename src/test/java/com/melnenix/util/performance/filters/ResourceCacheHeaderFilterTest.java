/*
 * Serves two fake JPEG files and two servlets through the cache header filter in Jetty and checks
 * the headers and bodies that come back. Static files get a public max-age of 2592000 seconds,
 * which is 30 days, and an ETag; a matching If-None-Match turns that ETag into an empty 304.
 * Servlet output gets a private, must-revalidate policy and an ETag that is the same for the same
 * body, however it was written. Further tests cover error pages, a declared charset, a session id
 * in the path, and the size of the filter's URI check cache.
 */
package com.melnenix.util.performance.filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melnenix.util.performance.filters.JettyRequests.Reply;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceCacheHeaderFilterTest
{
   private static Server server;

   /** Writes "dynamic" through the writer, or byte by byte through the stream (?bytewise). */
   public static class DataServlet extends HttpServlet
   {
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
      {
         if (req.getParameter("bytewise") == null)
         {
            resp.getWriter().print("dynamic");
            return;
         }
         // Each byte is a separate write call, so the filter receives the body one byte at a time.
         for (byte b : "dynamic".getBytes("UTF-8"))
         {
            resp.getOutputStream().write(b);
         }
      }
   }

   /** Declares ISO-8859-1, not the JVM's UTF-8, and writes non-ASCII text. */
   public static class LatinServlet extends HttpServlet
   {
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
      {
         resp.setContentType("text/plain; charset=ISO-8859-1");
         resp.getWriter().print("caf\u00e9");
      }
   }

   @BeforeClass
   public static void start() throws Exception
   {
      File base = new File("target/cache-header-test");
      base.mkdirs();
      // Both files hold the same text; only their paths differ, and session.jpeg is requested with
      // a session id.
      for (String name : new String[] { "photo.jpeg", "session.jpeg" })
      {
         FileWriter out = new FileWriter(new File(base, name));
         out.write("not really a photo");
         out.close();
      }
      ServletContextHandler ctx = new ServletContextHandler();
      ctx.setResourceBase(base.getPath());
      // the deprecated facade, as web.xml maps it
      ctx.addFilter(ResourceCacheFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
      ctx.addServlet(DataServlet.class, "/data");
      ctx.addServlet(LatinServlet.class, "/latin");
      ctx.addServlet(DefaultServlet.class, "/");
      server = JettyRequests.start(ctx);
   }

   @AfterClass
   public static void stop() throws Exception
   {
      server.stop();
   }

   @Test
   public void setsCacheHeadersAndAnswersAMatchingETagWith304() throws Exception
   {
      Reply photo = JettyRequests.get(server, "/photo.jpeg");
      // The header is passed as the failure message, so a mismatch shows what was sent.
      assertTrue(photo.header("Cache-Control"), photo.header("Cache-Control").startsWith("max-age=2592000, public"));
      assertNotNull(photo.header("Expires"));
      String etag = photo.header("ETag");
      assertNotNull(etag);

      Reply unchanged = JettyRequests.get(server, "/photo.jpeg", "If-None-Match", etag);
      assertEquals(304, unchanged.code);
      // A 304 must come with no body at all.
      assertEquals(0, unchanged.body.length);

      Reply data = JettyRequests.get(server, "/data");
      assertEquals("dynamic", data.text());
      assertEquals("max-age=0, private, must-revalidate", data.header("Cache-Control"));
      assertNotNull(data.header("ETag"));
      // the same body gives the same tag, however it was written
      assertEquals(data.header("ETag"), JettyRequests.get(server, "/data?bytewise=1").header("ETag"));
   }

   @Test
   public void anErrorPageKeepsItsBody() throws Exception
   {
      Reply missing = JettyRequests.get(server, "/missing.html");
      assertEquals(404, missing.code);
      // The error page body must reach the client; here it contains the status 404.
      assertTrue(missing.text(), missing.text().contains("404"));
   }

   @Test
   public void writesTextInTheDeclaredCharset() throws Exception
   {
      Reply latin = JettyRequests.get(server, "/latin");
      // In ISO-8859-1 the four characters are four bytes; in UTF-8 the é would take two, making
      // the body five.
      assertArrayEquals("caf\u00e9".getBytes("ISO-8859-1"), latin.body);
   }

   @Test
   public void cachesAStaticFileWhoseUriCarriesASessionId() throws Exception
   {
      // The ;jsessionid path parameter must not stop the file from being treated as a static,
      // cacheable resource.
      Reply photo = JettyRequests.get(server, "/session.jpeg;jsessionid=abc");
      assertEquals(200, photo.code);
      assertTrue(photo.header("Cache-Control"), photo.header("Cache-Control").startsWith("max-age=2592000, public"));
   }

   @Test
   public void keepsTheFastCheckCacheBoundedForManyDistinctUris() throws Exception
   {
      ResourceCacheHeaderFilter filter = new ResourceCacheHeaderFilter();
      final String[] uri = new String[1];
      // Only getRequestURI is answered, from uri[0], which the loop changes before each check;
      // every other method returns null.
      HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, new InvocationHandler()
            {
               public Object invoke(Object proxy, Method method, Object[] args)
               {
                  return "getRequestURI".equals(method.getName()) ? uri[0] : null;
               }
            });
      int n = 20000;
      for (int i = 0; i < n; i++)
      {
         uri[0] = "/page" + i + ".html";
         assertTrue(filter.isStaticallyCacheable(req));
      }
      // All 20000 distinct URIs pass the check, yet the cache holds fewer than 20000 entries, so
      // it does not keep one entry per URI.
      assertTrue(filter.getFastCheckCache().size() < n);
   }
}
