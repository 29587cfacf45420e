package com.melnenix.util.aconsole;

import com.melnenix.util.aconsole.config.ConfigView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The object that is used to get and store configuration settings for the
 * AdminConsole.
 */
public final class AdminConfig extends Properties {

	private static final long serialVersionUID = -44267064229740260L;

	private static final Logger log = Logger.getLogger(AdminConfig.class); 
	
	private static final AdminConfig instance = new AdminConfig();
	public final static String SMTP_HOST = "smtp.host";
	
	/** Don't allow instantiation */
	private AdminConfig() {
		InputStream in = null;
		try {
			in = Thread.currentThread().getContextClassLoader()
			        .getResourceAsStream("AdminConfigurationInternal.properties");
			load(in);
			in.close();
        	
			// Now try to load overrides
			String overrideFile = getStringParameter("aconsole.config.override.file", null);
	        if (overrideFile != null) {
	        	in = Thread.currentThread().getContextClassLoader()
        	        .getResourceAsStream(overrideFile);
	        	if (in != null) {
		        	load(in);
		        	System.out.println("AdminConsole overrides loaded from resource stream " + overrideFile);
		        	in.close();
	        	}
	        	
	        	int count = 1;	// Properties should start counting at 1
	        	String baseDirProp = "aconsole.config.override.base";
	        	while(containsKey(baseDirProp + count)) {
	        		String overrideBaseDir = getStringParameter(baseDirProp + count, null);
	        		overrideBaseDir = System.getProperty(overrideBaseDir) != null ? System.getProperty(overrideBaseDir)
							: overrideBaseDir;
	        		//If it is a URL, extract the file/path
	        		try {
	        			overrideBaseDir = (new URL(overrideBaseDir)).getFile();
					} catch (MalformedURLException mue) { 
						// doesn't matter, we'll just hope it's a directory
					}
	        		
	        		if (overrideBaseDir != null) {
		        		File overrides = new File(overrideBaseDir + "/" + overrideFile);
	        			if (overrides.exists()) {
	        				load(new FileInputStream(overrides));
	        				System.out.println("AdminConsole overrides loaded from " + overrides.getPath());
	        			}
	        		}
	        		count++;
	        	}
        	}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			ConfigView.register("AdminConsole", this);
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Get an int parameter from the config
	 * @param key The name of the value to retrieve
	 * @param def The default value to use if this property isn't found.
	 * @return The parameter if found, or the default, if not found
	 */
	public int getIntParameter(String key, int def) {
		Object val = getConfig(key);
		if (val == null)
			storeDefault(key, "" + def);
		return (val != null ? Integer.parseInt(val.toString()) : def);
	}

	/**
	 * Get a long parameter from the config
	 * @param key The name of the value to retrieve
	 * @param def The default value to use if this property isn't found.
	 * @return The parameter if found, or the default, if not found
	 */
	public long getLongParameter(String key, long def) {
		String val = getConfig(key);
		if (val == null)
			storeDefault(key, "" + def);
		return (val != null ? Long.parseLong(val) : def);
	}

	/**
	 * Get a boolean parameter from the config. If the parameter isn't found, the
	 * default is stored in the cache.
	 * @param key The name of the value to retrieve
	 * @param def The default value to use if this property isn't found.
	 * This is also what gets stored in the cache.
	 * @return The parameter if found, or the default, if not found
	 */
	public boolean getBooleanParameter(String key, boolean def) {
		String val = getConfig(key);
		if (val == null)
			storeDefault(key, "" + def);
		return (val != null ? Boolean.parseBoolean(val) : def);
	}

	/**
	 * Get a string parameter from the config
	 * @param key The name of the value to retrieve
	 * @param def The default value to use if this property isn't found.
	 * @return The parameter if found, or the default, if not found
	 */
	public String getStringParameter(String key, String def) {
		String val = getConfig(key);
		if (val == null && def != null)
			storeDefault(key, def);
		return (val != null ? val : def);
	}
	/**
	 * Get a comma-delimited string parameter from the config, and split into String[]
	 * @param key The name of the value to retrieve
	 * @param def The default value to use if this property isn't found.
	 * @return The parameter if found, or the default, if not found
	 */
	public String[] getStringListParameter(String key, String[] def) {
		String val = getStringParameter(key, null);
		return (val != null ? val.split(",") : def);
	}

	/**
	 * Get a configuration setting
	 * @param key The name of the config setting
	 * @param def The value to return if the setting isn't found
	 * @return The value, if found, otherwise the default
	 */
	private String getConfig(String key, String def) {
		Object val = get(key);
		return (val != null ? (String) val : def);
	}
	private String getConfig(String key) {
		return getConfig(key, null);
	}
	/** Store a default config in the cache */
	private void storeDefault(String key, String value) {
		if (log.isDebugEnabled())
			log.debug("Stored default configuration for " + key + "=" + value);
		put(key, "" + value);
	}
	
	public String getVersion() {
		return "Unknown";
	}
	public String getUniqueIdentifier() {
		return "Unknown";
	}
	
	public static String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException uhe) {
			return "<Not Found>";
		}
	}
	public static String getIpAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException uhe) {
			return "<Not Found>";
		}
	}

	/** access to singleton instance */
	public static AdminConfig getInstance() {
		return instance;
	}
}
