package com.melnenix.util.performance.filters;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.performance.etc.EnvironmentVariables;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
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

public class GZipCompressionFilter implements Filter {
    /** Content encoding header value */
    protected static final String COMPRESSION_TYPE = "gzip";
    
    /** Key to ignore the size threshold */
    protected static final String IGNORE_SIZE_LIMIT = "IGNORE_SIZE_LIMIT";

    /** Attribute key to mark filter already applied */
    private static final String ALREADY_APPLIED_KEY = "GZipCompressionFilter";
    
    /** Attribute key to mark that this compression request will be compressed */
    private static final String WILL_COMPRESS = "WILL_COMPRESS";
    
    /** admin console key to retrieve compression enabled setting from property sheet */
    private static final String COMPRESSION_ENABLED_PARAM = "enabled";
    
    /** Compression enabled */
    private static boolean compressionEnabled = true;
    
    /** admin console key to retrieve compression threshold from property sheet */
    private static final String COMPRESSION_THRESHOLD_PARAM = "threshold";
    
    /** Default compression threshold */
    protected static final int DEFAULT_COMPRESSION_THRESHOLD = 1024;

    /** Compression threshold */
    private static int compressionThreshold = DEFAULT_COMPRESSION_THRESHOLD;
    
    /** Disable compression for browsers considered old */
    private static boolean disableForOldBrowsers = true;
    private static final String COMPRESSION_BROWSER_BLACKLIST_PARAM = "browser.blacklist";
    private static final String DISABLED_FOR_OLDER_BROWSERS_PARAM = "disable.for.old.browsers";
    private static final String BROWSER_BLACKLIST_PARAM = "old-browsers";
    /**
     * MSIE 4 and 5 match any minor version; the escaped dot limits the third pattern to "MSIE
     * 6.0".
     */
    private static final String[] DEFAULT_BROWSER_BLACKLIST = {".*MSIE 4.*", ".*MSIE 5.*", ".*MSIE 6\\.0.*"};
    
    /** Blacklist of "old" browsers */
    private static Pattern[] browserBlackList = new Pattern[0];
    
    /** Disabled MIME types */
    private static final String DISABLE_FOR_MIME_TYPES_PARAM = "disable.mime.types";
    /**
     * An entry without a slash disables the whole major type, so "image" covers every image
     * subtype via the "*" catch-all.
     */
    private static String[] disabledMimeTypesArray = {"application/pdf", "image"};
    
    /** Map of disabled MIME types */
    private static Map<String, Set<String>> disabledMimeTypes;

    /** URIs blacklist */
    private static final String COMPRESSION_URI_BLACKLIST_PARAM = "uri.blacklist";
    /**
     * Empty, not null, so lookups before init match nothing.
     */
    private static Pattern[] uriBlackList = new Pattern[0];
    
    /** Enable static cache of requests */
    private static final String ENABLE_STATIC_CACHE_PARAM = "static.cache.enabled";
    private static boolean staticCacheEnabled = true;
    
    /** Request parameter to disable gzip compression */
    public static final String DISABLE_COMPRESSIN_REQUEST_LEVEL = "DisableCompression";
    
    /** Enable the ability to turn off compression in any request */
    public static final String ENABLE_REQUEST_LEVEL_SHUTOFF_PARAM = "request.level.compression.shutoff.enabled";
    private static boolean requestLevelShutoffEnabled = false;
    private static final Logger LOG = Logger.getLogger(GZipCompressionFilter.class);
    
    private static boolean initialized = false;

