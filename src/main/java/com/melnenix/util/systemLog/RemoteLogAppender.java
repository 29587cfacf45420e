package com.melnenix.util.systemLog;

import com.melnenix.util.aconsole.AdminConfig;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender that accumulates log events for a remote client. The RemoteLogAppender
 * does not send the events anywhere; instead, the client pulls them with
 * <code>getEvents</code>.
 *
 */
public class RemoteLogAppender extends AppenderSkeleton {

    /**
     * To reduce the overhead of re-allocating space for the log appender buffer,
     * this constant is used to set the increment for new allocation. <br>
     *
     * If you are frequently running up against an open ended buffer and can not
     * pull the logging target fast enough, increase this value and/or increase
     * the polling frequency on your log viewer.
     *
     */
    private static final int bufferIncrement = 10;

    /**
     * this parameter is used to limit the size of the queue used by the log
     * appender. The intent is to limit the memory footprint of the VM as the
     * remote consumer might pull output slowly or stop pulling it altogether.
     */
    private static final int maxBufferSize;

    /**
     * the max time that getEvents will wait for there to be events in its buffer
     */
    private static final int MAX_POLL_WAIT_TIME;
    /**
     * the max amount of time without someone pulling events from the buffer without
     * closing down buffering
     */
    private static final int MAX_DRAIN_WAIT_TIME;


    /**
     * time out on the waiting for something to come into the buffer
     */
    private static final long WAIT_ON_BUFFER;

    private static final String ID_GEN_ALGORITHM;


    static {
        AdminConfig aConfig = AdminConfig.getInstance();

        // Event count; append removes the appender once the buffer holds more than this.
        maxBufferSize = aConfig.getIntParameter("epass.remote.appender.max.buffer", 1000);
        MAX_POLL_WAIT_TIME = aConfig.getIntParameter("epass.remote.appender.max.poll.wait.time", 1000);

        // Milliseconds per wait pass in getEvents.
        WAIT_ON_BUFFER = aConfig.getIntParameter("epass.remote.appender.buffer.check.period", 1000);

        // 300000 ms is five minutes without a getEvents call.
        MAX_DRAIN_WAIT_TIME = aConfig.getIntParameter("epass.remote.appender.max.drain.time", 300000);

        // Name of the SecureRandom algorithm used by IdGenerator.
        ID_GEN_ALGORITHM = aConfig.getProperty("aconsole.id.generator.algorithm", "SHA1PRNG");
    }

    /**
     * Buffer that holds on to log events from other parts of the app stack that
     * we wish to remotely log.
     */
    private Vector<LoggingEvent> buffer;

    /**
     * Boolean flag used to indicate to the waiting consumer, that the appender has
     * closed. This mechanism is used to enable a graceful exit.
     */
    private boolean shouldClose = false;

    private String identifier;


    /**
     * Resolved once at class initialization and shared by all instances.
     */
    private static RemoteLogEnabledController rlec = RemoteLogEnabledController.getInstance();


    private int consecutiveErrorCount = 0;

    /**
     * the log event to use for forcing the throwing out the current logging poll
     */
    private static final String CHAINSAW_IGNORE_MESSAGE_MARKER = "::CSIMM::";

    /**
     * level to use for the messages to subclients that abort the buffer in the log
     * server
     */
    private static Level breakMessageLevel =
            Level.toLevel(AdminConfig.getInstance().getStringParameter(
                    "epass.remote.appender.break.message.level", "TRACE")
            );
    /**
     * The log4j handle
     */
    private static final Logger log = Logger.getLogger(RemoteLogAppender.class);

