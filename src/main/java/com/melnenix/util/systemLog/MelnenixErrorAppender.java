package com.melnenix.util.systemLog;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.etc.MemorySensitiveSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.net.SMTPAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;
import org.apache.log4j.spi.TriggeringEventEvaluator;

/**
 * Monitors logging events.  If an new error is detected, that error (and all other error fitting this description) 
 * is emailed to a user-configured address.  
 *
 */
public class MelnenixErrorAppender extends SMTPAppender {
   //NOTE:  This methods of this class should not log anything at error level or above or else we run the risk of a runaway process!
   
   /* Overview:  Supplies a triggering evaluator to a SMTPAppender that only fires on new errors.  Pushes the log records in each error 
    * event to a file and then, periodically, sends that error message log to the development support address.
    * 
    * Trigger Records:  Throwables are uses to differentiate between different error conditions triggered by errors that throw an exception.
    *                   Otherwise we use something specific to the event record itself.  We can then uniquely identify the problem location.
    *  
    */

   //------------------------------------------------------------------------------------------------------------------------------------------>
   //--- Our MelnenixErrorAppenderLayout Implementation ---->
   
   /**
    * Formats an error record with additional technical information for easier debugging.
    */
   private static class MelnenixErrorAppenderLayout extends PatternLayout {
      /**
       * Each field starts with its plain-text value. The constructor swaps in the HTML value only
       * when useHTML is true.
       */
      boolean useHTML = false;
      /**
       * The initializers run after super() and before the constructor body, so the HTML choice
       * below overwrites these defaults.
       */
      String lineSeparator = newline;
      String contentType = "text/plain";
      String tab = "\t";
      String conversionPattern = "<%d{MMM d, yyyy hh:mm:ss a z}> <%p> <%c> %m";
      
      public MelnenixErrorAppenderLayout(boolean html) {
         super();
         useHTML = html;
         //update variable accordingly
         lineSeparator = useHTML ? htmlnewline : lineSeparator;
         contentType = useHTML ? "text/html" : contentType;
         tab = useHTML ? "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" : tab;
         conversionPattern = useHTML ? "&lt;%d{MMM d, yyyy hh:mm:ss a z}&gt; &lt;%p&gt; &lt;%c&gt; %m" : conversionPattern;
         // The pattern is set only after the HTML choice. In HTML mode the literal angle brackets
         // are escaped so a mail reader shows them as text rather than treating them as tags.
         setConversionPattern(conversionPattern);
      }
      
      /**
       * The parent appender reads this to set the mail body type, so it must match the pattern
       * chosen in the constructor.
       */
      public String getContentType() {
         return contentType;
      }
      
      public String format(LoggingEvent event) {
         //print basic event info
         String baseString = super.format(event);
         
         //record basic event info and go from there.
         StringBuilder result = useHTML ? convertToHTML(baseString) : new StringBuilder(baseString);
         // This separator ends the base line, so every stack trace line below starts on a line of
         // its own.
         result.append(lineSeparator);
         
         
         // This is null when the event carries no throwable. Otherwise it holds one element per
         // printed trace line.
         String [] error = event.getThrowableStrRep();
         
         //record the throwable.
         if(error != null) {
            for(int i = 0; i < error.length; i++) {
               // In HTML mode each trace line is converted, so its leading tabs become
               // non-breaking spaces and keep their indentation.
               result.append(useHTML ? convertToHTML(error[i]) : error[i]).append(lineSeparator);
            }
         }
        
         
         return result.toString();
      }
      
      /**
       * Returning false tells log4j that this layout prints the throwable itself, so the trace is
       * not written a second time.
       */
      public boolean ignoresThrowable() {
         return false;
      }
      
      /**
       * Converts a string to HTML format.  This is done by translating \t to 5 non-breaking spaces, \n to lineSeparator, and \r\n to lineSeparator. 
       * (Java's log system is not consistent about the use of one or both characters.  Provides for a consistent experience).  All other characters,
       * including a lone \r, are so far unchanged. 
       */
      private StringBuilder convertToHTML(String input) {
         // The input length is only the starting capacity. The builder grows when tabs expand to
         // several characters each.
         StringBuilder result = new StringBuilder(input.length());
         for(int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch(c) {
            case '\t':
               result.append(tab);
               break;
            case '\r':
               //if this is the first char in \r\n, do nothing.  \n
               //will translate to line separator later.
               if(i + 1 >= input.length() || input.charAt(i+1) != '\n') {
                  // Example: "a\r\nb" gives "a" + lineSeparator + "b", while a lone "a\rb" keeps
                  // its \r.
                  result.append(c);
               }
               break;
            case '\n':
               result.append(lineSeparator);
               break;
            default:
               //do nothing
               result.append(c);
               break;
            }   
         }
         return result;
      }
   }//end of MelnenixErrorAppenderLayout class
   
   //------------------------------------------------------------------------------------------------------------------------------------------>
   //--- Methods of MelnenixErrorAppender ---->
   
