/*
 * Runs the admin console's startup initializers once per JVM. init walks either the
 * comma-separated StartupOrdering value or all configuration keys. For each base name present in
 * the map, getConfig parses the value into key=value arguments and getInitializer loads the
 * matching class from the initializers package, whose init(Map) is then invoked by reflection. The
 * static didRun flag, checked and set under a lock on the class, makes every later construction or
 * call return at once. A failing initializer is logged, and the loop moves on to the next name.
 */
package com.melnenix.util.aconsole.startup;

import com.melnenix.util.aconsole.startup.initializers.Initializer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class StartupService
{
   private static final Logger log = Logger.getLogger(StartupService.class);

   private static final String initializerSubPackage = "initializers";
   
   /**
    * Resolves to "com.melnenix.util.aconsole.startup.initializers", where initializer classes are
    * looked up.
    */
   private static final String initializerPackage = AdminConsoleStartupServlet.class.getPackage().getName() +
                                                        "." + 
                                                    initializerSubPackage;
   
   private static boolean didRun = false;
   
   /**
    * Erased parameter type used to find the initializer's init(Map) method by reflection.
    */
   private static final Class<? extends Map> initParamClass = Map.class;

   private StartupConfiguration config;
   
   private static String STARTUP_ORDERING_CONFIG = "StartupOrdering";
   
   /**
    * Loads the default properties resource, which throws a RuntimeException when the resource
    * cannot be read.
    */
   public StartupService()
   {
      this.config = new StartupConfiguration();
      this.init();
   }
   public StartupService(StartupConfiguration config)
   {
      this.config = config;
      this.init();
   }
   public static void init(StartupConfiguration config)
   {
      new StartupService(config);
   }
   /**
    * Runs each configured initializer, in the startup ordering, once per JVM.
    */
   public void init()
   {
      // Holding the class lock over the whole run makes a concurrent caller wait and then find
      // didRun already set.
      synchronized (StartupService.class)
      {
         if (didRun)
         {
            return;
         }
         
         if (config == null)
         {
            config = new StartupConfiguration();
         }
         
         Iterator<String> startupOrdering = getStartupOrdering(config);
         Map<String, String> configMap = config.getConfig();
         
         log.info("Begin Melnenix Administration Initialization");
         
         while (startupOrdering.hasNext())
         {
            String initializerBaseName = startupOrdering.next();
            
            // Names listed in StartupOrdering must match configuration keys exactly; an unmatched
            // name is skipped with a warning.
            if (!configMap.containsKey(initializerBaseName))
            {
               log.warn("Initializer, " + initializerBaseName + ", does not appear in the configuration.  Skipping.");
               continue;
            }
            // For example, a value of "loggers=root,app|appenderName=err" becomes a map with
            // loggers set to "root,app" and appenderName set to "err".
            Map<String, String> initializerArgs = getConfig(config.getConfig().get(initializerBaseName));
            Exception initializerException = null;
            
            try
            {
               log.info("Configure " + initializerBaseName);
               InitializerInvocation initializer = getInitializer(initializerBaseName, new Object[] { initializerArgs });
               
               initializer.invoke();
            }
            catch (ClassNotFoundException cnfe)
            {
               initializerException = cnfe;
            }
            catch (NoSuchMethodException nsme)
            {
               initializerException = nsme;
            }
            catch (InvocationTargetException ite)
            {
               initializerException = ite;
            }
            catch (IllegalAccessException iae)
            {
               initializerException = iae;
            }
            catch (InstantiationException ie)
            {
               initializerException = ie;
            }
            
            // Loading and reflection failures are logged here, including exceptions thrown inside
            // the initializer's init, which arrive wrapped in InvocationTargetException; any other
            // exception or error ends the loop early and leaves didRun false.
            if (initializerException != null)
            {
               log.warn("Error initializing " + initializerBaseName, initializerException);
            }
         }
         
         log.info("End Melnenix Administration Initialization");
         // Set only after the loop completes, so a run that ended with an uncaught exception can
         // be attempted again.
         didRun = true;
      }
   }
   
   /**
    * Parses a "|"-delimited list of key=value initializer arguments.
    */
   private static Map<String, String> getConfig(String args)
   {
      Map<String, String> params = new HashMap<String, String>();
      
      // A null value yields an empty argument map.
      if (args != null)
      {
         String[] argList = args.split("[|]");
         int sep;
         
         for (String arg : argList)
         {
            sep = arg.indexOf('=');
            
            // An item without "=", or one starting with it, becomes a key mapped to null, so
            // "debug" maps debug to null and "=x" maps "=x" to null, while "x=" maps x to the
            // empty string.
            if (sep > 0)
            {
               params.put(arg.substring(0, sep),
                          arg.substring(sep + 1, arg.length()));
            }
            else
            {
               params.put(arg, null);
            }
         }
      }
      
      return params;
   }
   
   /**
    * Returns an {@link InitializerInvocation} that, once invoked, calls the
    * {@link Initializer#init(Map)} method of a new instance of the named initializer class.
    */
   private static InitializerInvocation getInitializer(String initializerBaseName, Object[] args)
   throws NoSuchMethodException, ClassNotFoundException, IllegalAccessException, InstantiationException
   {
      // For example, base name "MelnenixErrorAppender" loads
      // "com.melnenix.util.aconsole.startup.initializers.MelnenixErrorAppenderInitializer".
      Class<?> initializerClass = Class.forName(initializerPackage + "." + initializerBaseName + "Initializer");
      
      // Only the interfaces the class itself declares are checked. init(Map) must be declared on
      // the class itself, since getDeclaredMethod does not search superclasses, and newInstance
      // needs an accessible no-argument constructor.
      if(isInitializer(initializerClass))
      {
    	  return new InitializerInvocation((Initializer)initializerClass.newInstance(),
            initializerClass.getDeclaredMethod("init", initParamClass),
            args
            );
      }
      // A loaded class that fails the interface check is reported as a ClassNotFoundException,
      // which init logs like a missing class.
      throw new ClassNotFoundException(initializerClass.getName() + " does not implement the "+Initializer.class.getSimpleName()+" interface.");
   }
   
   private static boolean isInitializer(Class<?> clazz)
   {
      Class<?>[] interfaces = clazz.getInterfaces();
      boolean isInitializer = false;
      for (Class<?> intf : interfaces)
      {
         isInitializer = intf.equals(Initializer.class);
         
         if (isInitializer)
         {
            return isInitializer;
         }
      }
      return isInitializer;
   }
   
   private static Iterator<String> getStartupOrdering(final StartupConfiguration config)
   {
            // With no StartupOrdering value, initializers run in the key-set order of the
            // configuration map.
            if (   config.getConfig().get(STARTUP_ORDERING_CONFIG)   != null)
            {
      	      return new Iterator<String>()
      	      	     	{
                  		int        index     = 0;
      	      	        // Items are split on commas without trimming, so "A, B" yields "A" and "
      	      	        // B".
      	      	        String[]   configOrdering  =   config
                                                          .getConfig()
                                                            .get(STARTUP_ORDERING_CONFIG).split(",");

      	      	        public boolean hasNext()
      	      	        {
      	      	           return index < configOrdering.length;
      	      	        }

      	      	        public String next()
      	      	        {
      	      	           return configOrdering[index++];
      	      	        }

      	      	        public void remove()
      	      	        {
      	      	           // no-op;
      	      	        }
      	      	     };
            }
            return config.getConfig().keySet().iterator();
   }
   /**
    * Set up a method to be invoked later, rather than calling the method directly and returning
    * a result.
    */
   private static class InitializerInvocation
   {
      Initializer initObject;
      
      Method initMethod;
      
      Object[] args;
      
      InitializerInvocation(Initializer initObject, Method initMethod, Object[] args)
      {
         this.initObject = initObject;
         this.initMethod = initMethod;
         this.args = args;
      }
      
      public void invoke()
      throws InvocationTargetException, IllegalAccessException
      {
         // The argument array holds the parsed argument map as init's single parameter.
         initMethod.invoke(initObject, args);
      }
   }
}
