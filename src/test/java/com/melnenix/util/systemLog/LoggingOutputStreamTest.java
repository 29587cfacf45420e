/*
 * Checks LoggingOutputStream, which routes System.out and System.err, or a stream of its own, to
 * log4j loggers, with each captured event recorded through an in-memory appender. One test turns
 * on redirection of the standard streams through the start-up service and restores the original
 * streams afterwards. The other tests build tagging streams with the verbose redirect settings and
 * count how often the tag message is logged. The settings are set only around the constructor, so
 * what a stream does depends on what it read while it was being built.
 */
package com.melnenix.util.systemLog;

import static org.junit.Assert.assertEquals;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.aconsole.startup.StartupConfiguration;
import com.melnenix.util.aconsole.startup.StartupService;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class LoggingOutputStreamTest
{
   @Test
   public void systemOutAndErrGoToTheirLoggers()
   {
      final List<String> lines = new ArrayList<String>();
      AppenderSkeleton capture = new AppenderSkeleton() {
         // Records each event as "loggerName:message".
         protected void append(LoggingEvent e) { lines.add(e.getLoggerName() + ":" + e.getMessage()); }
         public void close() { }
         public boolean requiresLayout() { return false; }
      };
      // Kept so the finally block can restore the original streams once the start-up service has
      // replaced them.
      PrintStream out = System.out, err = System.err;
      AdminConfig.getInstance().setProperty("redirect.output.streams.to.logger", "true");
      StartupService.init(new StartupConfiguration(Collections.singletonMap("LoggingOutputStream", "")));
      // Appenders are attached after init, to the SYSTEM_OUT and SYSTEM_ERR loggers named here.
      Logger.getLogger("SYSTEM_OUT").addAppender(capture);
      Logger.getLogger("SYSTEM_ERR").addAppender(capture);
      try
      {
         System.out.println("to the out logger");
         System.err.print("to the err logger");
      }
      finally
      {
         System.setOut(out);
         System.setErr(err);
      }
      // println and print both give one event each, and the message carries no line separator.
      assertEquals("[SYSTEM_OUT:to the out logger, SYSTEM_ERR:to the err logger]", lines.toString());
   }

   /**
    * The tag message a tagging stream is expected to log: "tag" plus the platform line separator.
    */
   private static final String TAG = "tag" + System.getProperty("line.separator");

   /** A verbose stream tagging its writes with TAG, whose events' messages go to lines. */
   private static PrintStream tagging(String logger, String codeFilter, final List<String> lines)
   {
      AdminConfig config = AdminConfig.getInstance();
      // Removed again in finally, after the constructor has run; the returned stream is used only
      // after that.
      config.setProperty("verbose.stream.redirect", "true");
      config.setProperty("stack.trace.filter.pattern", codeFilter);
      try
      {
         LoggingOutputStream stream = new LoggingOutputStream(logger, "tag");
         stream.getLogger().addAppender(new AppenderSkeleton() {
            // String.valueOf gives "null" for a null message instead of throwing.
            protected void append(LoggingEvent e) { lines.add(String.valueOf(e.getMessage())); }
            public void close() { }
            public boolean requiresLayout() { return false; }
         });
         return stream.getPrintStream();
      }
      finally
      {
         config.remove("verbose.stream.redirect");
         config.remove("stack.trace.filter.pattern");
      }
   }

   @Test
   public void tagsAPrintFromATaskOnAThreadPool() throws Exception
   {
      List<String> lines = new ArrayList<String>();
      final PrintStream out = tagging("los.pool", "LoggingOutputStreamTest", lines);
      ExecutorService pool = Executors.newSingleThreadExecutor();
      // get() waits for the task, so every event is recorded before the assertion.
      pool.submit(() -> out.println("from the pool")).get();
      pool.shutdown();
      assertEquals(lines.toString(), 1, Collections.frequency(lines, TAG));
   }

   @Test
   public void tagsAPrintWhenTheCodeFilterPatternDoesNotCompile()
   {
      List<String> lines = new ArrayList<String>();
      // "(" is not a valid regular expression; the stream is still built and must still log the
      // tag exactly once.
      tagging("los.badFilter", "(", lines).println("with no filter");
      assertEquals(lines.toString(), 1, Collections.frequency(lines, TAG));
   }
}
