/*
 * Authenticates a request from the "bssauth" cookie, or from a name given by a subclass, and uses
 * BssCookieHelper instead of CookieHelper. CookieAuth.verify supplies the decoded cookie value to
 * crackCookie. crackCookie validates it, sets the current user, finds or creates the CSRF token
 * cookie and records the token, issues the ids cookie, and returns the user's email.
 */
package filters.auth.methods;

import filters.auth.AuthHelper;
import filters.auth.methods.helpers.BssCookieHelper;
import filters.auth.methods.helpers.CsrfAuth;
import filters.auth.methods.helpers.ExpiredCookie;
import filters.auth.methods.helpers.InvalidSignature;
import filters.auth.methods.helpers.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BssCookieAuth extends CookieAuth {

    public static final String DEFAULT_COOKIE_NAME = "bssauth";

    protected BssCookieAuth(String cookieName) {
        super(cookieName);
    }

    protected BssCookieAuth() {
        super(DEFAULT_COOKIE_NAME);
    }

    private static BssCookieAuth instance = null;

    /**
     * Creates one shared instance lazily on the first call and returns it afterwards.
     */
    public static BssCookieAuth getInstance() {
        if (instance == null)
            instance = new BssCookieAuth();
        return instance;
    }

    /**
     * Validates and decodes the cookie and sets the current user
     */
    @Override
    protected String crackCookie(HttpServletRequest request, HttpServletResponse response, String cookie) throws InvalidSignature, ExpiredCookie {
        // Validation throws InvalidSignature or ExpiredCookie before any state is set; the caller
        // maps both cases to a null result.
        User user = BssCookieHelper.validateAndDecode(cookie);
        AuthHelper.setCurrentUser(user);
        String token = BssCookieHelper.getCookieValue(request, CsrfAuth.COOKIE_NAME);
        // If the request has no CSRF cookie, a random one is added to the response, so the first
        // authenticated request also gets a token.
        if (token == null)
            token = BssCookieHelper.addRandomCookie(response, CsrfAuth.COOKIE_NAME);
        AuthHelper.setCSRFToken(token);
        BssCookieHelper.issueIdsCookie(request, response);
        return user.getEmail();
    }
}
