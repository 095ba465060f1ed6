package filters.auth;

import com.ibm.config.shared.SharedSettings;

import filters.auth.methods.ParameterAuth;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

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

/**
 * This filter redirects requests that do not target the configured download
 * domain to that domain, adding an authentication parameter when the user is
 * authenticated.
 */
public class DomainRedirectionFilter implements Filter {

	private static Logger LOG = LoggerFactory
			.getLogger(DomainRedirectionFilter.class);

	private static String HOST_HEADER = "host";
	/**
	 * Passed to ParameterAuth.getParameterValue for every redirect; nothing in this class changes
	 * it.
	 */
	private static int timeout = 60;
	/**
	 * Static and shared by every instance of the filter, and set only by init. Both stay null
	 * until init has run.
	 */
	private static String downloadDomain = null;
	private static String downloadDomainOnly = null;

	/*****************************************************
	 ***************** Private methods *******************
	 *****************************************************/

	/**
	 * Gets the domain the user is trying to access
	 * 
	 * @param request
	 * @return The target domain
	 */
	private String getDomain(ServletRequest request) {
		HttpServletRequest hrequest = (HttpServletRequest) request;
		// The Host header keeps any port, as in "dl.example.com:8443". downloadDomainOnly comes
		// from URL.getHost() and has no port, so the port is dropped before returning.
		String domain = hrequest.getHeader(HOST_HEADER);
		if (domain == null) {
			LOG.warn("Host header for " + hrequest.getRequestURI()
					+ " is null, using ServerName");
			domain = hrequest.getServerName();
		}
		LOG.debug("Domain in request: " + domain);
		// Lower-cased so the comparison ignores the case the client sent.
		return domain.replaceFirst(":\\d+$", "").toLowerCase();
	}

	/*****************************************************
	 ***************** Protected API *******************
	 *****************************************************/

	/**
	 * Getter method
	 * 
	 * @return the configured download domain URL
	 */
	protected String getDownloadDomain() {
		return downloadDomain;
	}

	/**
	 * Getter method
	 * 
	 * @return the host part of the download domain
	 */
	protected String getDownloadDomainHost() {
		return downloadDomainOnly;
	}

	/**
	 * Checks if the current request targets a domain other than the download
	 * domain.
	 * 
	 * @param request
	 *            The original request
	 * @return true if the request's domain differs from the download domain
	 */
	protected boolean needsRedirect(ServletRequest request) {
		// Same test as the third branch of doFilter.
		return !getDomain(request).equals(downloadDomainOnly);
	}

	/**
	 * Computes the query string adjustments
	 * 
	 * @param query
	 * @return The new query string
	 * @throws IOException
	 */
	protected String getAdjustedQueryParameters(String query) throws IOException {
		String newQuery = "";
		String prefix = "?";
		
		// Only an authenticated user (subscriber id set) gets the parameter. With query "a=1" the
		// result is "?a=1&name=value", with no query "?name=value". Unauthenticated with no query,
		// the result is "".
		if (AuthHelper.getSubscriberId() != null) {
			if (query != null) {
				prefix = "?" + query + "&";
			}
			// Name and value are URL-encoded as UTF-8. The original query is kept exactly as
			// received.
			newQuery = prefix
				+ URLEncoder.encode(ParameterAuth
				.getParameterName(), "utf8")
				+ "="
				+ URLEncoder.encode(ParameterAuth
				.getParameterValue(timeout), "utf8");
		} else {
			LOG.debug("User not authenticated, skipping parameter");
			newQuery = query != null ? "?" + query : "";
		}

		return newQuery;
	}

	/**
	 * Redirects the request to the download domain, passing the authentication
	 * parameter if the user is authenticated.
	 * 
	 * @param request
	 *            The original request.
	 * @param response
	 *            The response from an application servlet/controller.
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
        HttpServletRequest hrequest = (HttpServletRequest) request;
		// is the request an S2S call? skip redirection
		// is the Requests an xmlhttprequest call? skip redirection
		// this type of call must not be redirected
		// the domain of the target resource matches the download domain? skip
		// redirection
		if (AuthHelper.isServerToServerCall()) {
			LOG.debug("s2s call, skipping redirection");
			chain.doFilter(request, response);
		} else if ("XMLHttpRequest".equalsIgnoreCase(hrequest
				.getHeader("X-Requested-With"))) {
			// XHR is detected only by the X-Requested-With header, compared case-insensitively.
			LOG.debug("XHR Call, skipping redirection");
			chain.doFilter(request, response);
		} else if (getDomain(request).equals(downloadDomainOnly)) {
			LOG.debug("Call in download domain, skipping redirection");
			chain.doFilter(request, response);
		} else {
			String newQuery = getAdjustedQueryParameters(hrequest
					.getQueryString());
			String redirectUrl = downloadDomain + hrequest.getRequestURI()
					+ newQuery;
			LOG.debug("Redirecting to " + redirectUrl);
			((HttpServletResponse) response).sendRedirect(redirectUrl);
		}
	}

	/**
	 * Initiates privately managed variables.
	 * 
	 * @throws ServletException
	 */
	public void init(FilterConfig config) throws ServletException {
		downloadDomain = SharedSettings.getInstance().getServer("download_domain");
		try {
			if (downloadDomain == null) {
				LOG.error("${server.download_domain} is required but not set. Please fix");
				// This ServletException is not caught below and stops the filter from starting.
				throw new ServletException("${server.download_domain} not set");
			}
			downloadDomainOnly = new URL(downloadDomain).getHost();
			LOG.info("Starting with downloadDomain = "
					+ downloadDomain + ", downloadDomainOnly = "
					+ downloadDomainOnly);
		} catch (MalformedURLException e) {
			throw new ServletException(e);
		}
	}

	public void destroy() {
		// noop
	}
}
