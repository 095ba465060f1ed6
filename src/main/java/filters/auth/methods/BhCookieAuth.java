/*
 * Authenticates a request from the "bhauth" cookie, or from a name given by a subclass.
 * CookieAuth.verify finds and URL-decodes the cookie and then calls crackCookie. crackCookie
 * validates the cookie through CookieHelper, makes the decoded user the current user, makes sure a
 * CSRF token cookie exists and records its value, issues the ids cookie, and returns the user's
 * email.
 */
package filters.auth.methods;

import filters.auth.AuthHelper;
import filters.auth.methods.helpers.CookieHelper;
import filters.auth.methods.helpers.CsrfAuth;
import filters.auth.methods.helpers.ExpiredCookie;
import filters.auth.methods.helpers.InvalidSignature;
import filters.auth.methods.helpers.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BhCookieAuth extends CookieAuth {
	
	public static final String DEFAULT_COOKIE_NAME = "bhauth";
	
	protected BhCookieAuth(String cookieName) {
		super(cookieName);
	}
	
	protected BhCookieAuth() {
		super(DEFAULT_COOKIE_NAME);	
	}
	
	private static BhCookieAuth instance = null;

	/**
	 * Creates one shared instance lazily on the first call and returns it afterwards.
	 */
	public static BhCookieAuth getInstance() {
	 	if (instance == null)
	 	 	instance = new BhCookieAuth();
	 	return instance;
	}

	/**
	 * Validates and decodes the cookie and sets the current user
	 */
	@Override
	protected String crackCookie(HttpServletRequest request, HttpServletResponse response, String cookie) throws InvalidSignature, ExpiredCookie {
		// An invalid or expired cookie throws here, before any user or token is set;
		// CookieAuth.verify turns both cases into a null result.
		User user = CookieHelper.validateAndDecode(cookie);
		AuthHelper.setCurrentUser(user);
		String token = CookieHelper.getCookieValue(request, CsrfAuth.COOKIE_NAME);
		// A request without the CSRF cookie gets a new random one added to the response, so a
		// token is recorded even on the first request.
		if (token == null)
			token = CookieHelper.addRandomCookie(response, CsrfAuth.COOKIE_NAME);
		AuthHelper.setCSRFToken(token);	
		CookieHelper.issueIdsCookie(request, response);
		return user.getEmail();
	}
}
