/*
 * Servlet filter that, when enabled, serves stored copies of statically cacheable, compressible
 * responses and wraps the response of uncached ones so they can be stored. It acts only on HTTP
 * requests that GZipCompressionFilter lets be compressed. For a request that ResourceCacheFilter
 * marks as statically cacheable, a URI already cached with the request's cache-key parameter is
 * rebuilt by StaticResponseCacheManager and the chain is skipped. An uncached URI that is not
 * listed as uncompressible gets a StaticResponseCacheWrapper. Settings live in static fields
 * shared by all instances: init reads AdminConfig, then filter init parameters, then an
 * environment variable, and finally marks itself done.
 */
package com.melnenix.util.performance.filters;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.http.UriUtil;
import com.melnenix.util.performance.etc.EnvironmentVariables;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CachingCompressionPreFilter implements Filter {
	
	private static final String ENABLED = "caching.compression.prefilter.enabled";
	private static final String COMPRESS_SMALL_FILES = "caching.compression.prefilter.compress.small.files";
	private static final String DELETE_CACHE_ON_STARTUP = "caching.compression.prefilter.delete.cache.on.startup";
	
	/**
	 * These fields are static, so init or setFilterEnabled on any instance changes how every
	 * instance and thread filters.
	 */
	private static boolean preFilterEnabled = false;
	private static boolean compressSmallFiles = true;
	private static boolean deleteCacheOnStartup = true;
	private static boolean didInit = false;

	//catalogue resources that will force an uncompressed response.  The assumption is all requests for
	//these resources should be ungzipped.
	private static Set<String> uncompressibles=Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		ServletResponse chainResponse = null;		
		// Disabled filters and non-HTTP traffic fall through to the plain chain call at the end,
		// unchanged.
		if (preFilterEnabled && (request instanceof HttpServletRequest) && response instanceof HttpServletResponse) {
		    HttpServletRequest req=(HttpServletRequest)request;
		    HttpServletResponse httpResponse=(HttpServletResponse)response;
		    chainResponse=httpResponse; 
		    if(GZipCompressionFilter.mayCompress(req, httpResponse)) {
		    	if(ResourceCacheFilter.isStaticallyCacheable(req)) {
					String uri = UriUtil.stripSemiFromURI(req.getRequestURI());
					// The lookup uses the URI together with the value of the request parameter
					// named by getCacheKey(), which is null when that parameter is absent.
					if(StaticResponseCacheManager.isCached(uri, req.getParameter(StaticResponseCacheManager.getCacheKey()))) {
						// Returning here skips the rest of the chain, so downstream filters and
						// the servlet do not run for a cache hit.
						StaticResponseCacheManager.reconstituteResponse(uri, req, (HttpServletResponse)chainResponse);
						return;
					}					
					// URIs registered through addUncompressibleURI keep the unwrapped response, so
					// their output is not captured for the cache.
					if(!uncompressibles.contains(uri)) {
						//let small files be compressed regardless of the size limit
						if(compressSmallFiles) {req.setAttribute(GZipCompressionFilter.IGNORE_SIZE_LIMIT, Boolean.TRUE);}
						chainResponse=new StaticResponseCacheWrapper((HttpServletResponse)chainResponse, req, true);				
					}				
		    	}
		    	// Cacheable and non-cacheable compressible requests both end here, carrying the
		    	// wrapper only when one was created above.
		    	chain.doFilter(req,chainResponse);
			    return;
		    }				

		}
		chain.doFilter(request, response);
	}
	
	public static void setFilterEnabled(boolean enabled) {
	    preFilterEnabled=enabled;
	}

	public static boolean getFilterEnabled() {
		return isFilterEnabled();
	}
	
	public static boolean isFilterEnabled() {
		// Calling setFilterEnabled(true) before init still reports false, because didInit gates
		// the result.
		return didInit && preFilterEnabled;
	}
	
	public static boolean isInitialized() {
		return didInit;
	}
	
	protected static void addUncompressibleURI(String uri) {
	    if(!uncompressibles.contains(uri)) {uncompressibles.add(uri);}
	}

	public void init(FilterConfig filterConfig) throws ServletException {

		AdminConfig config = AdminConfig.getInstance();				
		// The current static values act as defaults, so after a second init they carry over from
		// the first.
		preFilterEnabled = config.getBooleanParameter(ENABLED, preFilterEnabled);
		compressSmallFiles = config.getBooleanParameter(COMPRESS_SMALL_FILES, compressSmallFiles);
		deleteCacheOnStartup = config.getBooleanParameter(DELETE_CACHE_ON_STARTUP, deleteCacheOnStartup);

		// When AdminConfig leaves the filter off, the init parameters and environment variable are
		// not read; an "enabled=true" init parameter cannot turn it on.
		if(preFilterEnabled) {
			if(filterConfig != null) {
				String param=null;
				param=filterConfig.getInitParameter("cache-location");
				if(param != null) {
					StaticResponseCacheManager.setCacheLocation(param);
				}
				param=filterConfig.getInitParameter("enabled");
				preFilterEnabled=(param != null ? Boolean.parseBoolean(param) : preFilterEnabled);
				param=filterConfig.getInitParameter("compress-small-files");
				compressSmallFiles=(param != null ? Boolean.parseBoolean(param) : compressSmallFiles);
				param=filterConfig.getInitParameter("delete-disk-cache-on-startup");
				deleteCacheOnStartup=(param != null ? Boolean.parseBoolean(param) : deleteCacheOnStartup);
			}
			// The cache is invalidated even if the "enabled" init parameter or the environment
			// variable then turns the filter off.
			if(deleteCacheOnStartup) {
				StaticResponseCacheManager.invalidate();
			}
			
			String disableHttpOptimizations = System.getenv(EnvironmentVariables.DISABLE_HTTP_OPTIMIZATIONS);
			// A set variable overrides everything before it: "true" disables the filter, and any
			// other value, such as "yes", enables it, even over an "enabled=false" init parameter.
			preFilterEnabled=(disableHttpOptimizations != null ? !Boolean.parseBoolean(disableHttpOptimizations) : preFilterEnabled);
		}
		// This flag is set on every path, including when the filter ends up disabled.
		didInit=true;
	}

	/**
	 * Static state is left as it is, so a later init starts from these values.
	 */
	public void destroy() {
	}

}
