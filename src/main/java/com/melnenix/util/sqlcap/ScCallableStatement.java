/*
 * Adds output parameters and named parameters on top of ScPreparedStatement, which already times
 * and logs the inherited execute methods and records values bound by index. Each method here hands
 * its arguments unchanged to the driver's CallableStatement in myCallableStatement and returns the
 * driver's result, or lets the driver's SQLException through. A call such as setInt(1, 7) is
 * inherited and appears in the logged parameter arrays, but named setters and registerOutParameter
 * do not. The usual order is: register outputs, bind inputs, run an inherited execute, then read
 * outputs with the getters and wasNull.
 */
package com.melnenix.util.sqlcap;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * CallableStatement wrapper: executes are timed and logged by ScPreparedStatement, and every
 * CallableStatement member goes straight to the driver's statement.
 */
public class ScCallableStatement
        extends ScPreparedStatement
        implements CallableStatement {

    /**
     * The same driver object goes up to ScPreparedStatement as a PreparedStatement, so inherited
     * executes, index setters and the members here all act on one statement. The sql text is what
     * ScPreparedStatement logs and adds to the batch list.
     */
    public ScCallableStatement(final String sql, final CallableStatement stmt, final ScConnection qcConn) {
        super(sql, stmt, qcConn);
        // Kept under its own type because the superclass reference is private and typed only as
        // PreparedStatement. It is assigned after super returns, so it is still null while the
        // superclass constructor runs.
        myCallableStatement = stmt;
    }

    /**
     * In the code shown it is assigned only in the constructor, and every method below
     * dereferences it.
     */
    private CallableStatement myCallableStatement;

    /**
     * Output values are meant to be read after an execute has run the call. What the driver does
     * before that, or for an unregistered parameter, is up to the driver. Any SQLException from a
     * getter reaches the caller directly, with no timing or logging.
     */
    public Array getArray(String parameterName)
            throws SQLException {
        return myCallableStatement.getArray(parameterName);
    }

    /**
     * Index overloads count from 1 in the order of the ? markers in the call text, as in JDBC.
     * Name overloads use the parameter names the driver resolves.
     */
    public Array getArray(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getArray(parameterIndex);
    }

    public java.math.BigDecimal getBigDecimal(String parameterName)
            throws SQLException {
        return myCallableStatement.getBigDecimal(parameterName);
    }

    /**
     * This scale overload is deprecated in JDBC. It is implemented so the interface is complete,
     * and the scale is forwarded unchanged.
     */
    public java.math.BigDecimal getBigDecimal(int parameterIndex, int scale)
            throws SQLException {
        return myCallableStatement.getBigDecimal(parameterIndex, scale);
    }

    public java.math.BigDecimal getBigDecimal(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getBigDecimal(parameterIndex);
    }

    public Blob getBlob(String parameterName)
            throws SQLException {
        return myCallableStatement.getBlob(parameterName);
    }

    public Blob getBlob(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getBlob(parameterIndex);
    }

    /**
     * Primitive getters return false or 0 when the output is SQL NULL. A caller must check wasNull
     * to tell a stored 0 from a missing value.
     */
    public boolean getBoolean(String parameterName)
            throws SQLException {
        return myCallableStatement.getBoolean(parameterName);
    }

    public boolean getBoolean(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getBoolean(parameterIndex);
    }

    public byte getByte(String parameterName)
            throws SQLException {
        return myCallableStatement.getByte(parameterName);
    }

    public byte getByte(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getByte(parameterIndex);
    }

    /**
     * The array is the one the driver returns. No copy is made here.
     */
    public byte[] getBytes(String parameterName)
            throws SQLException {
        return myCallableStatement.getBytes(parameterName);
    }

    public byte[] getBytes(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getBytes(parameterIndex);
    }

    /**
     * Streams, LOBs and other objects come back as the driver's own objects, not wrapped. Reading
     * from them goes directly to the driver and bypasses this package.
     */
    public java.io.Reader getCharacterStream(String parameterName)
            throws SQLException {
        return myCallableStatement.getCharacterStream(parameterName);
    }

    public java.io.Reader getCharacterStream(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getCharacterStream(parameterIndex);
    }

    public Clob getClob(String parameterName)
            throws SQLException {
        return myCallableStatement.getClob(parameterName);
    }

    public Clob getClob(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getClob(parameterIndex);
    }

    /**
     * The Calendar gives the driver the time zone to use when it builds the Date, for example a
     * UTC calendar instead of the JVM default. It is passed through untouched.
     */
    public Date getDate(String parameterName, java.util.Calendar cal)
            throws SQLException {
        return myCallableStatement.getDate(parameterName, cal);
    }

    public Date getDate(String parameterName)
            throws SQLException {
        return myCallableStatement.getDate(parameterName);
    }

    public Date getDate(int parameterIndex, java.util.Calendar cal)
            throws SQLException {
        return myCallableStatement.getDate(parameterIndex, cal);
    }

    public Date getDate(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getDate(parameterIndex);
    }

    public double getDouble(String parameterName)
            throws SQLException {
        return myCallableStatement.getDouble(parameterName);
    }

    public double getDouble(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getDouble(parameterIndex);
    }

    public float getFloat(String parameterName)
            throws SQLException {
        return myCallableStatement.getFloat(parameterName);
    }

    public float getFloat(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getFloat(parameterIndex);
    }

    public int getInt(String parameterName)
            throws SQLException {
        return myCallableStatement.getInt(parameterName);
    }

    public int getInt(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getInt(parameterIndex);
    }

    public long getLong(String parameterName)
            throws SQLException {
        return myCallableStatement.getLong(parameterName);
    }

    public long getLong(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getLong(parameterIndex);
    }

    /**
     * The N variants are the national-character forms added in JDBC 4. They are forwarded the same
     * way as their plain counterparts.
     */
    public java.io.Reader getNCharacterStream(String parameterName)
            throws SQLException {
        return myCallableStatement.getNCharacterStream(parameterName);
    }

    public java.io.Reader getNCharacterStream(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getNCharacterStream(parameterIndex);
    }

    public NClob getNClob(String parameterName)
            throws SQLException {
        return myCallableStatement.getNClob(parameterName);
    }

    public NClob getNClob(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getNClob(parameterIndex);
    }

    public String getNString(String parameterName)
            throws SQLException {
        return myCallableStatement.getNString(parameterName);
    }

    public String getNString(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getNString(parameterIndex);
    }

    /**
     * This overload leaves the conversion to the driver, for example getObject(1, Long.class). An
     * unsupported target type surfaces as the driver's SQLException.
     */
    public <T> T getObject(String parameterName, Class<T> type)
            throws SQLException {
        return myCallableStatement.getObject(parameterName, type);
    }

    /**
     * The map translates SQL user-defined type names to Java classes. For this one call the driver
     * uses it instead of the connection's type map.
     */
    public Object getObject(String parameterName, java.util.Map<String, Class<?>> map)
            throws SQLException {
        return myCallableStatement.getObject(parameterName, map);
    }

    public Object getObject(String parameterName)
            throws SQLException {
        return myCallableStatement.getObject(parameterName);
    }

    public <T> T getObject(int parameterIndex, Class<T> type)
            throws SQLException {
        return myCallableStatement.getObject(parameterIndex, type);
    }

    public Object getObject(int parameterIndex, java.util.Map<String, Class<?>> map)
            throws SQLException {
        return myCallableStatement.getObject(parameterIndex, map);
    }

    public Object getObject(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getObject(parameterIndex);
    }

    /**
     * Ref, RowId and SQLXML values are returned exactly as the driver creates them.
     */
    public Ref getRef(String parameterName)
            throws SQLException {
        return myCallableStatement.getRef(parameterName);
    }

    public Ref getRef(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getRef(parameterIndex);
    }

    public RowId getRowId(String parameterName)
            throws SQLException {
        return myCallableStatement.getRowId(parameterName);
    }

    public RowId getRowId(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getRowId(parameterIndex);
    }

    public SQLXML getSQLXML(String parameterName)
            throws SQLException {
        return myCallableStatement.getSQLXML(parameterName);
    }

    public SQLXML getSQLXML(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getSQLXML(parameterIndex);
    }

    public short getShort(String parameterName)
            throws SQLException {
        return myCallableStatement.getShort(parameterName);
    }

    public short getShort(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getShort(parameterIndex);
    }

    /**
     * Returns null for SQL NULL, so wasNull is not needed here, unlike with the primitive getters.
     */
    public String getString(String parameterName)
            throws SQLException {
        return myCallableStatement.getString(parameterName);
    }

    public String getString(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getString(parameterIndex);
    }

    /**
     * Same Calendar handling as getDate: the zone only steers how the driver builds the Time.
     */
    public Time getTime(String parameterName, java.util.Calendar cal)
            throws SQLException {
        return myCallableStatement.getTime(parameterName, cal);
    }

    public Time getTime(String parameterName)
            throws SQLException {
        return myCallableStatement.getTime(parameterName);
    }

    public Time getTime(int parameterIndex, java.util.Calendar cal)
            throws SQLException {
        return myCallableStatement.getTime(parameterIndex, cal);
    }

    public Time getTime(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getTime(parameterIndex);
    }

    /**
     * The Timestamp overloads follow the same pattern as the Date and Time getters above.
     */
    public Timestamp getTimestamp(String parameterName, java.util.Calendar cal)
            throws SQLException {
        return myCallableStatement.getTimestamp(parameterName, cal);
    }

    public Timestamp getTimestamp(String parameterName)
            throws SQLException {
        return myCallableStatement.getTimestamp(parameterName);
    }

    public Timestamp getTimestamp(int parameterIndex, java.util.Calendar cal)
            throws SQLException {
        return myCallableStatement.getTimestamp(parameterIndex, cal);
    }

    public Timestamp getTimestamp(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getTimestamp(parameterIndex);
    }

    /**
     * The driver builds the java.net.URL from the output value and reports any problem as its own
     * SQLException.
     */
    public java.net.URL getURL(String parameterName)
            throws SQLException {
        return myCallableStatement.getURL(parameterName);
    }

    public java.net.URL getURL(int parameterIndex)
            throws SQLException {
        return myCallableStatement.getURL(parameterIndex);
    }

    /**
     * The typeName form is for user-defined and REF output types and gives the fully qualified SQL
     * type name. Like every registration, it must happen before the execute that fills the
     * parameter.
     */
    public void registerOutParameter(String parameterName, int sqlType, String typeName)
            throws SQLException {
        myCallableStatement.registerOutParameter(parameterName, sqlType, typeName);
    }

    /**
     * The scale form is for DECIMAL and NUMERIC outputs. For example, Types.DECIMAL with scale 2
     * asks for two digits after the decimal point.
     */
    public void registerOutParameter(String parameterName, int sqlType, int scale)
            throws SQLException {
        myCallableStatement.registerOutParameter(parameterName, sqlType, scale);
    }

    public void registerOutParameter(String parameterName, int sqlType)
            throws SQLException {
        myCallableStatement.registerOutParameter(parameterName, sqlType);
    }

    /**
     * Registrations are not copied into the logged parameter arrays. An output-only parameter
     * leaves no entry there, and an IN OUT parameter shows only the value bound through an
     * inherited index setter.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName)
            throws SQLException {
        myCallableStatement.registerOutParameter(parameterIndex, sqlType, typeName);
    }

    public void registerOutParameter(int parameterIndex, int sqlType, int scale)
            throws SQLException {
        myCallableStatement.registerOutParameter(parameterIndex, sqlType, scale);
    }

    public void registerOutParameter(int parameterIndex, int sqlType)
            throws SQLException {
        myCallableStatement.registerOutParameter(parameterIndex, sqlType);
    }

    /**
     * The int and long length overloads sit side by side. Both pass the length, a count of bytes
     * in the stream, straight to the driver.
     */
    public void setAsciiStream(String parameterName, java.io.InputStream x, int length)
            throws SQLException {
        myCallableStatement.setAsciiStream(parameterName, x, length);
    }

    public void setAsciiStream(String parameterName, java.io.InputStream x, long length)
            throws SQLException {
        myCallableStatement.setAsciiStream(parameterName, x, length);
    }

    /**
     * With no length, the driver reads the stream to its end. A driver that does not support this
     * form throws SQLFeatureNotSupportedException, which passes straight up.
     */
    public void setAsciiStream(String parameterName, java.io.InputStream x)
            throws SQLException {
        myCallableStatement.setAsciiStream(parameterName, x);
    }

    /**
     * Named setters bind only at the driver; params in ScPreparedStatement is left as it was. So
     * setBigDecimal("amt", x) followed by execute logs an array that does not contain x.
     */
    public void setBigDecimal(String parameterName, java.math.BigDecimal x)
            throws SQLException {
        myCallableStatement.setBigDecimal(parameterName, x);
    }

    public void setBinaryStream(String parameterName, java.io.InputStream x, int length)
            throws SQLException {
        myCallableStatement.setBinaryStream(parameterName, x, length);
    }

    public void setBinaryStream(String parameterName, java.io.InputStream x, long length)
            throws SQLException {
        myCallableStatement.setBinaryStream(parameterName, x, length);
    }

    public void setBinaryStream(String parameterName, java.io.InputStream x)
            throws SQLException {
        myCallableStatement.setBinaryStream(parameterName, x);
    }

    /**
     * With an InputStream, the driver builds the BLOB contents from the stream. The length is a
     * byte count and should match what the stream supplies.
     */
    public void setBlob(String parameterName, java.io.InputStream x, long length)
            throws SQLException {
        myCallableStatement.setBlob(parameterName, x, length);
    }

    public void setBlob(String parameterName, java.io.InputStream x)
            throws SQLException {
        myCallableStatement.setBlob(parameterName, x);
    }

    public void setBlob(String parameterName, Blob x)
            throws SQLException {
        myCallableStatement.setBlob(parameterName, x);
    }

    /**
     * Scalar named setters box nothing and record nothing; the value lives only in the driver's
     * binding.
     */
    public void setBoolean(String parameterName, boolean x)
            throws SQLException {
        myCallableStatement.setBoolean(parameterName, x);
    }

    public void setByte(String parameterName, byte x)
            throws SQLException {
        myCallableStatement.setByte(parameterName, x);
    }

    public void setBytes(String parameterName, byte[] x)
            throws SQLException {
        myCallableStatement.setBytes(parameterName, x);
    }

    /**
     * For Reader overloads the length counts characters, not bytes, as JDBC defines it.
     */
    public void setCharacterStream(String parameterName, java.io.Reader reader, int length)
            throws SQLException {
        myCallableStatement.setCharacterStream(parameterName, reader, length);
    }

    public void setCharacterStream(String parameterName, java.io.Reader reader, long length)
            throws SQLException {
        myCallableStatement.setCharacterStream(parameterName, reader, length);
    }

    public void setCharacterStream(String parameterName, java.io.Reader reader)
            throws SQLException {
        myCallableStatement.setCharacterStream(parameterName, reader);
    }

    /**
     * The Reader-based setClob and setNClob forms let the driver create the LOB from the
     * characters read.
     */
    public void setClob(String parameterName, java.io.Reader reader, long length)
            throws SQLException {
        myCallableStatement.setClob(parameterName, reader, length);
    }

    public void setClob(String parameterName, java.io.Reader reader)
            throws SQLException {
        myCallableStatement.setClob(parameterName, reader);
    }

    public void setClob(String parameterName, Clob x)
            throws SQLException {
        myCallableStatement.setClob(parameterName, x);
    }

    /**
     * The Calendar only steers the driver's conversion of the Date into the database value.
     */
    public void setDate(String parameterName, Date x, java.util.Calendar cal)
            throws SQLException {
        myCallableStatement.setDate(parameterName, x, cal);
    }

    public void setDate(String parameterName, Date x)
            throws SQLException {
        myCallableStatement.setDate(parameterName, x);
    }

    public void setDouble(String parameterName, double x)
            throws SQLException {
        myCallableStatement.setDouble(parameterName, x);
    }

    public void setFloat(String parameterName, float x)
            throws SQLException {
        myCallableStatement.setFloat(parameterName, x);
    }

    public void setInt(String parameterName, int x)
            throws SQLException {
        myCallableStatement.setInt(parameterName, x);
    }

    public void setLong(String parameterName, long x)
            throws SQLException {
        myCallableStatement.setLong(parameterName, x);
    }

    /**
     * The N variants are forwarded like setCharacterStream and setClob. Choosing between them is
     * left to the caller and the driver.
     */
    public void setNCharacterStream(String parameterName, java.io.Reader reader, long length)
            throws SQLException {
        myCallableStatement.setNCharacterStream(parameterName, reader, length);
    }

    public void setNCharacterStream(String parameterName, java.io.Reader reader)
            throws SQLException {
        myCallableStatement.setNCharacterStream(parameterName, reader);
    }

    public void setNClob(String parameterName, java.io.Reader reader, long length)
            throws SQLException {
        myCallableStatement.setNClob(parameterName, reader, length);
    }

    public void setNClob(String parameterName, java.io.Reader reader)
            throws SQLException {
        myCallableStatement.setNClob(parameterName, reader);
    }

    public void setNClob(String parameterName, NClob x)
            throws SQLException {
        myCallableStatement.setNClob(parameterName, x);
    }

    public void setNString(String parameterName, String value)
            throws SQLException {
        myCallableStatement.setNString(parameterName, value);
    }

    /**
     * The typeName form names a user-defined or REF type. Per JDBC, the driver ignores typeName
     * for other types.
     */
    public void setNull(String parameterName, int sqlType, String typeName)
            throws SQLException {
        myCallableStatement.setNull(parameterName, sqlType, typeName);
    }

    public void setNull(String parameterName, int sqlType)
            throws SQLException {
        myCallableStatement.setNull(parameterName, sqlType);
    }

    /**
     * Per JDBC, scaleOrLength means digits after the decimal point for DECIMAL and NUMERIC
     * targets, and data length for stream and reader objects. Other targets ignore it.
     */
    public void setObject(String parameterName, Object x, int targetSqlType, int scaleOrLength)
            throws SQLException {
        myCallableStatement.setObject(parameterName, x, targetSqlType, scaleOrLength);
    }

    public void setObject(String parameterName, Object x, int targetSqlType)
            throws SQLException {
        myCallableStatement.setObject(parameterName, x, targetSqlType);
    }

    /**
     * Without a target type, the driver maps the Java class of x, for example Integer to INTEGER.
     */
    public void setObject(String parameterName, Object x)
            throws SQLException {
        myCallableStatement.setObject(parameterName, x);
    }

    public void setRowId(String parameterName, RowId x)
            throws SQLException {
        myCallableStatement.setRowId(parameterName, x);
    }

    public void setSQLXML(String parameterName, SQLXML x)
            throws SQLException {
        myCallableStatement.setSQLXML(parameterName, x);
    }

    public void setShort(String parameterName, short x)
            throws SQLException {
        myCallableStatement.setShort(parameterName, x);
    }

    /**
     * Like every named setter, this overwrites only the driver's binding for the name. A later
     * inherited setString by index is what shows in the log.
     */
    public void setString(String parameterName, String x)
            throws SQLException {
        myCallableStatement.setString(parameterName, x);
    }

    public void setTime(String parameterName, Time x, java.util.Calendar cal)
            throws SQLException {
        myCallableStatement.setTime(parameterName, x, cal);
    }

    public void setTime(String parameterName, Time x)
            throws SQLException {
        myCallableStatement.setTime(parameterName, x);
    }

    /**
     * The Calendar is forwarded together with the value. This wrapper does no zone handling of its
     * own.
     */
    public void setTimestamp(String parameterName, Timestamp x, java.util.Calendar cal)
            throws SQLException {
        myCallableStatement.setTimestamp(parameterName, x, cal);
    }

    public void setTimestamp(String parameterName, Timestamp x)
            throws SQLException {
        myCallableStatement.setTimestamp(parameterName, x);
    }

    /**
     * The URL object is passed as given, and the driver decides how to store it.
     */
    public void setURL(String parameterName, java.net.URL x)
            throws SQLException {
        myCallableStatement.setURL(parameterName, x);
    }

    /**
     * Reports on the most recent getter call made on the driver's statement. Because every getter
     * above goes to that same object, call it right after the getter whose value is in question.
     */
    public boolean wasNull()
            throws SQLException {
        return myCallableStatement.wasNull();
    }
}
