package com.melnenix.util.performance.trackers;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;

/**
 * This class tracks data for threads running in the system.
 *
 * TODO: can get blocked times and others - API allows a disable (methods don't throw exceptions and return -1).
 *
 */
public class ThreadTracker implements Serializable
{
    private static final long serialVersionUID = -3260140484589666158L;

    /**
     * Management bean that gives access to thread information.
     */
    private static final ThreadMXBean threadBean =
            ManagementFactory.getThreadMXBean();

    public ThreadTracker()
    {
    }

    /**
     * Returns the thread count.
     */
    public int getThreadCount()
    {
        return threadBean.getThreadCount();
    }

    /**
     * Returns the count of runnable threads.
     */
    public int getRunnableThreadCount()
    {
        // Each state count takes a fresh snapshot of all threads.
        return getThreadsInStateCount(Thread.State.RUNNABLE);
    }

    /**
     * Returns the count of blocked threads.
     */
    public int getBlockedThreadCount()
    {
        return getThreadsInStateCount(Thread.State.BLOCKED);
    }

    /**
     * Returns the count of waiting threads.
     */
    public int getWaitingThreadCount()
    {
        return getThreadsInStateCount(Thread.State.WAITING);
    }

    /**
     * Returns the thread cpu time for any thread, not just the current one.
     * @param t a thread, not null.
     * @return the cpu time for any given thread or -1 if it is not available.
     */
    public static long getThreadCpuTime(Thread t)
    {
        // Returns nanoseconds, or -1 if measurement is disabled or the thread is not alive.
        return threadBean.getThreadCpuTime(t.getId());
    }

    /**
     * Just calls the bean's method, added for completeness.
     */
    public static ThreadInfo getThreadInfo(long tid)
    {
        return threadBean.getThreadInfo(tid);
    }

    /**
     * Returns the thread name for the given thread id.
     * Thread ids can be gotten via getAllThreads.
     */
    public static String getThreadName(long tid)
    {
        // getThreadInfo returns null for a thread that has ended, so this then throws
        // NullPointerException.
        return getThreadInfo(tid).getThreadName();
    }

    /**
     * Returns an array containing all active threads.
     */
    public static Thread[] getAllThreads()
    {
        // Climbs to the root group so the enumeration covers every thread in the VM.
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        ThreadGroup parent;
        while ((parent = group.getParent()) != null) {
            group = parent;
        }

        Thread threads[];
        int numberOfThreads;
        int amountOfSpaceInArray = 1;

        // grow the array until enumerate leaves room to spare
        threads = new Thread[group.activeCount() + amountOfSpaceInArray];
        // enumerate silently drops threads that do not fit, so a full array means possible loss.
        // The array grows and is retried until there is spare room. Example: 20 active threads
        // give sizes 21, then 32, then 53.
        while ((numberOfThreads = group.enumerate(threads)) >= threads.length) {
            amountOfSpaceInArray += 10;
            threads = new Thread[threads.length + amountOfSpaceInArray];
        }

        // Trims the array to the actual count so callers see no null slots.
        if (numberOfThreads != threads.length) {
            Thread[] trimmedThreads = new Thread[numberOfThreads];
            System.arraycopy(threads, 0, trimmedThreads, 0,
                    trimmedThreads.length);
            threads = trimmedThreads;
        }

        return threads;
    }

    /**
     * Method wraps the thread mx bean and gets thread info for all threads then returns all thread states.
     * This method may be quite costly - clients should cache the returned map so as to minimize its calls.
     * Returns a map of all the thread states.
     */
    // @TUNE - consider the cost of getting one state at a time,
    //  return this map, sort of thing
    public HashMap<Thread.State, Integer> getThreadCountByStates()
    {
        // States with no threads are absent from the map rather than mapped to 0.
        HashMap<Thread.State, Integer> result = new HashMap<Thread.State, Integer>();
        ThreadInfo[] info = getAllThreadsInfo();
        for (int i = 0; i < info.length; ++i)
        {
            // null for a thread that ended after its id was read
            if (info[i] == null)
                continue;
            Thread.State aState = info[i].getThreadState();
            Integer count = result.get(aState);
            result.put(aState, (count != null)?  (count + 1) : 1);
        }
        return result;
    }



    //////////////////
    // Convenience method to count threads in a specific state
    //////////////////
    private int getThreadsInStateCount(Thread.State state)
    {
        ThreadInfo[] info = getAllThreadsInfo();
        int threadCount = 0;
        for (int i = 0; i < info.length; ++i)
        {
            threadCount += info[i] != null && state.equals(info[i].getThreadState()) ? 1 : 0;
        }
        return threadCount;
    }

    /**
     * Returns the thread info for all live threads, without stack traces.
     */
    private ThreadInfo[] getAllThreadsInfo()
    {
        // Depth 0 skips stack traces, which keeps the snapshot cheaper.
        return threadBean.getThreadInfo(threadBean.getAllThreadIds(), 0);
    }


}
