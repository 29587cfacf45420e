package com.melnenix.util.performance.filters;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * A filter that provides the ability to add any number of static headers from the configuration
 * of the filter.
 * <p>Each init parameter names a header and its value is the header value.  A parameter name
 * prefixed with "set:" overwrites the header on the response; a parameter name prefixed with
 * "add:", or with no prefix, adds the header to the response.  Added headers are applied before
 * set headers.
 * <p>Headers and values can also be changed at runtime using the add/remove methods on the filter.
 * <pre>
 * 	&lt;filter&gt;
 *      &lt;filter-name&gt;ResponseHeaderFilter&lt;/filter-name&gt;
 *      &lt;filter-class&gt;com.melnenix.util.performance.filters.ResponseHeaderFilter&lt;/filter-class&gt;
 *     	&lt;init-param&gt;
 *     		&lt;param-name&gt;add:test-header&lt;/param-name&gt;
 *     		&lt;param-value&gt;test-value&lt;/param-value&gt;
 *     	&lt;/init-param&gt;
 *   	&lt;init-param&gt;
 *   		&lt;param-name&gt;set:test-header&lt;/param-name&gt;
 *   		&lt;param-value&gt;test-set-value&lt;/param-value&gt;
 *   	&lt;/init-param&gt;
 *  &lt;/filter&gt;
 * </pre>
 */
public class ResponseHeaderFilter implements Filter {
	
	
	/**
	 * The headers and values set on the
	 * response objects.
	 */
	private volatile HeaderValue[] setHeaders;
	
	/**
	 * The headers and values added to the response objects.
	 */
	private volatile HeaderValue[] addHeaders;
	
	/**
	 * The key to signify the header is to be added
	 * and NOT overwritten.
	 */
	public static final String ADD = "add";
	/**
	 * The key to signify the header is to be overwritten
	 * if already set.
	 */
	public static final String SET = "set";
	
	private static final boolean DO_SET_DEFAULT = false;

	/**
	 * Creates a NEW filter, with no header settings.
	 */
	public ResponseHeaderFilter() {
		this.setHeaders = null;
		this.addHeaders = null;
	}	

	
	
	
	
	
	/**
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter( ServletRequest req, ServletResponse resp, FilterChain chain ) throws IOException, ServletException {
		
		if( resp instanceof HttpServletResponse ) {
			HttpServletResponse httpResp = (HttpServletResponse)resp;
			//add first in case the header is set later
			HeaderValue[] headers = addHeaders;
			if( headers != null ) {
				for( HeaderValue hv : headers ) {
					httpResp.addHeader( hv.header, hv.value );
				}
			}
			//set after adding so the set values win
			headers = setHeaders;
			if( headers != null ) {
				for( HeaderValue hv : headers ) {
					httpResp.setHeader( hv.header, hv.value );
				}
			}
		}
		chain.doFilter( req, resp );
	}

	
	/**
	 * Initialized using the init parameters in the filter tag.
	 */
	public void init( FilterConfig config ) throws ServletException {
		//check for add or set keys
		List<HeaderValue> setList = new Vector<HeaderValue>();
		List<HeaderValue> addList = new Vector<HeaderValue>();
		
		Enumeration parameters = config.getInitParameterNames();
		while( parameters.hasMoreElements() ) {
			String parameterKey = ((String)parameters.nextElement()).trim();
			String parameter = parameterKey;
			String lcParameterKey = parameter.toLowerCase();
			boolean doSet = DO_SET_DEFAULT;
			
			//if add: or set: is in the key, strip that off 
			if( lcParameterKey.startsWith( ADD + ":" ) ) {
				doSet = false;
				parameter = parameterKey.substring( 4 ).trim();
			}
			else if( lcParameterKey.startsWith( SET + ":" ) ) {
				doSet = true;
				parameter = parameterKey.substring( 4 ).trim();
			}
			
			HeaderValue headerValue = new HeaderValue( parameter,  config.getInitParameter( parameterKey ) );
			if( doSet ) {
				setList.add( headerValue );
			}
			else {
				addList.add( headerValue );
			}
		}
		
		//convert the lists to arrays
		setHeaders = setList.size() > 0 ? setList.toArray( new HeaderValue[ setList.size() ] ) : null;
		addHeaders = addList.size() > 0 ? addList.toArray( new HeaderValue[ addList.size() ] ) : null;
	}


