/*
 * Attaches the shared MelnenixErrorAppender to the log4j loggers named in the initializer
 * arguments. If appenderName is given, it renames the appender, and loggers is a comma-separated
 * list that defaults to the root logger.
 */
package com.melnenix.util.aconsole.startup.initializers;

import com.melnenix.util.systemLog.MelnenixErrorAppender;

import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

public class MelnenixErrorAppenderInitializer implements Initializer
{
   static final String LOGGER_NAMES = "loggers",
                       APPENDER_NAME = "appenderName";

   public void init(Map<String, String> params)
   {
      final Appender errorAppender = MelnenixErrorAppender.getInstance();

      String appenderName = params.get(APPENDER_NAME);

      if (appenderName != null)
      {
         errorAppender.setName(appenderName);
      }

      String loggerNameList = params.get(LOGGER_NAMES);
      final String[] loggerNames = loggerNameList != null ? loggerNameList.split(",") : new String[] { "root" };

      for (String loggerName : loggerNames)
      {
         // "root" in any letter case selects the root logger; names are not trimmed, so "a, b"
         // looks up " b".
         final Logger logger = "root".equalsIgnoreCase(loggerName) ? Logger.getRootLogger() : Logger.getLogger(loggerName);

         logger.addAppender(errorAppender);
      }
   }
}
