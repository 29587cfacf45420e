package com.melnenix.util.dataAccess.profiler;

import com.melnenix.util.aconsole.AdminConfig;

import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet filter for capturing thread profile and associating with a web servlet request.
 */
public class DataAccessContextFilter implements Filter {

    /**
     * Read once when the class loads; later changes to this parameter are not seen by the filter.
     */
    private static final String PROFILE_VIEWER_PAGE = AdminConfig.getInstance().getStringParameter( "data.access.profiler.viewer", "a_console_dataaccess.jsp" );
    

    @Override
    public void destroy() {
        //no-op
    }

    /**
     * Sets a new profiling context for the request URI, unless it is the profile viewer page, then continues the chain.
     */
    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException {
        if ( DataAccessProfiler.isEnabled() && request instanceof HttpServletRequest ) {
            HttpServletRequest httpreq = (HttpServletRequest) request;
            // fetch the request URI and capture profile for that.
            String uri = httpreq.getRequestURI();
            // Matches anywhere in the URI. Viewer requests get no context, so viewing results does
            // not add profiles of its own.
            if ( ! uri.contains( PROFILE_VIEWER_PAGE ) ) {
                // Every other request gets a new ThreadProfile labelled with the URI and the
                // current time.
                DataAccessProfiler.setProfilingContext( uri + "   "  + new Date().toString() );
            }
        }
        // The chain always continues, whether or not profiling is on; the context is cleared
        // afterwards, as DataAccessProfiler.setProfilingContext asks.
        try {
            chain.doFilter( request, response );
        } finally {
            DataAccessProfiler.setProfilingContext( null );
        }
    }

    @Override
    public void init( FilterConfig filterConfig ) throws ServletException {
        // no-op
    }

}