   /**
    * The triggering evaluator provided to the parent class.
    */
   private static final ErrorDetector detector = new ErrorDetector();
   
   /**
    * The default sender, or the first error sender to be created/initialized.  Needed for static references.
    */
   private static MelnenixErrorAppender defaultSender = null;
   
   /**
    * A collection of all instantiated senders.
    */
   private static Collection<MelnenixErrorAppender> errorAppenders = new Vector<MelnenixErrorAppender>();
   
   /**
    * Name under which the set of seen error hashes is stored.
    */
   private static final String hashFileName = "errorHashes";
   
   /**
    * Configurable list of trusted logger names.  Errors from these loggers are not subject to the 
    * duplicate filter and will always be sent to the support address.
    */
   private static HashSet<String> trustedLoggerNames = null;
   
   /**
    * The newline marker
    */
   private static String newline = System.getProperty("line.separator");
   
   /**
    * The newline marker for HTML
    */
   private static String htmlnewline = "<BR>";
   
   /**
    * True if the sender should send out error messages formatted in HTML.  False, otherwise.
    */
   private boolean htmlEnabled = false;
   
   /**
    * A log of all error records saved in between
    * full email events.
    */
   private static File errorLog = null;
   
   /**
    *  Signifies that this is the end of an error record.
    */
   public static final String END_OF_RECORD = "<EOR>";
   
   //value for fields that are known to be set incorrectly
   private static final String DISABLED = "FIXME";
   //must-know attributes
   private static MessageSender msgSender = null;

   
   //======>  External Parameters <======//
   //these are to be set by the container and made static if necessary.
   
   /**
    * If true, we will send the document via SMTP to the support address in addition to saving to a file.
    */
   private static boolean remoteErrorReportingEnabled;
   
   //Default SMTP from address, used in email email correspondence
   private static final String DEFAULT_FROM_ADDRESS_VALUE = "noreply@mailer.example";
   static final String DEFAULT_FROM_ADDRESS = "melnenix.error.appender.default.from.address";
   
   //Error Subject line.
   private static final String DEFAULT_SUBJECT_VALUE = "An error has been detected in Sourcing Portfolio.";
   static final String DEFAULT_ERROR_SUBJECT = "melnenix.error.appender.default.subject";
   
   
   private static final String MODIFY_SUBJECT_DEFAULT = Boolean.toString(true);
   static final String MODIFY_SUBJECT = "melnenix.error.appender.modify.subject";
   
   //Boolean value indicating whether or not the emails should be sent
   private static final String REMOTE_ERROR_REPORTING_ENABLED_DEFAULT = Boolean.toString(false);
   static final String REMOTE_ERROR_REPORTING_ENABLED = "melnenix.error.appender.remote.reporting.enabled";
   
   //the number of records to hold at one time before an email is sent
   private static final String REMOTE_ERROR_REPORTING_CONTEXT_DEFAULT = "10";
   static final String REMOTE_ERROR_REPORTING_CONTEXT = "melnenix.error.appender.context";

   //support email address
   private static final String SUPPORT_EMAIL_DEFAULT = DISABLED;
   static final String SUPPORT_EMAIL = "melnenix.error.appender.support.address";
   
   //if true, mail will be sent as HTML, not text.
   private static final String SEND_AS_HTML_DEFAULT = "true";
   static final String SEND_AS_HTML = "melnenix.error.appender.send.html";
   
   //location of the error log
   private static final String ERROR_LOG_LOCATION_DEFAULT = "errorLog.dat";
   static final String ERROR_LOG_LOCATION = "melnenix.error.appender.error.log";
   
   /**
    * Default list of logger names (packages) that are always sent.
    */
   private static final String DEFAULT_ALWAYSSEND_LIST = "com.melnenix.utility.performance.debug.PerformanceHelper";
   
   /**
    * List of logger names (packages) that are always sent.
    */
   static final String TRUSTED_LOGGER_LIST = "error.sender.always.send.list";
   
   /**
    * List of packages that are considered source (by default).
    */
   static final String DEFAULT_CLASS_PACKAGES = "melnenix.error.appender.our.class.prefixes";
   
   /**
    * List of packages that are considered source (by default).  
    * A stack frame with classname that includes any of these 
    * strings will be considered "source".
    */
   static final String[] OUR_PACKAGES =  AdminConfig.getInstance().getStringListParameter(
      DEFAULT_CLASS_PACKAGES, new String[] { "melnenix", "avinamart", "jsp_servlet" });
   
   /**
    * If true, frames will be filtered and only source frames 
    * will be considered in the error hashing algorithm.  The
    * idea here is that we don't want to duplicate hashes just
    * because of library changes.
    */
   static final String DO_STACK_FILTER = "melnenix.error.appender.do.stack.filter";
   
   /**
    * If true, frames will be filtered and only source frames 
    * will be considered in the error hashing algorithm.
    */
   static final boolean ENABLE_STACK_FILTER = AdminConfig.getInstance().getBooleanParameter(DO_STACK_FILTER, true);

