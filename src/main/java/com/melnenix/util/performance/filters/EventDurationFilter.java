/*
 * Times each HTTP request as an EventDuration named by its URI after UriUtil.stripSemiFromURI,
 * running the rest of the chain in between. On any Throwable, "_error" is added to the name before
 * endEvent runs in finally. Non-HTTP requests pass through untimed.
 */
package com.melnenix.util.performance.filters;

import com.melnenix.util.http.UriUtil;
import com.melnenix.util.performance.eventdurations.EventDuration;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class EventDurationFilter implements Filter {

	public void destroy() {
		// n/a
	}

	public void doFilter(ServletRequest request,
			ServletResponse response,
			FilterChain chain)
			throws
			IOException,
			ServletException {

		if (request instanceof HttpServletRequest) {
			final EventDuration event = new EventDuration(UriUtil.stripSemiFromURI(((HttpServletRequest) request).getRequestURI()));
			try {
				chain.doFilter(request, response);
			} catch (Throwable t) {
				event.setName(event.getName()+"_error");
				// IOException and ServletException are wrapped as well, so callers always receive
				// a ServletException.
				throw new ServletException(t);
			} finally {
				event.endEvent();
			}

		} else {

			chain.doFilter(request, response);

		}

	}

	public void init(FilterConfig filterConfig) throws ServletException {
		// n/a
	}

}
