package com.melnenix.util.systemLog;

import com.melnenix.util.aconsole.AdminConfig;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Wrapper for all calls to remote logging.  <br><br>  This class holds a <code>ConcurrentHashMap</code> of the embedded
 * <code>RemoteLogAppender</code>s, and passes through calls to the embedded appenders.
 * 
 */

public final class RemoteLogEnabledController extends AppenderSkeleton {

	/** The singleton instance. */
	private static RemoteLogEnabledController ref = null;

	private static Map<String,RemoteLogAppender> childAppenders;

	private static Logger log = Logger.getLogger(RemoteLogEnabledController.class);			
	
	private static final String EPASS_REMOTE_APPENDER_MAX_CONNECTIONS = "epass.remote.appender.max.connections";
	private static final int MAX_REMOTE_CONNECTIONS;
	private static int currentRemoteConnections = 0;
	
	static {
		MAX_REMOTE_CONNECTIONS = AdminConfig.getInstance().getIntParameter(EPASS_REMOTE_APPENDER_MAX_CONNECTIONS, 3);
	}

	/**
	 * 
	 * This is a singleton class.<p>
	 * 
	 * The internal map of child {@link RemoteLogAppender}s is instantiated into this
	 * space.
	 */
	public static synchronized RemoteLogEnabledController getInstance () {

		if (ref == null)
			if (log.isInfoEnabled())
				log.info("Instantiate " + RemoteLogEnabledController.class.toString());

		ref = (ref == null) ? new RemoteLogEnabledController () : ref;

		return ref;

	}


	private RemoteLogEnabledController () {

		RemoteLogEnabledController.childAppenders = new ConcurrentHashMap();

	}


	public synchronized String addAppender (String level) throws Exception {

	
		if ( currentRemoteConnections >= MAX_REMOTE_CONNECTIONS ) {
			throw new Exception("Attempt to create too many remote appender connections.");
		}
		
		RemoteLogAppender appender = new RemoteLogAppender();

		appender.setThreshold(Level.toLevel(level));
		
		String id = appender.getID();

		if ( !childAppenders.containsKey(id)) {
			childAppenders.put(id, appender);
			currentRemoteConnections++;
		} else {
			Exception e = new Exception("Error adding RemoteLogAppender to controller");
			log.warn("Attempt to insert child logger with preexisting id.  Addition was not performed.", e);
			throw e;
		}

		return id;

	}


	public RemoteLogAppender getAppender (String id) {

		return childAppenders.get(id);

	}