   /**
    * The default logger
    */
   private final static Logger log =
      Logger.getLogger(MelnenixErrorAppender.class);
   
   //------------------------------------------------------------------------------------------------------------------------------------------>
   //--- Methods of MelnenixErrorAppender ---->
   
   /**
    * Initializes the error appender instance.  Only use this
    * constructor if you want more than one MelnenixErrorAppender instance 
    * to exist.
    */
   public MelnenixErrorAppender() {
      // This path always passes the shared detector, so the check in the private constructor stays
      // silent.
      this(detector);
   }
   
   private MelnenixErrorAppender(TriggeringEventEvaluator triggeringEvaluator) {
      // The parent always receives the shared static detector, whatever was passed. All instances
      // therefore share one set of seen hashes.
      super(detector);
      
      //serialize initialization of the shared static state.
      synchronized(MelnenixErrorAppender.class) {
         //check preconditions (that the evaluator is a detector)
         if(!detector.equals(triggeringEvaluator)) {
            // This is logged at warn, not error, so the message cannot feed back into this
            // appender as a triggering event.
            log.warn("Supplying external TriggeringEventEvaluators to ErrorSender is not supported.  Defaulting to " + ErrorDetector.class + ".");
         }
         
         //Obtain the singleton admin config instance.  
         AdminConfig config = AdminConfig.getInstance();
         
         //======>  External Parameters <======//
         //these are to be set by the container and made static if necessary.
         
         String smtpHost = config.getStringParameter("smtp.host", DISABLED);
         
         //If the SMTP host has not been set, then this feature should be disabled.
         remoteErrorReportingEnabled = config.getBooleanParameter(REMOTE_ERROR_REPORTING_ENABLED, Boolean.parseBoolean(REMOTE_ERROR_REPORTING_ENABLED_DEFAULT)) && !DISABLED.equals(smtpHost);
         
         // This is the number of context records kept with each error. It becomes the buffer size
         // further down.
         int context = config.getIntParameter(REMOTE_ERROR_REPORTING_CONTEXT, Integer.parseInt(REMOTE_ERROR_REPORTING_CONTEXT_DEFAULT));
         String fromAddress = config.getStringParameter(DEFAULT_FROM_ADDRESS, DEFAULT_FROM_ADDRESS_VALUE);
         
         boolean modifySubject = config.getBooleanParameter(MODIFY_SUBJECT, Boolean.parseBoolean(MODIFY_SUBJECT_DEFAULT));
         String errorLogLocation = config.getStringParameter(ERROR_LOG_LOCATION, ERROR_LOG_LOCATION_DEFAULT);
         String subject = config.getStringParameter(DEFAULT_ERROR_SUBJECT, DEFAULT_SUBJECT_VALUE);
         
         //Add identifying information to error subjects
         String softwareVersion = config.getVersion();
         String serverId = config.getUniqueIdentifier();
         // With modifySubject true, the subject becomes: configured subject, " / ", version, " (",
         // server id, ") ", " at ", host, " (", IP, ")".
         subject = modifySubject ? (subject + " / " + softwareVersion + " (" + serverId + ") " + " at " +
               AdminConfig.getHostname() + " (" + AdminConfig.getIpAddress() + ")") : subject;
         
         // The default marks the address as unset, and that turns remote sending off just below.
         // The reporting flag is static, so the most recently built instance decides it for all
         // instances.
         String toAddress = config.getStringParameter(SUPPORT_EMAIL, SUPPORT_EMAIL_DEFAULT);
                  
         //If the support email is disabled, do not enable remote send - even if the configuration 
         //explicitly says that remote send should be enabled.
         remoteErrorReportingEnabled = !DISABLED.equals(toAddress) && remoteErrorReportingEnabled;
         
         // This sets the instance flag and the local in one step. The local chooses the mail
         // layout.
         boolean useHTML = htmlEnabled = config.getBooleanParameter(SEND_AS_HTML, Boolean.parseBoolean(SEND_AS_HTML_DEFAULT));
      
         //setup parent class
         setFrom(fromAddress);  //Set outgoing from address
         setSMTPHost(smtpHost);   //Set outgoing smtp
         setSubject(subject); //Email subject
         setTo(toAddress);    //support address
         setLayout(new MelnenixErrorAppenderLayout(useHTML));   //our custom layout.
         //other parent setup happens after the following fields are initialized
         
         errorLog = new File(errorLogLocation);   //the error log location

         // Example: a context of 10 gives a buffer of 11, the triggering error plus 10 earlier
         // records.
         setBufferSize(1 + context); //the number of error records (+1 for error header)
                  
         //There is no pattern for update - we never alter the trusted logger name list after
         //it has been initialized the first time.
         if(trustedLoggerNames == null) {
            trustedLoggerNames = new HashSet<String>();
            // The default list is a single comma-split entry. Matching against it is by exact
            // logger name.
            String[] trustedNames = AdminConfig.getInstance().getStringListParameter(TRUSTED_LOGGER_LIST, DEFAULT_ALWAYSSEND_LIST.split(","));
            for(int i = 0; i < trustedNames.length; i++) {
               trustedLoggerNames.add(trustedNames[i]);
            }
         }
         
         //set as default instance
         defaultSender = defaultSender != null ? defaultSender : this;
         // This avoids registering the same instance twice.
         if(!errorAppenders.contains(this)) {
            errorAppenders.add(this);
         }
      }
      
      //run parent to refresh fields.
      activateOptions();
   }
   
   
   /**
    * Returns the singleton instance of this class.  The singleton instance is the 
    * first instance created.
    * @return an instance of this class
    */
   public static MelnenixErrorAppender getInstance() {
      // If no instance exists yet, one is built here, and its constructor makes it the default.
      return defaultSender != null ? defaultSender : new MelnenixErrorAppender();
   }
   
