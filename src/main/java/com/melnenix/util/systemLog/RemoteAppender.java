package com.melnenix.util.systemLog;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The RemoteAppender class is a Log4j Appender that forwards logging events
 * to the remote logging controller.
 * Remote log listening is enabled/disabled in the class
 * <code>RemoteLogEnabledController</code>.
 *
 */
public class RemoteAppender extends AppenderSkeleton {


    /**
     * Controller for remote logging of the app server. Using this controller
     * ensures that remote logging will be correctly handled by the container.
     */
    private RemoteLogEnabledController rlec = null;

    /**
     * internal variable to cache the existence or presence of a valid rlec
     */
    private boolean remoteLoggingEnabled = false;

    /**
     * The <code>log4j</code> handle
     */
    private static Logger log = Logger.getLogger(RemoteAppender.class);

    /**
     * Preferred shared instance of this Class.
     */
    private static RemoteAppender preferredInstance = new RemoteAppender();

    /**
     * Creates the appender and checks whether remote logging is available
     */
    public RemoteAppender() {
        super();
        // Instantiate the RemoteLogEnabledController if possible and use
        // it to initialize the private flag var for remote logging
        rlec = RemoteLogEnabledController.getInstance();
        // Availability is checked once here; a controller that appears later is not picked up by
        // this instance.
        this.remoteLoggingEnabled = (rlec != null);

        if (!remoteLoggingEnabled) {
            // Also runs once at class load for the shared instance.
            log.warn("Remote Logging Disabled");
        }
    }

    /**
     * returns the preferred shared instance of this appender
     * @return the preferred RemoteAppender instance
     */
    public static RemoteAppender getInstance() {
        return preferredInstance;
    }

    /**
     * The append method is called during logging to ensure that the Log Server
     * has an opportunity to collect and record the LoggingEvent
     * @param loggingEvent
     */
    protected void append(LoggingEvent loggingEvent) {
        // Bail on no remote logging or a closed log
        if (!remoteLoggingEnabled || this.closed) {
            // Events are dropped silently when remote logging is unavailable or after close.
            return;
        }

        rlec.append(loggingEvent);
    }


    public void close() {
        // Only marks the appender closed; append then ignores further events.
        this.closed = true;
    }


    public boolean requiresLayout() {
        // Events go to the controller unformatted, so no layout is needed.
        return false;
    }
 }
