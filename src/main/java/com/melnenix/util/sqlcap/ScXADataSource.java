/*
 * Exposes an XADataSource whose XAConnections are all wrapped by ScXAConnection.wrap; the target
 * data source is held by ScCommonDataSource.
 */
package com.melnenix.util.sqlcap;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class ScXADataSource extends ScCommonDataSource implements XADataSource {

    public ScXADataSource(final XADataSource datasource) {
        super(datasource);
    }

    public ScXADataSource() {
        super();
    }

    public void setDataSource(final XADataSource datasource) {
        super.setDataSource(datasource);
    }

    public XAConnection getXAConnection()
            throws SQLException {
        // The cast relies on the stored data source being an XADataSource, as the typed
        // constructor and setter here supply; any other type throws ClassCastException.
        return ScXAConnection.wrap(((XADataSource) getDataSource()).getXAConnection());
    }

    public XAConnection getXAConnection(final String user
            , final String password) throws SQLException {
        return ScXAConnection.wrap(((XADataSource) getDataSource()).getXAConnection(user, password));
    }

}
