/*
 * Hooks SQL capture into log4jdbc when configuration allows it. init uses two AdminConfig flags
 * and the development check to decide whether capture is wanted, then confirms that the log4jdbc
 * driver class can be loaded. It then attaches the shared DataAccessSQLCapture appender to the
 * jdbc.sqltiming logger and sets its provider. didConfigure reports whether this instance reached
 * that last step.
 */
package com.melnenix.util.aconsole.startup.initializers;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.dataAccess.DataAccessSQLCapture;
import com.melnenix.util.etc.DevTest;

import java.util.Enumeration;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

public class Log4JdbcSqlCaptureInitializer implements Initializer
{
   private static final String LOG4JDBC_LOGGER_NAME = "jdbc.sqltiming";

   private boolean successful = false;

   public void init(Map<String, String> params)
   {
      AdminConfig config = AdminConfig.getInstance();
      // Capture defaults to on, and the development rule below can only turn it off.
      boolean configureLog4Jdbc = config.getBooleanParameter("log4jdbc.sql.capture.enabled", true);

      // When disabled.if.dev is true, capture is also off in development. For example,
      // enabled=false, disabled.if.dev=true, not dev gives capture off.
      configureLog4Jdbc = config.getBooleanParameter("log4jdbc.sql.capture.disabled.if.dev", false) ? configureLog4Jdbc && !DevTest.isDev() : configureLog4Jdbc;

      if (configureLog4Jdbc)
      {
         try
         {
            // Loading the driver class only tests that log4jdbc is on the classpath; if it is
            // absent, capture is skipped with a warning.
            Class.forName("net.sf.log4jdbc.DriverSpy");
         }
         catch (ClassNotFoundException cnfe)
         {
            configureLog4Jdbc = false;
         }
      }

      if (configureLog4Jdbc)
      {
         Logger sqlLogger = Logger.getLogger(LOG4JDBC_LOGGER_NAME);
         final Enumeration<Appender> appenders = sqlLogger.getAllAppenders();
         boolean foundSQLCaptureAppender = false;

         // The appender is added only when no DataAccessSQLCapture is already attached, so a
         // repeated run does not attach a second copy.
         while (appenders.hasMoreElements() && !foundSQLCaptureAppender)
         {
            final Appender appender = appenders.nextElement();

            foundSQLCaptureAppender = foundSQLCaptureAppender || (appender instanceof DataAccessSQLCapture);
         }

         if (!foundSQLCaptureAppender)
         {
            sqlLogger.addAppender(DataAccessSQLCapture.getInstance());
         }

         DataAccessSQLCapture.getInstance().setProvider(DataAccessSQLCapture.DRIVER_PROVIDER);
         successful = true;
      }
      else
      {
         Logger.getLogger(Log4JdbcSqlCaptureInitializer.class).warn("Log4Jdbc SQL capture not configured.");
      }
   }

   public boolean didConfigure()
   {
      return successful;
   }
}
