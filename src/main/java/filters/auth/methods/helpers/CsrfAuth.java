package filters.auth.methods.helpers;

import filters.auth.AuthHelper;
import filters.auth.AuthenticationException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cross Site Request Forgery Auth method
 * 
 * Must pass csrfToken in the request, either in the X-Csrf-Token header or
 * as the csrfToken parameter.
 * 
 */

public class CsrfAuth {

	private static String TOKEN_NAME = "csrfToken";

	public static String PARAM_TOKEN_NAME = "csrfToken";

	public static String COOKIE_NAME = "token";

	public final static String CSRF_HEADER_NAME = "X-Csrf-Token";

	private static CsrfAuth instance;

	public static CsrfAuth getInstance() {
		if (instance == null) {
			instance = new CsrfAuth();
		}
		return instance;
	}

	private CsrfAuth() {
	}

	private static Logger LOG = LoggerFactory.getLogger(CsrfAuth.class);

	private boolean debug = LOG.isDebugEnabled();

	/**
	 * Check that the the CSRF token in the inbound request passes the CSRF
	 * Token check.
	 * 
	 * @param request
	 *            Http servlet request
	 * @return true if the request token matches the expected token, false
	 *         otherwise
	 */
	public boolean verify(HttpServletRequest request)
			throws AuthenticationException {
		String expectedToken = getTokenValue(request);
		String requestToken = request.getHeader(CSRF_HEADER_NAME);

		if (requestToken == null || requestToken.trim().equals("")) {
			requestToken = request.getParameter(TOKEN_NAME);
		}
		if (requestToken == null || requestToken.trim().equals("")) {
			if (debug) {
				LOG.debug("request " + request.getRequestURI()
						+ " does not have the required csrf Token");
			}
			return false;
		}

		if (expectedToken == null) {
			if (debug) {
				String msg = "Request " + request.getRequestURI()
						+ " has an invalid csrf Token.";
				LOG.debug(msg);
				LOG.debug("Request does not contain required cookie");
			}
			return false;
		}

		try {
			expectedToken = URLDecoder.decode(expectedToken, "utf8");
			requestToken = URLDecoder.decode(requestToken, "utf8");
		} catch (UnsupportedEncodingException e) {
			LOG.error("Problem decoding token", e);
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (requestToken.equals(expectedToken)) {
			return true;
		} else {
			LOG.debug("Request token does not match cookie token");

			return false;
		}
	}

	public static String getTokenValue(HttpServletRequest request) {
		return AuthHelper.getCSRFToken();
	}

	public static CsrfFilterHtml getTokenJavaScript(HttpServletRequest request) {
		return new CsrfFilterHtml("<script type=\"text/javascript\">"
				+ "var csrfToken = '" + getTokenValue(request) + "';"
				+ "</script>");
	}

}