   /**
    * Returns all configured error appenders.
    * @return the collection of error sender objects
    */
   public static Collection<MelnenixErrorAppender> getAllErrorAppenders() {
      // This returns the live shared Vector, not a copy.
      return errorAppenders;
   }
   
   /**
    * Cleanup to indicate that there are no streams that are going to be receiving our error records.
    */
   public void finalize() {
      // This takes the instance out of the shared collection before the parent finalizer runs.
      errorAppenders.remove(this);
      super.finalize();
   }
   
   /**
    * Dispatches messages to the correct evaluators.  
    */
   public void append(LoggingEvent event) {
      // An SMTP-aware event may override subject, to and from for this one event. Save, override,
      // append and restore all happen under the instance lock, so no other event is mailed with
      // the overridden values.
      if( event instanceof SmtpAwareEvent ) {
         //save old config
         synchronized (this) {
            // The current values are saved first, so restoring returns to exactly what was in
            // place before this event.
            saveAppenderSMTPConfiguration();
            updateAppenderSMTPConfiguration( ( SmtpAwareEvent )event );
            // If this event triggers, the buffer is mailed while the overridden addresses are
            // still in effect.
            appendHelper(event);
            restoreAppenderSMTPConfiguration();
         }
      }
      else {
         //run parent
         appendHelper(event);   
      }
   }
   
   private void appendHelper(LoggingEvent event) {
      // This is the parent's readiness check. When it fails the event is dropped and never
      // buffered.
      if(checkEntryConditions()) {
         // Capture the thread name and NDC of the current thread in the event.
         event.getThreadName();
         event.getNDC();
         if(super.getLocationInfo()) {
            event.getLocationInformation();
         }
         // The detector records the event's hash as a side effect. Evaluating the same event twice
         // would make the second call see a duplicate.
         if(evaluator.isTriggeringEvent(event)) {
            //buffer is made up of one stream.  Synchronize on it to prevent 
            //buffering of triggering events that will never be sent
            //because of a concurrent sendBuffer call.
            synchronized(cb) {         
               // The triggering event goes into the buffer before sending, so it is part of the
               // mail.
               cb.add(event);
               sendBuffer();
            }
         } else {
            // Events that do not trigger, including those below the threshold, only wait as
            // context. Once the buffer is full the oldest entries drop out.
            cb.add(event);
         }
      }
   }
   
   
   /**
    * The state of the outgoing SMTP configuration prior to a change.
    */
   private String[] savedAppenderState;
   
   /**
    * Save the configuration prior to modification.
    */
   private void saveAppenderSMTPConfiguration() {
      // The order is subject, to, from, and restore reads back by the same indexes.
      savedAppenderState = new String[] { getSubject(), getTo(), getFrom() };
   }
   
