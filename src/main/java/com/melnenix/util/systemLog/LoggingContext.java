package com.melnenix.util.systemLog;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.NDC;

/**
 * Logging context for servlet requests.
 * Associates the current thread id with the log4j Mapped Diagnostic Context (MDC)
 * under the key THREAD_ID, so it can be included in log output via %X{ThreadID},
 * and removes the Nested Diagnostic Context (NDC) of the thread at the end of
 * the request.
 * 
 * Additional log4j variables can be defined using the MDC class methods.
 */
public class LoggingContext {

  /**
   * Logger for this class.
   */
  private static final Logger _logger =
    Logger.getLogger(LoggingContext.class);

  public static final String THREAD_ID = "ThreadID";

  /**
   * Store the current thread id, in hex, in the log4j MDC.
   */
  public static void setLoggingContext() {
    StringBuilder sb = new StringBuilder();
    // Thread id 26 is stored as "<0x1a> ". The trailing space separates it from the message in a
    // layout.
    MDC.put(THREAD_ID, sb.append("<0x")
                         .append(Long.toHexString(Thread.currentThread().getId()))
                         .append("> ").toString() );
  }

  /**
   * Clear the log4j NDC of the current thread, dumping the thread context
   * first when debug logging is enabled.
   */
  public static void clearLoggingContext() {

    // The dump is built only at debug level, and it pops the NDC, which is then discarded below
    // anyway. MDC entries are not removed here; THREAD_ID is overwritten by the next
    // setLoggingContext.
    if (_logger.isDebugEnabled()) {
      // the NDC is emptied by this call.
      dumpThreadContext();
    }

    //Removes the NDC for this thread.
    NDC.remove();
  }

  /**
   * Dump the log4j thread context (MDC, NDC) as a debug message.  The NDC is
   * popped empty in the process.  This method assumes the log level has been
   * checked by the user to avoid creating this dump routine at higher levels.
   */
  final static void dumpThreadContext() {
  
    String newline = System.getProperty("line.separator");
    boolean hasContext = false;    
    StringBuffer msg = new StringBuffer();

    msg.append(newline + "***Thread Context Dump***" + newline);
    
    //Dump the MDC context
    Hashtable<?, ?> context = MDC.getContext();
    Set<?> keySet = context.keySet();
    if (keySet.size() > 0) {
      hasContext = true;
      msg.append("MDC:" + newline);
      Iterator<?> keys = keySet.iterator();
      while (keys.hasNext()) {
        Object key = keys.next();
        msg.append(key + " = " + context.get(key) + newline);
      }
    }

    //Dump the NDC context
    int ndcDepth = NDC.getDepth();
    if (ndcDepth > 0) {
      hasContext = true;
      msg.append(newline + "NDC contains " + ndcDepth +
                 " elements at end of filter chain:" + newline);

      //Pop each element off the NDC stack.
      for (int i = 0; i < ndcDepth; i++) {
        // Pops run from the top, so labels count down: a depth of 3 prints 2, 1 and 0, with 0 the
        // bottom entry.
        msg.append((ndcDepth - (i + 1)) + ":\t" + NDC.pop() + newline);
      }
    }

    // Nothing is logged when both MDC and NDC are empty.
    if (hasContext) {
      msg.append("*************************" + newline);
      _logger.debug(msg);
    }
  }
}
