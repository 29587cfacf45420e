package com.melnenix.util.aconsole.jmx;

/**
 * MBean interface required for all AdminConsole beans.  All MBeans must support this
 * interface.
 *
 */
public interface AdminConsoleMBeanIntf {
	/**
	 * Return the unique name for this mbean.  This must be unique within the domain
	 * of the mbean type.
	 */
	public String getName();
}