   /**
    * Restore the SMTP configuration of the appender to its last state.
    */
   private void restoreAppenderSMTPConfiguration() {
      //if there is no state, do nothing
      //or if it's not a state we recognize.
      if(savedAppenderState == null || savedAppenderState.length != 3) {
         // A null or wrongly sized state means there is nothing to restore. In that case
         // activateOptions is not rerun either.
         return;
      }
      
      setSubject(savedAppenderState[0]);
      setTo(savedAppenderState[1]);
      setFrom(savedAppenderState[2]);
      
      // Clearing this makes a second restore a no-op and lets the next update save fresh state.
      savedAppenderState = null;
      
      //need to rerun this method after setting the config.
      activateOptions();
   }
   
   
   /**
    * Updates the appender's SMTP configuration with parameters inserted as "fields" into the event.  Uses the interface
    * to retrieve the data out of the event.
    * 
    * @param event A log event that is SMTP aware
    */
   private void updateAppenderSMTPConfiguration( SmtpAwareEvent event ) {
      //make sure that the previous state is saved first
      if(savedAppenderState == null) {
         // Saving only when no state is held keeps the values from before any override.
         saveAppenderSMTPConfiguration();
      }
      
      boolean madeChange = false;
      //get all config parameters out of the event.
      String newSubject = ( String )event.getField( SmtpAwareEvent.SUBJECT );
      // A missing field (null) keeps the current value. A field equal to the current value does
      // not count as a change.
      String newTo = ( String )event.getField( SmtpAwareEvent.EMAIL_TO_ADDRESS );
      String newFrom = ( String )event.getField( SmtpAwareEvent.EMAIL_FROM_ADDRESS );
      
      //assign any new config settings
      if(newSubject != null && !getSubject().equals( newSubject )) {
         setSubject( newSubject );
         madeChange = true;
      }

      if(newTo != null && !getTo().equals( newTo )) {
         setTo( newTo );
         madeChange = true;
      }
      
      if(newFrom != null && !getFrom().equals( newFrom )) {
         setFrom( newFrom );
         madeChange = true;
      }
      
      //if the from, to, or subject was modified, we need to activate the 
      //options so that the change takes effect.
      if(madeChange) {
         // The parent builds its outgoing message from these settings in activateOptions, so the
         // setters alone do not affect the next send.
         activateOptions();
      } else {
         //if this was restored before the change was made, there is a small chance
         //that a race condition could occur where an email is sent with two
         //sets of SMTP configuration parameters.  This avoids that.
         savedAppenderState = null;
      }
   }
   
   
   /**
    * True if this is an HTML formatted Appender; false otherwise.
    */
   public boolean isHTMLFormatted() {
      return htmlEnabled;
   }
   
   /**
    * Writes the buffered log records to the error log file and, if remote reporting
    * is enabled, sends them by email.
    */
   protected void sendBuffer() {
      //We need to write the buffer to the errorlog file location.
      //(We are keeping a record of ALL error events until they can be sent.)
      
      //synchronize using the log records buffer object.
      //We need to do this because it may take a while to
      //write all this to the file and we need to avoid
      //possible concurrent access if the buffer gets 
      //sent prematurely (some seriously bad error - we
      //want clearly formed error messages in that case.)
      //See the buffer size parameter.
      //
      //Note on lock order:  the errorLog lock ALWAYS comes after cb.
      synchronized(cb) {
       synchronized(errorLog) {
         // The lock order is cb first, then errorLog, the same order appendHelper uses by locking
         // cb before calling this method.
         BufferedWriter output = null;
         FileWriter file = null;
         
         try {
            int length = cb.length();
            // With an empty buffer nothing is written, not even the heading.
            if(length > 0) {
               //use HTML layout so that we use the custom version of this.
               //the email related content will be changed later.
               MelnenixErrorAppenderLayout layout = new MelnenixErrorAppenderLayout(true);
               
               // Append mode keeps earlier records. The file grows with each send.
               file = new FileWriter(errorLog, true);
               output = new BufferedWriter(file);
               
               //add a heading to the output text
               String firstLine = "Error log from " + new Date(System.currentTimeMillis()).toString() + "<BR><BR>";
               // The heading is followed by every buffered record, and the END_OF_RECORD marker
               // closes the block.
               output.write(firstLine);
                    
               //go through every record and format it according to the layout
               for(int i = 0; i < length; i++) {
                  //if remote error reporting is enabled the log records must not be cleared
                  LoggingEvent event = remoteErrorReportingEnabled ? cb.get(i) : cb.get();
                  //don't simply read the message.  We need to know the content type so
                  //we can process this body text for content type.
                  output.write(layout.format(event));
               }
               
               //write record ending notice
               output.write(END_OF_RECORD);
            }
         } catch (IOException ioe) {
            //runaway process - use DEBUG
            //as little of the cb buffer is cleared as possible in case we need to try again later.
            log.debug("Unable to write " + errorLog.getName(), ioe);
         } finally {
            // The buffered writer is flushed before closing so its pending text reaches the file.
            if (output != null) {
               try {
                  output.flush();
                  output.close();
               } catch (IOException ioe) {
                  //runaway process -use debug
                  log.debug("Error flushing/closing output", ioe);
               }
            }
            if(file != null) {
               try {
                  file.close();
               } catch (IOException ioe) {
                  //runaway process - use debug
                  log.debug("Error flushing/closing output", ioe);
               }
            }  
            
            //send remote based on setting, if there is anything left to send.
            if(remoteErrorReportingEnabled && cb.length() > 0) {
               //this will make sure it goes to the address in the header.
               super.sendBuffer();
            }
         }
        }
      }
   }
   

   /**
    * Adds an error hash to the list of already seen hashes.
    * 
    * @param theHash the error hash to be added.  The string value is the hex
    * BigInteger value.
    */
   protected void addHash(String theHash) {
     // This marks the hash as seen on this server only. Nothing is broadcast.
     detector.addHash(theHash);
   }
   
   /**
    * Deletes the set of error hashes.
    * @param allServers If true, this deletion request will be routed to all
    * connected servers.  If false, it will do a local delete only.
    */
   protected void deleteHashFile(boolean allServers) {
      // The local set is cleared first, and then the delete request goes out.
      detector.deleteHashFile();
      
      // The broadcast carries no hash, only the delete flag. It goes nowhere when no MessageSender
      // is set.
      if(allServers)
         sendMessage(new ErrorHashMessage(true));
   }

   
   
