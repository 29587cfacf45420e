/*
 * Adds DataSource connection methods to the shared wrapper base: each connection from the wrapped
 * or lazily created source comes back wrapped in ScConnection, which in turn returns wrapped
 * statements.
 */
package com.melnenix.util.sqlcap;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class ScDataSource extends ScCommonDataSource implements DataSource
{
    public ScDataSource()
    {
    }
    
    public ScDataSource(ScDataSource wrappedDs)
    {
        super(wrappedDs);
    }
    
    /**
     * The cast requires the wrapped source to be a DataSource; otherwise it throws
     * ClassCastException.
     */
    public Connection getConnection() throws SQLException
    {
        return ScConnection.wrap(((DataSource)getDataSource()).getConnection());
    }

    public Connection getConnection(String username, String password) throws SQLException
    {
        return ScConnection.wrap(((DataSource)getDataSource()).getConnection(username, password));
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return ((DataSource)getDataSource()).isWrapperFor(iface);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return ((DataSource)getDataSource()).unwrap(iface);
    }
 
}
