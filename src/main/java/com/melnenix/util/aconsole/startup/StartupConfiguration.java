package com.melnenix.util.aconsole.startup;

import com.melnenix.util.aconsole.AdminConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class StartupConfiguration
{
   /**
    * The configured name of the startup configuration resource file.
    */
   private static final String DEFAULT_STARTUP_CONFIG_FILE = "aconsole.default.startup.config.file";
   
   /**
    * Map of startup configuration parameters.
    */
   private Map<String, String> config = null;
   
   public StartupConfiguration()
   {
      // The resource name comes from AdminConfig, defaulting to "AdminStartupConfig.properties",
      // and is resolved through the thread's context class loader.
      String startupConfigFile = AdminConfig.getInstance().getStringParameter(DEFAULT_STARTUP_CONFIG_FILE, "AdminStartupConfig.properties");
      
      this.config = loadProperties(startupConfigFile);
      
      // loadProperties returns null only after an IOException, a missing resource included, and
      // startup cannot go on without a configuration.
      if (this.config == null)
      {
         throw new RuntimeException("No startup configuration for Melnenix Admin Console.  System will now exit.", null);
      }
   }
   
   /**
    * The map is kept as given, not copied.
    */
   public StartupConfiguration(Map<String, String> config)
   {
      this.config = config;
   }
   
   public Map<String, String> getConfig()
   {
      return config;
   }
   
   public void setConfig(Map<String, String> config)
   {
      this.config = config;
   }
   
   /**
    * Loads the property file (Java property file or Java XML property file) with 
    * the resource name passed as parameter.
    */
   private Map<String, String> loadProperties(String fileName)
   {
      InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
      Properties props = new Properties();
      
      try
      {
         if (input == null)
         {
            throw new FileNotFoundException(fileName);
         }
         // A name ending in ".xml" selects the XML properties format; any other name is read as
         // plain key=value lines.
         if (fileName.endsWith(".xml"))
         {
            props.loadFromXML(input);
         }
         else
         {
            props.load(input);
         }
      }
      catch (IOException ioe)
      {
         error("Unable to load properties from " + fileName, ioe);
         // null tells the constructor that loading failed.
         return null;
      }
      finally
      {
         if (input != null)
         {
            try
            {
               input.close();
            }
            catch (IOException e)
            {
               error("Error closing input stream", e);
            }
         }
      }
      
      // Copies into a String map of initializer base name to argument string, plus the optional
      // StartupOrdering entry.
      Iterator<Object> startupClasses = props.keySet().iterator();
      Map<String, String> config = new HashMap<String, String>();
      String startupClass, value;
      
      while (startupClasses.hasNext())
      {
         startupClass = (String)startupClasses.next();
         value = props.getProperty(startupClass);
         config.put(startupClass, value);
      }
      
      return config;
   }
   
   private void error(String msg, Throwable t)
   {
      Logger.getLogger(StartupConfiguration.class).error(msg, t);
   }
}