   //------------------------------------------------------------------------------------------------------------------------------------------>
   //--- Our ErrorDetector Implementation ---->

   /**
    * The TriggeringEventEvaluator to be given to the super class.  We allow this to control content and register ERROR's only when they happen.
    */
   private static class ErrorDetector implements TriggeringEventEvaluator {

      /**
       * Should we use weak references when storing error hashes
       */
      private static final String USE_WEAK_REF_DEFAULT = Boolean.toString(false);
      static final String WEAK_REF = "melnenix.error.appender.use.weak.ref";
      /**
       * This is read once, when the class initializes.
       */
      static final boolean useWeakRef = AdminConfig.getInstance().getBooleanParameter(WEAK_REF, Boolean.parseBoolean(USE_WEAK_REF_DEFAULT));
      
      
      
      /**
       * Stores the known digestAlgorithm name so we don't keep looking
       * it up all the time.
       */
      private static final String DEFAULT_HASH_ALGORITHM = "MD5";
      static final String HASH_ALGORITHM = "melnenix.error.appender.hash.algorithm";
      /**
       * The name is read once. A new digest object is created for each hash.
       */
      static final String hashAlgorithmName = AdminConfig.getInstance().getStringParameter(HASH_ALGORITHM, DEFAULT_HASH_ALGORITHM);

      
      /**
       * At which Level do I sent an error event?
       */
      private static final String DEFAULT_TRIGGERING_THRESH = "ERROR";
      static final String TRIGGERING_THRESH = "melnenix.error.appender.threshold";
      /**
       * The value is upper-cased so "error" works. log4j turns an unrecognized name into DEBUG,
       * and then almost every event is checked.
       */
      static final Level triggeringThreshold = Level.toLevel(AdminConfig.getInstance().getStringParameter(TRIGGERING_THRESH, DEFAULT_TRIGGERING_THRESH).toUpperCase());
   
      
      
      /**
       * Creates a record based on the event stack trace, if there is none.
       * <br/><br/>
       * <b>Setting this bit to false will prevent identification of unique errors
       * that fail to specify an exception.</b>
       * <br/><br/>
       * NOTE:  This flag will always prevent the creation of duplicate log file 
       * entries for events from duplicate loggers.
       */
      private static final String DEFAULT_GET_MISSING_STACKS = Boolean.toString(true);
      static final String GET_MISSING_STACKS = "melnenix.error.appender.get.missing.stacks";
      /**
       * When true, an event without a throwable gets a new Throwable made during hashing. Its
       * frames are the logging call path, so the same call site gives the same hash.
       */
      static final boolean getMissingStackTraces = AdminConfig.getInstance().getBooleanParameter(GET_MISSING_STACKS, Boolean.parseBoolean(DEFAULT_GET_MISSING_STACKS));
      
      //this flag is always true.
      private final boolean persistentHashFile = true;
            
      //not synchronized because we only worry about this being atomic from the 
      //same connection if we have two connections saying the same.  All others ok.
      private boolean isBroadcasting = false;
      
    
      /**
       * Keeps tracks of errors generated during this server's lifetime.
       */
      MemorySensitiveSet<String> hashSet = new MemorySensitiveSet<String>(useWeakRef, true, hashFileName, persistentHashFile);
      
      /**
       * A string format is used for consistent hash value saving and retrieval.
       */
      public boolean isTriggeringEvent(LoggingEvent event) {
         // Only events at or above the threshold can fire. Trusted loggers match by exact name,
         // fire every time and are never hashed.
         if(event.getLevel().isGreaterOrEqual(triggeringThreshold)) {
            //Telling events are telling for a reason.  They usually stem from 
            //a special error that is trying to get our attention for a specific reason.  To that end, 
            //bypass hash filtering.
            if(trustedLoggerNames.contains(event.getLoggerName())) {
               //fire now
               return true;
            }
            
            //get hash and check it.
            String theHash = calculateHash(event);
        
            // Checking and adding under one lock means that when two threads see the same new
            // hash, only one treats it as new.
            boolean seenBefore = false;
            
            synchronized (hashSet) {
               //may be synchronized to prevent multiple hash additions/save operations.
               if(!(seenBefore = hashSet.contains(theHash))) {
                  // addHash locks hashSet again, which is allowed because Java monitors are
                  // reentrant.
                  addHash(theHash);
               }
            }
            
            //If we haven't seen it before, broadcast it to other servers.
            if(!seenBefore) {
               // The broadcast happens outside the hashSet lock, so a slow sender does not block
               // hash checks.
               broadcastHash(theHash);
               return true;
            }
            
            //don't fire because we've seen it before.
            return false;
         }
         //don't fire because the triggering threshold is bad
         return false;
      }
      
      public void addHash(String theHash) {
         synchronized(hashSet) {
            hashSet.add(theHash);
         }
      }
      
