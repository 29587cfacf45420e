/*
 * Wraps a CommonDataSource that is given directly, looked up by JNDI name, or created lazily by
 * reflection from a class name. A source created from a class name is configured from a delimited
 * key=value string: setProperties fills the props map, and getDataSource applies it through
 * matching setters the first time it builds the instance. So setClassName, setDelimiterRegex and
 * setProperties must run before the first call that reaches getDataSource, because later property
 * changes never reach an existing instance. The logging and timeout methods forward to whatever
 * getDataSource returns.
 */
package com.melnenix.util.sqlcap;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.CommonDataSource;
import javax.sql.XADataSource;

/** Base DataSource wrapper. */
public class ScCommonDataSource implements CommonDataSource
{
    /**
     * Pending settings keyed by property name; a later duplicate key replaces the earlier value,
     * and entries are applied in HashMap iteration order, not input order.
     */
    private HashMap<String, Object> props = new HashMap<String, Object>();
    /**
     * The default splits on a pipe with any surrounding whitespace, so "user=sa | port=5432"
     * yields the two settings "user=sa" and "port=5432".
     */
    private String delimiter              = "\\s*\\|\\s*";
    /**
     * Used by getDataSource for lazy creation and searched by applyProps for setters;
     * setDataSource also records the class of a supplied instance here.
     */
    private Class<XADataSource> realDsClass;
    protected CommonDataSource wrappedCommonDs;
    private Hashtable<Object, Object> jndiEnv = null;
    
    public ScCommonDataSource(CommonDataSource ds)
    {
        wrappedCommonDs = ds;
        
        // Stores the instance again and records its class.
        setDataSource(ds);
    }
    
    protected ScCommonDataSource()
    {
    }

    public PrintWriter getLogWriter() throws SQLException
    {
        return getDataSource().getLogWriter();
    }

    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
    {
        try
        {
            return getDataSource().getParentLogger();
        }
        catch (java.sql.SQLFeatureNotSupportedException e)
        {
            throw e;
        }
        catch (SQLException e)
        {
            // The signature allows only SQLFeatureNotSupportedException, so any other failure,
            // such as a lazy instantiation error from getDataSource, is wrapped with the original
            // kept as cause.
            throw new java.sql.SQLFeatureNotSupportedException(e);
        }
    }

    public int getLoginTimeout() throws SQLException
    {
        return getDataSource().getLoginTimeout();
    }

    public void setLogWriter(PrintWriter out) throws SQLException
    {
        getDataSource().setLogWriter(out);
    }

    public void setLoginTimeout(int seconds) throws SQLException
    {
        getDataSource().setLoginTimeout(seconds);
    }
    
    /**
     * Override the default DataSource with the given DataSource implementation.
     */
    @SuppressWarnings("unchecked")
    public void setDataSource(CommonDataSource wrappedDs)
    {
        wrappedCommonDs = wrappedDs;
        
        realDsClass = (Class<XADataSource>)wrappedDs.getClass();
    }
    
    public void setJndiEnvironment(Hashtable<Object, Object> env)
    {
        jndiEnv = env;
    }
    
    /**
     * Look up a DataSource with the given JNDI name, using the Properties from
     * the JNDI Environment
     */
    public void setDataSourceJndiName( String jndi ) throws NamingException
    {
        // A null environment, the default when setJndiEnvironment was never called, makes
        // InitialContext use the default JNDI configuration; a lookup result that is not a
        // CommonDataSource fails the cast with ClassCastException.
        Context initialContext = new InitialContext(jndiEnv);
        setDataSource((CommonDataSource)initialContext.lookup(jndi));
    }
    
    protected CommonDataSource getDataSource() throws SQLException
    {
        // Creation happens at most once; after it succeeds, the stored instance is returned on
        // every call.
        if (wrappedCommonDs == null)
        {
            try
            {   
                // The NullPointerException is caught below and reported as SQLException, like any
                // instantiation or setter failure.
                if (realDsClass == null)
                    throw new NullPointerException("Must set a DataSource or specify a DataSource class name via setClassName().");
                    
                // Needs a public no-argument constructor on the configured class.
                wrappedCommonDs = realDsClass.newInstance();
                
                applyProps(wrappedCommonDs);
            }
            catch (Exception e)
            {
                throw new SQLException("Unable to instantiate DataSource",e);
            }
        }
        
        return wrappedCommonDs;
    }
    
    /** Invokes the matching single-argument setter for each configured property. */
    private void applyProps(CommonDataSource realDs) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        Method[] methods = realDsClass.getMethods();
        Set<Map.Entry<String, Object>> settings = props.entrySet();
        
        for (Map.Entry<String, Object> setting : settings)
        {
            String key   = setting.getKey();
            Object value = setting.getValue();
        
            for (Method m : methods)
            {
                // The match ignores case, so key "port" finds setPort; the first method with that
                // name decides the outcome, even when it does not take exactly one argument.
                if (m.getName().equalsIgnoreCase("set" + key))
                {
                    Class<?>[] types = m.getParameterTypes();
                    
                    if (types.length != 1)
                        break;
                    
                    Class<?> type = types[0];
                    
                    // Values are parsed from their string form, e.g. "5432" becomes Integer 5432
                    // for an int setter; a non-numeric string throws NumberFormatException, and
                    // Boolean.valueOf turns anything but "true" in any case into false. A key
                    // stored without '=' holds null here, so toString throws. Other parameter
                    // types are skipped without a call.
                    if (String.class.equals(type))
                    {
                        m.invoke(wrappedCommonDs, value.toString());
                    }
                    else if (int.class.equals(type))
                    {
                        value = Integer.valueOf(value.toString());
                        
                        m.invoke(wrappedCommonDs, value);
                    }
                    else if (long.class.equals(type))
                    {
                        value = Long.valueOf(value.toString());
                        
                        m.invoke(wrappedCommonDs, value);
                    }
                    else if (boolean.class.equals(type))
                    {
                        value = Boolean.valueOf(value.toString());
                        
                        m.invoke(wrappedCommonDs, value);
                    }
                    
                    break;
                }
            }
        }
    }
    
    /**
     * Affects only setProperties calls made after it.
     */
    public void setDelimiterRegex(String delim)
    {
        delimiter = delim;
    }
    
    /**
     * Specify the class name of the wrapped DataSource
     */
    @SuppressWarnings("unchecked")
    public void setClassName(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // Only loads the class; no instance exists until getDataSource needs one.
        realDsClass = (Class<XADataSource>)Class.forName(className);
    }
    
    public void setProperties(String keyValueString) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        // Example: "url=jdbc:x?a=b|user=sa" splits into "url=jdbc:x?a=b" and "user=sa"; splitting
        // each on its first '=' only keeps later '=' signs inside the value.
        String[] settings = keyValueString.split(delimiter);
        
        for (String keyValue : settings)
        {
            String key;
            Object value = null;
            String[] key_value = keyValue.split("=", 2);
            
            key = key_value[0];
            
            // A setting without '=' is stored with a null value.
            if (key_value.length == 2)
                value = key_value[1];
            
            props.put(key, value);
        }
    }
    
}
