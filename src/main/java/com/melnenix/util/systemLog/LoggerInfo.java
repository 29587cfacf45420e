package com.melnenix.util.systemLog;

import java.util.HashMap;

/**
 * A bag of attributes keyed by the constants below. The value type depends on the key, so callers
 * cast.
 */
public class LoggerInfo {

  private HashMap<String, Object> myAttributes = new HashMap<String, Object>();

  /**
   * This field is the key to the attribute that contains the fully-qualified
   * name of the logger within the Logger Hierarchy.  This field is a String object.
   */
  public static final String FULLY_QUALIFIED_NAME = "fq_name";
  /**
   * This field is the key to the attribute that indicates if the logger corresponds
   * to the root of the logger hierarchy.  This field is a Boolean object.
   */
  public static final String IS_ROOT = "isRoot";
  /**
   * This field is the key to the attribute that indicates if the logger is named
   * in the specific namespace.  This field is a Boolean object.
   */
  public static final String IS_LOGGER = "isLogger";
  /**
   * This field is the key to the attribute of the logger denotes whether or not
   * log events propogate to the root logger via the logger hierarchy.  This 
   * field is a Boolean object.
   */
  public static final String ADDITIVITY = "additivity";
  /**
   * This field is the key to the attribute of the logger denotes the assigned log-
   * level of the logger within the system.  This is not the level that a particular
   * logger might inherit.
   */
  public static final String LEVEL = "level";
  /**
   * This field is the key to the attribute of the logger denotes the effective log-
   * level of the logger within the system.
   */
  public static final String EFFECTIVE_LEVEL = "effective_level";
  /**
   * This field is the key to the attribute that refers to the id (integer) of the 
   * logger's parent node--within the hierarchy structure.  This field is an Integer 
   * object.
   */
  public static final String PARENT  = "parent";
  /**
   * This field is the key to the attribute that refers to the id (integer) of the 
   * logger node--within the hierarchy structure.   This field is an Integer 
   * object.
   */
  public static final String ID = "id";
  
  public LoggerInfo() {
    // Defaulting IS_ROOT lets callers unbox it without a null check.
    this.setAttribute(LoggerInfo.IS_ROOT, false);
  }
  
  public void setAttribute(String key, Object value) {
    // Each get and put locks the map on its own; a sequence of calls is not atomic.
    synchronized (myAttributes) {
      myAttributes.put(key, value);
    }
  }
  
  public Object getAttribute(String key) {
    synchronized (myAttributes) {
      return myAttributes.get(key);
    }
  }
}
