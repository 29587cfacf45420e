/*
 * Runs the caching pre-filter and the gzip filter in one Jetty context over files in
 * target/prefilter-test. The first test checks that a gzipped response is stored under the cache
 * directory and is replayed from there, with the same ETag, after the file is gone. The others
 * check that a body written through two writer calls arrives whole and that a wrapper whose stream
 * was never opened can be closed. The server and directories are static and shared by all tests in
 * the class.
 */
package com.melnenix.util.performance.filters;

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
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CachingCompressionPreFilterTest
{
   private static Server server;

   private static final File base = new File("target/prefilter-test");

   private static final File cache = new File("target/prefilter-test-cache");

   /** Writes its body in two parts, each through a getWriter() call of its own. */
   public static class TwoWritesServlet extends HttpServlet
   {
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
      {
         resp.setContentType("text/css");
         resp.getWriter().print("a{}");
         resp.getWriter().print("b{}");
         resp.flushBuffer();
      }
   }

   @BeforeClass
   public static void start() throws Exception
   {
      // The directory must exist before it becomes the resource base; app.js is written into it by
      // the test itself.
      base.mkdirs();
      ServletContextHandler ctx = new ServletContextHandler();
      ctx.setResourceBase(base.getPath());
      // caching.compression.prefilter.enabled=true comes from AdminConfigurationInternal.properties
      FilterHolder prefilter = new FilterHolder(CachingCompressionPreFilter.class);
      prefilter.setInitParameter("cache-location", cache.getAbsolutePath());
      // Filters run in the order they are added, so for *.js the pre-filter wraps the gzip filter,
      // while /two.css passes through the pre-filter alone.
      ctx.addFilter(prefilter, "/*", EnumSet.of(DispatcherType.REQUEST));
      ctx.addFilter(GZipCompressionFilter.class, "*.js", EnumSet.of(DispatcherType.REQUEST));
      ctx.addServlet(TwoWritesServlet.class, "/two.css");
      ctx.addServlet(DefaultServlet.class, "/");
      server = JettyRequests.start(ctx);
   }

   @AfterClass
   public static void stop() throws Exception
   {
      server.stop();
   }

   @Test
   public void replaysACachedGzippedResponseFromDisk() throws Exception
   {
      // body(300) is 30 lines of ten characters; it is written to disk before the first request so
      // that DefaultServlet has a file to serve.
      String script = GZipCompressionFilterTest.body(300);
      File source = new File(base, "app.js");
      FileWriter out = new FileWriter(source);
      out.write(script);
      out.close();

      Reply first = JettyRequests.get(server, "/app.js", "Accept-Encoding", "gzip");
      assertTrue(first.gzipped());
      assertEquals(script, first.text());
      // The cache entry keeps the request path under the cache directory, here cache/app.js.
      assertTrue(new File(cache, "app.js").isFile());

      // with the file gone, only the cache entry can answer
      assertTrue(source.delete());
      Reply replay = JettyRequests.get(server, "/app.js", "Accept-Encoding", "gzip");
      assertEquals(200, replay.code);
      assertTrue(replay.gzipped());
      assertEquals(script, replay.text());
      // The replay must carry the ETag the first response had, not a new one.
      assertNotNull(first.header("ETag"));
      assertEquals(first.header("ETag"), replay.header("ETag"));

      // Sending back the first ETag turns the cached replay into a 304.
      Reply unchanged = JettyRequests.get(server, "/app.js", "Accept-Encoding", "gzip", "If-None-Match", first.header("ETag"));
      assertEquals(304, unchanged.code);
   }

   @Test
   public void keepsWhatIsWrittenThroughTheCachingWrapperWriter() throws Exception
   {
      Reply reply = JettyRequests.get(server, "/two.css", "Accept-Encoding", "gzip");
      assertEquals(200, reply.code);
      // Both prints must arrive, in order; if the first part were lost, only b{} would be left.
      assertEquals("a{}b{}", reply.text());
   }

   @Test
   public void closesACachingWrapperWhoseStreamWasNeverOpened() throws Exception
   {
      // Every method except getRequestURI answers null, and a proxy throws NullPointerException
      // when null is returned for a primitive return type.
      InvocationHandler nothing = new InvocationHandler()
      {
         public Object invoke(Object proxy, Method method, Object[] args)
         {
            return "getRequestURI".equals(method.getName()) ? "/never.css" : null;
         }
      };
      ClassLoader loader = getClass().getClassLoader();
      HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(loader, new Class<?>[] { HttpServletRequest.class }, nothing);
      HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(loader, new Class<?>[] { HttpServletResponse.class }, nothing);
      // The test passes as long as close returns without throwing, with no stream or writer asked
      // for first.
      new StaticResponseCacheWrapper(resp, req, true).close();
   }
}
