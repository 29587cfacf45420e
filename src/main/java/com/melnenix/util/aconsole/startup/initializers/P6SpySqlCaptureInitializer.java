/*
 * Hooks SQL capture into P6Spy when configuration allows it. init uses two AdminConfig flags and
 * the development check to decide whether capture is wanted, then loads the P6Spy driver class and
 * runs the driver helper's init. It then attaches the shared DataAccessSQLCapture appender to the
 * p6spy logger and sets its provider. didConfigure reports whether this instance reached that last
 * step.
 */
package com.melnenix.util.aconsole.startup.initializers;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.dataAccess.DataAccessSQLCapture;
import com.melnenix.util.etc.DevTest;
import com.melnenix.util.sqlcap.p6ext.drivers.P6SpySqlDriverHelper;

import java.util.Enumeration;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

public class P6SpySqlCaptureInitializer implements Initializer
{
   private static final String P6_LOGGER_NAME = "p6spy";

   private boolean successful = false;

   public void init(Map<String, String> params)
   {
      AdminConfig config = AdminConfig.getInstance();
      // Capture defaults to on, and the development rule below can only turn it off.
      boolean configureP6Spy = config.getBooleanParameter("p6spy.sql.capture.enabled", true);

      // When disabled.if.dev is true, capture is also off in development. For example,
      // enabled=true, disabled.if.dev=true, dev gives capture off.
      configureP6Spy = config.getBooleanParameter("p6spy.sql.capture.disabled.if.dev", false) ? configureP6Spy && !DevTest.isDev() : configureP6Spy;

      if (configureP6Spy)
      {
         try
         {
            Class.forName("com.p6spy.engine.spy.P6SpyDriver");
            // The helper runs only after the driver class has loaded; a missing driver class skips
            // capture with a warning.
            P6SpySqlDriverHelper.init();
         }
         catch (ClassNotFoundException cnfe)
         {
            configureP6Spy = false;
         }
      }

      if (configureP6Spy)
      {
         Logger p6spyLogger = Logger.getLogger(P6_LOGGER_NAME);
         final Enumeration<Appender> appenders = p6spyLogger.getAllAppenders();
         boolean foundSQLCaptureAppender = false;

         // The appender is added only when none of its type is already attached, so repeated runs
         // do not attach it twice.
         while (appenders.hasMoreElements() && !foundSQLCaptureAppender)
         {
            final Appender appender = appenders.nextElement();

            foundSQLCaptureAppender = foundSQLCaptureAppender || (appender instanceof DataAccessSQLCapture);
         }

         if (!foundSQLCaptureAppender)
         {
            p6spyLogger.addAppender(DataAccessSQLCapture.getInstance());
         }

         DataAccessSQLCapture.getInstance().setProvider(DataAccessSQLCapture.DRIVER_PROVIDER);
         successful = true;
      }
      else
      {
         Logger.getLogger(P6SpySqlCaptureInitializer.class).warn("P6Spy SQL capture not configured.");
      }
   }

   public boolean didConfigure()
   {
      return successful;
   }
}
