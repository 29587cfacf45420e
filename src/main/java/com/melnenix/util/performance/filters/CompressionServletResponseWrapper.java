/*
 * Wraps an HTTP response so that its body goes through one CompressionResponseStream, built on
 * first use from the wrapped response's output stream, the compression threshold and the request's
 * IGNORE_SIZE_LIMIT attribute. Content-Encoding, Content-Length and Content-Type set through the
 * header methods are intercepted: encoding and length are saved rather than sent, and the content
 * type is checked against a static map of MIME types to leave uncompressed. setEncodingHeaders,
 * run from flushBuffer and close, picks one path: gzip headers if the stream is compressing,
 * otherwise the saved length and encoding with compression switched off. Once the local committed
 * flag is set, reset, resetBuffer and later content type changes are refused or ignored.
 */
package com.melnenix.util.performance.filters;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;

public class CompressionServletResponseWrapper extends
        HttpServletResponseWrapper {
    
    /**
     * Shared by all instances and replaced through setMimeTypesToSkip; while null, every MIME type
     * counts as compressible.
     */
    private static Map<String,Set<String>> doNotCompressMimes = null;
    private final HttpServletResponse httpResponse;
    private final HttpServletRequest httpRequest;
    /**
     * Created by the first getOutputStream or getWriter call and then shared by both; it stays
     * null if the body is never requested.
     */
    private CompressionResponseStream compressingSOS;
    private PrintWriter printWriter;
    /**
     * This flag and isGetWriterCalled are never both true, because each accessor throws once the
     * other has been used.
     */
    private boolean isGetOutputStreamCalled = false;
    private boolean isGetWriterCalled = false;
    private boolean gzipHeaderWritten = false;
    /**
     * -1 means no length was given; a saved length reaches the wrapped response only on the
     * uncompressed path of setEncodingHeaders.
     */
    private int savedContentLength = -1;
    /**
     * Handed to the stream when it is created; setBufferSize overwrites it and getBufferSize
     * reports it.
     */
    private int compressionThreshold = GZipCompressionFilter.DEFAULT_COMPRESSION_THRESHOLD;
    private String savedContentEncoding;
    private String uri;
    
    private boolean contentTypeOK = true;
    /**
     * Set when the headers are decided or after sendError or sendRedirect; isCommitted ORs it with
     * the wrapped response's own state.
     */
    private boolean committed = false;

    private static Logger logger = Logger
            .getLogger(CompressionServletResponseWrapper.class);


    CompressionServletResponseWrapper(HttpServletResponse httpResponse, HttpServletRequest httpRequest, int compressionThreshold) {

        super(httpResponse);

        this.compressionThreshold = compressionThreshold;
        this.httpResponse = httpResponse;
        this.httpRequest = httpRequest;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {

        if (isGetWriterCalled) {
            throw new IllegalStateException("getWriter() has already been called");
        }

        isGetOutputStreamCalled = true;
        return getCompressionResponseStream();
    }

    @Override
    public PrintWriter getWriter() throws IOException {

        if (isGetOutputStreamCalled) {
            throw new IllegalStateException("getCompressingOutputStream() has already been called");
        }

        isGetWriterCalled = true;
        // Created once and reused. It takes the character encoding in force at the first call. It
        // does not autoflush: a flush while the stream still buffers would decide against
        // compression, so the characters reach the stream on flushBuffer or close.
        return printWriter = (printWriter == null) ? new PrintWriter(new OutputStreamWriter(getCompressionResponseStream(),
                getCharacterEncoding()), false) : printWriter;
    }

    @Override
    public void setHeader(String name, String value) {

        if (logger.isDebugEnabled()) {
            logger.debug("setHeader " + name + " " + value + " for URI "
                    + uri);
        }
        // Only Content-Encoding, Content-Length and Content-Type are diverted; any other header
        // goes straight to the wrapped response.
        if (!checkSavedHeader(name, value)) {
            httpResponse.setHeader(name, value);
        }
    }

    @Override
    public void addHeader(String name, String value) {

        if (logger.isDebugEnabled()) {
            logger.debug("addHeader " + name + " " + value + " for URI "
                    + uri);
        }
        if (!checkSavedHeader(name, value)) {
            httpResponse.addHeader(name, value);
        }
    }

    @Override
    public void setIntHeader(String name, int value) {

        if (logger.isDebugEnabled()) {
            logger.debug("setIntHeader " + name + " " + value + " for URI "
                    + uri);
        }
        // For int headers, only Content-Length is diverted.
        if (!checkSavedHeader(name, value)) {
            httpResponse.setIntHeader(name, value);
        }
    }

    @Override
    public void addIntHeader(String name, int value) {

        if (logger.isDebugEnabled()) {
            logger.debug("addIntHeader " + name + " " + value + " for URI "
                    + uri);
        }

        if (!checkSavedHeader(name, value)) {
            httpResponse.addIntHeader(name, value);
        }
    }

    @Override
    public void flushBuffer() throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("flushBuffer for URI "
                    + uri);
        }
        // Headers are decided before any bytes are flushed, since the wrapped response's
        // flushBuffer commits it and headers added after that are not sent.
        setEncodingHeaders();

        // Order matters: the writer pushes its buffered characters into the compressing stream,
        // which then passes them to the wrapped response before that response is flushed.
        if (printWriter != null) {
            printWriter.flush();
        }

        if (compressingSOS != null) {
            compressingSOS.flush();
        }

        httpResponse.flushBuffer();
    }

    @Override
    public void reset() {

        if (logger.isDebugEnabled()) {
            logger.debug("reset for URI "
                    + uri);
        }

        // isCommitted also counts the local flag, so a reset fails once the gzip or length headers
        // have been decided, even if the container has sent nothing yet.
        if (isCommitted()) {
            throw new IllegalStateException("The response has been committed but a reset has been requested");
        }
        // Bytes already written to the compressing stream are reset along with the wrapped
        // response, and so are the saved length and encoding.
        if (compressingSOS != null) {
            compressingSOS.reset();
        }
        httpResponse.reset();
        savedContentLength = -1;
        savedContentEncoding = null;
    }

    @Override
    public void resetBuffer() {

        if (logger.isDebugEnabled()) {
            logger.debug("resetBuffer for URI "
                    + uri);
        }
        if (isCommitted()) {
            throw new IllegalStateException("The response has been committed but a resetBuffer has been requested");
        }
        if (compressingSOS != null) {
            compressingSOS.reset();
        }
        // Unlike reset, the saved content length and encoding are kept.
        httpResponse.resetBuffer();
    }

    @Override
    public void setContentLength(int contentLength) {
        // Not forwarded, because a compressed body has a different length than the one declared
        // here.
        savedContentLength = contentLength;
    }

    /**
     * Servlet 3.1 containers set the length through this method; it is saved like setContentLength.
     */
    public void setContentLengthLong(long contentLength) {
        setContentLength((int) contentLength);
    }

    @Override
    public void setContentType(String contentType) {
        
        // After getWriter or commit, the whole call is dropped, including the forward to the
        // wrapped response.
        if (!isGetWriterCalled && !isCommitted()) {
            // contentTypeOK can turn true again here, but this class never re-enables a stream
            // whose compression was already disabled.
            contentTypeOK = isCompressionEnabledForMime(contentType);
            if (!contentTypeOK) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Compression disabled for " + uri
                            + " because compression of MIME type \"" + contentType
                            + "\" is disabled.");
                }
                // If the stream does not exist yet, getCompressionResponseStream applies
                // contentTypeOK when it creates it.
                if (compressingSOS != null) {
                    compressingSOS.disableCompression();

                }
            }
            httpResponse.setContentType(contentType);
        } 
    }

    @Override
    public String toString() {
        return "CompressingHttpServletResponse[compressing: " + contentTypeOK + "," + savedContentLength
                + ']';
    }

    /**
     * The servlet buffer size is reused as the compression threshold, both for a stream that
     * already exists and for one created later.
     */
    public void setBufferSize(int buffer) {
        compressionThreshold = buffer;
        if (compressingSOS != null) {
            compressingSOS.setBufferSize(buffer);
        }
    }

    public int getBufferSize() {
        return compressionThreshold;
    }

    /**
     * The URI is used only in log messages.
     */
    void setURI(String uri) {
        this.uri = uri;
    }

    void close() throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("close for URI " + uri
                    + " response object is " + httpResponse);
        }

        // Headers are settled before closing, so the writer and stream close with the encoding
        // decision already made.
        setEncodingHeaders();

        // Closing the PrintWriter also closes the OutputStreamWriter and the compressing stream
        // beneath it; the isClosed check below keeps the stream from being closed a second time.
        if (isGetWriterCalled) {
            printWriter.close();
        } 
        
        if ((compressingSOS != null) && (!compressingSOS.isClosed())) {
            compressingSOS.close();
        } 
    }

    public void sendError(int sc) throws IOException {
        sendError(sc, null);
    }

    public void sendError(int sc, String msg) throws IOException {

        // committed is set before close, so setEncodingHeaders inside close does nothing and only
        // the error response's own headers stand.
        super.sendError(sc, msg);
        committed = true;
        close();

    }
    
    @Override
    public void sendRedirect(String location) throws IOException {

        // Unlike sendError, a redirect on a committed response is skipped silently.
        if (!isCommitted()) {
            super.sendRedirect(location);
            committed = true;
            close();
        }

    }

    @Override
    public boolean isCommitted() {

        return (super.isCommitted() || committed);

    }

    public boolean gzipHeadderWritten() {

        return gzipHeaderWritten;
    }

    //True if isCommited  and either gzip isn't enabled or gzip headers were written.
    public boolean mayFlush() {
        // Callers must have created the stream when gzipHeaderWritten is false, because
        // compressingSOS is dereferenced in that case.
        return isCommitted() && (gzipHeaderWritten || !compressingSOS.isCompressionEnabled());
    }

    /**
     * Set headers and commit if possible.
     * @throws IOException 
     */

    protected void setEncodingHeaders() throws IOException {

        if (!isCommitted()) {

            // Which path runs depends on whether the stream has started compressing; with no
            // stream yet, the uncompressed path is taken.
            if ((compressingSOS != null) && (compressingSOS.isCompressing())) {

                if (logger.isDebugEnabled()) {
                    logger.debug("compression committed for URI "
                            + uri + " isCommited is " + isCommitted());
                }

                HttpServletResponse response = httpResponse;
                // The headers are set on the current response and checked; if they did not stick,
                // the loop unwraps one level and tries again. Example: with this wrapper over
                // filter wrapper B over the container response, a B that drops headers leads to a
                // retry on the container response. If the innermost response also drops them, the
                // method returns with committed still false, so the next flush or close tries
                // again.
                while (!committed) {
                    response.setHeader("Content-Encoding", GZipCompressionFilter.COMPRESSION_TYPE);
                    response.addHeader("Vary", "Accept-Encoding");
                    if (response.containsHeader("Content-Encoding")
                            && response.containsHeader("Vary")) {
                        committed = true;
                        gzipHeaderWritten = true;
                    } else {
                        if (response instanceof HttpServletResponseWrapper) {
                            response = (HttpServletResponse) ((HttpServletResponseWrapper) response)
                                    .getResponse();
                        } else if (response instanceof HttpServletResponse) {

                            if (logger.isDebugEnabled()) {
                                logger.debug("Unable to set response headers for "
                                        + httpRequest.getRequestURI() + " May try again.", new Throwable());
                            }

                            //Can not commit.  The headers were not set on any response in the chain.
                            return;
                        }

                    }

                }

            } else {

                //Normal Javax Servlet
                if (logger.isDebugEnabled()) {
                    logger.debug("raw stream committed for URI " + uri
                            + " response object is " + httpResponse);
                }

                // On this path committed is set only if a length or an encoding was saved; with
                // neither, nothing is committed and the stream may still start compressing before
                // the next call.
                if (savedContentLength != -1) {
                    httpResponse.setContentLength(savedContentLength);
                    committed = true;
                }

                if (savedContentEncoding != null) {
                    httpResponse.setHeader("Content-Encoding", savedContentEncoding);
                    committed = true;
                }

                // Switching compression off keeps the body consistent with the length or encoding
                // already declared.
                if (committed && (compressingSOS != null)) {
                    compressingSOS.disableCompression();
                }
            } 

        }

    }

    private CompressionResponseStream getCompressionResponseStream() throws IOException {

        if (compressingSOS == null) {
            // Only Boolean.TRUE in the attribute counts; a String "true" leaves the size limit in
            // force.
            compressingSOS = new CompressionResponseStream(httpResponse.getOutputStream(), compressionThreshold,
                    this,Boolean.TRUE.equals(httpRequest.getAttribute(GZipCompressionFilter.IGNORE_SIZE_LIMIT)));
            // setContentType may already have rejected the type before the stream existed.
            if (!contentTypeOK) {
                compressingSOS.disableCompression();
            }
        }
        return compressingSOS;
    }
    
    //mimeTypes maps a MIME type to the subtypes that are not compressed.
    protected static void setMimeTypesToSkip(Map<String,Set<String>> mimeTypes) {
        
        doNotCompressMimes = mimeTypes;
        
    }
    
    private boolean isCompressionEnabledForMime(String mimeType) {
        
        // Parameters are dropped first, so "text/html; charset=UTF-8" gives "text" and "html".
        String[] parts = mimeType.toLowerCase().split(";")[0].trim().split("/");
        boolean mimeOk = true;
        
        // Example: with the map {"image": {"*"}}, "image/png" is found under "image" and the "*"
        // subtype makes mimeOk false. With {"text": {"css"}}, "text/html" gives true. A listed
        // type with no subtype, such as "text", gives false because parts.length is 1.
        if ((doNotCompressMimes != null) && (doNotCompressMimes.containsKey(parts[0]) || "*".equals(parts[0]))) {
            
            Set<String> subTypes = doNotCompressMimes.get(parts[0]);
            mimeOk =   (  parts.length == 2 &&  !subTypes.contains(parts[1]) && !subTypes.contains("*") ); 
            
        } 
        
        return mimeOk;
        
    }
    
    /*
     * True if header would normally be discovered using setXXXHeader()
     * but must be ignored, because it might contradict what we're actually sending.
     * Also discoverable methods e.g. response.setContentType(xxx)
     */
    
    private final static String CONTENT_ENCODING_HEADER_LOWERCASE = "Content-Encoding".toLowerCase();
    /**
     * These lowercase constants let header names match whatever their case.
     */
    private final static String CONTENT_LENGTH_HEADER_LOWERCASE = "Content-Length".toLowerCase();
    private final static String CONTENT_TYPE_HEADER_LOWERCASE = "Content-Type".toLowerCase();

    private boolean checkSavedHeader(final String name, final String value) {
        
        boolean returnVal = false;
        
        final String lName = name.toLowerCase();
        
        if (CONTENT_ENCODING_HEADER_LOWERCASE.equals(lName)) {
            
            savedContentEncoding = value;
            returnVal = true;

        } else if (CONTENT_LENGTH_HEADER_LOWERCASE.equals(lName)) {
            
            // A non-numeric value makes parseInt throw NumberFormatException to the setHeader or
            // addHeader caller.
            setContentLength(Integer.parseInt(value));
            returnVal = true;

        } else if (CONTENT_TYPE_HEADER_LOWERCASE.equals(lName)) {
            
            // Routing the header through setContentType applies the same MIME check and the same
            // getWriter and commit gate as a direct call.
            setContentType(value);
            returnVal = true;
            
        }
        
        return returnVal;
        
        
    }
    
    private boolean checkSavedHeader(final String name, final int value)  {
        
        boolean returnVal = false;
        
        if (CONTENT_LENGTH_HEADER_LOWERCASE.equals(name.toLowerCase())) {

            setContentLength(value);
            returnVal = true;

        }
        
        return returnVal;
        
        
    }




}
