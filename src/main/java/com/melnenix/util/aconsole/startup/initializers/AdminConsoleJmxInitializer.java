package com.melnenix.util.aconsole.startup.initializers;

import com.melnenix.util.aconsole.jmx.AdminConsoleJmxRegistry;
import com.melnenix.util.aconsole.jmx.EventDurationsJmxAdaptor;
import com.melnenix.util.aconsole.jmx.JvmUtil;
import com.melnenix.util.aconsole.jmx.Log4jJmxAdaptor;
import com.melnenix.util.aconsole.jmx.SqlCapture;
import com.melnenix.util.aconsole.jmx.YourKitControllerJmxAdaptor;
import com.melnenix.util.performance.profiler.yourkit.YourKitController;

import java.util.Map;

import org.apache.log4j.Logger;

public class AdminConsoleJmxInitializer implements Initializer
{
   /**
    * params is not used. Every adaptor is registered with the shared registry.
    */
   public void init(Map<String, String> params)
   {
      /*
       *  Register some adaptors and controllers. Any resources that require JMX
       *  access for management should be prepared and be registered, below. 
       */
      AdminConsoleJmxRegistry reg = AdminConsoleJmxRegistry.getInstance();

      // Event durations capture
      reg.register(new EventDurationsJmxAdaptor());
      
      // JVM information
      reg.register(new JvmUtil());
      
      // SQL capture
      reg.register(new SqlCapture());
      
      // log4j
      reg.register(new Log4jJmxAdaptor());
      
      // YourKit 
      if (YourKitController.agentAvailable())
      {
         // Registered only when the agent is available. Otherwise a warning is logged, and the
         // four adaptors already registered stay in place.
         reg.register(new YourKitControllerJmxAdaptor());
      }
      else
      {
         Logger.getLogger(AdminConsoleJmxInitializer.class).warn("YourKit agent is unavailable.  The YourKitControllerJmxAdaptor will not be registered.");
      }
   }
}
