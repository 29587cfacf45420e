package com.melnenix.util.performance.filters;

import com.melnenix.util.aconsole.AdminConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;

/**
 * <p>Provide a wrapper for a servlet response that computes an ETag for the content of a response,
 * based on a configurable hash algorithm (MD5 by default).  This class buffers an entire response - if
 * the ETag does not match the client's If-None-Match header, the buffered content is written to the client.
 *
 * <p>Because this wrapper buffers the entire response, this class is not very efficient, both for
 * storage and processing time.  Use it with discretion.
 *
 */
public class ETagRequestWrapper extends HttpServletResponseWrapper {

	/** Name of the algorithm used to hash responses (config parameter). */
	private static final String DEFAULT_HASH_ALGORITHM = "MD5";
	private static final String HASH_ALGORITHM = "response.etag.hash.algorithm";
	/**
	 * All config values here are static final, so they are read once, when the class is first
	 * initialized.
	 */
	private static final String hashAlgorithmName =
	    AdminConfig.getInstance().getStringParameter(HASH_ALGORITHM, DEFAULT_HASH_ALGORITHM);

	/** Size, in bytes, of the byte buffer used to buffer the response (config parameter). */
	private static final int DEFAULT_BUFFER_SIZE = -1;
	private static final String BUFFER_SIZE = "response.etag.buffer.size";
	/**
	 * The default -1 means the buffer starts at the wrapped response's own buffer size.
	 */
	private static final int bufferSize =
	    AdminConfig.getInstance().getIntParameter(BUFFER_SIZE, DEFAULT_BUFFER_SIZE);

	/** Name of the Cache-Control config parameter - if none exists, we use "max-age=0". */
	private static final String  ETAG_CACHE_CONTROL_HEADER       = "response.etag.cachecontrol";
	/** Default Cache-Control for etags. Make them not cacheable (config parameter)*/
	private static final String DEFAULT_ETAG_CACHE_CONTROL           = AdminConfig.getInstance().getStringParameter(ETAG_CACHE_CONTROL_HEADER, "max-age=0");

	private static final String DIRECT_BYTE_BUFFER_ENABLED = "response.etag.direct.byte.buffer";
	private static final boolean DEFAULT_DIRECT_BYTE_BUFFER_ENABLED = false;
	private static final boolean useDirectByteBuffer =
	    AdminConfig.getInstance().getBooleanParameter(DIRECT_BYTE_BUFFER_ENABLED, DEFAULT_DIRECT_BYTE_BUFFER_ENABLED);

	/** Our logging facility. */
	private static final Logger log = Logger.getLogger(ETagRequestWrapper.class);

	/** A reference to the unwrapped servlet response. */
	private HttpServletResponse response;
	private HttpServletRequest request;

	/** The hash output stream. */
	private HashOutputStream hashStream;

	//  These booleans are used to prevent multiple calls to getWriter() or getOutputStream().
	private boolean getOutputStreamCalled = false;
	private boolean getWriterCalled = false;
	private boolean committed = false;
	private boolean setLastModified = false;
	/**
	 * This value is written only when the hash stream closes with content, so a Cache-Control set
	 * earlier through setHeader lands on the response only then.
	 */
	private String cacheControlSetting = DEFAULT_ETAG_CACHE_CONTROL;
	private PrintWriter theWriter;

	/**
	 * Constructor:
	 * Provide the request and response objects to wrap.  If the output stream of the
	 * response can not be obtained, an IllegalStateException is thrown.
	 *
	 * @param req the request object, used to read the If-None-Match header.
	 * @param resp the response object to wrap.
	 *
	 */
	ETagRequestWrapper(HttpServletRequest req, HttpServletResponse resp) {
		super(resp);
		response = resp;
		request = req;
		try {
			hashStream = new HashOutputStream(response.getOutputStream());
		} catch (IOException ioe) {
			throw new IllegalStateException("Underlying response can not be wrapped in a HashOutputStream.", ioe);
		}
	}

	/**
	 * Closes the hash output stream.
	 */
    public void close() throws IOException {
	    // Be sure we flush our buffered print writer.
	    if (theWriter != null) {
	        // The writer must be flushed before the stream closes so its pending characters reach
	        // the digest and the buffer before the ETag is computed.
	        theWriter.flush();
	    }
		hashStream.close();
		// This must come after hashStream.close(), which skips writing the buffer when committed
		// is already true.
		committed = true;
	}

