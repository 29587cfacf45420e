/*
 * Extends the log4j LoggingEvent with a map of tags that can be set after construction. Both
 * constructors pass their arguments straight to the superclass, so tags never change the event's
 * message, level or time.
 */
package com.melnenix.util.systemLog;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Logging event that carries named tags beside its message.
 */
public class TaggedEvent extends LoggingEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys are stored as String by setTag but looked up as any Object, so a non-String key finds
	 * nothing. A repeated setTag with the same key replaces the earlier value.
	 */
	private final Map<Object, Object> tags = new HashMap<Object, Object>();

	public TaggedEvent(String fqnOfCategoryClass, Category logger, Priority level, Object message, Throwable throwable) {
		super(fqnOfCategoryClass, logger, level, message, throwable);
	}

	public TaggedEvent(String fqnOfCategoryClass, Category logger, long timeStamp, Priority level, Object message, Throwable throwable) {
		super(fqnOfCategoryClass, logger, timeStamp, level, message, throwable);
	}

	public void setTag(String key, String value) {
		tags.put(key, value);
	}

	public Object getTag(Object key) {
		return tags.get(key);
	}
}