	/**
	 * See superclass.
	 */
	public void destroy() {
		
	}

	
	public String[] getAddHeaders() {
		return getHeaders( ADD );
	}

	
	public String[] getSetHeaders() {
		return getHeaders( SET );
	}
	
	
	public void removeAddHeader( String header, String value ) {
		synchronized( this ) {
			HeaderValue[] headers = getHeaderArray( ADD );
			if( headers != null ) {
				addHeaders = removeFrom( headers, header, value );
				if( addHeaders.length == 0 ) {
					addHeaders = null;
				}
			}
		}
	}


	public void removeSetHeader( String header, String value ) {
		synchronized( this ) {
			HeaderValue[] headers = getHeaderArray( SET );
			if( headers != null ) {
				setHeaders = removeFrom( headers, header, value );
				if( setHeaders.length == 0 ) {
					setHeaders = null;
				}
			}
		}
	}
	
	//remove this header from the given array of headers if it exists
	private static HeaderValue[] removeFrom( HeaderValue[] headers, String header, String value ) {
		headers = headers != null ? headers : new HeaderValue[ 0 ];
		List<HeaderValue> newList = new Vector<HeaderValue>( headers.length );
		HeaderValue target = new HeaderValue( header, value );
		for( HeaderValue hv : headers ) {
			if( !hv.equals( target ) ) {
				newList.add( hv );
			}
		}
		return newList.toArray( new HeaderValue[ newList.size() ] ); 
	}
	

	
	public void addAddHeader( String header, String value ) {
		synchronized( this ) {
			HeaderValue[] headers = getHeaderArray( ADD );
			addHeaders = addTo( headers, header, value );
		}
	}


	public void addSetHeader( String header, String value ) {
		synchronized( this ) {
			HeaderValue[] headers = getHeaderArray( SET );
			setHeaders = addTo( headers, header, value );
		}
	}
	
	//add the given header to the set of headers unless it already exists
	private static HeaderValue[] addTo( HeaderValue[] headers, String header, String value ) {
		headers = headers != null ? headers : new HeaderValue[ 0 ];
		HeaderValue newHV = new HeaderValue( header, value );
		HeaderValue[] newHeaders = new HeaderValue[ headers.length + 1 ];
		for( int i = 0; i < headers.length; i++ ) {
			HeaderValue hv = headers[ i ];
			if( newHV.equals( hv ) ) {
				return headers; 
			}
			newHeaders[ i ] = hv;
		}
		newHeaders[ newHeaders.length - 1 ] = newHV;
		return newHeaders;
	}
	
	private HeaderValue[] getHeaderArray( String type ) {
		return ADD.equals( type ) ? addHeaders : SET.equals( type ) ? setHeaders : null;
	}

	private String[] getHeaders( String type ) {
		HeaderValue[] headers = getHeaderArray( type );
		if( headers != null ) {
			String[] headerStrings;
			synchronized( headers ) {
				headerStrings = new String[ headers.length ];
				StringBuilder sb = new StringBuilder();
				for( int i = 0; i < headerStrings.length; i++ ) {
					HeaderValue hv = headers[ i ];
					sb.append( hv.header ).append( ": " ).append( hv.value );
					headerStrings[ i ] = sb.toString();
					sb.setLength( 0 );
				}
			}
			return headerStrings;
		}
		return null;
	}

	
	//a simple class to wrap any entry
	private static class HeaderValue {
		protected final String header;
		protected final String value;
		
		public HeaderValue( String name, String val ) {
			this.header = name;
			this.value  = val == null ? "" : val;
			if( this.header == null || "".equals( this.header ) ) {
				throw new RuntimeException( "Header must be non-null and can not be the empty string." );
			}
		}
		
		
		@Override
		public boolean equals( Object o ) {
			boolean equal = false;
			if( o instanceof HeaderValue ) {
				HeaderValue hv = (HeaderValue)o;
				equal = ( ( this.header == null ? hv.header == null : this.header.equals( hv.header ) ) && 
						( this.value == null ? hv.value == null : this.value.equals( hv.value ) ) ); 
			}
			return equal;
		}
		
		@Override
		public int hashCode() {
			assert( false ) : "Not for use in maps";
			return -1;
		}
	}


	
	
}
