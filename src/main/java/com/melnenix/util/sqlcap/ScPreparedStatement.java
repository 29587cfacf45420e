/*
 * Wraps a driver PreparedStatement so that execute, executeQuery, executeUpdate and executeBatch
 * are timed in milliseconds and reported to ScLogger with the SQL text and the bound values. Every
 * index setter first makes the driver call and only then copies the value as text into params. A
 * single execute logs a one-element list built from the current params. addBatch snapshots params
 * into paramBatch and adds sql to the batch list from ScStatement, and executeBatch logs both
 * lists and clears them on success. Subclasses reach the record through setParameter and
 * getParameters.
 */
package com.melnenix.util.sqlcap;

import com.melnenix.util.sqlcap.logging.ScLogger;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * PreparedStatement wrapper that keeps the bound values by index and times each execute. A single
 * execute is logged with one parameter array; a batch with the batch's SQL and one array per
 * addBatch.
 */
public class ScPreparedStatement
        extends ScStatement
        implements PreparedStatement {

    /**
     * sql is stored here because a prepared statement's text is fixed when it is created. It is
     * the string logged by each execute and the entry that addBatch appends.
     */
    public ScPreparedStatement(final String sql, final PreparedStatement stmt, final ScConnection qcConn) {
        super(stmt, qcConn);
        this.sql = sql;
        myPreparedStatement = stmt;
    }

    /**
     * The driver statement also passed to the ScStatement constructor, kept here under its
     * PreparedStatement type for the parameterized calls.
     */
    private PreparedStatement myPreparedStatement;
    /**
     * Protected and final, so subclasses can log or batch the same text. It does not change for
     * the life of the wrapper.
     */
    protected final String sql;
    /**
     * Bound values as text, by parameter index. They stay bound across executes until
     * clearParameters, as the driver's do.
     */
    private final java.util.SortedMap<Integer, String> params = new java.util.TreeMap<Integer, String>();
    /**
     * One parameter array per addBatch, in the order of the SQL strings in the batch list.
     */
    private java.util.List<String[]> paramBatch = new java.util.ArrayList<String[]>();

    /**
     * String.valueOf turns null into the text "null" and renders other objects with toString. For
     * example, setInt(2, 42) stores "42" at key 2, and a later setInt(2, 7) replaces it with "7".
     */
    protected void setParameter(final int parameterIndex, final Object value) {
        params.put(parameterIndex, String.valueOf(value));
    }

    /**
     * Values come out as a fresh array in ascending index order, and the indexes themselves are
     * dropped. Binds at 1 and 3 give a two-element array, and an empty map gives an empty array.
     */
    protected String[] getParameters() {
        return params.values().toArray(new String[params.size()]);
    }

    public void addBatch()
            throws SQLException {
        // Recorded before the driver call, as ScStatement.addBatch does.
        getBatch().add(sql);
        // getParameters builds a new array, so setter calls for the next row do not change this
        // snapshot. params itself is kept, so any value not rebound carries over into the next
        // row.
        paramBatch.add(getParameters());
        // The driver call comes last. If it throws, the sql entry and the snapshot have already
        // been added.
        myPreparedStatement.addBatch();
    }

    public void clearBatch()
            throws SQLException {
        // A new list is assigned instead of clearing the old one, so this wrapper never empties a
        // list already handed to ScLogger. The rest of the clearing is done by ScStatement's
        // clearBatch.
        paramBatch = new java.util.ArrayList<String[]>();
        super.clearBatch();
    }

    public void clearParameters()
            throws SQLException {
        // After this, the next logged array is empty until values are bound again. For example,
        // clearParameters followed by setString(1, "a") and execute logs ["a"].
        params.clear();
        myPreparedStatement.clearParameters();
    }

    public boolean execute()
            throws SQLException {
        // Wall-clock milliseconds. The logged duration is ex - bgn, which covers only the driver
        // call; for example, 1000 to 1042 gives 42.
        long bgn = System.currentTimeMillis();
        try {
            boolean b = myPreparedStatement.execute();
            final long ex = System.currentTimeMillis();
            // A null batch list with a single parameter array marks a single execute, as opposed
            // to the batch form used in executeBatch.
            ScLogger.logQueryCompletion(sql, null, java.util.Collections.singletonList(getParameters()), ex - bgn);
            return b;
        } catch (SQLException sqle) {
            final long ex = System.currentTimeMillis();
            // The failure is logged with the time elapsed up to the exception. The same
            // SQLException object is then rethrown, so callers see the driver's exception
            // unchanged.
            ScLogger.logSqlException(sql, null, java.util.Collections.singletonList(getParameters()), sqle, ex - bgn);
            throw sqle;
        }
    }

    public int[] executeBatch()
            throws SQLException {
        final long bgn = System.currentTimeMillis();
        // The batch list reference is taken before the driver runs and passed to both log calls
        // together with paramBatch.
        final java.util.List<String> batch = getBatch();
        try {
            // ia is the array of update counts exactly as the driver returns it, and it is handed
            // back unchanged.
            int[] ia = myPreparedStatement.executeBatch();
            final long ex = System.currentTimeMillis();
            ScLogger.logQueryCompletion(sql, batch, paramBatch, ex - bgn);
            // after logging, as in ScStatement.executeBatch
            clearBatch();
            return ia;
        } catch (SQLException sqle) {
            final long ex = System.currentTimeMillis();
            // On failure clearBatch is not reached, so paramBatch and the batch list keep their
            // entries after the exception.
            ScLogger.logSqlException(sql, batch, paramBatch, sqle, ex - bgn);
            throw sqle;
        }
    }

    public ResultSet executeQuery()
            throws SQLException {
        long bgn = System.currentTimeMillis();
        try {
            // Timing stops when the driver returns the ResultSet. Time spent reading rows
            // afterwards is not part of the logged duration.
            ResultSet rs = myPreparedStatement.executeQuery();
            final long ex = System.currentTimeMillis();
            ScLogger.logQueryCompletion(sql, null, java.util.Collections.singletonList(getParameters()), ex - bgn);
            return rs;
        } catch (SQLException sqle) {
            final long ex = System.currentTimeMillis();
            ScLogger.logSqlException(sql, null, java.util.Collections.singletonList(getParameters()), sqle, ex - bgn);
            throw sqle;
        }
    }

    public int executeUpdate()
            throws SQLException {
        long bgn = System.currentTimeMillis();
        try {
            // Same timing and logging as execute. The update count is returned but not passed to
            // the logger.
            int i = myPreparedStatement.executeUpdate();
            final long ex = System.currentTimeMillis();
            ScLogger.logQueryCompletion(sql, null, java.util.Collections.singletonList(getParameters()), ex - bgn);
            return i;
        } catch (SQLException sqle) {
            final long ex = System.currentTimeMillis();
            ScLogger.logSqlException(sql, null, java.util.Collections.singletonList(getParameters()), sqle, ex - bgn);
            throw sqle;
        }
    }

    /**
     * Metadata calls are passed through without timing or logging.
     */
    public ResultSetMetaData getMetaData()
            throws SQLException {
        return myPreparedStatement.getMetaData();
    }

    public ParameterMetaData getParameterMetaData()
            throws SQLException {
        return myPreparedStatement.getParameterMetaData();
    }

    public void setArray(int parameterIndex, Array x)
            throws SQLException {
        myPreparedStatement.setArray(parameterIndex, x);
        // The value is recorded only after the driver accepts it. An SQLException from the driver
        // leaves the previous record at this index unchanged.
        setParameter(parameterIndex, x);
    }

    public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length)
            throws SQLException {
        myPreparedStatement.setAsciiStream(parameterIndex, x, length);
        // The InputStream is recorded by its toString; the length is not kept. The stream is not
        // read here, so the driver still receives it unconsumed.
        setParameter(parameterIndex, x);
    }

    public void setAsciiStream(int parameterIndex, java.io.InputStream x, long length)
            throws SQLException {
        myPreparedStatement.setAsciiStream(parameterIndex, x, length);
        setParameter(parameterIndex, x);
    }

    public void setAsciiStream(int parameterIndex, java.io.InputStream x)
            throws SQLException {
        myPreparedStatement.setAsciiStream(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setBigDecimal(int parameterIndex, java.math.BigDecimal x)
            throws SQLException {
        myPreparedStatement.setBigDecimal(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length)
            throws SQLException {
        myPreparedStatement.setBinaryStream(parameterIndex, x, length);
        setParameter(parameterIndex, x);
    }

    public void setBinaryStream(int parameterIndex, java.io.InputStream x, long length)
            throws SQLException {
        myPreparedStatement.setBinaryStream(parameterIndex, x, length);
        setParameter(parameterIndex, x);
    }

    public void setBinaryStream(int parameterIndex, java.io.InputStream x)
            throws SQLException {
        myPreparedStatement.setBinaryStream(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setBlob(int parameterIndex, java.io.InputStream x, long length)
            throws SQLException {
        myPreparedStatement.setBlob(parameterIndex, x, length);
        setParameter(parameterIndex, x);
    }

    public void setBlob(int parameterIndex, java.io.InputStream x)
            throws SQLException {
        myPreparedStatement.setBlob(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setBlob(int parameterIndex, Blob x)
            throws SQLException {
        myPreparedStatement.setBlob(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setBoolean(int parameterIndex, boolean x)
            throws SQLException {
        myPreparedStatement.setBoolean(parameterIndex, x);
        // Autoboxed, so the record is "true" or "false".
        setParameter(parameterIndex, x);
    }

    public void setByte(int parameterIndex, byte x)
            throws SQLException {
        myPreparedStatement.setByte(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setBytes(int parameterIndex, byte[] x)
            throws SQLException {
        myPreparedStatement.setBytes(parameterIndex, x);
        // String.valueOf on a byte[] gives the array's type and identity hash, not its bytes.
        setParameter(parameterIndex, x);
    }

    public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length)
            throws SQLException {
        myPreparedStatement.setCharacterStream(parameterIndex, reader, length);
        setParameter(parameterIndex, reader);
    }

    public void setCharacterStream(int parameterIndex, java.io.Reader reader, long length)
            throws SQLException {
        myPreparedStatement.setCharacterStream(parameterIndex, reader, length);
        setParameter(parameterIndex, reader);
    }

    public void setCharacterStream(int parameterIndex, java.io.Reader reader)
            throws SQLException {
        myPreparedStatement.setCharacterStream(parameterIndex, reader);
        setParameter(parameterIndex, reader);
    }

    public void setClob(int parameterIndex, java.io.Reader reader, long length)
            throws SQLException {
        myPreparedStatement.setClob(parameterIndex, reader, length);
        setParameter(parameterIndex, reader);
    }

    public void setClob(int parameterIndex, java.io.Reader reader)
            throws SQLException {
        myPreparedStatement.setClob(parameterIndex, reader);
        setParameter(parameterIndex, reader);
    }

    public void setClob(int parameterIndex, Clob x)
            throws SQLException {
        myPreparedStatement.setClob(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setDate(int parameterIndex, Date x, java.util.Calendar cal)
            throws SQLException {
        myPreparedStatement.setDate(parameterIndex, x, cal);
        setParameter(parameterIndex, x);
    }

    public void setDate(int parameterIndex, Date x)
            throws SQLException {
        myPreparedStatement.setDate(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setDouble(int parameterIndex, double x)
            throws SQLException {
        myPreparedStatement.setDouble(parameterIndex, x);
        // Boxed to Double, so 1.0 is recorded as "1.0". setFloat records its float text the same
        // way.
        setParameter(parameterIndex, x);
    }

    public void setFloat(int parameterIndex, float x)
            throws SQLException {
        myPreparedStatement.setFloat(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setInt(int parameterIndex, int x)
            throws SQLException {
        myPreparedStatement.setInt(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setLong(int parameterIndex, long x)
            throws SQLException {
        myPreparedStatement.setLong(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setNCharacterStream(int parameterIndex, java.io.Reader reader, long length)
            throws SQLException {
        myPreparedStatement.setNCharacterStream(parameterIndex, reader, length);
        setParameter(parameterIndex, reader);
    }

    public void setNCharacterStream(int parameterIndex, java.io.Reader reader)
            throws SQLException {
        myPreparedStatement.setNCharacterStream(parameterIndex, reader);
        setParameter(parameterIndex, reader);
    }

    public void setNClob(int parameterIndex, java.io.Reader reader, long length)
            throws SQLException {
        myPreparedStatement.setNClob(parameterIndex, reader, length);
        setParameter(parameterIndex, reader);
    }

    public void setNClob(int parameterIndex, java.io.Reader reader)
            throws SQLException {
        myPreparedStatement.setNClob(parameterIndex, reader);
        setParameter(parameterIndex, reader);
    }

    public void setNClob(int parameterIndex, NClob x)
            throws SQLException {
        myPreparedStatement.setNClob(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setNString(int parameterIndex, String value)
            throws SQLException {
        myPreparedStatement.setNString(parameterIndex, value);
        setParameter(parameterIndex, value);
    }

    public void setNull(int parameterIndex, int sqlType, String typeName)
            throws SQLException {
        myPreparedStatement.setNull(parameterIndex, sqlType, typeName);
        // Stored as the text "null", the same as setString(i, null). The log therefore does not
        // show sqlType.
        setParameter(parameterIndex, null);
    }

    public void setNull(int parameterIndex, int sqlType)
            throws SQLException {
        myPreparedStatement.setNull(parameterIndex, sqlType);
        setParameter(parameterIndex, null);
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength)
            throws SQLException {
        myPreparedStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
        // targetSqlType and scaleOrLength are not recorded, only the text of x. For example, a
        // BigDecimal 12.5 is logged as "12.5" whatever scale the driver applies.
        setParameter(parameterIndex, x);
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType)
            throws SQLException {
        myPreparedStatement.setObject(parameterIndex, x, targetSqlType);
        setParameter(parameterIndex, x);
    }

    public void setObject(int parameterIndex, Object x)
            throws SQLException {
        myPreparedStatement.setObject(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setRef(int parameterIndex, Ref x)
            throws SQLException {
        myPreparedStatement.setRef(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setRowId(int parameterIndex, RowId x)
            throws SQLException {
        myPreparedStatement.setRowId(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setSQLXML(int parameterIndex, SQLXML x)
            throws SQLException {
        myPreparedStatement.setSQLXML(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setShort(int parameterIndex, short x)
            throws SQLException {
        myPreparedStatement.setShort(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setString(int parameterIndex, String x)
            throws SQLException {
        myPreparedStatement.setString(parameterIndex, x);
        // A null String is recorded as "null", just as setNull records it.
        setParameter(parameterIndex, x);
    }

    public void setTime(int parameterIndex, Time x, java.util.Calendar cal)
            throws SQLException {
        myPreparedStatement.setTime(parameterIndex, x, cal);
        setParameter(parameterIndex, x);
    }

    public void setTime(int parameterIndex, Time x)
            throws SQLException {
        myPreparedStatement.setTime(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setTimestamp(int parameterIndex, Timestamp x, java.util.Calendar cal)
            throws SQLException {
        myPreparedStatement.setTimestamp(parameterIndex, x, cal);
        // The Calendar affects only the driver. The record is x.toString, which formats in the
        // JVM's default zone.
        setParameter(parameterIndex, x);
    }

    public void setTimestamp(int parameterIndex, Timestamp x)
            throws SQLException {
        myPreparedStatement.setTimestamp(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setURL(int parameterIndex, java.net.URL x)
            throws SQLException {
        myPreparedStatement.setURL(parameterIndex, x);
        setParameter(parameterIndex, x);
    }

    public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length)
            throws SQLException {
        myPreparedStatement.setUnicodeStream(parameterIndex, x, length);
        // Deprecated in JDBC, but still forwarded and recorded like the other stream setters.
        setParameter(parameterIndex, x);
    }
}
