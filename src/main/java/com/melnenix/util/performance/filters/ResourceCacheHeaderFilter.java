package com.melnenix.util.performance.filters;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.http.UriUtil;
import com.melnenix.util.performance.etc.EnvironmentVariables;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This filter adds the necessary cache headers to allow supporting browsers
 * to cache static content.  By default, only static files (.js, .css, .gif,
 * .png, .jpg, .jpeg, .htm, .html) will be cached.  This filter uses etags and
 * a combination of the two "Max-Age" and "Expires" headers.
 * </p>
 * There are two places that you can configure the settings for this filter,
 * the admin configuration or the web.xml file.  The admin configuration is
 * read first; any web.xml based parameters that are present override the
 * admin configuration values.
 * <p>
 * admin configuration parameters:
 * </p>
 * <table border="1">
 *   <thead>
 *     <tr>
 *       <th>Parameter</th>
 *       <th>Description</th>
 *       <th>Default Value</th>
 *     </tr>
 *   </thead>
 *   <tr>
 *     <td>resource.cache.filter.enabled</td>
 *     <td>Turn on or off the cache filter.</td>
 *     <td>true</td>
 *   </tr>
 *   <tr>
 *     <td>resource.cache.filter.max-age</td>
 *     <td>Controls how long content will remain in client caches</td>
 *     <td>2592000</td>
 *   </tr>
 *   <tr>
 *     <td>resource.cache.filter.use.cache.pattern</td>
 *     <td>
 *       Instructs the filter to use the cache pattern to determine if a
 *       request is cacheable.
 *     </td>
 *     <td>true</td>
 *   </tr>
 *   <tr>
 *     <td>resource.cache.filter.cache.pattern</td>
 *     <td>
 *       The regular expression pattern used to indicate which requests should
 *       be cacheable.  If this is set to the regular expression ".*" then ALL
 *       requests will be cached.  Note that this pattern will only apply when
 *       resource.cache.filter.use.cache.pattern is set to true.
 *     </td>
 *     <td>.*(.js|.css|.gif|.png|.jpe?g|.htm|.html)</td>
 *   </tr>
 *   <tr>
 *     <td>resource.cache.filter.static.file.locations</td>
 *     <td>
 *       A comma separated list of paths where a glob (*) pattern can be
 *       applied to indicate locations where static content is stored.  Any
 *       requests to the matched locations will always result in cached content.
 *     </td>
 *     <td>null</td>
 *   </tr>
 *   <tr>
 *     <td>resource.cache.fast.check.enabled</td>
 *     <td>
 *       This parameter controls the use of the fast check cache, which
 *       remembers per URI whether the content is cacheable by pattern or by
 *       location.
 *     </td>
 *     <td>true</td>
 *   </tr>
 *   <tr>
 *     <td>resource.cache.busting.enabled</td>
 *     <td>
 *       This parameter expires all browser caches if enabled.  Its primary
 *       purpose is to clear "stuck" cache headers on clients.
 *     </td>
 *     <td>false</td>
 *   </tr>
 *   <tr>
 *     <td>resource.cache.busting.header</td>
 *     <td>
 *       This parameter controls the header that is used to expire all browser
 *       caches.  When cache busting is enabled, this header will be added to
 *       all requests.
 *     </td>
 *     <td>no-cache, no-store, max-age=0</td>
 *   </tr>
 *   <tr>
 *     <td>resource.cache.etags.excluded.uris</td>
 *     <td>
 *       A comma separated list of URI that will always return full content.
 *     </td>
 *     <td>null</td>
 *   </tr>
 *   <tr>
 *     <td>resource.cache.etags.enabled</td>
 *     <td>
 *       This parameter controls whether etags are used or not.
 *     </td>
 *     <td>true</td>
 *   </tr>
 * </table>
 * </p>
 * The following web.xml parameters may be used:
 * <table border="1">
 *   <thead>
 *     <tr>
 *       <th>Parameter</th>
 *       <th>Is optional?</th>
 *       <th>Description</th>
 *       <th>Default Value</th>
 *     </tr>
 *   </thead>
 *   <tr>
 *     <td>enabled</td>
 *     <td>Yes</td>
 *     <td>Used to enable and disable the cache filter.</td>
 *     <td>true</td>
 *   </tr>
 *   <tr>
 *     <td>use-etags</td>
 *     <td>Yes</td>
 *     <td>
 *       Used to enble and disable the use of etags.  Note that maxAge and
 *       revalidate flags still remain enabled.
 *     </td>
 *     <td>true</td>
 *   </tr>
 *   <tr>
 *     <td>etag-excluded-uris</td>
 *     <td>Yes</td>
 *     <td>
 *       A comma separated list of URI that will always return full content.
 *     </td>
 *     <td>null</td>
 *   </tr>
 *   <tr>
 *     <td>max-age</td>
 *     <td>Yes</td>
 *     <td>
 *       This parameter controls the "Expires" and max-age headers for all
 *       static content.
 *   </td>
 *     <td>2592000</td>
 *   </tr>
 *   <tr>
 *     <td>use-cache-pattern</td>
 *     <td>Yes</td>
 *     <td>
 *       Instructs the filter to use the cache pattern to determine if a
 *       request is cacheable.
 *     </td>
 *     <td>true</td>
 *   </tr>
 *   <tr>
 *     <td>cache-pattern</td>
 *     <td>Yes</td>
 *     <td>
 *       The regular expression pattern used to indicate which requests should
 *       be cacheable.  If this is set to the regular expression ".*" then ALL
 *       requests will be cached.  Note that cache pattern matching is only
 *       enabled if use-cache-pattern is true.
 *     </td>
 *     <td>.*(.js|.css|.gif|.png|.jpe?g|.htm|.html)</td>
 *   </tr>
 *   <tr>
 *     <td>static-content-locations</td>
 *     <td>Yes</td>
 *     <td>
 *       A comma separated list of paths where a glob (*) pattern can be
 *       applied to indicate locations where static content is stored.  Any
 *       requests to the matched locations will always result in cached content.
 *     </td>
 *     <td>null</td>
 *   </tr>
 *   <tr>
 *     <td>fast-check-enabled</td>
 *     <td>Yes</td>
 *     <td>
 *       This parameter controls the use of the fast check cache, which
 *       remembers per URI whether the content is cacheable by pattern or by
 *       location.
 *     </td>
 *     <td>true</td>
 *   </tr>
 * </table>
 *
 */