    /**
     * To assist in making id collisions even less likely, we maintain a set
     * of appended identifiers to ensure that at least a given instances of
     * EPP will be able to uniquely track appenders for interprocess communication
     */
    private static final Set<String> registeredAppenders =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());


    /**
     * Used to track the latency since the last call to <code>getEvents</code> on
     * an instance. This value is used to determine appender times out on window of
     * activity and therefore should remove itself
     */
    private long timeOfLastGet;

    /**
     * Creates the appender and registers a unique identifier for it
     */
    protected RemoteLogAppender() {
        if (rlec == null) {
            // Construction fails outright when no controller was available at class load.
            throw new RuntimeException(
                    "Can not create instance of " + RemoteLogAppender.class.toString() +
                    " without available " + RemoteLogEnabledController.class.toString()
            );
        }

        synchronized (RemoteLogAppender.class) {
            // Redraws until the id is unused. Checking and adding under the class lock keeps two
            // constructors from claiming the same id.
            while ((this.identifier == null) || registeredAppenders.contains(identifier)) {
                this.identifier = IdGenerator.getId(16);
            }
            registeredAppenders.add(this.identifier);
        }

        // makes it easier to track appenders
        this.setName(RemoteLogAppender.class.toString() + "_" + this.identifier);

        // Starts empty and grows ten slots at a time.
        this.buffer = new Vector<LoggingEvent>(0, bufferIncrement);

        // -1 means never polled; append skips the drain-time check until the first getEvents.
        this.timeOfLastGet = -1;
    }


    /**
     * Clears all events currently held in the buffer
     */
    public synchronized void killBuffer() {
        // Pending events are discarded without being handed to any caller.
        buffer.clear();
    }

    /**
     * Obtains the current events that the RemoteLogAppender has captured
     *
     * Right now, this implementation just flushes all events from the
     * Appender and makes them available to the caller. There should probably
     * be logic that allows for option event responses both predefined and w/
     * the capacity to register new keys: e.g. get a range of messages,
     * get set time from last poll, etc
     *
     * @return <code>Object[]</code>
     */
    public Object[] getEvents() {

        Vector<LoggingEvent> events = null;

        // Recorded at the start of every call, including the one that removes the appender.
        timeOfLastGet = System.currentTimeMillis();

        // Important! there is a possible that we could check on shouldClose
        // and that he could have changed out from under us, causing us to
        // block indefinitely instead of returning null w/ handling for
        // closed state or teardown of relevant items
        if (!shouldClose) {
            // The controller appends under this appender's lock and notifies it, so the wait is
            // on this appender too.
            synchronized (this) {
                int waitTime = 0;
                while (buffer.isEmpty() && !shouldClose) {
                    try {
                        // Each pass waits up to WAIT_ON_BUFFER ms but counts the full period. With
                        // the defaults, waitTime is 1000 after the first pass, which is not over
                        // the limit. After the second pass it is 2000, so the break event is added
                        // and the loop ends because the buffer is no longer empty.
                        wait(WAIT_ON_BUFFER);

                        waitTime += WAIT_ON_BUFFER;

                        if (waitTime > MAX_POLL_WAIT_TIME) {
                            LoggingEvent breakWaitEvent = new LoggingEvent(
                                    RemoteLogAppender.class.getName(), log, breakMessageLevel,
                                    CHAINSAW_IGNORE_MESSAGE_MARKER +
                                    "No logging events in " + (MAX_POLL_WAIT_TIME / 1000) +
                                    " seconds since request issued.", null);
                            buffer.add(breakWaitEvent);
                        }

                    } catch (InterruptedException ie) {
                        // An interrupt is treated as a close request. This call still returns what
                        // was buffered, and the next call removes the appender.
                        shouldClose = true;
                    }
                }
            }

            synchronized (this) {
                // Dump the current buffer, replace with a brand new Vector 
                events = buffer;
                // The old vector is handed out whole. The new one starts at the old capacity so it
                // need not grow again from zero.
                buffer = new Vector<LoggingEvent>(buffer.capacity(), bufferIncrement);
            }

            return (events != null) ? events.toArray() : null;
        } else {
            synchronized (this) {
                // Null tells the caller the appender is gone.
                rlec.deleteAppender(identifier);
                return null;
            }
        }
    }

    /**
     * Default append method used by log4j upon satisfaction of the appenders
     * filter chain.
     *
     * @param event the Log4j logging event
     */
    public void append(LoggingEvent event) {
        // take care of various cases that may still happen to invalidate queue:
        // first case is easy: queue has gotten too big
        // second is the simple check that we have already been flagged to be closed
        // final is when we have not seen either trigger for destruction, but it has been
        // so long since someone has grabbed output, we should probably just close up shop
        if (
                ((buffer.size() > maxBufferSize) || shouldClose ||
                        ((timeOfLastGet != -1) &&
                                ((System.currentTimeMillis() - timeOfLastGet) > MAX_DRAIN_WAIT_TIME)))
                && rlec != null) {
            // The triggering event is dropped. With the default of 1000, the buffer can hold 1001
            // events before this happens.
            rlec.deleteAppender(identifier);
        } else {
            // Take the logging thread's name, NDC and MDC now, before another thread formats the
            // event.
            event.getThreadName();
            event.getNDC();
            event.getMDCCopy();
            buffer.add(event);
        }
    }

    /**
     * Increments the number of consecutive errors reported
     */
    public void incrementErrorCount() {
        consecutiveErrorCount++;
    }

    /**
     * Resets the number of consecutive errors to zero
     */
    public void resetErrorCount() {
        consecutiveErrorCount = 0;
    }

    /**
     * Returns the number of consecutive errors
     *
     * @return int number of consecutive errors flagged
     */
    public int getErrorCount() {
        return consecutiveErrorCount;
    }

    public void setThreshold(String level) {
        // log4j maps an unrecognised level name to DEBUG.
        super.setThreshold(Level.toLevel(level));
    }

    /**
     * Obtains the ID for the given Appender
     *
     * @return <code>String</code> representing the assigned appender ID
     */
    public String getID() {
        return this.identifier;
    }

    /**
     * Method from <code>AppenderSkeleton</code> used to flag the remote appender.
     * We never need to do any layout for our remote appender
     */
    public boolean requiresLayout() {
        return false;
    }

    /**
     * Releases the internals held by the appender. The buffer is cleared, a waiting poll ends
     * and the identifier is unregistered.
     */
    public synchronized void close() {
        buffer.clear();
        // The buffer stays (empty) for a getEvents in progress, which is woken and told to end.
        shouldClose = true;
        notifyAll();
        synchronized (registeredAppenders) {
            // Frees the id for reuse by later appenders.
            registeredAppenders.remove(this.identifier);
        }
    }


    /**
     * Simple class to encapsulate the generation of large ints to serve as uniquely
     * identifying keys for appenders
     */
    private static class IdGenerator {
        private static final SecureRandom rGen;

        static {
            try {
                // An unknown algorithm name fails class initialization, so the first getId call
                // throws.
                rGen = SecureRandom.getInstance(ID_GEN_ALGORITHM);
                // seed with a mix of the current time and free memory to make
                // collisions less likely under concurrent initialization
                rGen.setSeed(System.currentTimeMillis() *
                        Runtime.getRuntime().freeMemory());
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Generates an ID that is the String representation of a random integer of
         * a given length
         *
         * @param bLen the length of the underlying bytes backing the random integer (total number of bits in the
         *             random number is 8 * bLen). The larger this number, the rarer collisions become.
         * @return String of calculate random number
         */
        static String getId(int bLen) {
            byte[] b = new byte[bLen];

            rGen.nextBytes(b);
            // BigInteger reads the bytes as signed, so the id may start with '-'. Leading zero
            // digits are dropped, so the length varies, up to 32 hex digits for 16 bytes.
            return new BigInteger(b).toString(16);
        }
    }
}
