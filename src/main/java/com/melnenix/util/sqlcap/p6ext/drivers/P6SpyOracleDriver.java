/*
 * Acts as an Oracle JDBC driver that registers itself with DriverManager when the class loads,
 * after initializing P6Spy. Each public method forwards to a private OracleDriver subclass. That
 * subclass accepts only URLs that carry the logging prefix, strips the prefix before calling the
 * Oracle driver, and wraps the connections it returns for P6Spy logging. Because of this split,
 * the outer class only has to implement Driver and delegate.
 */
package com.melnenix.util.sqlcap.p6ext.drivers;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.driver.OracleDriver;

import org.apache.log4j.Logger;

/**
 * This is an OracleDriver-based wrapper for Oracle.
 * 
 * @see oracle.jdbc.driver.OracleDriver
 *
 */
public class P6SpyOracleDriver implements Driver {

    private final static Logger log = Logger.getLogger(P6SpyOracleDriver.class);
    /**
     * Each driver instance owns its own helper, and every call below goes through it.
     */
    private OracleDriver passthrough = new P6SpyOracleDriverHelper();
        
    static {
        P6SpySqlDriverHelper.init();
        try {
            P6SpySqlDriverHelper.register(new P6SpyOracleDriver());
        } catch (SQLException e) {
            log.error("Error registering driver.", e);
        }
    }
    
    /**
     * @throws SQLException
     */
    public P6SpyOracleDriver() throws SQLException {}
    
    /**
     * @see oracle.jdbc.driver.OracleDriver#acceptsURL(String)
     */    
    public boolean acceptsURL(String url) throws SQLException {
        // The helper's version never throws; it reports false when the check fails.
        return passthrough.acceptsURL(url);
    }

    /**
     * @see oracle.jdbc.driver.OracleDriver#connect(java.lang.String, java.util.Properties)
     */
    public Connection connect(String url, Properties info) throws SQLException {
        // The helper strips the prefix, opens the Oracle connection and wraps it when driver-level
        // logging is on.
        return passthrough.connect(url, info);
    }

    /**
     * @see oracle.jdbc.driver.OracleDriver#getMajorVersion()
     */    
    public int getMajorVersion() {
        // The version numbers, compliance flag and parent logger come straight from the Oracle
        // driver and are not changed.
        return passthrough.getMajorVersion();
    }

    /**
     * @see oracle.jdbc.driver.OracleDriver#getMinorVersion()
     */    
    public int getMinorVersion() {
        return passthrough.getMinorVersion();
    }

    /**
     * @see oracle.jdbc.driver.OracleDriver#getPropertyInfo(java.lang.String, java.util.Properties)
     */    
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
            throws SQLException {
        
        // The prefix is removed inside the helper before Oracle parses the URL.
        return passthrough.getPropertyInfo(url, info);
    }

    /**
     * @see oracle.jdbc.driver.OracleDriver#jdbcCompliant()
     */    
    public boolean jdbcCompliant() {
        return passthrough.jdbcCompliant();
    }

    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        return passthrough.getParentLogger();
    }

    /**
     * @see oracle.jdbc.driver.OracleDriver#defaultConnection()
     */    
    public Connection defaultConnection() throws SQLException {
        // The default connection is wrapped in the same way as connections from connect.
        return passthrough.defaultConnection();
    }
    
    /**
     * 
     * Oracle JDBC Driver Helper class for P6Spy driver wrappers.
     * 
     */
    private static class P6SpyOracleDriverHelper extends OracleDriver {
        
        /**
         * @see oracle.jdbc.driver.OracleDriver#acceptsURL(java.lang.String)
         */
        @Override
        public boolean acceptsURL(String url) {
        	// Starts as false, so an SQLException from either check leaves the URL rejected.
        	boolean retval = false;
        	try {
        		retval = P6SpySqlDriverHelper.isLoggingUrl(url) &&
        				super.acceptsURL(P6SpySqlDriverHelper.getRealUrl(url));
        	} catch (SQLException e) {
        		// The message is always logged, but the stack trace only when debug logging is
        		// enabled.
        		log.warn(e.getMessage(), log.isDebugEnabled() ? e : null);
        	}
        	return retval;
        }

        /**
         * @see oracle.jdbc.driver.OracleDriver#getPropertyInfo(java.lang.String, java.util.Properties)
         */
        @Override
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
                throws SQLException {
            // Passing the URL with the prefix still attached would not match Oracle's own URL
            // format, so the prefix is stripped first.
            return super.getPropertyInfo(
                P6SpySqlDriverHelper.getRealUrl(url), info);
        }

        /**
         * @see oracle.jdbc.driver.OracleDriver#connect(java.lang.String, java.util.Properties)
         */
        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            // If logging is off or the connection is already a P6Connection, the Oracle connection
            // is returned as it is.
            return P6SpySqlDriverHelper.doWrap(
                super.connect(P6SpySqlDriverHelper.getRealUrl(url), info), log);
        }

        /**
         * @see oracle.jdbc.driver.OracleDriver#defaultConnection()
         */        
        @SuppressWarnings("deprecation")
        @Override
        public Connection defaultConnection() throws SQLException {
            // Wrapping here keeps statements on the default connection visible to P6Spy as well.
            return P6SpySqlDriverHelper.doWrap(
                super.defaultConnection(), log);
        }
    }
}