public class ResourceCacheHeaderFilter implements Filter {
    private static Logger logger = Logger.getLogger(ResourceCacheHeaderFilter.class);

    private static final String CACHE_CONTROL_ENABLED_KEY = "resource.cache.filter.enabled";
    private static final String CACHE_CONTROL_ADD_NOCACHE = "resource.cache.filter.add.nocache";
    private static final String CACHE_CONTROL_MAXAGE_KEY = "resource.cache.filter.max-age";
    private static final String CACHE_CONTROL_USE_CACHE_PATTERN =
        "resource.cache.filter.use.cache.pattern";
    private static final String CACHE_CONTROL_CACHE_PATTERN =
        "resource.cache.filter.cache.pattern";
    private static final String CACHE_CONTROL_STATIC_DIRS =
        "resource.cache.filter.static.file.locations";
    private static final String CACHE_CONTROL_FAST_CACHE_CHECK =
        "resource.cache.fast.check.enabled";
    private static final String CACHE_CONTROL_BUSTING =
        "resource.cache.busting.enabled";
    private static final String CACHE_CONTROL_BUSTING_HEADER =
        "resource.cache.busting.header";
    private static final String CACHE_CONTROL_ETAGS =
        "resource.cache.etags.enabled";
    private static final String CACHE_CONTROL_ETAG_EXCLUDED_URIS =
        "resource.cache.etags.excluded.uris";

    private static final String ALREADY_APPLIED = "CACHING_APPLIED";
    
    private static final int    DEFAULT_MAX_AGE = 2592000; /* 30 days */

    private static final String DEFAULT_CACHE_PATTERN =
        ".*(.js|.css|.gif|.png|.jpe?g|.htm|.html)";
    private static final String DEFAULT_CACHE_CONTROL_BUSTING_HEADER =
        "no-cache, no-store, max-age=0";
    private static final String DYNAMIC_CACHE_STRING = "max-age=0, private, must-revalidate";
    /** The fast check cache is emptied when it holds this many URIs. */
    private static final int FAST_CHECK_CACHE_LIMIT = 10000;

    private int maxAge = DEFAULT_MAX_AGE;
    private long maxAgeMs = maxAge * 1000L;
    private boolean cacheEnabled = true;
    private boolean isPublic = true;
    private boolean eTagsEnabled = true;
    private boolean addNoCache = true;
    private boolean useCachePattern = true;
    private boolean cacheBustingEnabled = false;
    private boolean fastCheckEnabled = true;
    
