package com.melnenix.util.sqlcap.p6ext.drivers;

import com.mysql.jdbc.Driver;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class P6SpyMySqlDriver extends Driver {

    private final static Logger log = Logger.getLogger(P6SpyMySqlDriver.class);
    
    static {
        // P6Spy is initialized before registration, so its configuration is in place before
        // DriverManager can hand this driver out.
        P6SpySqlDriverHelper.init();
        try {
            P6SpySqlDriverHelper.register(new P6SpyMySqlDriver());
        } catch (SQLException e) {
            // A registration failure is only logged, so class loading still succeeds but the
            // driver stays unregistered.
            log.error("Error registering driver.", e);
        }
    }
    
    public P6SpyMySqlDriver() throws SQLException {
        super();
    }

    /**
     * @see com.mysql.jdbc.Driver#acceptsURL(java.lang.String)
     */
    @Override
    public boolean acceptsURL(String url) throws SQLException {
        // The prefix check runs first, so a plain MySQL URL yields false and is left to the
        // unwrapped MySQL driver.
        return P6SpySqlDriverHelper.isLoggingUrl(url) &&
            super.acceptsURL(P6SpySqlDriverHelper.getRealUrl(url));
    }

    /**
     * @see com.mysql.jdbc.Driver#parseURL(java.lang.String, java.util.Properties)
     */
    @Override
    public Properties parseURL(String url, Properties info) throws SQLException {
        return super.parseURL(
            P6SpySqlDriverHelper.getRealUrl(url), info);
    }

    /**
     * @see com.mysql.jdbc.Driver#getPropertyInfo(java.lang.String, java.util.Properties)
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
            throws SQLException {
        return super.getPropertyInfo(
            P6SpySqlDriverHelper.getRealUrl(url), info);
    }

    /**
     * @see com.mysql.jdbc.Driver#connect(java.lang.String, java.util.Properties)
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // The connection stays unwrapped if driver-level logging is off or it is already a
        // P6Connection, and a null connection passes through as null.
        return P6SpySqlDriverHelper.doWrap(
            super.connect(P6SpySqlDriverHelper.getRealUrl(url), info), log);
    }
}
