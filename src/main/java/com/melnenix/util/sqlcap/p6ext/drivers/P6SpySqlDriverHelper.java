package com.melnenix.util.sqlcap.p6ext.drivers;

import com.melnenix.util.dataAccess.DataAccessSQLCapture;
import com.p6spy.engine.common.P6LogQuery;
import com.p6spy.engine.common.P6SpyProperties;
import com.p6spy.engine.spy.P6Connection;
import com.p6spy.engine.spy.P6SpyDriver;
import com.p6spy.engine.spy.P6SpyDriverCore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Helper class for P6Spy driver wrappers.
 *
 */
public class P6SpySqlDriverHelper {

    private P6SpySqlDriverHelper() {}
    
    private final static String P6_PROPERTIES = "spy.properties";
    protected final static String LOGGING_DRIVER_PREFIX = "jdbc:aconsole";
    private static DataAccessSQLCapture sqlCap =
        DataAccessSQLCapture.getInstance();
    
    /**
     * This shares the class lock with init, so registration never interleaves with P6Spy
     * initialization.
     */
    protected final static synchronized void register(Driver driver)
            throws SQLException {
        
        P6SpyDriver.initMethod();
        DriverManager.registerDriver(driver);
    }
    
    /**
     * Returns whether or not the specified URL is P6Spy enabled.
     * 
     * @param url to check.
     * @return Whether or not the specified URL is P6Spy enabled.
     * @throws SQLException 
     */
    protected final static boolean isLoggingUrl(String url)
            throws SQLException {
        
        // The check is case-sensitive. A null URL throws NullPointerException.
        return (url.startsWith(LOGGING_DRIVER_PREFIX));
    }
    
    /**
     * Returns the 'real' URL, without P6Spy prefixes.
     * 
     * @param maybeLoggingUrl URL to be made suitable for database requests.
     * @return 'Real' URL; i.e. URL without P6Spy prefix.
     */
    protected static String getRealUrl(String maybeLoggingUrl) {
        // A URL without the prefix is returned unchanged, so callers can pass any URL.
        return maybeLoggingUrl.startsWith(LOGGING_DRIVER_PREFIX) ?
            maybeLoggingUrl.substring(LOGGING_DRIVER_PREFIX.length()) : maybeLoggingUrl;
    }
    
    /**
     * Wrap connection into P6Connection.
     * 
     * @param conn Connection to wrap.
     */
    protected static Connection doWrap(Connection conn, Logger log) {
        try {
            // The instanceof check keeps a connection from being wrapped twice; a null connection,
            // from a driver that does not serve the URL, stays null.
            return sqlCap.isDriverLevelLogging() && conn != null && !(conn instanceof P6Connection) ?
                P6SpyDriverCore.wrapConnection(conn) : conn;
        } catch (SQLException e) {
            // On failure the unwrapped connection is still returned, so callers get a working but
            // unlogged connection.
            log.error("Wrapping Connection in P6Connection failed.  " +
                "This connection will not be logged.", e);
        }
        return conn;
    }
    
    /**
     * Several driver classes call this from their static blocks. Once P6Spy reports itself
     * initialized, further calls do nothing.
     */
    public static synchronized void init() {
        if (!p6Initialized()) {
            // P6Spy's own properties lookup is tried first. The temporary-file copy is used only
            // if that lookup leaves P6Spy uninitialized.
            P6SpyDriver.initMethod();

            // If P6Spy is still not initialized, copy spy.properties from the
            // context class loader to a temporary file and point P6Spy at it.
            if (!p6Initialized()) {
                InputStream propStream = null;
                File spyPropFile = null;
                BufferedWriter out = null;
                try {
                    propStream = 
                        Thread.currentThread().getContextClassLoader()
                            .getResourceAsStream(P6_PROPERTIES);
                    // With no spy.properties to copy either, P6Spy stays uninitialized.
                    if (propStream == null)
                        return;
                    spyPropFile =
                        File.createTempFile("spy", ".properties");
                    out = new BufferedWriter(
                        new FileWriter(spyPropFile));
                    int value = -1;
                    
                    while ((value = propStream.read()) != -1) {
                        out.write(value);
                    }
                    out.flush();
                    out.close();
                    propStream.close();
                } catch (IOException ioe) {
                    System.err.println(
                        "Error copying spy.properties to temporary location.");
                } finally {
                    // This covers the exception path. Close errors here are ignored, and closing
                    // again after a normal close has no further effect.
                    try {
                        if (out != null)
                            out.close();
                        if (propStream != null)
                            propStream.close();
                    } catch (IOException ioe) {}
                }
                // P6Spy is pointed at the temporary copy, and both the driver and the query log
                // are initialized again so they read it.
                P6SpyProperties.setSpyProperties(spyPropFile.getAbsolutePath());
                P6SpyDriver.initMethod();
                P6LogQuery.initMethod();
            }
        }
    }
    
    /**
     * Returns the value of P6SpyDriverCore's initialized property via reflection.
     * 
     * @return Value of P6SpyDriverCore's initialized property via reflection.
     */
    private static boolean p6Initialized() {
        // This reads a private static field of P6SpyDriverCore. Any failure, such as a missing
        // class or field, yields false, which makes init fall through to its loading steps.
        boolean initialized = false;
        try {
            Class<?> driverCore =
                Class.forName("com.p6spy.engine.spy.P6SpyDriverCore");
            Field initializedField =
                driverCore.getDeclaredField("initialized");
            initializedField.setAccessible(true);
            initialized = (Boolean) initializedField.get(null);
        } catch (Exception e) {
            System.err.println("Unable to determine P6Spy's initialization " +
                "status reflectively.  " +
                "Will return false.");
        }
        return initialized;
    }

}
