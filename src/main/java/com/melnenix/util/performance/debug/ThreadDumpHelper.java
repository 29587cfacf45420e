package com.melnenix.util.performance.debug;

import com.melnenix.util.performance.trackers.ThreadTracker;

import java.io.Serializable;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * This class implements methods for dumping the state of all threads running in
 * a JVM. It obtains the stack traces from the Thread API and the thread info via
 * the ThreadMXBean interface in the java.lang.management APIs.
 */
public class ThreadDumpHelper {
    
    /**
     * Object that provides access to the Thread API in the Management
     * JMX bean.
     */
    private static final ThreadMXBean mxBean = ManagementFactory
        .getThreadMXBean();

    /**
     * The dumper is chosen once, when this class loads, between WebLogic and generic.
     */
    private static final ThreadDumper dumper = ThreadDumper.getThreadDumper();

    private static final Logger log = Logger.getLogger(ThreadDumpHelper.class);

    /**
     * Output goes wherever the chosen dumper writes it. Nothing is returned.
     */
    public static void threadDump() {
        dumper.threadDump();
    }

    /**
     * Retrieves the stack traces of all running threads as plain text.
     * 
     * @return String representing the stack traces for all running threads.
     */
    public static String getSimulatedThreadDump() {
        // All threads in plain text, with no state filter, no regex and no handles.
        return getSimulatedThreadDump(null, null, false, false);
    }
    
    public static String getSimulatedThreadDump(boolean asHTML) {
    	return getSimulatedThreadDump(null, null, asHTML, false);
    }
    
    public static String getSimulatedThreadDump(Thread.State[] s) {
    	return getSimulatedThreadDump (s, null, false, false);
    }

    /**
     * Perform a simulated thread dump in HTML format.
     * 
     * @param states An array of selected Thread.State names.  Only threads in those
     * states will be returned.  If no states are chosen, all threads will be 
     * returned.
     * @param filterText A regular expression filter to apply to the returned
     * threads.  If a non-null filter is specified, no threads will be returned
     * unless they match the filter.  If no filter is specified, then no threads
     * will be filtered out.
     * @param handles Indicates whether or not to use handles in the thread stack
     * trace output.
     * 
     * @return the HTML form of the thread dump.
     * 
     * @see #getSimulatedThreadDump(Thread.State[], String, boolean, boolean)
     */
    public String doSimulatedHTMLThreadDump (String[] states, String filterText, boolean handles)
    {
    	Thread.State[] selectedStates = null;
    	if (states != null)
    	{
    		selectedStates = new Thread.State[states.length];
    		for (int i = 0; i < states.length; i++)
    		{
    			// valueOf throws IllegalArgumentException for any name that is not a Thread.State
    			// constant, such as "RUNNING". Names are case sensitive.
    			selectedStates[i] = Thread.State.valueOf(Thread.State.class, states[i]);
    		}
    	}
    	else
    	{
    		selectedStates =null;
    	}
    	return doSimulatedHTMLThreadDump(selectedStates, filterText, handles);
    }
    
    /**
     * Perform a simulated thread dump in HTML format.
     * 
     * @param states An array of selected Thread.States.  Only threads in those
     * states will be returned.  If no states are chosen, all threads will be 
     * returned.
     * @param regex A regular expression filter to apply to the returned
     * threads.  If a non-null filter is specified, no threads will be returned
     * unless they match the filter.  If no filter is specified, then no threads
     * will be filtered out.
     * @param handles Indicates whether or not handles should be used for the stacks.
     * 
     * @return the HTML form of the thread dump.
     * 
     * @see #getSimulatedThreadDump(Thread.State[], String, boolean, boolean)
     */
    public String doSimulatedHTMLThreadDump (Thread.State[] states, String regex, boolean handles)
    {
    	return getSimulatedThreadDump(states, regex, true, handles);
    }
    
