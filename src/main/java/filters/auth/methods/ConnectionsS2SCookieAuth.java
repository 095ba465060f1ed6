/*
 * Authenticates from the "LLConnS2SToken" cookie. It reuses the cookie lookup in CookieAuth and
 * the validation in CookieHelper, but marks the decoded user as a server-to-server caller.
 */
package filters.auth.methods;

import filters.auth.AuthHelper;
import filters.auth.methods.helpers.CookieHelper;
import filters.auth.methods.helpers.ExpiredCookie;
import filters.auth.methods.helpers.InvalidSignature;
import filters.auth.methods.helpers.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConnectionsS2SCookieAuth extends BhCookieAuth {

	private static final String CONNECTIONS_S2S_COOKIE_NAME="LLConnS2SToken";
	private static ConnectionsS2SCookieAuth _instance = null;

	private ConnectionsS2SCookieAuth() {
		super(CONNECTIONS_S2S_COOKIE_NAME);
	}

	public static ConnectionsS2SCookieAuth getInstance()
	{
		if (_instance==null)
			_instance = new ConnectionsS2SCookieAuth();
		return _instance;
	}

	/**
	 * Unlike the inherited crackCookie, this sets no CSRF token and issues no ids cookie; it only
	 * validates the cookie, flags the user as S2S, sets the current user and returns the email.
	 */
	protected String crackCookie(HttpServletRequest request, HttpServletResponse response, String cookie) throws InvalidSignature, ExpiredCookie {
		User user = CookieHelper.validateAndDecode(cookie);
		user.setS2S(true);
		AuthHelper.setCurrentUser(user);
		return user.getEmail();
	}


}