	public synchronized void deleteAppender (String id) {

		try {
			RemoteLogAppender appender = childAppenders.remove(id);

			if (appender != null) {
				appender.finalize();
				currentRemoteConnections--;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}

	}

	
	/**
	 * This turns off the remote appender by setting the logging level to 
	 * OFF.  The buffer of collected events is then cleared.
	 * 
	 * @param id The ID of the appender to suspend
	 */
	public synchronized void suspendAppender (String id) {

		this.changeLevelAppender(id, "OFF");
		killBuffer(id);

	}

	
	/**
	 * Remove all stored logging events from the identified <code>RemoteLogAppender</code>.
	 * 
	 * @param id The identifier for the appender
	 */
	private synchronized void killBuffer(String id) {

		RemoteLogAppender rla = childAppenders.get(id);		
		
		if (rla != null) {
			synchronized(rla) {
				rla.killBuffer();
			}
		}		

	}

	
	public synchronized void changeLevelAppender(String id, String level) {

		RemoteLogAppender appender = childAppenders.get(id);

		if (appender != null)
			appender.setThreshold(Level.toLevel(level));

	}


	/**
	 * Store this event in all child appenders.
	 * 
	 * @param event The passed in <code>LoggingEvent</code>.
	 */
	public void append (LoggingEvent event) {

		Iterator children = childAppenders.values().iterator();

		while (children.hasNext()) {

			Appender child = (Appender)children.next();

			synchronized(child) {

				child.doAppend(event);

				child.notifyAll();

			}

		}

	}


	public boolean requiresLayout() {
		return false;
	}


	public boolean isOpen(String id) {
		return childAppenders.containsKey(id);
	}


	public synchronized void close() {

		Iterator children = childAppenders.values().iterator();

		while (children.hasNext())
			((Appender)children.next()).close();

		Logger.getRootLogger().removeAppender(this);

		// emptied, not dropped: the appenders and servlet that still hold this controller find
		// no appender instead of failing on every event
		childAppenders = new ConcurrentHashMap();
		// the closed appenders no longer count against a new controller's connections
		currentRemoteConnections = 0;
		ref = null;

		super.closed = true;

	}

	@Override
	public Object clone() throws CloneNotSupportedException {

		throw new CloneNotSupportedException();
		
	}

	
	
	
	
	public static final String generateConfiguration (String protocol, String server, int port, String servlet, String[] nodes) {
		
		String ePASSLoggerConfig_header=
"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n\n" +
"<!DOCTYPE log4j:configuration >\n\n";

		String ePASSLoggerConfig_skeleton="<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\" debug=\"true\">\n\n"+
		"<content>\n\n"+
		"</log4j:configuration>\n";

		
		String ePASSLoggerConfig_defaultAppender=
		"\t<appender name=\"A2\" class=\"org.apache.log4j.ConsoleAppender\">\n" +
		"\t\t<layout class=\"org.apache.log4j.SimpleLayout\"/>\n\t"+
		"</appender>\n\n";

		String ePASSLoggerConfig_rootLogger =
		"\t<root>\n" +
			"\t\t<level value=\"debug\"/>\n" +
		"\t</root>"+
		"\n\n";
		
		String ePASSLoggerConfig_loggerTemplate=
		"\t<plugin name=\"ePASSReceiver_<node>\" class=\"ePASSInterface.ePASSReceiver\">\n" +
		"\t\t<param name=\"Protocol\" value=\"<protocol>\"/>\n"+
		"\t\t<param name=\"Server\" value=\"<server>\"/>\n" +
		"\t\t<param name=\"Port\" value=\"<port>\"/>\n" +
		"\t\t<param name=\"Servlet\" value=\"<servlet>\"/>\n" +
		"\t\t<param name=\"ClusterNode\" value=\"<node>\"/>\n" +
		"\t\t<param name=\"Threshold\" value=\"ALL\"/>\n" +
		"\t</plugin>\n";
		
		StringBuffer buffer= new StringBuffer();
		buffer.append(ePASSLoggerConfig_header);
		buffer.append(ePASSLoggerConfig_skeleton);
		
		StringBuffer contentBuffer = new StringBuffer();
		contentBuffer.append(ePASSLoggerConfig_defaultAppender);
		contentBuffer.append(ePASSLoggerConfig_rootLogger);
		
		String currentNode = ePASSLoggerConfig_loggerTemplate.
		replaceAll("<protocol>",Matcher.quoteReplacement(escapeXml(protocol)))
		.replaceAll("<server>",Matcher.quoteReplacement(escapeXml(server)))
		.replaceAll("<port>",""+port)
		.replaceAll("<servlet>",Matcher.quoteReplacement(escapeXml(servlet)));	

		for( int i=0;i<nodes.length;i++) {
			contentBuffer.append("\n"+currentNode.replaceAll("<node>",Matcher.quoteReplacement(escapeXml(nodes[i]))));
		}
		
		String configuration = buffer.toString().replaceAll("<content>",Matcher.quoteReplacement(contentBuffer.toString()));
		
		if (log.isDebugEnabled()) {
			log.debug(configuration);
		}

		return configuration;		
		
		
	}


	/** Escapes a text value for use in XML content or attribute values. */
	private static String escapeXml(String value) {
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


	/** Rethrows any throwable without requiring it to be declared. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	
}