    /** {@inheritDoc} */
    public void init(final FilterConfig filterConfig) {
        
        // Take from admin console first, if present
        final AdminConfig config = AdminConfig.getInstance();
        // Order matters: admin console values are read first, filter init parameters then override
        // them, and the DISABLE_HTTP_OPT environment variable is applied last. Each lookup falls
        // back to the current static value, so a second init, or an earlier setter call, supplies
        // the defaults.
        compressionEnabled = config.getBooleanParameter(getAdminConfigFlag(COMPRESSION_ENABLED_PARAM), compressionEnabled);
        compressionThreshold = config.getIntParameter(getAdminConfigFlag(COMPRESSION_THRESHOLD_PARAM), compressionThreshold);
        disableForOldBrowsers = config.getBooleanParameter(getAdminConfigFlag(DISABLED_FOR_OLDER_BROWSERS_PARAM), disableForOldBrowsers);
        String[] blackListBrowserArray = config.getStringListParameter(getAdminConfigFlag(COMPRESSION_BROWSER_BLACKLIST_PARAM), DEFAULT_BROWSER_BLACKLIST);
        String[] blackListUriArray = config.getStringListParameter(getAdminConfigFlag(COMPRESSION_URI_BLACKLIST_PARAM), new String[0]);
        disabledMimeTypesArray = config.getStringListParameter(getAdminConfigFlag(DISABLE_FOR_MIME_TYPES_PARAM), disabledMimeTypesArray);
        staticCacheEnabled = config.getBooleanParameter(getAdminConfigFlag(ENABLE_STATIC_CACHE_PARAM), staticCacheEnabled);
        requestLevelShutoffEnabled = config.getBooleanParameter(getAdminConfigFlag(ENABLE_REQUEST_LEVEL_SHUTOFF_PARAM), requestLevelShutoffEnabled);
        
        // Take from config if present
        if (filterConfig != null) {
            final String enabled = filterConfig.getInitParameter(COMPRESSION_ENABLED_PARAM);
            compressionEnabled = enabled != null ? Boolean.parseBoolean(enabled) : compressionEnabled;

          final String threshold = filterConfig.getInitParameter(COMPRESSION_THRESHOLD_PARAM);
          // A non-numeric value throws NumberFormatException out of init, before the blacklists
          // and MIME types below are built.
          compressionThreshold = threshold != null ? Integer.parseInt(threshold) : compressionThreshold;
          
          final String oldBrowsersDisabled = filterConfig.getInitParameter(DISABLED_FOR_OLDER_BROWSERS_PARAM);
          disableForOldBrowsers = oldBrowsersDisabled != null ? Boolean.parseBoolean(oldBrowsersDisabled) : disableForOldBrowsers;

          // The init parameter is named old-browsers, not the browser.blacklist key used for the
          // admin console.
          final String browserBlackListString = filterConfig.getInitParameter(BROWSER_BLACKLIST_PARAM);
          // Entries are split on commas without trimming, so surrounding spaces become part of
          // each regex.
          blackListBrowserArray = browserBlackListString != null ? browserBlackListString.split(",") : blackListBrowserArray;

          final String uriBlacklistString = filterConfig.getInitParameter(COMPRESSION_URI_BLACKLIST_PARAM);
          blackListUriArray = uriBlacklistString != null ? uriBlacklistString.split(",") : blackListUriArray;
          
          final String disableMimeString = filterConfig.getInitParameter(DISABLE_FOR_MIME_TYPES_PARAM);
          disabledMimeTypesArray = disableMimeString != null ? disableMimeString.split(",") : disabledMimeTypesArray;
              
          final String staticCache = filterConfig.getInitParameter(ENABLE_STATIC_CACHE_PARAM);
          staticCacheEnabled = staticCache != null ? Boolean.parseBoolean(staticCache) : staticCacheEnabled;     
          
          final String requestLevelShutoff = filterConfig.getInitParameter(ENABLE_REQUEST_LEVEL_SHUTOFF_PARAM);
          requestLevelShutoffEnabled = requestLevelShutoff != null ? Boolean.parseBoolean(requestLevelShutoff) : requestLevelShutoffEnabled;
        }
        
        // Set up disabled MIME types
        disabledMimeTypes = new ConcurrentHashMap<String, Set<String>>();
        for (String mime : disabledMimeTypesArray) {
            addDisabledMimeType(mime);
        }
        
        setBrowserBlackList(blackListBrowserArray);
        setUriBlackList(blackListUriArray);
        CompressionServletResponseWrapper.setMimeTypesToSkip(disabledMimeTypes);
        
        // Applied after every other source so it always wins. "true" (any case) turns compression
        // off; any other non-null value turns it on, even if config disabled it.
        final String disableHttpOptimizations = System.getenv(EnvironmentVariables.DISABLE_HTTP_OPTIMIZATIONS);
        // system override to set to off
        compressionEnabled = disableHttpOptimizations != null ? !Boolean.parseBoolean(disableHttpOptimizations) : compressionEnabled;
        initialized = true;
    }

    /**
     * For example, "enabled" becomes "response.compression.filter.enabled".
     */
    private static String getAdminConfigFlag(String flag) {
        return "response.compression.filter."+flag;
    }

