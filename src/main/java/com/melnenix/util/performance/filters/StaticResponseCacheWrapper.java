/*
 * Wraps a servlet response so its headers and body pass through to the client while a copy is
 * kept, then stores that copy as a cache entry when the output stream closes. Each header change
 * is recorded as a ResponseAction, and getOutputStream hands out a ResponseBuffer that writes
 * every byte both to the real stream and to memory. A static set of URIs lets one response per URI
 * build an entry at a time; other responses for that URI get the plain stream. A non-200 status,
 * an error, a redirect or a stream failure aborts caching. Otherwise close writes timestamp,
 * actions and bytes to a ".tmp" file and renames it to the entry name StaticResponseCacheManager
 * reads.
 */
package com.melnenix.util.performance.filters;

import com.melnenix.util.etc.AppendableObjectWriter;
import com.melnenix.util.performance.filters.response.action.AddDateHeader;
import com.melnenix.util.performance.filters.response.action.AddHeader;
import com.melnenix.util.performance.filters.response.action.AddIntHeader;
import com.melnenix.util.performance.filters.response.action.ResponseAction;
import com.melnenix.util.performance.filters.response.action.SetCharacterEncoding;
import com.melnenix.util.performance.filters.response.action.SetDateHeader;
import com.melnenix.util.performance.filters.response.action.SetHeader;
import com.melnenix.util.performance.filters.response.action.SetIntHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;

public class StaticResponseCacheWrapper extends HttpServletResponseWrapper {

