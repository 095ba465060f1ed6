package filters.auth.methods;

import filters.auth.AbstractAuthenticationMethod;
import filters.auth.AuthenticationException;
import filters.auth.methods.helpers.ExpiredCookie;
import filters.auth.methods.helpers.InvalidSignature;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cookie based Authentication Method
 * <p>
 * This class does not depend on a specific layout of the cookie, but it needs a _protected_ crackCookie method,
 * which decodes and validates the cookie information.
 * If successful this method should return the email of the authenticated user.
 * Else it should return null
 * Subclasses implement crackCookie for their specific cookie.
 * <p>
 * The cookie name is given as parameter in the constructor.
 */
public abstract class CookieAuth extends AbstractAuthenticationMethod {

    private String cookieName;

    protected CookieAuth(String defaultCookieName) {
        if (debug) {
            LOG.debug("initializing CookieAuth method");
        }
        this.cookieName = defaultCookieName;
    }

    /**
     * Method to crack the cookie and return the email of the current user
     * throw an InvalidSignature exception, if the message could not be verified
     *
     * @param request - the request, used e.g. to look up the CSRF cookie
     * @param response - the response, used to issue additional cookies
     * @param cookie  - The cookie as string
     * @return email of the current user
     * @throws InvalidSignature if the cookie could not be verified
     * @throws ExpiredCookie if the cookie has expired
     */
    protected abstract String crackCookie(HttpServletRequest request, HttpServletResponse response, String cookie) throws InvalidSignature, ExpiredCookie;

    private static Logger LOG = LoggerFactory.getLogger(CookieAuth.class);
    private boolean debug = LOG.isDebugEnabled();

    public String getCookieName() {
        return cookieName;
    }

    @Override
    public String verify(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {

        if (debug) {
            LOG.debug("called for url " + request.getRequestURL() + " from " + request.getRemoteAddr());
        }

        // cookie may be null
        String cookie = getLoginCookieOpIdValue(request);
        if (cookie == null || cookie.length() == 0) {
            if (debug) {
                LOG.debug("Did not find cookie with name " + cookieName);
            }
            return null;
        }

        try {
            if (debug) {
                LOG.debug("Got cookie " + cookieName);
            }
            return crackCookie(request, response, cookie);
        } catch (InvalidSignature e) {
            LOG.warn("Subscriber " + e.getUserid() + ", extid=" + e.getExtid() + " attempted to log in with an invalid cookie.  They either switched topologies or the cookie is being tampered with.");
            return null;
        } catch (ExpiredCookie e) {
            LOG.debug("---> user has passed an expired cookie");
            return null;
        }

    }

    private String getLoginCookieOpIdValue(HttpServletRequest hrequest) {
        Cookie loginCookie = null;
        String cookie = null;

        Cookie[] cookies = hrequest.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (debug) {
                    LOG.debug("     Looking at cookie " + cookies[i].getName());
                }
                if (cookies[i].getName().equals(cookieName)) {
                    loginCookie = cookies[i];
                }
            }
        }
        if (loginCookie != null) {
            cookie = loginCookie.getValue();
        }

        // URL-decode the cookie value once more before returning it to the caller.
        URLCodec ucod = new URLCodec();
        try {
            cookie = ucod.decode(cookie);
        } catch (DecoderException e) {
            // A cookie that does not decode counts as no cookie.
            return null;
        }
        return cookie;
    }


}