    /**
     * Retrieves snapshot info for all threads in the states specified.  Only
     * threads whose name, id, state or stack trace matches the supplied regular
     * expression will be used.  If no threads meet the filter criteria, null will
     * be returned.
     * 
     * @param states An array of the states of the threads to dump, or null for all states.
     * @param filterText a regular expression (may be null) used to select which threads
     * should be returned.
     * @param asHTML Indicates whether to print the STRING in custom newline HTML format, 
     * for web viewing, or system standard newlines.
     * @param includeHandles Indicates whether HTML handles should wrap each thread header.
     * 
     * @return a String representing the stack traces for all running threads that
     * match the filter criteria.
     */
    public static String getSimulatedThreadDump(Thread.State[] states, String filterText, boolean asHTML, boolean includeHandles) {
    	String newline = asHTML ? "<BR>" : System.getProperty("line.separator");
        StringBuilder builder = new StringBuilder(3000);
        // A sorted copy keeps output order stable and groups WebLogic execute threads by queue.
        Map<Thread, StackTraceElement[]> dump = sortStacks(Thread.getAllStackTraces());
        String bound = "----------------------";
        builder.append(newline).append(bound).append(" Thread Dump ").append(bound)
            .append(newline).append(newline);
        
        // A null array means no state filter. An empty array selects nothing, so the method
        // returns null.
        HashSet<Thread.State> stateSet = states != null ? new HashSet<Thread.State>() : null;
        for (int i=0; stateSet != null && i< states.length; i++ )
        {
        	stateSet.add(states[i]);
        }
        
        Pattern filter = null;
        if (filterText != null)
        {
        	try 
        	{
	        	// The filter is wrapped in ".*" because matches() needs the whole string to match.
	        	// This turns it into a substring search, so "Timer" matches "Timer-0".
	        	filter = Pattern.compile(".*" + filterText + ".*");
        	}
        	catch (PatternSyntaxException pse)
        	{
            	// an unparsable filter is ignored, so all threads are returned
            	if (log.isDebugEnabled())
            	{
                	log.debug("filterText could not be parsed: " + filterText, pse);
            	}
        	}
        }
        
        // This stays false when every thread is filtered out, and then null is returned instead of
        // the header alone.
        boolean threadMatches = false;
        
        /*
         * Print the stack trace for each thread in the dump.  Only print the stack if 
         * the thread is in the one of the states in the state array, and it matches
         * the filter pattern, if any is specified.
         */
        for (Iterator<Thread> threads = dump.keySet().iterator(); threads.hasNext();)
        {
        	Thread thread = threads.next();
        	
        	// check thread state
        	if (stateSet != null && ! stateSet.contains(thread.getState())) continue;
        	
        	StackTraceElement[] stack = dump.get(thread);
        	
        	if (filter != null && ! threadMatches(thread, stack, filter)) continue;
	        
        	threadMatches = true;
        	traceToString(thread, stack, builder, includeHandles, asHTML);
        	builder.append(newline);
        	
        }
        
        return threadMatches ? builder.toString() : null;
    }
    
    /**
     * Returns null when no thread from ThreadTracker has this id. The stack is taken fresh from
     * the thread itself.
     */
    public static String getThreadStack(long threadId, boolean asHTML) {
    	Thread[] threads = ThreadTracker.getAllThreads();
        for (int i = 0; i < threads.length; i++) {
            Thread aThread = threads[i];
            if ( threadId == aThread.getId()) {
                return traceToString(aThread, aThread.getStackTrace(), false, asHTML);
            }
        }
		return null;
    }

    /**
     * The TreeMap keys entries by the comparator, so two threads it ranks as equal keep only one
     * entry.
     */
    private static TreeMap<Thread, StackTraceElement[]> sortStacks(Map<Thread, StackTraceElement[]> dump) {
        TreeMap<Thread, StackTraceElement[]> sortedDump = new TreeMap<Thread, StackTraceElement[]>(new ThreadSorterClass());
        sortedDump.putAll(dump);
        return sortedDump;
    }

