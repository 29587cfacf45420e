package com.melnenix.util.systemLog;

import static org.junit.Assert.assertEquals;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.aconsole.startup.StartupConfiguration;
import com.melnenix.util.aconsole.startup.StartupService;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
         protected void append(LoggingEvent e) { lines.add(e.getLoggerName() + ":" + e.getMessage()); }
         public void close() { }
         public boolean requiresLayout() { return false; }
      };
      PrintStream out = System.out, err = System.err;
      AdminConfig.getInstance().setProperty("redirect.output.streams.to.logger", "true");
      StartupService.init(new StartupConfiguration(Collections.singletonMap("LoggingOutputStream", "")));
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
      assertEquals("[SYSTEM_OUT:to the out logger, SYSTEM_ERR:to the err logger]", lines.toString());
   }
}