	/**
	 * Determine the value of the ETag for this response, made up of the
	 * hash of the content, formatted in hexadecimal.
	 */
	public String getETag() {
		// Throws IllegalStateException unless close() ran with non-empty content and the
		// underlying response is committed.
		return hashStream.getETag();
	}

	/**
	 * Throws IllegalStateException if getOutputStream has been called on this object.
	 */
	@Override
    public PrintWriter getWriter() throws IOException {
		if (getOutputStreamCalled) {
			throw new IllegalStateException("getOutputStream() has already been called.");
		}
		getWriterCalled = true;
		PrintWriter writer;
		if (theWriter == null) {
		    // The same writer is returned on repeat calls so its pending characters are not split
		    // across writers. It encodes with the response's character encoding.
		    theWriter = writer = new PrintWriter(new OutputStreamWriter(hashStream, getCharacterEncoding()), true);
		} else {
		    writer = theWriter;
		}
		return writer;
	}

	/**
	 * Return the unwrapped response we were created with.
	 */
	@Override
    public ServletResponse getResponse() {
		return response;
	}

	/**
	 * Throws IllegalStateException if getWriter has been called on this object.
	 */
	@Override
    public ServletOutputStream getOutputStream() {
		if (getWriterCalled) {
			throw new IllegalStateException("getWriter() has already been called.");
		}
		getOutputStreamCalled = true;
		return hashStream;
	}

	/**
	 * Just calls our own sendError(code, null).
	 */
	@Override
    public void sendError(int sc) throws IOException {
		sendError(sc, null);
	}

	/**
	 * Calls the unwrapped response's sendError and marks this response
	 * as committed.
	 */
	@Override
    public void sendError(int sc, String msg) throws IOException {
		// Once committed is set, a later close() sends nothing and leaves the underlying stream
		// to the container.
		super.sendError(sc, msg);
		committed = true;
	}

	/**
	 * Calls the unwrapped response's sendRedirect, but first checks whether a
	 * response has been committed.  If a response has been committed, nothing
	 * is done.
	 */
	@Override
    public void sendRedirect(String location) throws IOException {
		// A redirect after commit is silently ignored.
		if (!isCommitted()) {
			super.sendRedirect(location);
			committed = true;
		}
	}

	/**
	 * Returns true if either this object or the unwrapped response object
	 * has been committed.
	 */
	@Override
    public boolean isCommitted() {
		return super.isCommitted() || committed;
	}

    @Override
    public void setHeader(String headerName, String headerValue) {
        // The match is exact and case-sensitive, so "cache-control" goes straight to the
        // underlying response. The held value replaces any Cache-Control on close.
        if (headerName.equals("Cache-Control")) {
            cacheControlSetting = headerValue;
        } else {
            super.setHeader(headerName, headerValue);
        }
    }

	/**
	 * A stream that buffers the response content and hashes it, writing
	 * the ETag and the buffered content when closed.
	 */
	private class HashOutputStream extends ServletOutputStream {

		/** The number of bytes in a standard Java integer. */
		private static final int BYTES_IN_INT = 4;

		/** The hash for this response. */
		private MessageDigest hash = getDigestAlgorithm();

		/** The hash value, as a string. */
		private String hashValue = null;

		/** Output destination for the hashstream. */
		private OutputStream out;

		/**
		 * This is only the starting capacity; the buffer grows to hold the whole body.
		 */
		private ByteArrayOutputStream byteOut = new ByteArrayOutputStream(
				(bufferSize != -1 ? bufferSize : response.getBufferSize()));

		/**
		 * Constructor.
		 *
		 * @param out the stream to send output to.
		 */
		HashOutputStream(OutputStream out) {
			this.out = out;
		}

		/**
		 * Return the hash value of the stream's content (as a string, in hex).
		 */
		public String getETag() {
			// hashValue is set only when there was content and the response was not committed
			// early.
			if (response.isCommitted() && hashValue != null) {
				return hashValue;
			} else {
				throw new IllegalStateException("The response must be committed and the output stream closed before the ETag is available.");
			}
		}

