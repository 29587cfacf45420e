package com.melnenix.util.systemLog;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Servlet filter that sets up the logging context for each request and
 * clears it afterwards.
 *
 */
public class LoggingContextFilter implements Filter {

  private FilterConfig _filterConfig = null;

  /**
   * Wrap the next request for this response tast with a new thread context.
   */
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
      FilterChain filterChain) throws IOException, ServletException {
    //Start of request
    LoggingContext.setLoggingContext();
    // The finally clears the context even when the chain throws, so one request's NDC does not
    // carry over to the next request handled on the same thread.
    try {
      filterChain.doFilter(servletRequest, servletResponse);
    } finally {
      //End of request or exception
      LoggingContext.clearLoggingContext();
    }
  }

  /* Filter implementation */

  /**
   * @return Returns the filterConfig.
   */
  public FilterConfig getFilterConfig() {
    return _filterConfig;
  }

  /**
   * @param filterConfig
   *          The filterConfig to set.
   */
  public void setFilterConfig(FilterConfig filterConfig) {
    _filterConfig = filterConfig;
  }

  /**
   * Filter initialization.
   */
  public void init(FilterConfig filterConfig) throws ServletException {
    // Kept only for getFilterConfig; destroy releases it.
    _filterConfig = filterConfig;
  }

  /**
   * Filter destroy method.
   */
  public void destroy() {
    _filterConfig = null;
  }
}
