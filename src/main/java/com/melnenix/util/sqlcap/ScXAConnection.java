/*
 * Wraps an XAConnection so that each plain Connection it hands out first passes through
 * ScConnection.wrap. XA resources, listener registration and close are passed straight to the
 * wrapped object. The private constructor is only reached through the public one, which stores the
 * delegate.
 */
package com.melnenix.util.sqlcap;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

public class ScXAConnection
        implements XAConnection {

    public ScXAConnection(final XAConnection connection) {
        this();
        wrappedConnection = connection;
    }

    private ScXAConnection() {
        super();
    }

    // Avoids wrapping an already wrapped connection twice
    protected static XAConnection wrap(final XAConnection toWrap) {
        if (toWrap instanceof ScXAConnection) {
            return toWrap;
        }
        return new ScXAConnection(toWrap);
    }

    /**
     * Set once by the public constructor. Every method dereferences it, so a null delegate only
     * surfaces as a NullPointerException on first use.
     */
    private XAConnection wrappedConnection;

    public XAResource getXAResource()
            throws SQLException {
        return wrappedConnection.getXAResource();
    }

    public void addConnectionEventListener(ConnectionEventListener listener) {
        wrappedConnection.addConnectionEventListener(listener);
    }

    public void addStatementEventListener(StatementEventListener listener) {
        wrappedConnection.addStatementEventListener(listener);
    }

    public Connection getConnection()
            throws SQLException {
        // The connection is fetched from the delegate on each call and wrapped before it is
        // returned, so callers never receive the bare one.
        return ScConnection.wrap(wrappedConnection.getConnection());
    }

    public void removeConnectionEventListener(ConnectionEventListener listener) {
        wrappedConnection.removeConnectionEventListener(listener);
    }

    public void removeStatementEventListener(StatementEventListener listener) {
        wrappedConnection.removeStatementEventListener(listener);
    }

    public void close()
            throws SQLException {
        wrappedConnection.close();
    }
}
