package com.melnenix.util.systemLog;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.etc.HomeTest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

 /**
 * This very simple subclass of OutputStream is used to redirect the current
 * <code>System.err</code> and <code>System.out</code> to the log4j mechanism
 * so that it can be printed using the regular log4j configuration.
 *
 */

public class LoggingOutputStream 
    extends OutputStream
{

    // note: needs to accept multi-line strings if they are written in
    // a single write()

    private Logger streamLog; 
    private OutputStream bypassStream = null;

    /** logger. */
    private static final Logger log = Logger.getLogger(LoggingOutputStream.class);

    private byte[] buffer;
    private int _currentBufferSize;
    private int _maxBufferSize;
    private int _numBytes;

    /**
     * Null unless the two-argument constructor is used; with null the print stream never tags
     * writes.
     */
    private String errorMessage = null;

    private PrintStream _pStream = null;
 
    

    
    private static final String newline = System.getProperty("line.separator");
    private static final AdminConfig config = AdminConfig.getInstance();
    
    /**
     * Maps each print stream built by getPrintStream back to the instance that backs it, for
     * isRedirectedStream and getBackingLoggingOutputStream.
     */
    private static HashMap<PrintStream,LoggingOutputStream> printStreamMap = new HashMap<PrintStream,LoggingOutputStream>();

    
    /** If set, all writes will go through the instrumented code */
    public static final String VERBOSE_STREAM_REDIRECT 
        = "verbose.stream.redirect";

    private static final String INITIAL_LOGGING_OUTPUT_STREAM_BUFFER_SIZE 
        = "initial.logging.output.stream.buffer.size";

    private static final String MAX_LOGGING_OUTPUT_STREAM_BUFFER_SIZE 
        = "max.logging.output.stream.buffer.size";

    private static final String SHOW_STACK_TRACES_ON_STREAM_REDIRECT
        = "show.stack.traces.on.stream.redirect";

    private static final String STACK_TRACE_DO_FILTER
        = "stack.trace.do.filter";

    private static final String STACK_TRACE_TEXT_ON_STREAM_REDIRECT
        = "stack.trace.text.on.stream.redirect";

    private static final String STACK_TRACE_TEXT_ON_THIRDPARTY_STREAM_REDIRECT
        = "stack.trace.text.on.thirdparty.stream.redirect";

    private static final String STACK_TRACE_FILTER_PATTERN
        = "stack.trace.filter.pattern";

    private static final String STACK_TRACE_ERROR_COUNT_SUPPRESSION
        = "stack.trace.error.count.suppression";

    private static final String LOG_THIRD_PARTY_WRITES
        = "log.third.party.writes.to.system";

    /** 
     * Creates a new instance of the LoggingOutputStream.
     * @param name the name of the logger to which to log the call. 
     */
    public LoggingOutputStream(String name)
    {
        streamLog = Logger.getLogger(name);
        // Level ALL lets every captured line through this logger. Appenders attached directly to
        // it are removed, so output reaches only ancestor appenders or ones added later.
        streamLog.setLevel(Level.ALL);
        streamLog.removeAllAppenders();
        // Sizes are in bytes. Each step adds min(max, 2 × current), so with the defaults the
        // buffer grows 2048 → 6144 → 18432. Once the size is at or above the 16384 maximum, a full
        // buffer is flushed instead of grown. A maximum below the initial size means it never
        // grows.
        _currentBufferSize = config.getIntParameter(INITIAL_LOGGING_OUTPUT_STREAM_BUFFER_SIZE, 2048);
        _maxBufferSize = config.getIntParameter(MAX_LOGGING_OUTPUT_STREAM_BUFFER_SIZE, _currentBufferSize * 8);            
        buffer = new byte[_currentBufferSize];
        _numBytes  = 0;
    }

    
    /** 
     * Creates a new instance of the LoggingOutputStream.
     * @param name the name of the logger to which to log the call. 
     * @param errorMessage the error message to write upon flush
     */
    public LoggingOutputStream(String name, String errorMessage)
    {
      this(name);
      // The line separator is appended so the tag message ends its own line.
      this.errorMessage = errorMessage + newline;
      
    }
    
    
    /**
     * Set an OutputStream to "bypass" the logging mechanism. If 
     * <code>bypassStream</code> is not null and if <code>bypassStream</code> is the
     * target of a Logger, there is a potential for an infinite 
     * loop to form if a logging exception or other exceptional
     * condition should occur. Setting <code>bypassStream</code> prevents
     * this by diverting certain types of output to the specified
     * <code>bypassStream</code> without any intervening logging. 
     * <br>
     * <br>
     * If the null is supplied, bypassing is turned
     * off and all output will be directed to the configured
     * target.
     * 
     * @param bypassStream an OutputStream, or null to turn off bypassing.
     */
    public void setLoggerBypassStream(OutputStream bypassStream)
    {
    	this.bypassStream = bypassStream;
    }
    
    
    /**
     * Returns the OutputStream set by setLoggerBypassStream, or null
     * if no bypass OutputStream is present.
     * @return the OutputStream set by setLoggerBypassStream, or null
     * if no bypass OutputStream is present.
     */
    protected OutputStream getLoggerBypassStream()
    {
    	return bypassStream;
    }
   
    
    protected static boolean isRedirectedStream(PrintStream p)
    {
    	return printStreamMap.get(p) != null;
    }
    
    protected static LoggingOutputStream getBackingLoggingOutputStream(PrintStream p)
    {
    	return printStreamMap.get(p);
    }
    
    
    public void write(int b)
    {
    
        synchronized(this)
        {
            
            // Checked before storing, so the buffer is grown or emptied only when one more byte
            // would not fit.
            if (_numBytes >= _currentBufferSize)            
            {
                // we need to either grow our buffer or flush because we've
                // hit an upper limit
                int newBufferSize = _currentBufferSize + bufferGrowth();
                
                // No growth is left. Flushing resets _numBytes to 0, so a line longer than the
                // buffer is split across several log events.
                if (newBufferSize == _currentBufferSize)
                {
                    // We've gone as far as we can, so perform the
                    // overflow flush. 
                    flush();
                }
                else
                {
                    byte [] newBuffer = new byte[newBufferSize];
                    System.arraycopy(buffer, 0, newBuffer, 0, _currentBufferSize);
                    buffer = newBuffer;
                    _currentBufferSize = newBufferSize; 
                }
                
           } 
           
           buffer[_numBytes++] = (byte) b;

        }
        
    }
    
    /**
     * Returns the amount to add, not the new size. It is 0 once the current size has reached the
     * maximum.
     */
    private int bufferGrowth()
    {
        int rv = 0; 
        if (_currentBufferSize < _maxBufferSize)
            rv = Math.min(_maxBufferSize, 2 * _currentBufferSize);
        return rv; 
    }
    
    public void flush()
    {
    	synchronized(buffer)
    	{
            // An empty buffer produces no log event, so autoflushes with nothing pending do
            // nothing.
            if (_numBytes == 0)
                return;
            
            // Decoded with the platform default charset.
            String theString = new String(buffer, 0, _numBytes); 

            
            // Only a buffer holding nothing but a line separator goes to the bypass stream, and it
            // is not logged.
            if (doBypass(theString))
            {
            	try {
					bypassStream.write(buffer, 0, _numBytes);
				} catch (IOException ioe) {
					log.error("Error writing newline character to configured bypassStream", ioe);
				}
            }
            else 
            {        
            	// The whole pending text, possibly several lines, becomes one INFO event.
            	streamLog.info(theString);
            }    
            // Reset even if the bypass write failed, so those bytes are dropped rather than
            // retried.
            _numBytes = 0;
    	}
    }
    
    
    /**
     * Returns true if the byte[] should be bypassed: i.e. written directly to the
     * configured OutputStream, rather than going through the logging code.  The
     * reasoning behind the bypass mechanism is that if the backing OutputStream
     * in the Logger is a PrintStream associated with our logging code, such 
     * code may be invoked and an infinite recursive loop may form between
     * LoggingOutputStream and the Logger. We break the loop by allowing any 
     * newline characters (the bulk of the damage control here) to be forwarded
     * directly to the configured OutputStream. Any other characters (text, for 
     * example) will not be bypassed.
     * @param s the text about to be written
     * @return true if the text is a bare newline and a bypass stream is set
     */
    private boolean doBypass(String s)
    {
        // Accepts the platform separator or a bare "\n", so a lone "\n" also bypasses where the
        // separator is "\r\n".
        return (newline.equals(s) || "\n".equals(s)) && bypassStream != null;

    }
    

    
    /**
     * Creates a System.out instrumented PrintStream that funnels all calls to 
     * System.out/err to a Logger. The PrintStream is configured for intentional
     * overrides that are invisible to instrumentation at the OutputStream 
     * level.  The intent is to limit the call stacks that are recorded for
     * the early return of a printStream, for example, if logging is off.
     * 
     * @return a instrumented PrintStream which such dispatches all writes to
     * this stream to a Logger.
     */
    public synchronized PrintStream getPrintStream()
    {
    	// Built once per instance and cached; the configuration below is read only on the first
    	// call.
    	if (_pStream != null)
    		return _pStream; 
    	
    	
        boolean _showStackTracesOnSystemOutCall = 
            config.getBooleanParameter(SHOW_STACK_TRACES_ON_STREAM_REDIRECT, true);

        boolean _doStackTraceFilter = 
            config.getBooleanParameter(STACK_TRACE_DO_FILTER, true);

        String _stackTraceText = newline + 
            config.getStringParameter(STACK_TRACE_TEXT_ON_STREAM_REDIRECT, "Explicit System.out/err call:");

        String _thirdPartyStackTraceText = newline + 
            config.getStringParameter(STACK_TRACE_TEXT_ON_THIRDPARTY_STREAM_REDIRECT, "Explicit System.out/err call in third-party code:");
                            
        String _traceFilter = config.getStringParameter(STACK_TRACE_FILTER_PATTERN, "((com\\.(avinamart|emptoris|dicarta|zeborg))|(jsp_servlet))");
        // Wrapped in ".*" because Matcher.matches() must cover the whole class name, so the
        // configured pattern only needs to match part of it.
        _traceFilter = ".*"+_traceFilter+".*";

        int _countSuppression = config.getIntParameter(STACK_TRACE_ERROR_COUNT_SUPPRESSION, 10); 
        
        boolean _verbose = config.getBooleanParameter(VERBOSE_STREAM_REDIRECT, false);

        boolean _logThirdParty = config.getBooleanParameter(LOG_THIRD_PARTY_WRITES, false);
        
        
        // Force verbose at HOME.
        _verbose = HomeTest.isAtHome() ? true : _verbose;
        
        // With autoFlush every byte-array write flushes. A println's text and its line separator
        // therefore reach flush as separate chunks, and the lone separator is what doBypass looks
        // for.
        PrintStream p = new TracingPrintStream(this, true, 
        		errorMessage, _showStackTracesOnSystemOutCall, _doStackTraceFilter, 
        		_traceFilter, Level.ERROR, _stackTraceText, _thirdPartyStackTraceText, 
        		_verbose, _countSuppression, _logThirdParty);
        
        _pStream = p;
        printStreamMap.put(p, this);
        
        return p;        
    }
    
    
    
    
    public Logger getLogger()
    {
    	return streamLog;
    }

    
    /**
     * Implements the override of PrintStream to force logging through
     * reroute our logging instead of writing directly to the underlying
     * OutputStream. 
     */
    private class TracingPrintStream
        extends PrintStream
    {

        
        private final String errorMessage;
        private final String traceText;
        private final String thirdPartyTraceText;
        
        private boolean useErrorTagging     = false;
        
        private boolean showStackTrace      = false;
        private boolean logThirdParty 		= true;
        
        private final boolean doFilterStackTrace;
        private Pattern ourCodeFilterPattern;
        private Pattern javaNativeBoundPattern;
        
        private final int countSuppression;
        private final boolean suppressDuplicateCalls;
        private final HashMap<String,Integer> suppressionMap; 
 


        private Level level;
        
        /**
         * See PrintStream javadocs.
         */
        TracingPrintStream(OutputStream os, boolean autoFlush, final String errorMessage, 
            boolean showStackTrace, boolean doFilter, String traceFilter, Level level,
            String traceText, String thirdPartyTraceText, boolean verbose, int suppressionCount, 
            boolean logThirdParty)
        {    		
            super(os, autoFlush); 
           
            // Without verbose, no tagging, tracing or suppression is set up, and writes pass
            // straight through.
            if (verbose)
	            {
		            this.errorMessage = errorMessage;
		            this.useErrorTagging =  errorMessage != null; 
		            this.showStackTrace = showStackTrace; 
		            this.traceText = traceText; 
		            this.thirdPartyTraceText = thirdPartyTraceText;
		            // A count of zero or less turns duplicate suppression off and stores -1.
		            this.countSuppression = (this.suppressDuplicateCalls = (suppressionCount > 0))
	            		? suppressionCount : -1; 
		            
		            this.logThirdParty = logThirdParty;
		
		            boolean turnOnStackTraceFilter = false;
		            try {
		                // Suppression needs the pattern too, because it goes through
		                // filterStackTrace, which reads ourCodeFilterPattern.
		                turnOnStackTraceFilter = ((traceFilter != null && doFilter) || suppressDuplicateCalls);
		                    
		                if (turnOnStackTraceFilter)
		                    this.ourCodeFilterPattern = Pattern.compile(traceFilter);
		            }
		            catch (PatternSyntaxException pse)
		            {
						log.warn("Invalid pattern for filtering stack traces: " + traceFilter);
								turnOnStackTraceFilter = false; 
		            }
					finally 
					{
		                // Filtering stays off if the pattern failed to compile, even when
		                // requested.
		                this.doFilterStackTrace = turnOnStackTraceFilter && doFilter;
		
		                try {
		                	// If this fails to compile, the field stays null and filterStackTrace
		                	// returns traces unchanged.
		                	javaNativeBoundPattern = Pattern.compile(".*" 
		                    + config.getStringParameter("stack.trace.print.stream.pattern", 
		                    	 "(PrintStream|(java\\.lang\\.Throwable)|(java\\.util)|(java\\.io)|(sun\\.nio\\.cs))") + ".*");
						}
						catch (PatternSyntaxException pse)
						{
							log.warn("Invalid pattern for detecting Java stack element.");
						}
					}
	        
	            }
	            else 
	            {
		            this.errorMessage = null;
		            this.traceText = null; 
		            this.thirdPartyTraceText = null;
		            doFilterStackTrace = false; 
		            countSuppression = -1; 
		            suppressDuplicateCalls = false; 
	            }
	        
	            suppressionMap = suppressDuplicateCalls ? 
	            		new HashMap<String,Integer>() : null;  
	            
	            // A null level falls back to ERROR.
	            this.level = level != null ? level : Level.ERROR; 
        }
        

		/* (non-Javadoc)
		 * @see java.io.PrintStream#write(byte[])
		 */
		public void write(byte[] b) throws IOException {
			write(b, 0, b.length); 
		}

		/* (non-Javadoc)
		 * @see java.io.PrintStream#write(byte[], int, int)
		 */
        public void write(byte[] b, int off, int len)
        {       // Check to see if we should tag. 
                // A bare line separator is not tagged, so a println yields one tag, not two.
                String s = new String(b,off,len);
                if (useErrorTagging && !newline.equals(s) && !"\n".equals(s))
                  {
                    LastCallLocator exception = new LastCallLocator (traceText); 
 
                    exception.fillInStackTrace();
                    
                    // checkSuppress returns null for a call site that is currently suppressed.
                    exception = suppressDuplicateCalls ? checkSuppress(exception) : exception; 
                  
                   // a null locator here means the call was suppressed as a duplicate
                   if (exception != null)
                   {
                        // There is no trace when showStackTrace is off. With filtering alone, the
                        // trace is cut to the caller frame. With suppression alone, the trace
                        // already cut by checkSuppress is replaced by a fresh full trace taken
                        // here. With both or neither, the locator is used as it is.
                        exception = showStackTrace 
                        	? (doFilterStackTrace && !suppressDuplicateCalls) 
                        	? filterStackTrace(exception, javaNativeBoundPattern) : 
                        		(!doFilterStackTrace && suppressDuplicateCalls) ? 
                        		new LastCallLocator(exception.getMessage()).fillInStackTrace() : exception
                        	: null; 

                        // Third-party calls are dropped unless logThirdParty is set. Without a
                        // trace there is nothing to judge by, so the call is logged.
                        if (logThirdParty || exception == null || !exception.isThirdParty())
                            LoggingOutputStream.this.streamLog.log(level, errorMessage, exception);
                    }
                }
      
                // The tag is logged before the bytes reach the buffer, so it precedes the text's
                // own INFO event.
                super.write(b, off, len);
                return;
        }
        
        
        
        private LastCallLocator filterStackTrace(LastCallLocator t, Pattern p)
        {
	            StackTraceElement frame = null; 
	
	            StackTraceElement [] stackFrames = t.getStackTrace();
	
	            if (p != null)
	            {
	                // Scans from the innermost frame outward, past the frames of the write itself
	                // (this stream, the JDK's writers, PrintStream), and takes the first frame that
	                // does not match just outside one that does. For main → Foo.bar →
	                // PrintStream.println that is Foo.bar, also when Foo.bar runs on a thread pool
	                // whose own frames match.
	                for (int i = 1; i < stackFrames.length && frame == null; i++)
	                {
	                    String className = stackFrames[i].getClassName();
	                    
	                    frame = p.matcher(stackFrames[i - 1].getClassName()).matches() && !p.matcher(className).matches() ? stackFrames[i] : null; 
	                }
	
	                if (frame != null)
	                {
	                	// A caller outside the code filter pattern gets a new locator with the
	                	// third-party text and flag; its stack is set just below. Without a pattern
	                	// (it failed to compile) no caller is judged third-party.
	                	if (ourCodeFilterPattern != null && !(ourCodeFilterPattern.matcher(frame.getClassName()).matches()))
	                	{
		                   	t = new LastCallLocator(thirdPartyTraceText);
		                    t.setThirdParty(true);
	                	}
	                    
	                    // Only the caller frame is kept.
	                    t.setStackTrace(new StackTraceElement[] { frame });
	                }
	                         
	            }
	
	            return t;
        }
        
        
        private synchronized LastCallLocator checkSuppress(LastCallLocator t)
        {
        	LastCallLocator returnVal = t; 
        	if (t != null && suppressDuplicateCalls && suppressionMap != null)
        	{
        		 // Cuts the trace to the caller frame unless it is already a single frame.
        		 if (t.getStackTrace().length != 1)
        			 returnVal = filterStackTrace(t, javaNativeBoundPattern);
        		 
	        	 StackTraceElement [] frameArray = returnVal.getStackTrace();
	        	 
	        	 // With no single frame (no match or no pattern), the call is never suppressed.
	        	 if (frameArray.length == 1)
	        	 {
	        		 StackTraceElement ste = frameArray[0];
	        		 // Call sites are keyed by file name and line number.
	        		 String frame = ste.getFileName() + ":" + ste.getLineNumber();
	        		 
	        		 Integer suppressionMapCount = suppressionMap.get(frame);
	        		 
	    				// Take the default count of 10. The first call from a site is logged and
	    				// stored as 0, and the next ten are suppressed as the count climbs to 10.
	    				// The twelfth is logged and resets the count, so one call in eleven gets
	    				// through.
	    				if (suppressionMapCount != null && suppressionMapCount < countSuppression)
	   				{
	    							suppressionMap.put(frame, suppressionMapCount + 1);
	    							returnVal = null;
	   				}
	    				else 
	    						{
	    								suppressionMap.put(frame, 0); 
	    						}
	        			 
	        		 
	        	 }
        	}
        	return returnVal;
        }
        
        
       
        /**
         * Simple class for tracking the upstream caller and for stamping with the
         * third party flag
         * 
         *
         */
        private class LastCallLocator
            extends Throwable
        {

            private static final long serialVersionUID = 1L;
            
            boolean thirdParty = false;
            
            public LastCallLocator(String msg)
            {
                super(msg);
            }

            public void setThirdParty(boolean thirdParty)
            {
                this.thirdParty = thirdParty;
            }
            
            public boolean isThirdParty()
            {
                return this.thirdParty;
            }
            
            /**
             * Returns this typed as LastCallLocator so it can be used inline.
             */
            public LastCallLocator fillInStackTrace()
            {
                super.fillInStackTrace();
                return this;
            }
        }
    }
    
    
}
