/*
 * Maps request URIs onto files under a configurable cache directory and replays stored responses
 * from them. A static block reads the directory and the name of a version-key request parameter
 * from AdminConfig when the class loads. An entry path is the location plus the URI, then "_" plus
 * the key value when one is present, then ".tmp" for an entry still being written. Every path is
 * checked to resolve inside the cache directory. reconstituteResponse reads an entry as three
 * objects in a fixed order: timestamp string, header actions, body bytes.
 */
package com.melnenix.util.performance.filters;

import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.etc.AppendableObjectReader;
import com.melnenix.util.http.Purify;
import com.melnenix.util.http.UriUtil;
import com.melnenix.util.performance.filters.response.action.ResponseAction;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Manages the static content cache.
 */
public class StaticResponseCacheManager {

	private static final String CACHE_LOCATION = "caching.compression.prefilter.cache.location";
	private static String cacheLocation;

	private static final String CACHE_VERSION_KEY_PROP = "caching.compression.prefilter.cache.version.key";
	private static String cacheKey;

	static {
		AdminConfig config = AdminConfig.getInstance();
		// When java.io.tmpdir is unset the prefix is empty, so the default becomes
		// "/static_cache".
		String defaultLocation = (System.getProperty("java.io.tmpdir") != null ? System.getProperty("java.io.tmpdir") : "") + "/static_cache";

		cacheLocation = config.getStringParameter(CACHE_LOCATION, defaultLocation);

		String defaultKey = "sCacheKey";
		// This is the name of the request parameter whose value versions entries, not a key value
		// itself.
		cacheKey = config.getStringParameter(CACHE_VERSION_KEY_PROP, defaultKey);
	}

	public static String getCacheKey() {
		return cacheKey;
	}

	protected static void setCacheLocation(String location) {
		cacheLocation = location;
	}

	protected static String getCacheLocation() {
		return cacheLocation;
	}

	protected static boolean isCached(String uri) {
		return isCached(uri, null);
	}

	protected static boolean isCached(HttpServletRequest req) {
		String key = req.getParameter(getCacheKey());
		return isCached(UriUtil.stripSemiFromURI(req.getRequestURI()), key);
	}

	protected static boolean isCached(String uri, String key) {
		return getFile(uri, key).exists();
	}

	protected static File getFile(String uri, String key) {
		return getFile(uri, key, null);
	}

	protected static File getTempFile(String uri, String key) {
		return getFile(uri, key, ".tmp");
	}

	/**
	 * Example: location "/tmp/static_cache", uri "/js/app.js", key "v3" and extension ".tmp" give
	 * "/tmp/static_cache/js/app.js_v3.tmp"; a null key and extension give
	 * "/tmp/static_cache/js/app.js".
	 */
	private static File getFile(String uri, String key, String extension) {
		String fileLocation = getCacheLocation() + uri;

		if (key != null) {
			fileLocation += "_" + key;
		}

		if (extension != null) {
			fileLocation += extension;
		}

		File file = new File(fileLocation);
		// A URI whose ".." segments climb out of the cache directory fails here and throws instead
		// of returning a File.
		if (!isWithinCache(file)) {
			throw new IllegalArgumentException("Cache entry path is outside of the cache location: " + uri);
		}
		return file;
	}

	private static boolean isWithinCache(File file) {
		try {
			// Appending the separator stops a sibling such as "/tmp/static_cache2/x" from matching
			// the base "/tmp/static_cache"; a failed canonicalisation counts as outside.
			String basePath = new File(getCacheLocation() + "/").getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Removes the base directory itself as well; the writer recreates missing directories with
	 * mkdirs before storing an entry.
	 */
	protected static void invalidate() {
		File cacheBase = new File(cacheLocation);
		if (cacheBase.exists()) {
			delete(cacheBase);
		}
	}

	/**
	 * Deletes children before their directory because File.delete fails on a non-empty directory;
	 * the first failure throws and ends the walk.
	 */
	private static void delete(File dir) {
		if (dir.isDirectory()) {
			File[] dirs = dir.listFiles();

			for (File next: dirs) {
				delete(next);
			}
		}
		if (!dir.delete()) {
			throw new IllegalStateException("Delete requested but entry could not be cleared for " + dir.getAbsolutePath());
		}
	}

	protected static void reconstituteResponse(String uri, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		AppendableObjectReader cacheEntry = null;

		try {
			cacheEntry = new AppendableObjectReader(getFile(uri, req.getParameter(getCacheKey())));

			String timeCached = (String)cacheEntry.readObject();
			String ifNoneMatchHeader = req.getHeader("If-None-Match");

			// A header such as "123, 456" is split on commas and trimmed; a part equal to the
			// stored timestamp yields 304 with If-Modified-Since echoed as Last-Modified, without
			// reading headers or body.
			if (ifNoneMatchHeader != null) { // If it exists, assume it's not "*"
				String[] etags = ifNoneMatchHeader.split(",");
				for (String etag: etags) {
					if (timeCached.equals(etag.trim())) {
						resp.setHeader("Last-Modified", Purify.cleanHttpHeader(req.getHeader("If-Modified-Since")));
						resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
						return;
					}
				}
			}

			// Replaying the recorded actions in order reproduces the original set/add header
			// sequence.
			Vector<ResponseAction> headerActions = (Vector<ResponseAction>)cacheEntry.readObject();
			Iterator<ResponseAction> headers = headerActions.iterator();
			while (headers.hasNext()) {
				headers.next().applyAction(resp);
			}
			ServletOutputStream out = resp.getOutputStream();
			out.write((byte[])cacheEntry.readObject());
			out.flush();
			out.close();
		} catch (ClassNotFoundException e) {
			// Wrapping keeps callers to a single checked exception; the finally block closes the
			// reader on every path, including the 304 return.
			IOException ioe = new IOException("Unexpected ClassNotFoundException");
			ioe.initCause(e);
			throw ioe;
		} finally {
			if (cacheEntry != null) {
				cacheEntry.close();
			}
		}
	}
}