    /**
     * Helper class which allows threads to be sorted by WebLogic-specific
     * execute queue name.
     */
    private static class ThreadSorterClass
        implements Comparator<Thread>, Serializable {

        private static final long serialVersionUID = -5349489010002761299L;

        private static final Pattern quotePattern = Pattern.compile("'(.*?)'");

        /*
         * (non-Javadoc)
         * 
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Thread a, Thread b) {
            String aName = a.getName();
            String bName = b.getName();
            // Only applies when both names start with "ExecuteThread". Any other pair falls
            // through to name-plus-id order.
            if (aName.startsWith("ExecuteThread") && bName.startsWith("ExecuteThread")) {
                int aNum = 0;
                int bNum = 0;

                String aQueue = "";
                String bQueue = "";

                // get the quoted pieces of the two thread names: the thread
                // number first, then the queue name
                Matcher m = quotePattern.matcher(aName);
                if (m.find()) {
                    // The first quoted piece must be an integer. Otherwise parseInt throws
                    // NumberFormatException out of the comparison.
                    aNum = Integer.parseInt(m.group(1));
                }
                if (m.find()) {
                    aQueue = m.group(1);
                }

                // repeat
                m = quotePattern.matcher(bName);
                if (m.find()) {
                    bNum = Integer.parseInt(m.group(1));
                }
                if (m.find()) {
                    bQueue = m.group(1);
                }

                // Threads are ordered by queue name, then by number within a queue. Example:
                // thread '3' of queue 'default' sorts before thread '10' of the same queue.
                return aQueue.equals(bQueue) ? aNum - bNum : aQueue.compareTo(bQueue);
            }
            // append the ID to make sure this is a complete search order
            return (aName + a.getId()).compareTo(bName + b.getId());
        }

    }
    
    /**
     * searches for the regex pattern in the thread name, thread id, thread state, or 
     * stacktrace content.  Returns an indicator of whether or not a match was 
     * found.
     * 
     * @param thread
     * @param stack
     * @param filter
     * @return
     */
    private static boolean threadMatches(Thread thread, StackTraceElement[] stack, Pattern filter)
    {
    	boolean matched = false;
    	
    	// check thread name/thread id/thread state
        matched = filter.matcher(thread.getName()).matches();
        if (! matched) matched = filter.matcher(Long.valueOf(thread.getId()).toString()).matches();
        if (! matched) matched = filter.matcher(thread.getState().toString()).matches();
        
        // check stack elements
    	for(int i = 0; i<stack.length && ! matched; i++)
    	{
    		matched = filter.matcher(stack[i].toString()).matches();
    	}
    	
    	return matched;
    }

    /**
     * formats a thread and it's stack trace as a String.
     * 
     * @param t the thread to print
     * @param trace the thread's stack trace
     * @param includeHandles whether to wrap the thread header in an HTML handle
     * @param asHTML whether to use HTML newlines
     * 
     * @return the formatted thread info.
     */
    private static String traceToString(Thread t, StackTraceElement[] trace, boolean includeHandles, boolean asHTML)
    {
    	StringBuilder b = new StringBuilder();
    	traceToString(t, trace, b, includeHandles, asHTML);
    	return b.toString();
    }
    
    // use the system line break
	private final static String lineBreak = 
    	System.getProperty("line.separator");
    	
    /**
     * Appends info for the specified thread & stack trace to the builder.
     * 
     * @param thread
     * @param trace
     * @param builder
     * @param includeHandles Indicates whether or not a handle should be included
     *                      in the trace output.
     * @param asHTML
     */
    private static void traceToString(Thread thread, StackTraceElement[] trace, StringBuilder builder, boolean includeHandles, boolean asHTML)
	{
        // Newlines and indentation are chosen per output format, so the same layout works as plain
        // text or in a page.
        String newline = asHTML ? "<BR>" : lineBreak;
        String tab = asHTML ? "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" : "        ";
        String name = thread.getName();
        String state = thread.getState().toString();
        long tid = thread.getId();
        // -1 when the CPU time is unavailable; otherwise divided by 1,000,000 when printed, so the
        // value is shown in milliseconds.
        long cpuTime = ThreadTracker.getThreadCpuTime(thread);
        // null when the thread has died since the dump began.
        ThreadInfo tinfo = mxBean.getThreadInfo(tid);

        // The span id is the thread id, so a page can link to one thread's header. Spans are only
        // written for HTML output.
        builder = includeHandles && asHTML ? builder.append("<span id=").append(tid).append(">") : builder;
        builder.append("\"").append(name).append("\" ")
            .append(thread.isDaemon() ? "daemon" : "").append(" prio=").append(
                thread.getPriority()).append(" tid=").append(tid);
                               
        if (cpuTime != -1) {
            builder.append(" - CPU Time (ms): ").append(cpuTime / (1000*1000));
        }
        builder = includeHandles && asHTML ? builder.append("</span>") : builder;

        builder.append(newline);
        builder.append("   ").append(thread.getState().getClass().toString()).append(": ").append(
            state);

        // Lock information is present only while the thread is blocked or waiting on a monitor or
        // synchronizer.
        LockInfo linfo = tinfo != null ? tinfo.getLockInfo() : null;
        if (linfo != null) {
            builder.append(" on ").append(linfo.getClassName())
                .append(" [").append(linfo.getIdentityHashCode()).append("]");
        }

        builder.append(newline);
        for (int i = 0; i < trace.length; i++) {

            builder.append(tab)
                .append(trace[i].toString())
                .append(newline);
            
        }        
	}
}