		/**
		 * Finish writing data to the buffer and write out the tag to the response.
		 */
		@Override
        public void close() throws IOException {
			// For an empty body, no ETag or Cache-Control is sent and the underlying stream is not
			// closed here.
			if (byteOut != null && byteOut.size() > 0 && !committed) {
				// Make a message digest and write out an etag
				byte[] hashBytes = hash.digest();
				// The signed, absolute value drops leading zeros and differs from an unsigned
				// reading. Leading bytes 00 0f give a tag starting "f". A digest of all ff bytes
				// reads as -1 and gives "1".
				hashValue = new BigInteger(hashBytes).abs().toString(16);

				// The ETag is added before the 304 check, so both branches carry it.
				response.addHeader("ETag", hashValue);
				if (log.isDebugEnabled()) {
					log.debug("Initial buffer size = " + (bufferSize != -1 ? bufferSize : response.getBufferSize()) + " Bytes written = " + byteOut.size());
				}
				response.setHeader("Cache-Control", cacheControlSetting);
				// The tag is unquoted and is compared by plain string equality, so only a header
				// echoing exactly this value gives a 304.
				if (hashValue.equals(request.getHeader("If-None-Match"))) {
					// Set HTTP 304 response
					response.sendError(HttpServletResponse.SC_NOT_MODIFIED);

					// The body is discarded; a 304 is sent without it.
					byteOut = null;
					committed = true;
				} else {
					Calendar c = Calendar.getInstance();
					// Milliseconds are zeroed because HTTP dates have one-second resolution. The
					// time is when the stream closes, not when the content changed.
					c.set(Calendar.MILLISECOND, 0);

					if(setLastModified){
						response.setDateHeader("Last-Modified", c.getTimeInMillis());
					}

					// Copy the bufferedStream to the OutputStream.
					byteOut.writeTo(out);

					// Free up some memory.
					byteOut = null;
					committed = true;

					out.flush();
					out.close();
				}
			}
			// After sendError or a redirect, the buffered body is dropped and the stream is left
			// open for the container's error page.
		}

		/**
		 * Does nothing
		 */
		@Override
        public void flush() {
		}

		/**
		 * Writes a byte buffer to the buffer and the message digest.
		 *
		 * @param b the set of bytes to write.
		 */
		@Override
        public void write(byte[] b) throws IOException {
			// Each write feeds the digest and the buffer together. After close(), byteOut is null,
			// so any further write throws.
			hash.update(b);
			byteOut.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len)
		{
			hash.update(b, off, len);
			byteOut.write(b, off, len);
		}

		/**
		 * Writes a single byte to the buffer and the message digest.
		 *
		 * @param b the byte to write.
		 */
		@Override
        public void write(int b) throws IOException {
			// A single byte is hashed as the one byte buffered, so the ETag does not depend on
			// which write method produced the content.
			hash.update((ByteBuffer)getByteBuffer(1).put((byte) b).flip());
			byteOut.write(b);
		}

		/**
		 * Return an instance of the hash algorithm this object is going to use.
		 */
		private MessageDigest getDigestAlgorithm() {
			MessageDigest digestAlgorithm = null;
			try {
				// For an unknown algorithm name, this logs and hashes with the default, which every
				// JVM has.
				digestAlgorithm = MessageDigest.getInstance(hashAlgorithmName);
			} catch (NoSuchAlgorithmException nsae) {
				Logger.getLogger(this.getClass()).error("Algorithm " + hashAlgorithmName + " not found.  Using " + DEFAULT_HASH_ALGORITHM + ".", nsae);
				try {
					digestAlgorithm = MessageDigest.getInstance(DEFAULT_HASH_ALGORITHM);
				} catch (NoSuchAlgorithmException e) {
					throw new IllegalStateException(e);
				}
			}
			return digestAlgorithm;
		}

		/**
		 * Return a new byte buffer of the given capacity that is appropriate to use
		 * for the strategy used to buffer the response.
		 * If useDirectByteBuffer is true, a new <b>direct</b> buffer {@link ByteBuffer} is created.
		 * Otherwise, a new <b>non-direct</b> buffer.
		 *
		 * @param capacity how big the buffer should be.
		 * @return a newly-allocated buffer of the specified size and correct type.
		 */
		private ByteBuffer getByteBuffer(int capacity) {
            return (useDirectByteBuffer ?
				ByteBuffer.allocateDirect(capacity) :
				ByteBuffer.allocate(capacity));
	    }
	}

	/**
	 * This affects only the non-304 branch of close().
	 */
	public void setDoSetLastModified(boolean setLastModified) {
		this.setLastModified = setLastModified;
	}

}
