/*
 * Runs the gzip filter in front of servlets that write a body of a chosen size and type, forward
 * to another servlet, or reset the response. From the client side it checks which replies come
 * gzipped and that every body still decodes to the text written. The filter is mapped for both
 * REQUEST and FORWARD dispatches, so a forwarded request passes through it twice. One server is
 * started for the whole class and stopped after the last test.
 */
package com.melnenix.util.performance.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnenix.util.performance.filters.JettyRequests.Reply;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GZipCompressionFilterTest
{
   private static Server server;

   /** n characters of text, in lines of ten. */
   static String body(int n)
   {
      StringBuilder sb = new StringBuilder();
      // n / 10 rounds down, so a size not divisible by ten loses its remainder: body(305) is 300
      // characters, while body(3890) is 389 lines and 3890 characters.
      for (int i = 0; i < n / 10; i++)
      {
         sb.append("012345678\n");
      }
      return sb.toString();
   }

   /**
    * Writes body(n) through the stream with its length set as a servlet 3.1 container sets it, or
    * line by line through the writer (?writer).
    */
   public static class BodyServlet extends HttpServlet
   {
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
      {
         // A missing n throws NumberFormatException, so every request to /body must carry it.
         int n = Integer.parseInt(req.getParameter("n"));
         resp.setContentType(req.getParameter("type") != null ? req.getParameter("type") : "text/plain");
         if (req.getParameter("writer") != null)
         {
            PrintWriter w = resp.getWriter();
            for (int i = 0; i < n / 10; i++)
            {
               w.println("012345678");
            }
         }
         else
         {
            // The length is set to n before any byte is written, so the filter sees it. An
            // InvocationTargetException thrown by the call itself is also a
            // ReflectiveOperationException and ends the same way.
            try
            {
               // servlet 3.1, which the tests compile without
               HttpServletResponse.class.getMethod("setContentLengthLong", long.class).invoke(resp, (long) n);
            }
            catch (ReflectiveOperationException e)
            {
               throw new ServletException(e);
            }
            // The text is ASCII, so n characters are n bytes, matching the length set above.
            resp.getOutputStream().write(body(n).getBytes("UTF-8"));
         }
      }
   }

   public static class ForwardServlet extends HttpServlet
   {
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
      {
         // The forwarded request asks for 3000 characters, a size the first test shows being
         // compressed.
         req.getRequestDispatcher("/body?n=3000").forward(req, resp);
      }
   }

   /** Sets a length and an encoding, then resets and writes body(500) instead. */
   public static class ResetServlet extends HttpServlet
   {
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
      {
         // Both values are set before the reset so the test can check that neither leaks into the
         // reply.
         resp.setContentLength(5000);
         resp.setHeader("Content-Encoding", "br");
         resp.reset();
         resp.setContentType("text/plain");
         resp.getOutputStream().write(body(500).getBytes("UTF-8"));
      }
   }

   @BeforeClass
   public static void start() throws Exception
   {
      ServletContextHandler ctx = new ServletContextHandler();
      FilterHolder gzip = new FilterHolder(GZipCompressionFilter.class);
      // The shut-off case in leavesDisabledTypesAndShutOffRequestsUncompressed runs with this
      // parameter set to true.
      gzip.setInitParameter("request.level.compression.shutoff.enabled", "true");
      ctx.addFilter(gzip, "/*", EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD));
      ctx.addServlet(BodyServlet.class, "/body");
      ctx.addServlet(ForwardServlet.class, "/forward");
      ctx.addServlet(ResetServlet.class, "/reset");
      server = JettyRequests.start(ctx);
   }

   @AfterClass
   public static void stop() throws Exception
   {
      server.stop();
   }

   @Test
   public void compressesStreamBodiesOverTheThresholdForGzipClients() throws Exception
   {
      Reply big = JettyRequests.get(server, "/body?n=3000", "Accept-Encoding", "gzip");
      assertTrue(big.gzipped());
      assertEquals("Accept-Encoding", big.header("Vary"));
      assertEquals(body(3000), big.text());
      String length = big.header("Content-Length");
      // If a length is sent, it must be that of the gzipped bytes, not the 3000 the servlet set.
      assertTrue(length == null || Integer.parseInt(length) == big.body.length);

      // At 500 characters the body stays uncompressed even though the client accepts gzip.
      Reply small = JettyRequests.get(server, "/body?n=500", "Accept-Encoding", "gzip");
      assertFalse(small.gzipped());
      assertEquals(body(500), small.text());

      Reply plain = JettyRequests.get(server, "/body?n=3000");
      assertFalse(plain.gzipped());
      // Without Accept-Encoding the body passes through unchanged and keeps the length the servlet
      // set.
      assertEquals("3000", plain.header("Content-Length"));
   }

   @Test
   public void compressesWriterBodies() throws Exception
   {
      // 389 println calls reach the filter as separate writes through the writer, and the reply
      // must decode to all 3890 characters.
      Reply reply = JettyRequests.get(server, "/body?n=3890&writer=1", "Accept-Encoding", "gzip");
      assertTrue(reply.gzipped());
      assertEquals(body(3890), reply.text());
   }

   @Test
   public void leavesDisabledTypesAndShutOffRequestsUncompressed() throws Exception
   {
      // application/pdf is disabled by default; its parameters must not hide it
      Reply pdf = JettyRequests.get(server, "/body?n=3000&type=application/pdf;%20name=a.pdf", "Accept-Encoding", "gzip");
      // Once %20 is decoded, the servlet sets the type application/pdf; name=a.pdf, and the reply
      // must still be plain.
      assertFalse(pdf.gzipped());
      assertEquals(body(3000), pdf.text());

      // DisableCompression in the query turns gzip off for this request only.
      Reply off = JettyRequests.get(server, "/body?n=3000&DisableCompression=1", "Accept-Encoding", "gzip");
      assertFalse(off.gzipped());
      assertEquals(body(3000), off.text());
   }

   @Test
   public void compressesAForwardedRequestOnce() throws Exception
   {
      Reply reply = JettyRequests.get(server, "/forward", "Accept-Encoding", "gzip");
      assertTrue(reply.gzipped());
      // Passing the filter on both dispatches must still give one Vary value and a single layer of
      // gzip, which text() can undo.
      assertEquals(1, reply.headers.get("Vary").size());
      assertEquals(body(3000), reply.text());
   }

   @Test
   public void dropsTheLengthAndEncodingSetBeforeAReset() throws Exception
   {
      Reply reply = JettyRequests.get(server, "/reset", "Accept-Encoding", "gzip");
      // The br encoding set before the reset must be gone, and 500 characters is too small to be
      // gzipped in its place.
      assertEquals(null, reply.header("Content-Encoding"));
      assertEquals(body(500), reply.text());
   }
}
