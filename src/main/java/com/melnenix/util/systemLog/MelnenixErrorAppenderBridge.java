package com.melnenix.util.systemLog;

import java.io.Serializable;

/**
 * Class allowing classes via Melnenix remote proxies access to public methods 
 * of MelnenixErrorAppender microcosm.  
 *
 */
public class MelnenixErrorAppenderBridge implements Serializable {

   private static final long serialVersionUID = 5754713684630269412L;
   
   /**
    * Deletes the on-disk trigger hash file.  If allServers is true, then
    * any connected servers will also have their hashFile removed.
    * @param allServers true if this deletion should be extended to all
    * connected servers.
    */
   public static void deleteErrorHashFile(boolean allServers) {
      // This creates and registers the default appender if none exists yet, reading its whole
      // configuration.
      MelnenixErrorAppender.getInstance().deleteHashFile(allServers);
   }
   
}
