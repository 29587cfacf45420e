/*
 * Carries one error-hash notice that the error appender sends to other servers: either a newly
 * seen hash or a request to delete the stored set of hashes. Both public constructors chain to the
 * private one, which stamps this server's identifier from the admin config.
 */
package com.melnenix.util.systemLog;

import com.melnenix.util.aconsole.AdminConfig;

/**
 * Information object holding information about a log error that has occurred.  
 *
 */
public class ErrorHashMessage {

   private static final String eventType = "ErrorHashMessage";
   private String sendingServerId;
   private String hash = null;
   
   private boolean deleteHashFile = false;
   
   private ErrorHashMessage() {
      sendingServerId = AdminConfig.getInstance().getUniqueIdentifier();
   }
   
   public ErrorHashMessage(String theHash) {
      this();
      hash = theHash;
   }
   
   /**
    * A message built here has a null hash, while one built from a hash has the delete flag false.
    */
   public ErrorHashMessage(boolean delete) {
      this();
      deleteHashFile = delete;
   }
   
   public String getHash() {
      return hash;
   }
   
   public String getSendingServerId() {
      return sendingServerId;
   }
   
   public boolean deleteHashFile() {
      return deleteHashFile;
   }
   
   @Override
   public String toString() {
      return "Type: " + eventType + " / Src: " + sendingServerId + " / Hash: " + hash + " / Delete Hash: " + deleteHashFile;
   }
   
   
}