      public void deleteHashFile() {
         synchronized(hashSet) {
            hashSet.clear();
         }
      }
      
      /**
       * Sends a broadcast message to indicate that this error 
       * hash has been seen.
       * @param theHash The hash to broadcast
       */
      private synchronized void broadcastHash(String theHash) {
         // If a failed broadcast logs at error on this thread, it comes back here through the
         // reentrant lock, finds the flag set and stops, which prevents endless recursion.
         if(!isBroadcasting) {
            isBroadcasting = true;
            
            try {
               //Don't call sendBuffer in here or you will put the repository into a recursion loop.
               sendMessage(new ErrorHashMessage(theHash));
            } catch (Throwable t) {
               //log at error since we really do need to get to this instance immediately.
               log.error("Error when broadcasting hash.", t);
            } finally {
               // The flag is reset even after a failure so later hashes can still be broadcast.
               isBroadcasting = false;
            }
         }
      }
      
      
      /**
       * Calculates the hash for the event.
       * @param event  The event for which the hash is to be calculated
       * @return Returns a hex hash value, if it could be calculated.
       */
      private String calculateHash(LoggingEvent event) {
              
         //calculate the hash using the throwable information
         //so that we can be reasonably sure that it is an error
         //that we haven't seen before.
         
         //try to see if there's a throwable
         ThrowableInformation tInfo = event.getThrowableInformation();
         
         //use either the log explicitly logged throwable or a new
         //throwable, whichever we have.
         Throwable t = tInfo != null ? tInfo.getThrowable() : (getMissingStackTraces ? new Throwable() : null);
         
         //a throwable made here starts in this appender and log4j: keep only the frames below the
         //logger's own class (as log4j finds the caller), so the hash starts at the call site.
         if(tInfo == null && t != null) {
            StackTraceElement[] frames = t.getStackTrace();
            int i = frames.length;
            while(i > 0 && !frames[i - 1].getClassName().equals(event.fqnOfCategoryClass)) {
               i--;
            }
            t.setStackTrace(Arrays.copyOfRange(frames, i, frames.length));
         }
         
         //Get the message object, if there is one.
         Object message = event.getMessage();
         
         // The order of preference is throwable, then message text, then the event itself. The
         // digest is read as a positive number, and hex drops leading zeros: bytes {0x00, 0x1f}
         // give "1f".
         return (new BigInteger(1, (t != null ? calculateThrowableHash(t) : (message != null ? calculateObjectHash(message) : calculateObjectHash(event))))).toString(16);
      }
      
      /**
       * Iterates a stack trace and adds every frame to the hash calculation.
       * @param t the throwable to use in the calculation
       * @return hash value
       */
      private byte[] calculateThrowableHash(Throwable t) {
         //uses the configured digest algorithm
         MessageDigest digestAlgorithm = getDigestAlgorithm();

         
         // Once the first source frame is seen, filtering stays on for the rest of that throwable.
         // Example: with frames [lib, ours, lib2, ours2], lib, ours and ours2 are hashed and lib2
         // is skipped.
         boolean doFilter = false;
         //so for each frame, show the filename of it, the line number.
         //a trace may have more than one exception (chained) so we need to 
         //handle it as a special case.
         do {
            // The filter resets for each cause, so every throwable in the chain keeps its leading
            // library frames.
            doFilter = false;
            
            //if there are frames, use them
            StackTraceElement[] frames = t.getStackTrace();
            String message = t.getMessage();
            
            //if there are frames, use use them
            if(frames != null && frames.length > 0) {
               for(int i = 0; i < frames.length; i++) {
                  boolean isMelnenixSourceFrame = isMelnenixSourceFrame(frames[i]);
                  
                  //check this frame and if it is a source frame (whether we should be filtering or not)
                  doFilter = ENABLE_STACK_FILTER && (doFilter || isMelnenixSourceFrame);
                  
                  //although we will equate banal frames with _non_ banal frames for the sake of determining
                  //if filtering should be on or off, only add the ones we want to add.
                  if(!doFilter || isMelnenixSourceFrame) {
                     // Line numbers are part of the frame string, so editing code above a frame
                     // yields new hashes. getBytes uses the platform default charset.
                     digestAlgorithm.update(convertFrameToString(frames[i]).getBytes()); 
                  }
               }
            }
            //else use the message to hash
            else if(message != null) {
               // The message is hashed only when the throwable has no frames.
               digestAlgorithm.update(message.getBytes());
            }
            //if the message is null and there are no frames, use a byte array
            //for the throwable's hashcode -- and warn.
            else {
               log.warn("Hashing Throwable with no message and no stack frames: " + t.toString());
               digestAlgorithm.update(intToByteArray(t.hashCode()));
            }
            // Every cause in the chain is fed into the same digest, so the final hash covers the
            // whole chain.
            t = t.getCause();
         } while(t != null);
         return digestAlgorithm.digest();
      }
      
