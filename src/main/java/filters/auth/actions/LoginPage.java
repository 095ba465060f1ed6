/*
 * Redirects requests to a login page whose URL is read once from shared settings under
 * login-page-bssui, with the original URL passed as return_url. getInstance builds the instance on
 * first use and throws AuthenticationException if no URL is configured. Because instance stays
 * null after that failure, later calls try again.
 */
package filters.auth.actions;

import com.ibm.config.shared.SharedSettings;

import filters.auth.AuthenticationException;
import filters.auth.FinalAction;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginPage implements FinalAction {
        private static Logger LOG = LoggerFactory.getLogger(LoginPage.class);

        protected static final SharedSettings sharedSettings = SharedSettings.getInstance();
	private static LoginPage instance = null;
	
	String loginUrl;
	
	/**
	 * Constructors 
	 * 
	 * @throws AuthenticationException
	 */
	private LoginPage() throws AuthenticationException {
	    String sharedServiceLoginPageId = "login-page-bssui";
	    loginUrl = sharedSettings.getSharedServiceURL(sharedServiceLoginPageId);
		if (loginUrl==null) {
			throw new AuthenticationException("Login page is not set.");
		}
	}
	
	/**
	 * Singleton
	 */
	public static LoginPage getInstance() throws AuthenticationException {
		if (instance == null) {
			instance = new LoginPage();
		}
		return instance;
	}
	
	@Override
	public HttpServletRequest process(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Re-attaches the query so the return URL is complete: /app/x with a=1 becomes
			// /app/x?a=1 before encoding.
			String queryString = request.getQueryString() != null ? "?" + request.getQueryString() : ""; 
			// The return URL is UTF-8 form-encoded so its ? and & become %3F and %26 and cannot
			// split the login URL's own query. encodeRedirectURL then runs on the combined URL.
			response.sendRedirect(response.
					encodeRedirectURL(loginUrl + "?return_url=" + 
							URLEncoder.encode(request.getRequestURL().toString() 
									+ queryString, "UTF-8")));
			LOG.debug("redirect completed.");
		} catch (IOException e) {
			// A failed redirect is only logged, and null is returned either way.
			LOG.error("Could not process request", e);
		}
		return null;
	}
}
