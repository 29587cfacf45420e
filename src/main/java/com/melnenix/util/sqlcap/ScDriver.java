package com.melnenix.util.sqlcap;

import com.melnenix.util.sqlcap.support.DriverLocator;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The <code>ScDriver</code> class provides a JDBC driver that wraps the real drivers and their connections
 *
 */
public class ScDriver implements Driver
{
    private static final String QC_DRIVER_PREFIX = "jdbc:sc:";

    private static final Map<Driver,ScDriver> driverMap = new ConcurrentHashMap<Driver,ScDriver>();

    private static final Logger LOG = Logger.getLogger(ScDriver.class);

    private Driver delegateDriver = null;
    /// Registers drivers
    static
    {
        try
        {
            // Hardcode a few popular drivers
            try
            {
                // Loading the class lets the driver register itself with DriverManager before the
                // enumeration below; absent drivers are only logged.
                Class.forName("com.ibm.db2.jcc.DB2Driver");
            }
            catch (ClassNotFoundException e)
            {
                LOG.debug("Not found: com.ibm.db2.jcc.DB2Driver");
            }

            try
            {
                Class.forName("oracle.jdbc.driver.OracleDriver");
            }
            catch (ClassNotFoundException e)
            {
                LOG.debug("Not found: oracle.jdbc.driver.OracleDriver");
            }

            try
            {
                Class.forName("com.mysql.jdbc.Driver");
            }
            catch (ClassNotFoundException e)
            {
                LOG.debug("Not found: com.mysql.jdbc.Driver");
            }

            // Get all drivers loaded so far
            Enumeration<Driver> drivers = DriverManager.getDrivers();

            // Register QC wrappers for each driver
            while(drivers.hasMoreElements())
            {
                Driver d = drivers.nextElement();

                // If the driver isn't a ScDriver, then wrap it
                if(!(d instanceof ScDriver))
                {
                    ScDriver scDriver = new ScDriver(d);
                    DriverManager.registerDriver(scDriver);
                    driverMap.put(d, scDriver);
                }
            }

            // Register generic QC driver
            DriverManager.registerDriver(new ScDriver());
        }
        catch (SQLException e)
        {
            // Failing here aborts class initialization, so the driver is never registered.
            throw new RuntimeException("Error registering " + ScDriver.class.getSimpleName(), e);
        }
    }

    /**
     * Creates the generic QC driver, which has no delegate driver
     * @see #acceptsURL(String)
     * @see #connect(String, java.util.Properties)
     */
    public ScDriver()
    {
    }

    /**
     * Creates a wrapper around the given real driver
     * @param delegateDriver
     * @throws java.sql.SQLException
     */
    private ScDriver(Driver delegateDriver) throws SQLException
    {
        this();
        this.delegateDriver = delegateDriver;
    }

    private static String getRealUrl(String url)
    {
        return url.startsWith(QC_DRIVER_PREFIX) ? url.substring(QC_DRIVER_PREFIX.length()) : url;
    }

    /**
     * Looks up the real driver for the URL with the QC prefix removed.
     * @param url
     * @return
     */
    private static Driver getRealDriver(String url) throws SQLException
    {
        return DriverLocator.getDriver(getRealUrl(url));
    }

    /**
     * Check if we accept the URL, which must have the QC prefix and resolve to a real driver. If it does not have
     * the prefix, we don't handle the URL
     * @param url
     * @return
     * @throws java.sql.SQLException
     */
    @Override
    public boolean acceptsURL(String url) throws SQLException
    {
        Driver realDriver = getRealDriver(url);
        // A prefixed URL is accepted only if a real driver resolves it. The generic driver takes
        // it when no wrapper exists yet for that real driver; a wrapper takes it only if its own
        // delegate accepts the unprefixed URL.
        return url.startsWith(QC_DRIVER_PREFIX) && realDriver != null &&
            (driverMap.get(realDriver) == null || (delegateDriver != null && delegateDriver.acceptsURL(getRealUrl(url))));
    }

    /**
     * Connects through the real driver and returns the connection wrapped in a ScConnection
     * @param url
     * @param props
     * @return
     * @throws SQLException
     */
    @Override
    public Connection connect(String url, Properties props) throws SQLException
    {
        // The generic driver routes through the cached wrapper for the real driver, and that
        // wrapper's connect already returns an ScConnection.
        Driver d = delegateDriver == null ? getDriver(url) : delegateDriver;
        Connection conn = null;

        if(d != null)
            conn = d.connect(getRealUrl(url), props);

        // The instanceof check keeps a connection from being wrapped twice; null means no driver
        // handled the URL.
        return conn != null ? conn instanceof ScConnection ? conn : ScConnection.wrap(conn) : null;
    }

    /**
     * Lazy initialization of driver (need the URL in order to get the intended driver to wrap)
     * @param url
     * @return
     */
    private ScDriver getDriver(String url) throws SQLException
    {
        Driver realDriver = getRealDriver(url);
        if(realDriver == null)
            return null;
        ScDriver qcDriver = driverMap.get(realDriver);
        if(qcDriver == null)
        {
            // The second lookup under the lock means concurrent first connects share one wrapper
            // per real driver.
            synchronized(driverMap)
            {
                qcDriver = driverMap.get(realDriver);
                if(qcDriver == null)
                {
                    qcDriver = new ScDriver(realDriver);
                    driverMap.put(realDriver, qcDriver);
                }
            }
        }
        return qcDriver;
    }

    @Override
    public int getMajorVersion()
    {
        // The generic driver reports version 1.0; wrappers report their delegate's version.
        return delegateDriver != null ? delegateDriver.getMajorVersion() : 1;
    }

    @Override
    public int getMinorVersion()
    {
        return delegateDriver != null ? delegateDriver.getMinorVersion() : 0;
    }

    /**
     * Always returns false, since we don't know for sure what the real driver implements
     *
     * @see java.sql.Driver#jdbcCompliant()
     */
    @Override
    public boolean jdbcCompliant() { return false; }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties props) throws SQLException
    {
        Driver d = getRealDriver(url);
        return d != null ? d.getPropertyInfo(getRealUrl(url), props) : new DriverPropertyInfo[0];
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
    {
        if (delegateDriver == null)
            throw new java.sql.SQLFeatureNotSupportedException();
        return delegateDriver.getParentLogger();
    }
}
