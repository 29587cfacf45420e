/*
 * Wraps a JDBC Connection and forwards every call to it, except that each method producing a
 * Statement, PreparedStatement or CallableStatement returns an ScStatement, ScPreparedStatement or
 * ScCallableStatement around the driver's object. Those wrappers are built with this connection
 * and, for the prepared and callable forms, with the SQL text. Other objects, such as metadata,
 * LOBs and savepoints, come back from the driver unwrapped. Identity methods delegate too, so a
 * wrapper compares, hashes and prints like the connection it holds.
 */
package com.melnenix.util.sqlcap;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;

/** Wrapped Connection that returns wrapped Statements. */
public class ScConnection implements Connection
{
    /**
     * The driver connection that receives every call; the public constructor sets it, and no shown
     * code replaces it.
     */
    private Connection myConnection;

    public ScConnection(Connection c)
    {
        this();
        
        myConnection = c;
    }
    
    /**
     * Private, so code outside this class can create a wrapper only by supplying a connection.
     */
    private ScConnection()
    {
    }
    
    protected static Connection wrap(Connection toWrap)
    {
        // Returns an existing wrapper unchanged, so wrapping twice never stacks two forwarding
        // layers around one driver connection.
        return toWrap instanceof ScConnection ? toWrap : new ScConnection(toWrap);
    }
    
    public void clearWarnings() throws SQLException
    {
        myConnection.clearWarnings();
    }
    

    /**
     * Closing goes straight to the driver; this class does not track or close the statement
     * wrappers it handed out.
     */
    public void close() throws SQLException
    {
        myConnection.close();
        
    }

    /**
     * Commit, rollback, savepoints and auto-commit all act on the driver connection directly; the
     * wrapper keeps no transaction state of its own.
     */
    public void commit() throws SQLException
    {
        myConnection.commit();
        
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        return myConnection.createArrayOf(typeName, elements);
    }

    public Blob createBlob() throws SQLException
    {
        return myConnection.createBlob();
    }

    public Clob createClob() throws SQLException
    {
        return myConnection.createClob();
    }

    public NClob createNClob() throws SQLException
    {
        return myConnection.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException
    {
        return myConnection.createSQLXML();
    }

    public Statement createStatement() throws SQLException
    {
        // The wrapper itself, not the driver connection, is handed to each statement wrapper as
        // its connection.
        return new ScStatement(myConnection.createStatement(), this);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        // Result set type, concurrency and holdability pass through unchanged, so the driver alone
        // decides whether it supports them.
        return new ScStatement(myConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), this);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return new ScStatement(myConnection.createStatement(resultSetType, resultSetConcurrency), this);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        return myConnection.createStruct(typeName, attributes);
    }

    public boolean equals(Object obj)
    {
        // Unwraps the other side first, so two ScConnections over the same driver connection are
        // equal; against any other object the driver's equals decides.
        return myConnection.equals(obj instanceof ScConnection ? ((ScConnection)obj).myConnection : obj);
    }

    public boolean getAutoCommit() throws SQLException
    {
        return myConnection.getAutoCommit();
    }

    public String getCatalog() throws SQLException
    {
        return myConnection.getCatalog();
    }

    public Properties getClientInfo() throws SQLException
    {
        return myConnection.getClientInfo();
    }

    public String getClientInfo(String name) throws SQLException
    {
        return myConnection.getClientInfo(name);
    }

    public int getHoldability() throws SQLException
    {
        return myConnection.getHoldability();
    }

    public DatabaseMetaData getMetaData() throws SQLException
    {
        // Returned as the driver's own object, not wrapped.
        return myConnection.getMetaData();
    }

    public int getTransactionIsolation() throws SQLException
    {
        return myConnection.getTransactionIsolation();
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        return myConnection.getTypeMap();
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return myConnection.getWarnings();
    }

    public int hashCode()
    {
        // Delegating keeps hashCode consistent with equals above.
        return myConnection.hashCode();
    }

    public boolean isClosed() throws SQLException
    {
        return myConnection.isClosed();
    }

    public boolean isReadOnly() throws SQLException
    {
        return myConnection.isReadOnly();
    }

    public boolean isValid(int timeout) throws SQLException
    {
        return myConnection.isValid(timeout);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // Answered by the driver alone; this method does not check whether the wrapper class
        // itself matches iface.
        return myConnection.isWrapperFor(iface);
    }

    public String nativeSQL(String sql) throws SQLException
    {
        return myConnection.nativeSQL(sql);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        // The SQL text is stored alongside the driver statement; the three prepareCall forms
        // differ only in the options passed to the driver.
        return new ScCallableStatement(sql, myConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability),this);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return new ScCallableStatement(sql, myConnection.prepareCall(sql, resultSetType, resultSetConcurrency), this);
    }

    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return new ScCallableStatement(sql, myConnection.prepareCall(sql), this);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        // As with prepareCall, the wrapper receives the SQL string, the driver's statement and
        // this connection; the six overloads differ only in what they pass to the driver.
        return new ScPreparedStatement(sql, myConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), this);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return new ScPreparedStatement(sql, myConnection.prepareStatement(sql, resultSetType, resultSetConcurrency), this);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
        return new ScPreparedStatement(sql, myConnection.prepareStatement(sql, autoGeneratedKeys), this);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
    {
        return new ScPreparedStatement(sql, myConnection.prepareStatement(sql, columnIndexes), this);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
    {
        return new ScPreparedStatement(sql, myConnection.prepareStatement(sql, columnNames), this);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return new ScPreparedStatement(sql, myConnection.prepareStatement(sql), this);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        myConnection.releaseSavepoint(savepoint);
    }

    public void rollback() throws SQLException
    {        
        myConnection.rollback();
    }

    public void rollback(Savepoint savepoint) throws SQLException
    {
        myConnection.rollback(savepoint);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        myConnection.setAutoCommit(autoCommit);
    }

    public void setCatalog(String catalog) throws SQLException
    {
        myConnection.setCatalog(catalog);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        myConnection.setClientInfo(properties);
    }

    /**
     * Client info failures surface as the driver's SQLClientInfoException, passed on unchanged.
     */
    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        myConnection.setClientInfo(name, value);
    }

    public void setHoldability(int holdability) throws SQLException
    {
        myConnection.setHoldability(holdability);
    }

    public void setReadOnly(boolean readOnly) throws SQLException
    {
        myConnection.setReadOnly(readOnly);
    }

    public Savepoint setSavepoint() throws SQLException
    {
        return myConnection.setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException
    {
        return myConnection.setSavepoint(name);
    }

    public void setTransactionIsolation(int level) throws SQLException
    {
        myConnection.setTransactionIsolation(level);
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException
    {
        myConnection.setTypeMap(map);
    }

    public String toString()
    {
        // Prints as the driver connection, so the wrapper cannot be told apart from it in string
        // form.
        return myConnection.toString();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Delegated without first checking whether this wrapper implements iface.
        return myConnection.unwrap(iface);
    }

    public void setSchema(String schema) throws SQLException
    {
        myConnection.setSchema(schema);
    }

    public String getSchema() throws SQLException
    {
        return myConnection.getSchema();
    }

    public void abort(java.util.concurrent.Executor executor) throws SQLException
    {
        // Abort and network timeout forward the caller's executor unchanged; the wrapper adds no
        // handling of its own.
        myConnection.abort(executor);
    }

    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException
    {
        myConnection.setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException
    {
        return myConnection.getNetworkTimeout();
    }
}
