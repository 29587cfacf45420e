package com.melnenix.util.performance.filters;

import com.melnenix.util.aconsole.AdminConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;

import org.apache.log4j.Logger;

/**
 * Provides a GZIP compressing output stream that buffers small responses in memory until the
 * size threshold is reached, then decides whether the response is compressed.
 */

public class CompressionResponseStream extends ServletOutputStream {

    private static Logger logger=Logger.getLogger(CompressionResponseStream.class);

	private CompressionServletResponseWrapper compressingResponse = null;
	private ByteArrayOutputStream buffer = null;
	private OutputStream output = null;
	private OutputStream raw = null;
	private int threshold = GZipCompressionFilter.DEFAULT_COMPRESSION_THRESHOLD;
	
	private static final String GZIP_BUFFER_SIZE_CONFIG = "gzip.response.filter.gzip.buffer.size";
	/**
	 * A value of -1 means GZIPOutputStream's default buffer size is used.
	 */
	private int gzipBufferSize=AdminConfig.getInstance().getIntParameter(GZIP_BUFFER_SIZE_CONFIG, -1);
	
	private boolean closed = false;
	private boolean compressionEnabled = true;
	private boolean buffering = true;
	private boolean isCompressing = false;
	private boolean compressSmallResponses = false;
	        
	/**
	 * Compress or not is decided only once; any later setOutcome call returns immediately.
	 */
	private boolean didSetOutcome = false;

	CompressionResponseStream(OutputStream rawStream, int compressionThreshold, CompressionServletResponseWrapper compressingResponse, 
			boolean compressSmallResponses) {
		this.raw = rawStream;
		this.output = rawStream;
		this.threshold = compressionThreshold;
		this.compressingResponse=compressingResponse;
		this.compressSmallResponses=compressSmallResponses;
	}

	public void write(byte[] b) throws IOException {

		checkClosed();		

		getStream(b.length).write(b);

	}

	public void write(byte[] b, int offset, int length) throws IOException {

		checkClosed();		

		getStream(length).write(b, offset, length);

	}

	public void write(int b) throws IOException {

		checkClosed();

		getStream(1).write(b);

	}

	public void flush() throws IOException {
		
		// Flushing while still buffering forces the decision early. Only compressSmallResponses
		// leads to gzip here; otherwise the output stays uncompressed.
		if (!isClosed()) {
			if (!buffering)
				output.flush();
			else
				setOutcome(compressSmallResponses);
		}

	}

	public void close() throws IOException {
		
		//If not already closed, perform the final write.
		if(closed == false) {
			closed = true;

			// At close, a response still under the threshold is compressed only when
			// compressSmallResponses is set. Otherwise compression is switched off before the
			// decision.
			if (buffering) {
			    if(!compressSmallResponses) disableCompression();
			    setOutcome(compressSmallResponses); // flushes entire stream into output
			}

			if (isCompressing) {
				compressingResponse.setEncodingHeaders();

				// When mayFlush was false, setOutcome never wrote the buffer. In that case the
				// bytes go straight to raw, bypassing the gzip stream.
				if (compressingResponse.mayFlush()) {
					if (buffer != null) {
						buffer.writeTo(output); // write entire buffer, bypass threshold, GZipped == smaller
						buffer = null; // avoid double write
					}

					((GZIPOutputStream) output).finish();
				} else {
					// if we may not flush, send the buffered data directly to the
					// raw output stream
					if(buffer != null) {
						buffer.writeTo(raw);
						buffer = null;
					}
				}
			} else {
				if (buffer != null) {
					buffer.writeTo(output); // write entire buffer, bypass buffer size threshold
					buffer = null; // avoid double write
				}
			}

			// While compressing, output wraps raw, so closing output also closes raw.
			output.flush();
			output.close();

		}
	}

	/**
	 * Returns the in-memory buffer while still buffering, otherwise the output stream.
	 * Reaching the threshold ends buffering with compression.
	 */
	private OutputStream getStream(int numAdditionalBytes) throws IOException {
		//we are still buffering
		if (buffering && (numAdditionalBytes >= threshold
		                    || (buffer != null && (buffer.size() + numAdditionalBytes >= threshold)))   ){
		    // A single write of at least threshold bytes, or one that would fill the buffer to
		    // threshold, commits to compression. Example: threshold 1024, 1000 bytes buffered, a
		    // 30-byte write gives 1030 >= 1024.
		    setOutcome(true);
		}

		// there is a buffer/there are bytes in the buffer...
		if (buffering) {
			if (buffer == null)
				buffer = new ByteArrayOutputStream(threshold);
			return buffer;
		
		//there is no buffer/no bytes left.
		} else {
			return output;
		}
	}

	public String toString() {

		return "CompressingServletOutputStream";
	}

	boolean isClosed() {
		return this.closed;
	}

	void reset() {
	    checkClosed();
		// Reset works only while bytes are still held in the buffer. Once buffering ends, they
		// have already been written out.
		if(!buffering) throw new IllegalStateException("Can't reset");
		if(buffer != null) {
			buffer.reset();
		}
	}

	private void checkClosed() {
	    if (closed)
	        throw new IllegalStateException("Stream is already closed");
	}


	/**
	 * Affects only later threshold checks and new buffers; an existing buffer is not resized.
	 */
	void setBufferSize(int threshold) {
		this.threshold = threshold;
	}
	
	private void setOutcome(boolean compress) throws IOException {
	    if(didSetOutcome) return;
	    if(isCompressionEnabled() && compress) {
	        // The gzip stream wraps the current output, which is still raw at this point.
	        output = (gzipBufferSize==-1 ? new GZIPOutputStream(output) : new GZIPOutputStream(output, gzipBufferSize));
	        isCompressing = true;
	    }
	    flushBufferToStream(output);
	    didSetOutcome = true;
	}
	
	//this can be called to forcefully disable compression.
	void disableCompression() {
	    compressionEnabled = false;
	}
	
	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}
	
	public boolean isCompressing() {
	    // Also true before the decision when compression is enabled and small responses are
	    // compressed, because the outcome is then gzip on every path.
	    return (output instanceof GZIPOutputStream) || (isCompressionEnabled() && compressSmallResponses);
	}
	
	private void flushBufferToStream(OutputStream out) throws IOException {

		compressingResponse.setEncodingHeaders();
		if (compressingResponse.mayFlush()) { 
			if (buffer != null) {
				buffer.writeTo(out);
				buffer = null; // avoid double write
			}
			// Buffering ends only when mayFlush allows it. Otherwise writes keep going to the
			// buffer even after the outcome is fixed.
			buffering = false;
		}
	}

}