      /**
       * Determines if a given frame has a classname that is considered "ours"
       * @param stackFrame The stack frame to check
       * @return True if the classname matches *any* "melnenix/emptorised" class indicator,
       * false otherwise
       */
      private boolean isMelnenixSourceFrame(StackTraceElement stackFrame) {
         String className = stackFrame.getClassName();
         
         //check to see if *any* of our package strings occurs in the classname
         for(int i = 0; i < OUR_PACKAGES.length; i++) {
            //this class is an melnenix class/package if it contains ANY of the "our packages" values 
            if(className.indexOf(OUR_PACKAGES[i]) > -1) {
               return true;
            }
         }
         
         return false;
      }
      
      /**
       * Gets the hash code value for this object and prepares it for digestion.
       * @param o the object key or message that we result in a call to super.log(msg)
       * @return a byte array that can be digested.
       */
      private byte[] calculateObjectHash(Object o) {
         //uses the configured digest algorithm
         MessageDigest digestAlgorithm = getDigestAlgorithm();
         
         //get the object hash code and update the message digest device
         digestAlgorithm.update(intToByteArray(o.toString().hashCode()));
         
         //return the digest value in bytes
         return digestAlgorithm.digest();
      }
      
      /**
       * Converts a 32bit int into a 4 byte array.  The entire value of the int is evenly distributed among all bytes.
       * @param i an integer to expand
       * @return the 4-element byte array.
       */
      private static byte[] intToByteArray(int i) {
         int numBytes = 4;
         byte[] result = new byte[numBytes];
         
         int head = 1;
         
         for(int j = 0; j < numBytes; j++) {
            byte aByte = 0;
            
            for(int x = 0; x < 8; x++) {
               //pick out a viable head mark by comparing the current bit mask with the input value.
               boolean isOne = (x+1 == 8 && j+1 == numBytes) ? (i ^ head) > i : (i ^ head) < i;
               aByte = isOne ? (byte)(aByte ^ (1 << x)) : aByte;
               head <<= 1;
            }
            
            //store the byte
            result[j] = aByte;
         }
         
         return result;
      }

      
      /**
       * Converts a frame to a string, replacing generated accessor class names with a fixed name.  
       * Everything else is preserved.
       * @param frame the frame to examine
       * @return the frame's class name, method name, file name, line number and native flag as a string
       */
      private String convertFrameToString(StackTraceElement frame) {
         StringBuilder b = new StringBuilder();
         
         //get the class name
         String className = frame.getClassName();
         //generated accessor names vary, so use a fixed name instead.
         if(className.indexOf("GeneratedMethodAccessor") >= 0) {
            // Generated accessor classes carry a varying number in their name. Without this, the
            // same error could hash differently from run to run.
            className = "GeneratedMethodAccessor";
         }
         else if(className.indexOf("GeneratedConstructorAccessor") >= 0) {
            className = "GeneratedConstructorAccessor";
         }

         //fetch rest of frame info
         b.append(className).append(frame.getMethodName()).append(frame.getFileName()).append(frame.getLineNumber()).append(frame.isNativeMethod());
         return b.toString();
      }
      
      private MessageDigest getDigestAlgorithm() {
         MessageDigest digestAlgorithm = null;
         try {
            // A new digest is created on every call, so concurrent hashes never share digest
            // state.
            digestAlgorithm = MessageDigest.getInstance(hashAlgorithmName);
         } catch (NoSuchAlgorithmException nsae) {
            // warn, not error, so the message is no triggering event for this appender (as in the
            // constructor); the default, which every JVM has, hashes instead
            log.warn("Algorithm " + hashAlgorithmName + " not found.  Using " + DEFAULT_HASH_ALGORITHM + ".", nsae);
            try {
               digestAlgorithm = MessageDigest.getInstance(DEFAULT_HASH_ALGORITHM);
            } catch (NoSuchAlgorithmException e) {
               throw new IllegalStateException(e);
            }
         }
         return digestAlgorithm;
      }
   }//end of ErrorDetector class
   
   
   /**
    * Sets the class that will be used to send jms and other system messages. 
    * Only one such sender can be set at a given time.
    */
   public void setMessageSender(MessageSender sender) {
      //note:  Don't reset this unless you're positive that you aren't going to cause
      //     a race condition on the static field.
      synchronized (this) {
         // The sender is static. The first sender set wins, and later calls only log a warning.
         if(msgSender != null) {
            log.warn("Can not reset MessageSender.");
         } else {
            msgSender = sender;
         }
      }
   }
   
   /**
    * Convenience method for creating and sending jms messages
    * @param msg the message to send
    */
   private static void sendMessage(ErrorHashMessage msg) {
      // With no sender set, messages are dropped without notice. Failures are logged at debug so
      // they cannot trigger this appender.
      if(msgSender != null)
         try {
            msgSender.sendMessage(msg);
         } catch (Exception e) {
            //use debug because we don't really care if the other server doesn't go down...
            log.debug("NamingException when sending message. [" + msg.toString() + "]", e);
         }
   }
   
}