	/**
	 * Shared by all wrappers; a URI stays in it while some response is building its entry.
	 */
	private static final Set<String> processingSet = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());

	/**
	 * A second getOutputStream call throws IllegalStateException, and getWriter counts as a call.
	 */
	private boolean outputStreamCalled = false;

	private Vector<ResponseAction> headerActions;

	private File cacheFile;
	private String uri;

	private ResponseBuffer stream;

	private PrintWriter writer;

	private boolean cachingAborted = false;

	/** Set when this response claims its URI in processingSet, so abortCaching releases only its own claim. */
	private boolean claimed = false;

	private boolean onlyCacheCompressed = false;
	private boolean didCompress = false;

	private boolean committed = false;

	private String timestamp;

	private static final Logger log = Logger.getLogger(StaticResponseCacheWrapper.class);

	private String cacheKey = null;

	public StaticResponseCacheWrapper(HttpServletResponse response, HttpServletRequest req, boolean onlyCacheCompressed) {
		super(response);
		uri = req.getRequestURI();
		this.onlyCacheCompressed = onlyCacheCompressed;

		// The construction time becomes both the ETag and, with milliseconds cleared,
		// Last-Modified: 1234567 gives ETag "1234567" and Last-Modified 1234000. Both go through
		// the overridden setters and are recorded, and the same timestamp is stored first in the
		// entry for If-None-Match matching.
		long time = System.currentTimeMillis();
		timestamp = "" + time;
		setHeader("ETag", timestamp);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.MILLISECOND, 0);
		setDateHeader("Last-Modified", c.getTimeInMillis());

		// The key value may be null, in which case entry names get no "_" suffix.
		cacheKey = req.getParameter(StaticResponseCacheManager.getCacheKey());
	}

	private Vector<ResponseAction> getHeaderActions() {
		// Created lazily; reset sets it to null, so recording restarts and drops the ETag and
		// Last-Modified actions from the constructor.
		return headerActions = (headerActions != null ? headerActions : new Vector<ResponseAction>());
	}

	public PrintWriter getWriter() throws IOException {
		try {
			// The writer sits on getOutputStream(), so character output is cached too and uses up
			// the single allowed stream call. It is created once; flushBuffer and close flush it.
			return writer = (writer != null ? writer : new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding())));
		} catch (IOException ioe) {
			abortCaching();
			throw ioe;
		}
	}

	@Override
	public void reset() {
		// Clears the container response and the cached copy together, so a stored entry holds only
		// output written after the reset.
		super.reset();
		if (stream != null) {
			stream.resetBuffer();
		}
		headerActions = null;
	}

	@Override
	public void resetBuffer() {
		super.resetBuffer();
		if (stream != null) {
			stream.resetBuffer();
		}
	}

	@Override
	public void setContentLength(int len) {
		getHeaderActions().add(new SetIntHeader("Content-Length", len));
		super.setContentLength(len);
	}

	/**
	 * Servlet 3.1 containers set the length through this method; it is recorded like setContentLength.
	 */
	public void setContentLengthLong(long len) {
		// Delegates so the length is recorded as a Content-Length action like any other.
		setContentLength((int) len);
	}

	@Override
	public void setCharacterEncoding(String encoding) {
		super.setCharacterEncoding(encoding);
		getHeaderActions().add(new SetCharacterEncoding(encoding));
	}

	@Override
	public void setContentType(String type) {
		getHeaderActions().add(new SetHeader("Content-Type", type));
		super.setContentType(type);
	}

	/**
	 * Flushes the writer first so buffered characters reach the ResponseBuffer before it writes
	 * the entry.
	 */
	public void close() throws IOException {
		if (writer != null) {
			writer.flush();
		}
		// There is no caching stream when another response holds the URI or none was opened.
		if (stream != null) {
			stream.close();
		}
		committed = true;
	}

	@Override
	public void flushBuffer() throws IOException {
		if (writer != null) {
			writer.flush();
		}
		super.flushBuffer();
		// isCommitted then reports true even before the container does, which makes a later
		// sendRedirect a no-op.
		committed = true;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		ResponseBuffer buffer;
		try {
			if (outputStreamCalled) {
				throw new IllegalStateException("getOutputStream() already called.");
			}
			outputStreamCalled = true;

			// The unlocked check skips the lock in the common case; the check is repeated under
			// the lock because another thread may claim the URI in between.
			if (processingSet.contains(uri)) {
				return super.getOutputStream();
			}
			synchronized (processingSet) {
				if (processingSet.contains(uri)) {
					return super.getOutputStream();
				}

				// claimed follows the result of add, and abortCaching uses it to decide whether to
				// release the URI.
				claimed = processingSet.add(uri);

				cacheFile = StaticResponseCacheManager.getTempFile(uri, cacheKey);
				buffer = stream = new ResponseBuffer(super.getOutputStream(), cacheFile);
			}
		} catch (IOException ioe) {
			// Any IOException releases this response's claim and marks caching aborted before
			// rethrowing.
			abortCaching();
			throw ioe;
		}
		return buffer;
	}

	@Override
	public void addDateHeader(String name, long date) {
		super.addDateHeader(name, date);
		getHeaderActions().add(new AddDateHeader(name, date));
	}

	@Override
	public void addHeader(String name, String value) {
		super.addHeader(name, value);
		getHeaderActions().add(new AddHeader(name, value));
	}

	@Override
	public void addIntHeader(String name, int value) {
		super.addIntHeader(name, value);
		getHeaderActions().add(new AddIntHeader(name, value));
	}

	@Override
	public void setDateHeader(String name, long date) {
		super.setDateHeader(name, date);
		getHeaderActions().add(new SetDateHeader(name, date));
	}

	@Override
	public void setHeader(String name, String value) {
		super.setHeader(name, value);
		getHeaderActions().add(new SetHeader(name, value));

		// didCompress records whether the response is gzip-encoded, so that onlyCacheCompressed
		// can skip caching uncompressed content.
		if (name.equals("Content-Encoding") && value.equals(GZipCompressionFilter.COMPRESSION_TYPE)) {
			didCompress = true;
		}
	}

	@Override
	public void setIntHeader(String name, int value) {
		super.setIntHeader(name, value);
		getHeaderActions().add(new SetIntHeader(name, value));
	}

	@Override
	public void setStatus(int sc) {
		super.setStatus(sc);

		// Any status but 200, such as 404 or 304, stops caching; a later setStatus(200) does not
		// undo it.
		if (sc != HttpServletResponse.SC_OK) {
			abortCaching();
		}
	}

	public void sendError(int sc) throws IOException {
		sendError(sc, null);
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		super.sendError(sc, msg);
		committed = true;
		abortCaching();
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		// When the response is already committed, the redirect is ignored and caching is left as
		// it is.
		if (!isCommitted()) {
			super.sendRedirect(location);
			committed = true;
			abortCaching();
		}
	}

	@Override
	public boolean isCommitted() {
		return super.isCommitted() || committed;
	}

	/**
	 * The URI is released only when this response claimed it, so a response that got the plain
	 * stream cannot drop another response's claim.
	 */
	private void abortCaching() {
		cachingAborted = true;
		if (claimed && processingSet.contains(uri)) {
			synchronized (processingSet) {
				processingSet.remove(uri);
			}
			claimed = false;
		}
	}

	/**
	 * Only write(int) is overridden, so array writes reach both targets through OutputStream's
	 * per-byte default.
	 */
	private class ResponseBuffer extends ServletOutputStream {

		OutputStream realStream;
		ByteArrayOutputStream cacheContent;

		public void resetBuffer() {
			cacheContent = new ByteArrayOutputStream();
		}

		public ResponseBuffer(OutputStream stream, File file) {
			realStream = stream;
			cacheContent = new ByteArrayOutputStream();
		}

		public void write(int b) throws IOException {
			realStream.write(b);
			cacheContent.write(b);
		}

		public void close() throws IOException {
			AppendableObjectWriter cacheEntry = null;

			try {
				super.flush();
				super.close();

				// An aborted response writes no entry, though the finally block still runs.
				if (cachingAborted) {
					return;
				}

				// When only compressed output may be cached, uncompressed output is not stored and
				// its URI is passed to CachingCompressionPreFilter if that filter is enabled.
				if (onlyCacheCompressed && !didCompress) {
					if (CachingCompressionPreFilter.isFilterEnabled()) {
						CachingCompressionPreFilter.addUncompressibleURI(uri);
					}
					return;
				}

				File directory = cacheFile.getParentFile();

				// mkdirs can return false because another thread created the directory first; the
				// second exists check treats that as success.
				if (!directory.exists() && !directory.mkdirs() && !directory.exists()) {
					throw new IOException("Unable to create directory structure for " + directory.getAbsolutePath());
				}
				cacheEntry = new AppendableObjectWriter(cacheFile);

				// The cachedTime is the timestamp on the cached compressed copy which we write here.
				cacheEntry.writeObject(timestamp);
				// This write order must match the read order in
				// StaticResponseCacheManager.reconstituteResponse.
				cacheEntry.writeObject(getHeaderActions());
				cacheEntry.writeObject(cacheContent.toByteArray());
				cacheEntry.close();

				// We rename the currently destination file out from under any other thread processing toward
				// the same destination so that they can continue processing ok. The temp file becomes the
				// actual file on this move.
				
				File newLocation = StaticResponseCacheManager.getFile(uri, cacheKey);

				if (!cacheFile.renameTo(newLocation)) {
					throw new IOException("Unable to rename cacheFile to " + newLocation.getAbsolutePath());
				}

				// Failing to set read-only is not an error; it is only logged at debug level.
				if (!newLocation.setReadOnly() && log.isDebugEnabled()) {
					log.debug("Unable to set cache file's read-only attribute: " + newLocation.getAbsolutePath());
				}
			} catch (IOException ioe) {
				// On failure caching is aborted and the partly written entry's writer is closed
				// before rethrowing.
				abortCaching();
				if (cacheEntry != null) {
					cacheEntry.close();
				}
				throw ioe;
			} finally {
				committed = true;

				// Remove the processingSet entry only once we're done, so a new request can't
				// start processing before we're finished processing.
				synchronized (processingSet) {
					processingSet.remove(uri);
				}
			}
		}
	}
}
