/*
 * Acts as an Oracle XA data source whose two getXAConnection methods return a P6XAConnection
 * wrapper whenever driver-level logging is on. Loading the class initializes P6Spy but registers
 * nothing with DriverManager, because the data source is used directly.
 */
package com.melnenix.util.sqlcap.p6ext.drivers;

import com.melnenix.util.dataAccess.DataAccessSQLCapture;
import com.p6spy.engine.spy.P6XAConnection;
import com.p6spy.engine.spy.P6XADataSource;

import java.sql.SQLException;

import javax.sql.XAConnection;

import oracle.jdbc.xa.client.OracleXADataSource;

/**
 * This is an Oracle XA based wrapper for Oracle.
 * 
 * @see oracle.jdbc.xa.client.OracleXADataSource
 * 
 */
public class P6SpyOracleXADataSource extends OracleXADataSource {

    private static final long serialVersionUID = 1L;
    private P6XADataSource p6ds;
    /**
     * The shared capture settings are read on each wrap, so turning driver-level logging on or off
     * affects only connections obtained afterwards.
     */
    private DataAccessSQLCapture sqlCap =
        DataAccessSQLCapture.getInstance();

    static {
        P6SpySqlDriverHelper.init();
    }
    
    /**
     * @throws SQLException
     */
    public P6SpyOracleXADataSource() throws SQLException {
        p6ds = new P6XADataSource(this);
    }
    
    /**
     * @see oracle.jdbc.xa.client.OracleXADataSource#getXAConnection()
     */
    @Override
    public XAConnection getXAConnection() throws SQLException {
        // Both getXAConnection methods send their result through the same doWrap, so credentials
        // do not change the wrapping.
        return doWrap(super.getXAConnection());
    }
    
    /**
     * @see oracle.jdbc.xa.client.OracleXADataSource#getXAConnection(java.lang.String, java.lang.String)
     */
    @Override
    public XAConnection getXAConnection(String user, String password)
            throws SQLException {
        return doWrap(super.getXAConnection(user, password));
    }

    /**
     * Wrap connection into P6XAConnection.
     * 
     * @param conn Connection to wrap.
     */
    private XAConnection doWrap(XAConnection conn) {
        // The instanceof check keeps a connection from being wrapped twice; with logging off, the
        // Oracle XAConnection is returned unchanged.
        return sqlCap.isDriverLevelLogging() && !(conn instanceof P6XAConnection) ?
            new P6XAConnection(conn) : conn;
    }
}
