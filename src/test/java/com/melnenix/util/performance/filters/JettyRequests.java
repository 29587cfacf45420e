package com.melnenix.util.performance.filters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/** Starts a handler in Jetty on a free port of 127.0.0.1 and sends it plain HTTP requests. */
public class JettyRequests
{
   public static Server start(Handler handler) throws Exception
   {
      Server server = new Server();
      // No port is set, so the connector takes a free one when the server starts; get reads it
      // back with getLocalPort.
      ServerConnector connector = new ServerConnector(server);
      connector.setHost("127.0.0.1");
      server.addConnector(connector);
      server.setHandler(handler);
      server.start();
      return server;
   }

   /** GET path; headers are name, value pairs. */
   public static Reply get(Server server, String path, String... headers) throws Exception
   {
      // Assumes the server came from start: its first connector is the ServerConnector added
      // there, and the server must be running for the port to be known.
      int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
      HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
      c.setReadTimeout(10000);
      // Headers are read two at a time; an odd count throws ArrayIndexOutOfBoundsException on the
      // last name.
      for (int i = 0; i < headers.length; i += 2)
      {
         c.setRequestProperty(headers[i], headers[i + 1]);
      }
      Reply reply = new Reply();
      reply.code = c.getResponseCode();
      for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
      {
         // The status line is listed under a null key; it is skipped because the case-insensitive
         // comparator cannot take null.
         if (h.getKey() != null)
         {
            reply.headers.put(h.getKey(), h.getValue());
         }
      }
      // HttpURLConnection throws from getInputStream for codes of 400 and above, so those bodies
      // come from the error stream, which is null when there is no body.
      InputStream in = reply.code < 400 ? c.getInputStream() : c.getErrorStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      if (in != null)
      {
         byte[] buf = new byte[4096];
         for (int n; (n = in.read(buf)) > 0;)
         {
            body.write(buf, 0, n);
         }
         in.close();
      }
      reply.body = body.toByteArray();
      return reply;
   }

   public static class Reply
   {
      public int code;
      public Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
      public byte[] body;

      public String header(String name)
      {
         List<String> values = headers.get(name);
         // Repeated headers are joined with commas, so two Vary values read as a single string.
         return values == null ? null : String.join(",", values);
      }

      public boolean gzipped()
      {
         // HttpURLConnection does not undo gzip itself, so body still holds the compressed bytes.
         return "gzip".equals(header("Content-Encoding"));
      }

      /** The body as text, unzipped when it came gzipped. */
      public String text() throws Exception
      {
         InputStream in = new java.io.ByteArrayInputStream(body);
         if (gzipped())
         {
            in = new GZIPInputStream(in);
         }
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buf = new byte[4096];
         for (int n; (n = in.read(buf)) > 0;)
         {
            out.write(buf, 0, n);
         }
         return out.toString("UTF-8");
      }
   }
}