    private Pattern cachePattern = Pattern.compile(DEFAULT_CACHE_PATTERN);
    private boolean alwaysCache = false;
    private String cacheBustingHeader = DEFAULT_CACHE_CONTROL_BUSTING_HEADER;
    private List<String> staticDirs = null;
    private Set<String> eTagExclusions = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Map<String, Boolean> fastCheckCache = new ConcurrentHashMap<String, Boolean>();
    private String staticCacheString = "";
    private boolean initialized = false;

    public void init(FilterConfig filterConfig) throws ServletException {
        // Extract admin configuration settings
        AdminConfig config = AdminConfig.getInstance();
        cacheEnabled = config.getBooleanParameter(CACHE_CONTROL_ENABLED_KEY, cacheEnabled);
        eTagsEnabled = config.getBooleanParameter(CACHE_CONTROL_ETAGS, eTagsEnabled);
        addNoCache = config.getBooleanParameter(CACHE_CONTROL_ADD_NOCACHE, addNoCache);
        useCachePattern = config.getBooleanParameter(CACHE_CONTROL_USE_CACHE_PATTERN, useCachePattern);
        cachePattern = Pattern.compile(config.getStringParameter(
                CACHE_CONTROL_CACHE_PATTERN,
                DEFAULT_CACHE_PATTERN));
        String[] staticContentDirs = config.getStringListParameter(
                CACHE_CONTROL_STATIC_DIRS,
                null);
        fastCheckEnabled = config.getBooleanParameter(CACHE_CONTROL_FAST_CACHE_CHECK, fastCheckEnabled);
        cacheBustingEnabled = config.getBooleanParameter(CACHE_CONTROL_BUSTING, cacheBustingEnabled);
        cacheBustingHeader = config.getStringParameter(
                CACHE_CONTROL_BUSTING_HEADER,
                DEFAULT_CACHE_CONTROL_BUSTING_HEADER);
        String[] excludedEtagURIs = config.getStringListParameter(
                CACHE_CONTROL_ETAG_EXCLUDED_URIS, null);
        maxAge = config.getIntParameter(CACHE_CONTROL_MAXAGE_KEY, maxAge);
        maxAgeMs = maxAge * 1000L;

        // Updated with "web.xml" settings
        Enumeration filterParams = filterConfig.getInitParameterNames();
        String filterParam;
        while (filterParams.hasMoreElements()) {
            filterParam = (String)filterParams.nextElement();
            if (filterParam.equalsIgnoreCase("enabled")) {
                cacheEnabled = Boolean.parseBoolean(filterConfig.getInitParameter(filterParam));
            } else if (filterParam.equalsIgnoreCase("use-etags")) {
                eTagsEnabled = Boolean.parseBoolean(filterConfig.getInitParameter(filterParam));
            } else if (filterParam.equalsIgnoreCase("etag-excluded-uris")) {
                excludedEtagURIs = filterConfig.getInitParameter(filterParam).split(",");
            } else if (filterParam.equalsIgnoreCase("max-age")) {
                maxAge = Integer.parseInt(filterConfig.getInitParameter(filterParam));
                maxAgeMs = maxAge * 1000L;
            } else if (filterParam.equalsIgnoreCase("add-no-cache")) {
                addNoCache = Boolean.parseBoolean(filterConfig.getInitParameter(filterParam));
            } else if (filterParam.equalsIgnoreCase("use-cache-pattern")) {
                useCachePattern = Boolean.parseBoolean(filterConfig.getInitParameter(filterParam));
            } else if (filterParam.equalsIgnoreCase("cache-pattern")) {
                cachePattern = Pattern.compile(filterConfig.getInitParameter(filterParam));
            } else if (filterParam.equalsIgnoreCase("static-content-locations")) {
                staticContentDirs = filterConfig.getInitParameter(filterParam).split(",");
            } else if (filterParam.equalsIgnoreCase("fast-check-enabled")) {
                fastCheckEnabled = Boolean.parseBoolean(filterConfig.getInitParameter(filterParam));
            } else if (filterParam.equalsIgnoreCase("cache-busting-enabled")) {
                cacheBustingEnabled = Boolean.parseBoolean(filterConfig.getInitParameter(filterParam));
            } else if (filterParam.equalsIgnoreCase("cache-busting-header")) {
                cacheBustingHeader = filterConfig.getInitParameter(filterParam);
            } else {
                logger.warn("Unrecognized parameter: " + filterParam);
            }
        }

        // Sanity check maxAge
        if(maxAge < 0) {
            logger.warn("Invalid max-age configuration ("+maxAge+") must be greater than 0."+
                    "  Defaulting to "+DEFAULT_MAX_AGE+".");
            maxAge = DEFAULT_MAX_AGE;
            maxAgeMs = maxAge * 1000L;
        }

        // Assign static directories
        staticDirs = new Vector<String>(staticContentDirs != null ? staticContentDirs.length : 0);
        if(staticContentDirs != null) {
            for(int i=0; i<staticContentDirs.length; i++) {
                addStaticContentDirectory(staticContentDirs[i]);
            }
        }

        // Assign etag exclusions
        if(excludedEtagURIs != null) {
            for(String uri : excludedEtagURIs) {
                addEtagDisabledURI(uri);
            }
        }

        // Generate cache header
        setStaticCacheString();

        // Disable caching if set within the system environment
        String disableHttpOptimizations = System.getenv(EnvironmentVariables.DISABLE_HTTP_OPTIMIZATIONS);
        cacheEnabled = disableHttpOptimizations != null ? !Boolean.parseBoolean(disableHttpOptimizations) : cacheEnabled;

        initialized = true;
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
    throws IOException, ServletException {
        // Do not add cache headers twice
        if(cacheEnabled && req.getAttribute(ALREADY_APPLIED)==null &&
                (req instanceof HttpServletRequest) &&
                (resp instanceof HttpServletResponse)) {
            HttpServletResponse httpresponse = (HttpServletResponse)resp;
            HttpServletRequest httprequest = (HttpServletRequest)req;

            ETagRequestWrapper eTagWrapper = null;
            if (cacheBustingEnabled) {
                httpresponse.setHeader("Cache-Control", cacheBustingHeader);
                httpresponse.addHeader("Pragma", "no-cache");
            } else if (isStaticallyCacheable(httprequest)) {
                httpresponse.setHeader("Cache-Control", staticCacheString);
                httpresponse.setDateHeader("Expires", getExpiresLong());
                // Add etags
                if (eTagEnabled(httprequest)) {
                    eTagWrapper = new ETagRequestWrapper(httprequest, httpresponse);
                    // cache-control headers must be set on the wrapper now that it has
                    // been created, instead of on the response.
                    eTagWrapper.setHeader("Cache-Control", staticCacheString);
                    httpresponse = eTagWrapper;
                }
            } else if (eTagEnabled(httprequest)){
                eTagWrapper = new ETagRequestWrapper(httprequest, httpresponse);
                eTagWrapper.setHeader("Cache-Control", DYNAMIC_CACHE_STRING);
                eTagWrapper.setDateHeader("Expires", 0L);
                httpresponse = eTagWrapper;
                //This is only needed when eTags are enabled, the output will be cacheable if eTags
                //is turned off and there is no set headers for any dynamic content.
            } else if (addNoCache) {
                httpresponse.setHeader("Cache-Control", cacheBustingHeader);
                httpresponse.setDateHeader("Expires", 0L);
                httpresponse.addHeader("Pragma", "no-cache");
            }
            req.setAttribute(ALREADY_APPLIED, Boolean.TRUE);
            chain.doFilter(httprequest, httpresponse);
            if (eTagWrapper != null) {
                eTagWrapper.close();
            }
        } else
            chain.doFilter(req, resp);
    }

    /**
     * Returns true if Etags should be used for this request, false otherwise.
     * Etags should only be used for requests that are not on the Etag exlclude
     * list, and only when specified in config settings.
     *
     * @param req http request
     * @return whether the Etag process should be used for this request
     */
    private boolean eTagEnabled(HttpServletRequest req) {
        return getEtagsEnabled() && !eTagExclusions.contains(UriUtil.stripSemiFromURI(req.getRequestURI()));
    }

    public synchronized void addEtagDisabledURI(String uri) {
        uri = UriUtil.stripSemiFromURI(uri);
        uri = uri.startsWith("/") ? uri : "/"+uri;
        if(!eTagExclusions.contains(uri)) {
            synchronized(eTagExclusions) {
                eTagExclusions.add(uri);
            }
        }
    }

    public synchronized void removeEtagDisabledURI(String uri) {
        uri = UriUtil.stripSemiFromURI(uri);
        if(eTagExclusions.contains(uri)) {
            synchronized(eTagExclusions) {
                eTagExclusions.remove(uri);
            }
        }
    }

    public Set<String> getEtagDisabledURIs() {
        return Collections.unmodifiableSet(eTagExclusions);
    }

    /**
     * Simple method to query whether the {@link #init(FilterConfig)} method
     * has been invoked on this filter.
     *
     * @return true if the {@link #init(FilterConfig)} method has been invoked on
     *         this filter.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Generates and sets the static cache header.
     */
    private void setStaticCacheString() {
        StringBuilder sb = new StringBuilder();
        sb.append("max-age=");
        sb.append(maxAge);
        sb.append(", " + (isPublic() ? "public" : "private"));
        sb.append(", must-revalidate");
        if(maxAge > 0) {
            sb.append(", post-check=");
            sb.append(maxAge);
            sb.append(", pre-check=");
            sb.append(maxAge);
        }

        staticCacheString = sb.toString();
    }

    /**
     * @return The long value of when the cache should expire.
     */
    private long getExpiresLong() {
        return System.currentTimeMillis() + maxAgeMs;
    }

    public void destroy() { }

    /**
     * Sets whether or not the filter is turned on.
     *
     * @param enabled If true, the filter will add cache headers.
     */
    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    /**
     * @return If true, the filter will add cache headers.
     */
    public boolean getCacheEnabled() { return cacheEnabled; }

    /**
     * Determines whether the filter will add etag headers.
     *
     * @param enabled If true, the filter will add etags.
     */
    public void setEtagsEnabled(boolean enabled) {
        this.eTagsEnabled = enabled;
    }

    /**
     * @return If true, the filter will add etags.
     */
    public boolean getEtagsEnabled() { return eTagsEnabled; }

    /**
     * @param req The HttpServletRequest
     * @return True if the request is determined to be cacheable.  Note that
     *         this method uses the fast check cache.
     */
    protected boolean isStaticallyCacheable(HttpServletRequest req) {
        /* strip any path parameters (such as a session id) from the uri. */
        String uri = UriUtil.stripSemiFromURI(req.getRequestURI());
        if(fastCheckEnabled && fastCheckCache.containsKey(uri)) {
            return fastCheckCache.get(uri).booleanValue();
        }

        boolean willCache = (this.alwaysCache) || (useCachePattern &&
                cachePattern.matcher(uri).matches()) ||
                isUriInStaticDir(uri);
        if(fastCheckEnabled) {
            synchronized(fastCheckCache) {
                if(fastCheckCache.size() >= FAST_CHECK_CACHE_LIMIT) {
                    fastCheckCache.clear();
                }
                fastCheckCache.put(uri, willCache);
            }
        }

        return willCache;
    }

    /**
     * @param uri
     * @return true if the uri is in a static directory as indicated during
     *         initialization and optionally by the
     *         addStaticContentDirectory(String) method.
     */
    private boolean isUriInStaticDir(String uri) {
        if(staticDirs != null) {
            boolean isPattern;
            // A copy, so a directory added or removed meanwhile does not break the loop.
            for(String path : staticDirs.toArray(new String[0])) {
                isPattern = path.endsWith("/*");
                path = isPattern ? path.substring(0, path.length()-1) : path;
                if(uri.startsWith(path) && (isPattern ||
                        uri.substring(path.length()).indexOf('/')<0)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @return The current fast check cache.  Note that the map is unmodifiable.
     */
    public Map<String, Boolean> getFastCheckCache() {
        return Collections.unmodifiableMap(fastCheckCache);
    }

    /**
     * Clears the fast cache.
     */
    public void clearFastCheckCache() {
        if(fastCheckCache != null) {
            synchronized(fastCheckCache) {
                fastCheckCache.clear();
            }
        }
    }

    /**
     * @return True if the fast check cache is enabled.
     */
    public boolean getFastCheckEnabled() {
        return fastCheckEnabled;
    }

    /**
     * Use this method to turn the fast check cache off and on.
     *
     * @param enabled True will turn on the fast check cache, false will turn it
     *        off.
     */
    public void setFastCheckEnabled(boolean enabled) {
        fastCheckEnabled = enabled;
    }

    /**
     * @return The cache busting status.
     */
    public boolean getCacheBustingEnabled() {
        return cacheBustingEnabled;
    }

    /**
     * @param enabled The desired cache busting status of this filter.
     */
    public void setCacheBustingEnabled(boolean enabled) {
        cacheBustingEnabled = enabled;
    }

    /**
     * @return The Max-Age value that is being used by this filter.  Note that
     * this value may differ from the value configured via the admin console.
     */
    public int getMaxAge() {
        return maxAge;
    }

    /**
     * Sets the Max-Age value used by this filter.  This method is synchronized
     * to ensure all calculations are made on the same value.
     *
     * @param age The new max-age value.
     */
    public synchronized void setMaxAge(int age) {
        if(this.maxAge != age) {
            if(age >= 0 && age <= 31536000) {
                this.maxAge = age;
                this.maxAgeMs = maxAge * 1000L;
                setStaticCacheString();
            } else {
                logger.warn("Invalid max-age configuration ("+age+") must be greater than or "+
                        "equal to 0 and less than or equal to 1 year.");
            }
        }
    }

    /**
     * Returns the static content list used to match "door mat" directories.  Door mat
     * directories are static content directories that can be cached and are
     * considered entirely static.
     *
     * @return The static content list.
     */
    public List<String> getStaticContentDirectories() {
        return staticDirs;
    }

    /**
     * Adds the input directory to the static content directory.  Note that all
     * requests that are received for a directory in this list will be treated
     * as if the matched the cache pattern.  The added directory will be prefaced
     * with a forward slash and suffixed with a forward slash if the prefix or
     * suffix do not exist.  A glob will always have a slash placed in front of
     * it (ex: *.jsp --> /*.jsp).  Note that once a directory has been added, the
     * fast check cache will be cleared.  This allows newly added directories
     * to become effective immediately.
     *
     * @param dir The directory to add.  Note that if this parameter does not end
     *        in a forward slash, a single forward slash will suffix the directory.
     */
    public void addStaticContentDirectory(String dir) {
        dir = dir.startsWith("/") ? dir : "/"+dir;
        dir = dir.endsWith("/") || dir.endsWith("/*")
                ? dir : dir+"/";
        synchronized(staticDirs) {
            if(!staticDirs.contains(dir)) {
                staticDirs.add(dir);
                clearFastCheckCache();
            }
        }
    }

    /**
     * Removes the input directory to the static content directory.  Note that once
     * the directory is removed, the fast check cache will be reset.  This will cause
     * the effect of the removal to be immediate.
     * </p>
     * The input directory will be prefaced with a forward slash and
     * suffixed with a forward slash for the removal of the parameter to
     * take effect correctly.
     *
     * @param dir The directory to remove.
     */
    public void removeStaticContentDirectory(String dir) {
        dir = dir.startsWith("/") ? dir : "/"+dir;
        dir = dir.endsWith("/") || dir.endsWith("/*") ? dir : dir+"/";
        synchronized(staticDirs) {
            if(staticDirs.contains(dir)) {
                staticDirs.remove(dir);
                clearFastCheckCache();
            }
        }
    }

    /**
     * @param noCache If true, the "Cache-Control" header will
     *        be set to the cache busting header if a resource is
     *        present that isn't cacheable and etags are not used.
     */
    public void setAddNoCache(boolean noCache) {
        addNoCache = noCache;
    }

    /**
     * @return If true, the "Cache-Control" header will be set
     *         to the cache busting header if a resource is present
     *         that isn't cacheable and etags are not used.
     */
    public boolean getAddNoCache() {
        return addNoCache;
    }

    /**
     * @param usePattern If true, the regex pattern will be used to determine if
     *        a request is cacheable.
     */
    public void setUseCachePattern(boolean usePattern) {
        useCachePattern = usePattern;
    }

    /**
     * @return If true, the regex pattern will be used to
     *         determine if a request is cacheable.
     */
    public boolean getUseCachePattern() {
        return useCachePattern;
    }

    /**
     * Sets the caching pattern used by this filter.  If the input
     * value is ".*" then all requests from the filter will considered
     * a match.
     *
     * @param regex The regular expression pattern to use for cacheable
     *        files.  If .* is passed in, it will allow this filter to
     *        add the necessary cache headers for all requests.
     */
    public synchronized void setCachePattern(String regex) {
        this.alwaysCache = ".*".equals(regex);
        this.cachePattern = Pattern.compile(regex);
        clearFastCheckCache();
    }

    /**
     * @return The pattern used to determine which files are cacheable.
     */
    public String getCachePattern() {
        return cachePattern.pattern();
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic (boolean isPublic) {
        this.isPublic = isPublic;
    }

}
