package com.melnenix.util.systemLog;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * Logging Event Wrapper that incorporates SMTP Header Information
 * 
 */


public class SmtpAwareEvent extends TaggedEvent {

	private static final long serialVersionUID = -9044342939914551165L;

	public static final String EMAIL_TO_ADDRESS = "email.to.address";
	public static final String EMAIL_FROM_ADDRESS = "email.from.address";
	public static final String SUBJECT = "email.subject";
	public static final String BCC = "email.bcc";
	public static final String CC = "email.cc";
	
	/**
	 * Construct a new logging event.
	 * 
	 * @param fqnOfCategoryClass the name of the category
	 * @param logger a <code>Category logger</code> 
	 * @param level a <code>Priority level</code> 
	 * @param message <code>Object message</code> to log
	 * @param throwable <code>Throwable throwable</code>
	 */
	public SmtpAwareEvent(String fqnOfCategoryClass, Category logger, Priority level, Object message, Throwable throwable) {
		super(fqnOfCategoryClass, logger, level, message, throwable);
	}
	
	
	/**
	 * Construct a new logging event with a specified timestamp.
	 * 
	 * @param fqnOfCategoryClass the name of the category
	 * @param logger a <code>Category logger</code> 
	 * @param timeStamp time stamp in millis as a <code>long</code>
	 * @param level a <code>Priority level</code> 
	 * @param message <code>Object message</code> to log
	 * @param throwable <code>Throwable throwable</code>
	 */
	public SmtpAwareEvent(String fqnOfCategoryClass, Category logger, long timeStamp, Priority level, Object message, Throwable throwable) {
		super(fqnOfCategoryClass, logger, timeStamp, level, message, throwable);
	}
	
	
	/**
	 * @param to String representing the user's email address of the recipient
	 */
	public void setTo(String to) {
		super.setTag(EMAIL_TO_ADDRESS,to);
	}
	

	/**
	 * @param from String representing the user's email address of the sender
	 */
	public void setFrom(String from) {
		super.setTag(EMAIL_FROM_ADDRESS,from);
	}
	
	
	/**
	 * @param sub Message subject line, if any, for the email header
	 */
	public void setSubject(String sub) {
		super.setTag(SUBJECT,sub);
	}
	

	/**
	 * @param bcc List of blind carbon copies for the email header
	 */
	public void setBCC(String bcc) {
		super.setTag(BCC,bcc);
	}
	

	/**
	 * @param cc List of carbon copies for the email header
	 */
	public void setCC(String cc) {
		super.setTag(CC,cc);
	}
	
	
	public Object getField(Object key) {
		return super.getTag(key);
	}
	
	
}
