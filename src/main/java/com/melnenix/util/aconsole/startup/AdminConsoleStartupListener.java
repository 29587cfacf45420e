/*
 * Servlet context listener that runs the admin console startup with the configuration it was built
 * with when the web application starts, and then drops its reference to that configuration.
 */
package com.melnenix.util.aconsole.startup;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class AdminConsoleStartupListener implements ServletContextListener
{
   private StartupConfiguration adminConfig;
   
   public AdminConsoleStartupListener(StartupConfiguration config)
   {
      this.adminConfig = config;
   }

   public void contextInitialized(ServletContextEvent sce)
   {
      StartupService.init(this.adminConfig);
      this.adminConfig = null;
   }

   public void contextDestroyed(ServletContextEvent sce)
   {
      // not implemented
   }
}
