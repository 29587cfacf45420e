/*
 * Handles a small HTTP control protocol for remote log viewing: service maps the servletAction
 * parameter to one handler, and each handler works on the shared RemoteLogEnabledController
 * singleton held in rlc. A client first calls start to get an appender ID, then repeatedly calls
 * connect with that ID to drain the buffered events as log4j XML, and can call changeLogLevel,
 * suspend or stop on the same ID. The configure action writes either a Java Web Start descriptor
 * or a receiver configuration whose URL points back here. The static setPropertyMethodAvailable
 * flag, fixed once at class load, chooses how every streamed event gets its application property.
 */
package com.melnenix.util.systemLog;

import com.melnenix.util.aconsole.AdminConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.xml.XMLLayout;

/**
 * Handles remote logging control requests and streams logging events
 * to connected Chainsaw clients.
 *    
 */

public class RemoteLoggingServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;

	
	/** servlet config parameters that matter */
	public static final String   ACTION = "servletAction";
	public static final String   LEVEL_PARAM = "logLevel";
	public static final String   APPENDER_ID_PARAM = "appenderID";
	public static final String   CS_CONFIGURE_PARAM = "configParam";
	public static final String   JNLP_NODE_PARAM = "jnlpNodeParam";
	public static final String   DOMAIN_PARAM = "domain";
	public static final String   PROTOCOL_PARAM = "protocol";
	public static final String   PORT_PARAM = "port";
	public static final String   USING_WEB_SERVER_PARAM = "usingWebServer";
	public static final String   MAX_CLIENT_HEAP_PARAM = "max_client_heap";
	
	/** methods that this servlet handles */
	public static final String	 ACTION_CONFIGURE = "configure";
	public static final String   ACTION_START = "start";
	public static final String   ACTION_CONNECT = "connect";	
	public static final String   ACTION_STOP = "stop";
	public static final String   ACTION_SUSPEND = "suspend";
	public static final String   ACTION_CHANGE_LEVEL = "changeLogLevel";

	/** enumerate events that may occur to make switch statement a little nicer */
	private enum ControlEvent { changeLogLevel, configure, connect, start, stop, suspend }; 

	
	/** locate remote path and chainsaw environment from the configuration */ 
	private final static AdminConfig config = AdminConfig.getInstance();
	/**
	 * Written into both the JNLP argument and the generated receiver configuration as the servlet
	 * path; the relative default is resolved by the client against the codebase or server it is
	 * given.
	 */
	public static final String	 REMOTE_LOGGING_SERVLET_PATH 	= config.getStringParameter("chainsaw.remote.logging.servlet.path", "./RemoteLogging/");
	/**
	 * These jar paths become JNLP href values, so relative paths are resolved by Web Start against
	 * the descriptor's codebase.
	 */
	private final static String  CHAINSAW_JAR 					= config.getStringParameter("chainsaw.remote.logging.chainsaw.jar", "./chainsaw/log4j-chainsaw-2.0alpha-1.jar");
	private final static String  ORO_JAR 						= config.getStringParameter("chainsaw.remote.logging.oro.jar", "./chainsaw/jakarta-oro-2.0.8.jar");
	private final static String  LOG4J_JAR 						= config.getStringParameter("chainsaw.remote.logging.log4j.jar", "./chainsaw/log4j-all-1.3alpha-8.jar");
	private final static String  XSTREAM_JAR 					= config.getStringParameter("chainsaw.remote.logging.xstream.jar", "./chainsaw/xstream-1.1.3.jar");
	private final static String  CHAINSAW_MAIN 				    = config.getStringParameter("chainsaw.remote.logging.chainsaw.main", "org.apache.log4j.chainsaw.LogUI");
	
	/** user-defined property to allow application identification WITHOUT changing log4j */
	private final static String APPLICATION_NAME = config.getStringParameter("chainsaw.application.identifier", "Acme");
	
	/** wrapper class that is responsible for managed remote appenders and filling their buffers with logging events */
	private static RemoteLogEnabledController rlc = RemoteLogEnabledController.getInstance();

	/** and a reference to our own self, for logging-monitoring alerts... */
	private static Logger log = Logger.getLogger(RemoteLoggingServlet.class);
	
	/** Assigned when the class is initialized */
	private static final String OUR_APP_KEY;
	/**
	 * True only when LoggingEvent.setProperty(String, String) was found by reflection; read on
	 * every event by encodeApplicationNameAsProperty.
	 */
	private static boolean setPropertyMethodAvailable;
	
	static {

		OUR_APP_KEY = "application";

		// getMethod never returns null, it throws instead, so in both catch branches method is
		// still null and the flag ends up false; the finally block then logs which mode was
		// chosen.
		Method method = null;
		try {
			method = LoggingEvent.class.getMethod("setProperty", new Class[] {String.class, String.class});
			setPropertyMethodAvailable=(method!=null);
		} catch (SecurityException e) {
			setPropertyMethodAvailable=(method!=null);
		} catch (NoSuchMethodException e) {
			setPropertyMethodAvailable=(method!=null);
		} finally {
			if (setPropertyMethodAvailable) {
				log.info("LoggingEvent setProperties() is available.");
			} else {
				log.warn("This version of log4j does not support setting properties on events.  We will fake it instead.");
			}
		}
		
	}

	
	/**
	 * Overriding service rather than doGet or doPost means every HTTP method is dispatched by the
	 * action parameter alone.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		String actionParam = request.getParameter(ACTION);
		// Enum.valueOf is case-sensitive and throws IllegalArgumentException for a name that
		// matches no constant, so the value must be spelled exactly, for example "changeLogLevel";
		// a missing parameter just yields an empty flushed response.
		ControlEvent action = (actionParam != null) ? ControlEvent.valueOf(actionParam) : null;

		// Default type for the boolean replies; configure and connect set their own types before
		// writing.
		response.setContentType("text/html");

		if (action != null) {
			switch (action) {
				case changeLogLevel:
					// The three boolean handlers print "true" or "false" and fall through to the
					// flush below, while configure, connect and start return early because they
					// flush the response or send an error themselves.
					response.getWriter().print(changeAppenderLevel(request));
					break;
				case configure:
					configureConnection(request, response); 
					return;
				case connect:
					sendEvents(request, response); 
					return;
				case start:
					startAppender(request, response);
					return;
				case stop:
					response.getWriter().print(stopAppender(request));
					break;
				case suspend:
					response.getWriter().print(suspendAppender(request));
					break;
				default:
					throw new ServletException("Invalid Servlet Action: " + action);
			}
		}
		
		// unless otherwise instructed, flush the buffer 
		if (!response.isCommitted()) {
			response.flushBuffer();
		}
		
	}
	
	
	/**
	 * Returns false only when appenderID is missing; an ID with no appender still returns true,
	 * because the controller ignores unknown IDs when setting the level to OFF and clearing the
	 * buffer.
	 */
	private static boolean suspendAppender(HttpServletRequest request) {
		
		String id = request.getParameter(APPENDER_ID_PARAM);
		
		if (id!=null) {
			rlc.suspendAppender(id);
			return true;
		} else {
			return false;
		}
		
	}
	

	/**
	 * The controller removes the appender, finalizes it and frees one of its connection slots; an
	 * unknown ID changes nothing but still reports true.
	 */
	private static boolean stopAppender(HttpServletRequest request) {
		
		String id = request.getParameter(APPENDER_ID_PARAM);
		
		if (id!=null) {
			rlc.deleteAppender(id);
			return true;
		} else {
			return false;
		}
		
	}
	
	
	/**
	 * The level text goes to log4j's Level.toLevel, which falls back to DEBUG for a name it does
	 * not recognise.
	 */
	private static boolean changeAppenderLevel(HttpServletRequest request) {

		String id = request.getParameter(APPENDER_ID_PARAM);
		String level = request.getParameter(LEVEL_PARAM);
		
		if (id!=null && level!=null) {
			rlc.changeLevelAppender(id, level);
			return true;
		} else {
			return false;
		}
		
	}
	
	
	/**
	 * A missing level defaults to ALL so a new appender captures everything; the controller
	 * refuses a new appender once its connection limit from configuration (default 3) is reached,
	 * which this method turns into a 503.
	 */
	private static boolean startAppender(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		String level = request.getParameter(LEVEL_PARAM);
		
		level = (level != null)? level:"ALL";
		
		try {
			
			// The writer is obtained before the appender is allocated, so if getting it fails no
			// appender is created whose ID the client would never learn.
			PrintWriter writer = response.getWriter();
			String id = rlc.addAppender(level);
			writer.write(id);
			
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Could not allocate an appender.");
			return false;
		}
		
		response.flushBuffer();
		return true;
		
	}
	
	
	/**
	 * Writes either a Java Web Start launch descriptor or the Chainsaw
	 * receiver configuration to the response.
	 * 
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return false if the required parameters are missing
	 * 
	 * @throws IOException
	 */
	private static boolean configureConnection (HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		// The output stream is taken here, so this response must not also use getWriter, which the
		// servlet API forbids on the same response.
		ServletOutputStream sos = response.getOutputStream();
		
		String protocol = request.getParameter( PROTOCOL_PARAM );
		String host = request.getParameter( DOMAIN_PARAM );
		
		String portString;
		// A missing port becomes -1, which makes the method return false below; a non-numeric port
		// makes Integer.parseInt throw NumberFormatException, for example "8080" gives 8080 but
		// "80a" throws.
		int port = ( (portString = request.getParameter( PORT_PARAM )) != null) ? Integer.parseInt (portString) : -1;
		portString=null;
		
		String maxHeap;
		// Only a case-insensitive "true" enables it; any other value or none means false.
		boolean usingWebServer = "true".equalsIgnoreCase(request.getParameter(USING_WEB_SERVER_PARAM));
		
		maxHeap = request.getParameter(MAX_CLIENT_HEAP_PARAM);
		maxHeap = ( maxHeap == null )? "256m" : maxHeap ;
		
		if ( host != null && port != -1) {

			// Outside a web server the first "/servlet/" segment is dropped, for example
			// "./app/servlet/RemoteLogging/" becomes "./app/RemoteLogging/"; the default
			// "./RemoteLogging/" has no such segment and is left as is.
			String adjustedServletPath = (usingWebServer)? REMOTE_LOGGING_SERVLET_PATH : REMOTE_LOGGING_SERVLET_PATH.replaceFirst("/servlet/", "/");
					
			String nodes;
			// Without configParam the first branch builds a launcher whose argument calls this
			// servlet again with configParam set, so that second request takes the other branch
			// and receives the receiver configuration.
			if ( request.getParameter(CS_CONFIGURE_PARAM) == null ) {			
				
				nodes = request.getParameter(JNLP_NODE_PARAM);
				
				if (nodes != null) {
					// Construct Java Web Start launch descriptor. //
					// The jars and the receiver configuration come from this server, as the request
					// reached it, never from a server the parameters name.
					port = request.getServerPort();
					String xmlProtocol = escapeXml( request.getScheme() );
					String xmlHost = escapeXml( request.getServerName() );
					String xmlNodes = escapeXml( nodes );
					String xmlMaxHeap = escapeXml( maxHeap );
					String codebase = new StringBuilder().append( xmlProtocol ).append( "://" ).append( xmlHost ).append( ":" ).append( port ).toString();
					// Separators are written as "&amp;" because the URL is placed inside an XML
					// argument element; the XML parser restores them to plain "&" before Chainsaw
					// reads the argument.
					String servletJNLPRequest = new StringBuilder().append( adjustedServletPath ).
					append( "?" ).append( ACTION ).append( "=" ).append( ACTION_CONFIGURE ).append( "&amp;" ).
					append( USING_WEB_SERVER_PARAM ).append( "=" ).append( usingWebServer ).append( "&amp;" ).
					append( CS_CONFIGURE_PARAM ).append( "=" ).toString();
					String domainParam = new StringBuilder().append( "&amp;" + DOMAIN_PARAM + "=" ).append( xmlHost ).append( "&amp;" ).
					append( PORT_PARAM ).append( "=" ).append( port ).append( "&amp;" ).append( PROTOCOL_PARAM ).append( "=" ).append( xmlProtocol ).toString();
					
					String jnlpArgument = codebase + servletJNLPRequest + xmlNodes + domainParam;
					
					// This content type makes the browser hand the document to Java Web Start
					// instead of displaying it.
					response.setContentType("application/x-java-jnlp-file");
					sos.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
					sos.print("<jnlp codebase=\"" + codebase + "\">\n");
					sos.print("<information>\n");
					sos.print("<title>Chainsaw Interface</title>\n");
					sos.print("<vendor>Acme</vendor>\n");
					sos.print("<description>Interface Acme With Chainsaw</description>\n");
					sos.print("<icon href=\"images/icon.gif\"/>\n");
					sos.print("</information>\n");
					sos.print("<security>\n<all-permissions/>\n</security>\n");
					sos.print("<resources>\n");
					// Web Start tries the j2se entries in order, so the newest runtime listed is
					// preferred and older ones serve as fallbacks, each with the same heap cap.
					sos.print("<j2se version=\"1.5+\" max-heap-size=\"" + xmlMaxHeap + "\"/>\n");
					sos.print("<j2se version=\"1.4+\" max-heap-size=\"" + xmlMaxHeap + "\"/>\n");
					sos.print("<j2se version=\"1.3+\" max-heap-size=\"" + xmlMaxHeap + "\"/>\n");
					sos.print("<jar href=\"" + CHAINSAW_JAR + "\"/>\n");
					sos.print("<jar href=\"" + ORO_JAR + "\"/>\n");
					sos.print("<jar href=\"" + LOG4J_JAR + "\"/>\n");
					sos.print("<jar href=\"" + XSTREAM_JAR + "\"/>\n");
					sos.print("<property name=\"org.apache.commons.logging.Log\" value=\"org.apache.commons.logging.impl.Log4JLogger\"/>\n");
					sos.print("</resources>\n");
					sos.print("<application-desc main-class=\"" + CHAINSAW_MAIN + "\">\n");
					sos.print("<argument>" + jnlpArgument + "</argument>\n");
					sos.print("</application-desc>\n");
					sos.print("</jnlp>\n");
				} else {
					// With neither configParam nor jnlpNodeParam there is nothing to build, so no
					// body is written.
					return false;
				}

			} else {
			
				nodes = request.getParameter(CS_CONFIGURE_PARAM);
				
				// Each comma-separated node becomes one receiver plugin; for "a,b"
				// generateConfiguration emits ePASSReceiver_a and ePASSReceiver_b, both with the
				// same protocol, server, port and servlet path, escaped there.
				String[] nodeParam = nodes.split(",");
				response.setContentType("text/xml");
				String configuration = RemoteLogEnabledController.generateConfiguration (protocol, host, port, adjustedServletPath, nodeParam);
				sos.print(configuration);
			
			}

			response.setHeader("Connection", "close");

			sos.flush();
			response.flushBuffer();
			
			return true;
			
		} else {
		
			return false;

		}

	}

	/** Escapes a text value for use in XML content or attribute values. */
	private static String escapeXml(String value) {
		// Null passes through unchanged; otherwise the five XML special characters are replaced,
		// for example "a&b" becomes "a&amp;b".
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * This puts the Logging events associated with the RemoteLogAppender 
	 * out to the connecting client.
	 * 
	 * 
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse 
	 * @throws IOException  
	 */
	private void sendEvents(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		final int MAX_APPENDER_ERROR_COUNT = 5;
		
		RemoteLogAppender appender = rlc.getAppender(request.getParameter(APPENDER_ID_PARAM));
		
		if (appender == null) {            	
        	// 410 tells the client its appender no longer exists, for instance after stop or after
        	// deletion for too many streaming errors.
        	response.sendError(HttpServletResponse.SC_GONE, "Could not find the specified appender.");
        	return;
		}
		
		String appenderID = appender.getID(); 	
		response.setContentType("text/xml");
		
		try {
			
            ServletOutputStream sos = response.getOutputStream();

            // Rechecks the controller's map because another request may have deleted this appender
            // since it was looked up; then nothing is written.
            if (rlc.isOpen(appenderID)) {
				
            	Object[] events = appender.getEvents();
            	
            	// A null event array is treated as the end of this appender: it is deleted, so the
            	// client's next connect receives 410.
            	if (events == null) {            	
                    response.flushBuffer();
                    rlc.deleteAppender(appender.getID());
            	} else {
            		for (int i = 0; i < events.length; i++) {
            			LoggingEvent event = (LoggingEvent)events[i];
            			// Each event is written as its own log4j XML fragment, so the body is a
            			// run of event elements with no enclosing root.
            			String eventTxt = encodeApplicationNameAsProperty(event);
            			sos.print(eventTxt);
            		}
            	}
				
				sos.flush();
				response.flushBuffer();
				// A fully successful pass resets the count, so the limit applies to consecutive
				// failures only.
				appender.resetErrorCount();
				
			}
            
        } catch (Exception e) {
        	
        	// If the error count starts at 0, the first failure raises it to 1 and reports 4 more
        	// tries; once it has reached 5, the next failure deletes the appender without writing
        	// anything.
        	if (appender.getErrorCount() >= MAX_APPENDER_ERROR_COUNT) {
            	
            	rlc.deleteAppender(appender.getID());
        		            		
        	} else {
        		
        		appender.incrementErrorCount();        		
        		
        		try {
        			ServletOutputStream sos = response.getOutputStream();
        			
        		
        			String message = "Error streaming logging results.  May retry " + (MAX_APPENDER_ERROR_COUNT - appender.getErrorCount()) + " more times";
        			// The error notice is built as a LoggingEvent on this servlet's logger and
        			// encoded like any other event, so the client shows it in the same stream.
        			sos.print(encodeApplicationNameAsProperty(new LoggingEvent(log.getName(), log, Level.ERROR, message, null)));
        			sos.flush();
        			// Closing ends the response; any failure while reporting is swallowed because
        			// the stream may already be broken.
        			sos.close();
        		} catch (Exception ignore) {
        			
        		}
        		
        	}

        }		

        
	}
	

	/**
	 * Add the {@link RemoteLoggingServlet#APPLICATION_NAME} to the log4j properties, whether or not
	 * this version of log4j supports setting properties on events.
	 */
	private String encodeApplicationNameAsProperty(LoggingEvent event) {
		
		
		XMLLayout toXML = new XMLLayout();
		
		if ( setPropertyMethodAvailable ) {

			// If this version of log4j supports setting log event properties //
			toXML.setProperties(true);
			// The controller hands one event object to every child appender, so two connect
			// requests may encode it at once; the check skips events that already carry the key,
			// and the lock on the event keeps concurrent setters from interleaving.
			if ( !(event.getMDC( OUR_APP_KEY ) != null) ) {
				// This prevents multiple property settings.
				synchronized( event ) {
					event.setProperty(OUR_APP_KEY, APPLICATION_NAME);
				}
			}
			return toXML.format( event ); 
		
		} else {
		
			// otherwise insert the property before the closing event tag //
			String xmlEvent = toXML.format( event );		
			// Without setProperty support the property block is spliced into the formatted text
			// instead, so the client still receives an "application" entry.
			String applicationProperty = "<log4j:properties><log4j:data name=\"application\" value=\"" + APPLICATION_NAME + "\"/></log4j:properties>\r\n";
			StringBuilder sb = new StringBuilder( xmlEvent.length() + applicationProperty.length() );
			// The splice point is the last closing event tag, so for "<log4j:event
			// ...>...</log4j:event>" the block lands just before that tag, inside the event.
			int insertPoint = xmlEvent.lastIndexOf("</log4j:event>");

			sb.append(xmlEvent.substring(0, insertPoint));
			sb.append(applicationProperty);
			sb.append(xmlEvent.substring(insertPoint));

			return sb.toString();

		}
	}
	
	
}
