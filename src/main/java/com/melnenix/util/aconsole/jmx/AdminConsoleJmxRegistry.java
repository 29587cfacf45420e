package com.melnenix.util.aconsole.jmx;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * A utility class which encapsulates registration and lookup of Admin Console
 * MXBeans.
 * 
 * Admin Console MBeans follow a common naming convention, consistent with the
 * naming convention for other management MXBeans.  This class makes it easy
 * to register and lookup MBeans using this convention.
 * 
 * All AdminConsole MBeans use the following type of {@link ObjectName}
 * for registration and lookup:
 * 
 *     AdminConsole:type=%class_simple_name%,name=%mbean_name%
 * 
 * For our purpose, an Admin Console MBean is any instance of an MBean that follows
 * the naming convention specified by this utility class.
 * 
 * All beans are registered in the platform {@link MBeanServer}.
 */
public class AdminConsoleJmxRegistry {

	private static final String jmxDomain = "AdminConsole";

	private static final Logger log = Logger.getLogger(AdminConsoleJmxRegistry.class);
	
	private AdminConsoleJmxRegistry() { }
	
	private static final AdminConsoleJmxRegistry registry = new AdminConsoleJmxRegistry();
	
	public static AdminConsoleJmxRegistry getInstance() {
		return registry;
	}

	/**
	 * Register an Admin Console JMX MBean.  This bean must implement an MBean interface
	 * in order to be registered.
	 * 
	 * This will register the passed in object in the AdminConsole tree in the platform MBean
	 * server.
	 * 
	 * @param mbean the MBean object.
	 */
	public void register(AdminConsoleMBeanIntf mbean) {
		
		Class<?>[] intfs = mbean.getClass().getInterfaces();
		boolean isBean = false;
	    for (int i = 0; i < intfs.length && !isBean; i++) {
	    	String name = intfs[i].getName();
	    	isBean |= mbean instanceof DynamicMBean ||
	    			  name.endsWith("MBean") ||
	    			  name.endsWith("MXBean");
	    }
	    
	    if (isBean) {
			register(mbean.getName(), mbean);
	    } else {
	    	log.error("Unable to register MBean for AdminConsole: " + mbean.getName() + 
	    			".  The specified object is not a proper MBean");
	    }
	}
	
	private void register(String name, Object mbean) {
		try {
			MBeanServer server = ManagementFactory
					.getPlatformMBeanServer();
			
			/*
			 * Default to using the name of the class for MBean 'type' since
			 * based on the convention, all mbeans are distinguished by their
			 * uniqueness and have no other naming scheme
			 */
			String type = mbean.getClass().getSimpleName();
			ObjectName objName = new ObjectName(jmxDomain + ":type=" + type + ",name=" + name);
			
			if (!server.isRegistered(objName)) {
				server.registerMBean(mbean, objName);
				log.info("Registered MBean " + type + "." + name);
			} else {
				log.warn("MBean with name " + objName.toString() + " already exists.  Will not re-register.");
			}
		} catch (Exception e) {
			log.error("Error registering " + name, e);
		}
	}
	
	/**
	 * Lookup all {@link ObjectName}s which correspond to the provided MXBean type.
	 * 
	 * The name of the type is assumed to be {@link Class#getSimpleName()}.
	 * 
	 * This will consult the {@link MBeanServer} registry which is otherwise available
	 * at: {@link ManagementFactory#getPlatformMBeanServer()}.
	 * 
	 * @param mbeanClass The class to lookup
	 * @return the set of {@link ObjectName}s of that type, or null if the name was malformed.
	 */
	public Set<ObjectName> lookupByType(Class<? extends AdminConsoleMBeanIntf> mbeanClass) {
		return lookupByType(mbeanClass.getSimpleName());
	}
	
	/**
	 * Lookup all MBeans corresponding to the provided type based on the admin console
	 * naming convention "AdminConsole:type=typeName,name=*";
	 * 
	 * @param typeName
	 * @return the set of mbeans with the requested type, or null if the name was malformed.
	 */
	public Set<ObjectName> lookupByType(String typeName)  {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		Set <ObjectName> mbeans = null;
		try {
			mbeans = server.queryNames(new ObjectName(jmxDomain + ":type=" + typeName + ",name=*"), 
					                   null);
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		}
		return mbeans;
	}
	
	/**
	 * Get the set of all objects registered in the AdminConsole JMX domain. 
	 */
	public Set<ObjectName> lookupAllAdminConsoleMBeans()  {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		Set <ObjectName> mbeans = null;
		try {
			mbeans = server.queryNames(new ObjectName(jmxDomain + ":*"), null);
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		}
		return mbeans;
	}
	
	/**
	 * Utility method to get the MBean object name for the specified class and name.  The class
	 * is the implementation type of the bean you are looking for.  This method ensures the 
	 * proper object name which will be located in the platform MBeanServer.
	 */
	public ObjectName getObjectName(Class<? extends AdminConsoleMBeanIntf> mbeanClass, String name) 
	throws MalformedObjectNameException, NullPointerException {
		String type = mbeanClass.getSimpleName();
		return new ObjectName(jmxDomain + ":type=" + type + ",name=" + name );
	}
	
	/**
	 * Utility method to get the MBean object name for the instance of this specific type.
	 */
	public ObjectName getObjectName(AdminConsoleMBeanIntf mbeanObj) 
	throws MalformedObjectNameException {
		return new ObjectName(jmxDomain + ":type=" + mbeanObj.getClass().getSimpleName() +
									     ",name=" + mbeanObj.getName());
	}
	
	/**
	 * Remove the provided mbean object from the platform registry.
	 */
	public void deRegister(AdminConsoleMBeanIntf mbean) throws MalformedObjectNameException {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = getObjectName(mbean);
		try {
			server.unregisterMBean(name);
		} catch (InstanceNotFoundException infe) {
			log.error("Error unregistering mbean: " + mbean.getName(), infe);
		} catch (MBeanRegistrationException e) {
			log.error("Error unregistering mbean: " + mbean.getName(), e);
		}
	}
}
