/*
 * Servlet filter that reads the entitlements cookie and validates it. When the cookie is absent or
 * fails validation, it issues a default cookie instead. The resulting value goes into the
 * thread-local EntitlementHelper before the request continues down the chain.
 */
package filters.entitlements;

import filters.auth.AuthenticationFilter;
import filters.auth.methods.helpers.CookieHelper;
import filters.auth.methods.helpers.EntitlementCookieHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntitlementFilter implements Filter {
	/**
	 * The logger is obtained for AuthenticationFilter's class, so this filter's messages appear
	 * under that logger name.
	 */
	private static Logger LOG = LoggerFactory
			.getLogger(AuthenticationFilter.class);
	public static final String  ENTITLEMENTS_COOKIENAME = "entitlements";

	public EntitlementFilter() {
		LOG.debug("creating entitlement filter");
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		LOG.debug("doFilter EntitlementFilter");
		HttpServletRequest hrequest = (HttpServletRequest) request;
		HttpServletResponse hresponse = (HttpServletResponse) response;
		String cookie = CookieHelper.getCookieValue(hrequest,ENTITLEMENTS_COOKIENAME);
		String entitlements=null;
		if(cookie!=null){
			// The empty second argument matches the one createCookie passes to addCookie; a null
			// result means the cookie was rejected.
			entitlements=EntitlementCookieHelper.validateAndDecode(cookie,"");
		}
		// Reached for a missing cookie and for one that failed validation; in both cases a new
		// default cookie is written to the response.
		if (entitlements == null) {
			entitlements = createCookie(hresponse);
		}
		// Set before chain.doFilter so code later on this thread can read it through
		// getEntitlements; this filter never clears it afterwards.
		EntitlementHelper.setEntitlements(entitlements);
		
		chain.doFilter(request, response);
	}

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	/**
	 * Writes "allcomponents" as the entitlements cookie and returns it, so the current request
	 * uses the same value the browser will send back.
	 */
	private String createCookie(HttpServletResponse hresponse) {
		
		String entitlements = "allcomponents";
		EntitlementCookieHelper.addCookie(hresponse, ENTITLEMENTS_COOKIENAME,
				entitlements,"");
		return entitlements;
	}

}