    /**
     * Whether or not the filter has been initialized
     * @return <code>true</code> if initialized <code>false</code> otherwise
     */
    public static boolean isInitialized() { return initialized; }
    
    /**
     * Whether or not static cache of resources is enabled 
     * @return <code>true</code> if enabled <code>false</code> otherwise
     */
    public static boolean isStaticCacheEnabled() { return staticCacheEnabled; }
    
    /**
     * Enable or disable caching of resources
     * @param enabled sets <code>true</code> to enable <code>false</code> to disable
     */
    public static void setStaticCacheEnabled(boolean enabled) { staticCacheEnabled = enabled; }

    /** {@inheritDoc} */
    public void doFilter(final ServletRequest request,
                         final ServletResponse response,
                         final FilterChain chain) throws IOException, ServletException {
        
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
            final HttpServletRequest req = (HttpServletRequest) request;
            final HttpServletResponse resp = (HttpServletResponse) response;
            if (mayCompress(req, resp)) {
                // Marks the request so a nested pass through mayCompress (for example on a forward
                // or include) answers false and the body is not compressed twice.
                request.setAttribute(ALREADY_APPLIED_KEY, Boolean.TRUE);
                // The threshold is read per request, so setCompressionThreshold affects only
                // requests that start afterwards.
                CompressionServletResponseWrapper compressingResponse = new CompressionServletResponseWrapper(resp, req, compressionThreshold);
                compressingResponse.setURI(req.getRequestURI());
                chain.doFilter(request, compressingResponse);
                // Close after the chain returns so buffered compressed output is written out. A
                // failure here is only logged, because the response has already been produced.
                try {
                    compressingResponse.close();
                } catch (IOException ioe) {
                    // ignored
                    LOG.debug("Error while flushing buffer", ioe);
                }
            } else {
                chain.doFilter(request, response);
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Check to see if client supports gzip compression and ensure
     * the response can be compressed.
     * @param request client request
     * @param response response
     * @return true if compression is ok, false otherwise
     */
    private static boolean canCompress(ServletRequest request, ServletResponse response) {
        // Once committed, headers are on the wire and Content-Encoding can no longer be added.
        if (response.isCommitted() || request.getAttribute(ALREADY_APPLIED_KEY) != null) {
            LOG.debug("Response committed or filter has already been applied");
            return false;
        }
        final String allowedEncodings = ((HttpServletRequest) request).getHeader("Accept-Encoding");
        // Any case-insensitive mention of gzip counts; q-values in the header are not examined.
        return (allowedEncodings != null && allowedEncodings.toLowerCase().contains(COMPRESSION_TYPE));
    }
    
    protected static boolean mayCompress(HttpServletRequest request, HttpServletResponse response) {
        // The decision is made once per request and stored as an attribute; any later call,
        // including from subclasses, reuses it, but answers false once the filter has been applied
        // (a forward or include passes through the filter again).
        Object attr = request.getAttribute(WILL_COMPRESS);
        
        // If answer is already present from this request, then return cached value
        if (attr != null) return Boolean.TRUE.equals(attr) && request.getAttribute(ALREADY_APPLIED_KEY) == null;
        
        // Short-circuit order: the global switch first, then request state and headers, then regex
        // scans.
        final boolean willCompress =compressionEnabled &&
                canCompress(request, response) &&
                !uriCompressionDisabled(request.getRequestURI()) &&
                browserOkay(request) &&
                (!requestLevelShutoffEnabled || request.getParameter(DISABLE_COMPRESSIN_REQUEST_LEVEL) == null);
        request.setAttribute(WILL_COMPRESS, willCompress ? Boolean.TRUE : Boolean.FALSE);
        return willCompress;
    }

    private static boolean uriCompressionDisabled(final String uri) {
        return listContainsMatch(uri, uriBlackList);
    }

    /** {@inheritDoc} */
    public void destroy() {
        // Do nothing
    }
    
    /**
     * Returns true if the browser isn't on the black list.
     * @param request client request
     * @return true if the browser is ok, false otherwise
     */
    private static boolean browserOkay(final HttpServletRequest request) {
        final String userAgent = request.getHeader("User-Agent");
        // Requests without a User-Agent are always allowed; the blacklist is consulted only when
        // disableForOldBrowsers is set.
        return userAgent != null ? (disableForOldBrowsers ? !listContainsMatch(userAgent, browserBlackList) : true) : true;
    }
    
    /**
     * Get whether compression is enabled
     * @return <code>true</code> if enabled, <code>false</code> otherwise
     */
    public static boolean getCompressionEnabled() {
        return compressionEnabled;
    }

    /**
     * Enable or disable compression
     * @param enabled <code>true</code> to enable, <code>false</code> to disable
     */
    public static void setCompressionEnabled(final boolean enabled) {
        compressionEnabled = enabled;
    }

    /**
     * Sets the minimum content size that can be compressed. Compression cannot
     * be turned off completely
     * @param thresh threshold to set. Must be &gt; 0
     */
    public static void setCompressionThreshold(final int thresh) {
        // Zero or negative values are rejected and the current threshold is kept.
        if (thresh > 0) {
            compressionThreshold = thresh;
        } else {
            LOG.warn("Compression threshold must be greater than 0.  Threshold not set.");
        }
    }

    /**
     * Get the compression threshold
     * @return minimum size allowed to compress
     */
    public static int getCompressionThreshold() {
        return compressionThreshold;
    }
    
    /**
     * Get blacklist of browsers for which gzip compression is not done
     * @return array of regular expressions defining blacklist
     */
    public static String[] getBrowserBlackList() {
        return toStringArray(browserBlackList);
    }
    
    /**
     * Get blacklist of URIs for which gzip compression is not done.
     * Note that this forces no compression, no mater what threshold
     * @return array of regular expressions defining blacklist
     */
    public static String[] getUriBlackList() {
        return toStringArray(uriBlackList);
    }
    
    /**
     * Add entry to the uri blacklist
     * @param criteria regular expression to add
     */
    public static synchronized void addUriBlackList(final String criteria) {
        // The blacklist setters only ever replace the array reference; published arrays are not
        // modified in place.
        uriBlackList = addToList(criteria, uriBlackList);
    }
    
    /**
     * Add entry to the browser blacklist
     * @param criteria regular expression to add
     */
    public static synchronized void addBrowserBlackList(final String criteria) {
        browserBlackList = addToList(criteria, browserBlackList);
    }
    
    /**
     * Remove an entry from the uri blacklist
     * @param criteria regular expression to remove
     */
    public static synchronized void removeUriBlackList(final String criteria) {
        uriBlackList = removeFromList(criteria, uriBlackList);
    }
    
    /**
     * Remove an entry from the browser blacklist
     * @param criteria regular expression to remove
     */
    public static synchronized void removeBrowserBlackList(final String criteria) {
        browserBlackList =  removeFromList(criteria, browserBlackList);
    }

    private static synchronized void setBrowserBlackList(final String[] blacklist) {
        browserBlackList = toPatternArray(blacklist);
    }
    
    public static synchronized void setUriBlackList(final String[] blacklist) {
        uriBlackList = toPatternArray(blacklist);
    }
    
    /**
     * Returns true if the string s matches any of the criteria.
     * @param s string to match
     * @param list regular expression list
     * @return true if matches any pattern in the list, false otherwise
     */
    private static boolean listContainsMatch(final String s, Pattern[] list) {
        if (s == null || list == null) return false;
        for (final Pattern p : list) {
            // matches() requires the whole string to match, which is why the default patterns are
            // wrapped in ".*".
            if (p.matcher(s).matches()) return true;
        }
        return false;
    }

    private static Pattern[] addToList(final String criteria, final Pattern[] currentList) {
        // Compiling first rejects an invalid regex before the list changes. Duplicates are
        // detected by regex source text, so equivalent patterns written differently are both kept.
        final Pattern criteriaPattern = Pattern.compile(criteria);
        final int currentLength = currentList.length;
        final Pattern[] newList = new Pattern[currentLength + 1];
        for (int i = 0; i < currentLength; i++) {
            final Pattern element = currentList[i];
            if (element.pattern().equals(criteriaPattern.pattern())) {
                // On a duplicate the existing array is returned unchanged and the partly filled
                // copy is dropped.
                return currentList;
            }
            newList[i] = element;
        }
        newList[currentLength] = criteriaPattern;
        return newList;
    }
    
    private static  Pattern[] removeFromList(final String criteria, final Pattern[] currentList) {
        // Removal also compiles, so an invalid regex throws even though nothing would match it. A
        // criteria not in the list yields a new array with the same entries.
        final Pattern criteriaPattern = Pattern.compile(criteria);
        final Vector<Pattern> newList = new Vector<Pattern>();
        for (Pattern element : currentList) {
            if (!element.pattern().equals(criteriaPattern.pattern())) {
                newList.add(element);
            }
        }
        return newList.toArray(new Pattern[newList.size()]); 
    }
    
    private static Pattern[] toPatternArray(String[] patterns) {
        int i = 0;
        final Pattern[] pArray = new Pattern[patterns.length];
        for(String entry : patterns) {
            // An invalid regex throws PatternSyntaxException here, which aborts init before
            // initialized is set.
            pArray[i++] = Pattern.compile(entry);
        }
        return pArray;
    }
    
    private static String[] toStringArray(Pattern[] patterns) {
        final String[] regexes = new String[patterns.length];
        for (int i=0; i < patterns.length; i++) {
            regexes[i] = patterns[i].pattern();
        }
        return regexes;
    }

    /**
     * Get mime types to always bypass compression 
     * @return map of mime major types to their disabled subtypes
     */
    public static Map<String, Set<String>> getDisabledMimeTypes() {
        // init must have run first, otherwise the map is null and this throws. The view blocks
        // changes to the map, but the subtype sets inside it are the live ones.
        return Collections.unmodifiableMap(disabledMimeTypes);
    }
    
    /**
     * Get string representation of disabled MIME types
     * @return array of strings of the form type/subtype
     */
    public static String[] getDisabledMimeTypesAsStrings() {
        final Map<String, Set<String>> disabledMIMEs = getDisabledMimeTypes();
        final Vector<String> result = new Vector<String>();
        
        final TreeSet<String> topSorted = new TreeSet<String>();
        topSorted.addAll(disabledMIMEs.keySet());
        for (Iterator<String> top = topSorted.iterator(); top.hasNext();) {
            final String topString = top.next();
            final TreeSet<String> bottomSorted = new TreeSet<String>();
            bottomSorted.addAll(disabledMIMEs.get(topString));
            for (Iterator<String> bottom = bottomSorted.iterator(); bottom.hasNext();) {
                final String bottomString = bottom.next();
                result.add(topString + "/" + bottomString);
            }
        }
        return result.toArray(new String[result.size()]);
    }
    
    /**
     * Removes a MIME type from the disabled list of MIME types.
     * If a subtype is not specified, then the entire type is removed.
     * @param mimeType type to remove
     */
    public static void removeDisabledMimeType(final String mimeType) {
        // Lowercased before splitting. split drops trailing empty strings, so "image/" acts like
        // "image"; values with more than one slash are ignored.
        final String[] parts = mimeType.toLowerCase().split("/");
        if (parts.length == 1) {
            synchronized (disabledMimeTypes) {
                // Removing a bare type drops it together with all of its specific subtypes.
                disabledMimeTypes.remove(parts[0]);
            }
        } else if (parts.length == 2) {
            final Set<String> subTypes = disabledMimeTypes.get(parts[0]);
            if (subTypes != null) {
                synchronized(subTypes) {
                    // Removing "image/png" from a catch-all "image" entry leaves "*" in place, so
                    // image/png stays disabled.
                    subTypes.remove(parts[1]);
                }
            }
        }
    }

    /**
     * Adds a MIME type to the disabled list of MIME types.
     * If a subtype is present, then only that subtype is disabled; otherwise
     * the entire major type and all subtypes are disabled. 
     * @param mimeType type to add
     */
    public static void addDisabledMimeType(final String mimeType) {
        final String[] parts = mimeType.toLowerCase().split("/");
        // A bare type that is already present is left as it is, so adding "text" after "text/html"
        // does not add the catch-all.
        if (parts.length == 1 && !disabledMimeTypes.containsKey(parts[0])) {
            synchronized (disabledMimeTypes) {
                final Set<String> subTypes = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
                // Note that this acts as a "catch-all"
                subTypes.add("*");
                disabledMimeTypes.put(parts[0], subTypes);
            }
        } else if (parts.length == 2) {
            // Adding a subtype to a catch-all type just stores it next to "*".
            Set<String> subType = disabledMimeTypes.get(parts[0]);
            if (subType == null) {
                subType = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
                synchronized (disabledMimeTypes) {
                    disabledMimeTypes.put(parts[0], subType);
                }
            }

            synchronized (subType) {
                subType.add(parts[1]);
            }
        }
    }
}
