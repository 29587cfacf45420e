package com.melnenix.util.sqlcap.support;

import com.melnenix.util.sqlcap.ScDriver;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

/**
 * Finds the real driver for a URL among the drivers registered with DriverManager.
 */
public class DriverLocator {

    private DriverLocator() {
        super();
    }

    /**
     * The first registered driver that is not an ScDriver and accepts the URL, or null. It does
     * not use DriverManager.getDriver, which would ask ScDriver.acceptsURL again.
     */
    public static Driver getDriver(final String url)
            throws SQLException {
        final Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            final Driver d = drivers.nextElement();
            try {
                if (!(d instanceof ScDriver) && d.acceptsURL(url)) {
                    return d;
                }
            } catch (SQLException sqle) {
                // as DriverManager does, a driver that fails here is passed over
            }
        }
        return null;
    }
}
