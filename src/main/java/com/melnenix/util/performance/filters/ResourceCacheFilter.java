package com.melnenix.util.performance.filters;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Set cache headers for HTTP responses on resource requests.
 * All work is delegated to a shared ResourceCacheHeaderFilter instance.
 *
 * @deprecated delegates to ResourceCacheHeaderFilter.
 */

@Deprecated
public class ResourceCacheFilter implements Filter
{
    /**
     * One static delegate serves every declared filter instance and all the static accessors, so
     * settings and state are shared across them.
     */
    private final static ResourceCacheHeaderFilter filterImpl = new ResourceCacheHeaderFilter();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        // Every filter instance re-initializes the same shared delegate.
        filterImpl.init(filterConfig);
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
    {
        filterImpl.doFilter(req, resp, chain);
    }

    /**
     * Add a URI to the list of URIs which are exempt from caching.
     *
     * @param uri
     */
    public static synchronized void addEtagDisabledURI(String uri)
    {
        // The lock is this class's monitor, so it orders this call only against the other
        // synchronized static methods here. Calls made straight on the delegate or through the
        // unsynchronized accessors take no part.
        filterImpl.addEtagDisabledURI(uri);
    }

    /**
     * Remove a URIs from the list of URIs which are exempt from caching.
     *
     * @param uri
     */
    public static synchronized void removeEtagDisabledURI(String uri)
    {
        filterImpl.removeEtagDisabledURI(uri);
    }

    /**
     * Return the list of URIs that are excluded from caching.
     *
     * @return a Set of URIs excluded from caching.
     */
    public static Set < String > getEtagDisabledURIs()
    {
        // Returns whatever the delegate returns. Changes to that set may or may not affect the
        // delegate.
        return filterImpl.getEtagDisabledURIs();
    }

    /**
     * Determine whether or not this filter has been initialized.
     *
     * @return true if the servlet filter has been initialized, false otherwise.
     */
    public static boolean isInitialized()
    {
        return filterImpl.isInitialized();
    }

    @Override
    public void destroy()
    {
        // Destroying any one filter instance destroys the delegate that all the others share.
        filterImpl.destroy();
    }

    /**
     * These setters change behaviour for every request handled through the shared delegate.
     */
    public static void setCacheEnabled(boolean b)
    {
        filterImpl.setCacheEnabled(b);
    }

    public static boolean getCacheEnabled()
    {
        return filterImpl.getCacheEnabled();
    }

    public static void setEtagsEnabled(boolean etagsEnabled)
    {
        filterImpl.setEtagsEnabled(etagsEnabled);
    }

    public static boolean getEtagsEnabled()
    {
        return filterImpl.getEtagsEnabled();
    }

    /**
     * Determine whether a particular request is "statically cacheable".
     */
    protected static boolean isStaticallyCacheable(HttpServletRequest req)
    {
        // This is protected so that only subclasses and classes in this package can call it.
        return filterImpl.isStaticallyCacheable(req);
    }

    /*
     * Return a reference to the cache for determination of whether a resource is statically cachable
     */
    public static Map<String, Boolean> getFastCheckCache()
    {
        // Returns the delegate's cache map as given.
        return filterImpl.getFastCheckCache();
    }

    /*
     * Clear the cache for determination of whether a resource is statically cachable
     */
    public static void clearFastCheckCache()
    {
        filterImpl.clearFastCheckCache();
    }

    /**
     * Determine whether the fast check functionality is enabled.
     * If true then uses the cache of results to determine whether a file should be cacheable.
     * @return true if enabled, false otherwise.
     */
    public static boolean getFastCheckEnabled()
    {
        return filterImpl.getFastCheckEnabled();
    }

    /**
     * Set the fast check functionality enabled flag.
     * @param b
     */
    public static void setFastCheckEnabled(boolean b)
    {
        filterImpl.setFastCheckEnabled(b);
    }

    /**
     * Get the cache busting enabled flag.
     */
    public static boolean getCacheBustingEnabled()
    {
        return filterImpl.getCacheBustingEnabled();
    }

    /**
     * Set cache busting enabled flag.
     */
    public static void setCacheBustingEnabled(boolean cacheBusting)
    {
        filterImpl.setCacheBustingEnabled(cacheBusting);
    }

    /**
     * @return Returns the maxAge.
     */
    public static int getMaxAge()
    {
        return filterImpl.getMaxAge();
    }

    /**
     * @param age The maxAge to set.
     */
    public static synchronized void setMaxAge(int age)
    {
        filterImpl.setMaxAge(age);
    }

    /**
     * @return Returns the staticContentDirectories.
     */
    public static List < String > getStaticContentDirectories()
    {
        return filterImpl.getStaticContentDirectories();
    }

    /**
     * @param staticContentDirectory The static content directory to add.
     */
    public static void addStaticContentDirectory(String staticContentDirectory)
    {
        filterImpl.addStaticContentDirectory(staticContentDirectory);
    }

    /**
     * @param staticContentDirectory The static content directory to remove.
     */
    public static void removeStaticContentDirectory(String staticContentDirectory)
    {
        filterImpl.removeStaticContentDirectory(staticContentDirectory);
    }

    /**
     * @param b The addNoCache flag to set.
     */
    public static void setAddNoCache(boolean b)
    {
        filterImpl.setAddNoCache(b);
    }

    /**
     * @return Returns the addNoCache flag.
     */
    public static boolean getAddNoCache()
    {
        return filterImpl.getAddNoCache();
    }

    /**
     * @param usePattern The useCachePattern to set.
     */
    public static void setUseCachePattern(boolean usePattern)
    {
        filterImpl.setUseCachePattern(usePattern);
    }

    /**
     * @return Returns the useCachePattern.
     */
    public static boolean getUseCachePattern()
    {
        return filterImpl.getUseCachePattern();
    }

    /**
     * @param aCachePattern The cachePattern to set.
     */
    public static synchronized void setCachePattern(String aCachePattern)
    {
        filterImpl.setCachePattern(aCachePattern);
    }

    /**
     * @return Returns the cachePattern.
     */
    public static String getCachePattern()
    {
        return filterImpl.getCachePattern();
    }
}
