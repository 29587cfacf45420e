package com.melnenix.util.aconsole.startup.initializers;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.etc.HomeTest;
import com.melnenix.util.systemLog.LoggingOutputStream;

import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Initializer for logging output/error stream redirection.
 * All System.out messages are retrieved using Logger("SYSTEM_OUT").
 * All System.err messages are retrieved using Logger("SYSTEM_ERR").
 * System.out and System.err streams come under control of the log4j facilities
 * if the redirect.output.streams.to.logger parameter is set to true,
 * or a development or QA environment is detected;
 * otherwise, the streams are untouched.
 */
public class LoggingOutputStreamInitializer implements Initializer
{

   private static final String systemOutMsgDefault =
         "Direct calls to System.out are deprecated for logging.  Please use the logging facility (log4j)";

   private static final String systemErrMsgDefault =
         "Direct calls to System.err are deprecated for logging.  Please use the logging facility (log4j)";

   private static final String REDIRECT_OUTPUT_STREAMS_TO_LOGGER = "redirect.output.streams.to.logger";

   /**
    * Static and read once at class load. init may set it to true, and it then stays true for every
    * later instance in this JVM.
    */
   private static boolean _redirectOutputStreams = AdminConfig.getInstance().getBooleanParameter(REDIRECT_OUTPUT_STREAMS_TO_LOGGER, false);

   private static final String SYSTEM_OUT_USAGE_STRING = "system.out.usage.string";

   private static final String SYSTEM_OUT_STRING = 
      AdminConfig.getInstance().getStringParameter(SYSTEM_OUT_USAGE_STRING, systemOutMsgDefault);

   private static final String SYSTEM_ERR_USAGE_STRING = "system.err.usage.string";

   private static final String SYSTEM_ERR_STRING = 
      AdminConfig.getInstance().getStringParameter(SYSTEM_ERR_USAGE_STRING, systemErrMsgDefault);

   /**
    *  If you wish to prepend "SYSTEM_OUT - " and "SYSTEM_ERR - "
    *  to your aconsole View logs log output statements, set this option to true.
    *  Default: false
    */
   private static final String PREFIX_REDIRECTED_STREAMS = "prefix.redirected.output.stream";

   /**
    * When true, the layouts below prefix each redirected message with "SYSTEM_OUT - " or
    * "SYSTEM_ERR - ".
    */
   private static final boolean doPrefix =  AdminConfig.getInstance().getBooleanParameter(PREFIX_REDIRECTED_STREAMS, false);


   public void init(Map<String, String> args)
   {
	   
      // A false setting is overridden in a development or QA environment; a true setting is never
      // turned off.
      if (!_redirectOutputStreams)
      {
         boolean isAtHome = HomeTest.isAtHome();
         if (isAtHome)
         {
            _redirectOutputStreams = isAtHome;
            Logger.getLogger(getClass()).info(
                  "Forcing " + REDIRECT_OUTPUT_STREAMS_TO_LOGGER
                  + "=true" + " since a development or QA environment has been detected.");
         }
      }
      if (_redirectOutputStreams)
      {
         redirectStreams();
      }
   }

   private void redirectStreams()
   {
      // The layout writes only the message, with the optional prefix, and adds no line separator.
      ConsoleAppender _systemOutAppender = new ConsoleAppender(new PatternLayout((doPrefix?"SYSTEM_OUT - ":"") + "%m"));
      _systemOutAppender.setName("SystemOutAppender");
      _systemOutAppender.setTarget("System.out");
      // With follow off, the appender binds to the stream current at activateOptions. This must
      // happen before System.setOut below, so output goes to the original console and never back
      // into the logger.
      _systemOutAppender.setFollow(false);
      _systemOutAppender.activateOptions();

      ConsoleAppender _systemErrAppender = new ConsoleAppender(new PatternLayout((doPrefix?"SYSTEM_ERR - ":"") + "%m"));
      _systemErrAppender.setName("SystemErrAppender");
      _systemErrAppender.setTarget("System.err");
      _systemErrAppender.setFollow(false);
      _systemErrAppender.activateOptions();

      LoggingOutputStream newStream = new LoggingOutputStream("SYSTEM_OUT", SYSTEM_OUT_STRING);
      // Captured before System.setOut replaces it, so this is still the original console stream.
      newStream.setLoggerBypassStream(System.out);
      Logger _theLogger = newStream.getLogger();
      _theLogger.addAppender(_systemOutAppender);
      // Non-additive, so redirected lines go only to this appender and are not repeated by root
      // appenders.
      _theLogger.setAdditivity(false);
      // Replaced last, after the appender and logger are fully set up.
      System.setOut(newStream.getPrintStream());

      newStream = new LoggingOutputStream("SYSTEM_ERR", SYSTEM_ERR_STRING);
      newStream.setLoggerBypassStream(System.err);
      _theLogger = newStream.getLogger();
      _theLogger.addAppender(_systemErrAppender);
      _theLogger.setAdditivity(false);
      System.setErr(newStream.getPrintStream());
   }
}
