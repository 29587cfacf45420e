/*
 * Servlet whose only job is startup: init copies every servlet init parameter into a map, wraps it
 * in a StartupConfiguration and passes it to StartupService, so each parameter name is an
 * initializer base name or the StartupOrdering key. Requests are accepted and ignored.
 */
package com.melnenix.util.aconsole.startup;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class AdminConsoleStartupServlet extends GenericServlet
{
   /**
    * Servlet version ID
    */
   private static final long serialVersionUID = 7396235034095277191L;
   
   @Override
   public void init(ServletConfig servletConfig)
   {
      Enumeration<String> params = servletConfig.getInitParameterNames();
      Map<String, String> configMap = new HashMap<String, String>();
      String key;
      while (params.hasMoreElements())
      {
         key = params.nextElement();
         configMap.put(key, servletConfig.getInitParameter(key));
      }
      StartupService.init(new StartupConfiguration(configMap));
   }

   public void service(ServletRequest request, ServletResponse response) {}
}
