package filters.auth.methods;

import filters.auth.AbstractAuthenticationMethod;
import filters.auth.AuthHelper;
import filters.auth.AuthenticationException;
import filters.auth.methods.helpers.CookieHelper;
import filters.auth.methods.helpers.CsrfAuth;
import filters.auth.methods.helpers.User;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication by the headers that the WebSEAL reverse proxy puts on a request: <code>iv-user</code>,
 * <code>iv-groups</code> and the <code>ldap_*</code> headers, URL-encoded.
 */
public class WebSEAL extends AbstractAuthenticationMethod {
    private static Logger LOG = LoggerFactory.getLogger(WebSEAL.class);

    private static WebSEAL instance = null;

    protected WebSEAL() {
        LOG.debug("WebSEAL initialized");
    }

    public static WebSEAL getInstance() throws AuthenticationException {
        if (instance == null) {
            instance = new WebSEAL();
        }
        return instance;
    }

    /**
     * @return the UTF-8 URL-decoded value, null for null
     */
    public static String urldecode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 had better be supported...", e);
        }
    }

    /**
     * @return the user described by the <code>ldap_*</code> headers, with the roles of <code>iv-groups</code>
     */
    public static User getUserFromHeaders(HttpServletRequest request) {
        User user = new User(urldecode(request.getHeader("ldap_subscriberid")),
                urldecode(request.getHeader("ldap_personid")), urldecode(request.getHeader("ldap_extid")),
                urldecode(request.getHeader("ldap_username")), urldecode(request.getHeader("ldap_customerid")),
                urldecode(request.getHeader("ldap_orgid")), urldecode(request.getHeader("ldap_orgname")));
        String roles = urldecode(request.getHeader("iv-groups"));
        if (roles != null && roles.length() > 0) {
            // roles are comma separated, possibly quoted
            for (String roleId : roles.split(",")) {
                user.addRole(roleId.trim().replaceAll("\"", ""));
            }
        }
        return user;
    }

    /**
     * @return the roles as comma-separated quoted names, as <code>iv-groups</code> carries them, or null for no roles
     */
    public static String rolesToTam(Set<String> roles) {
        if (roles == null || roles.isEmpty()) {
            return null;
        }
        StringBuilder groups = new StringBuilder();
        for (String roleId : roles) {
            if (groups.length() > 0) {
                groups.append(',');
            }
            groups.append('"').append(roleId).append('"');
        }
        return groups.toString();
    }

    /**
     * Sets the user of the WebSEAL headers as the current user and returns <code>iv-user</code>, or null when the
     * request has no WebSEAL session.
     */
    @Override
    public String verify(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        String ivuser = urldecode(request.getHeader("iv-user"));
        if (ivuser == null || ivuser.equalsIgnoreCase("unauthenticated")) {
            LOG.debug("No authenticated iv-user header.");
            return null;
        }
        User user = getUserFromHeaders(request);
        user.setAppPassword("true".equalsIgnoreCase(request.getHeader("app_password")));
        AuthHelper.setCurrentUser(user);
        String token = CookieHelper.getCookieValue(request, CsrfAuth.COOKIE_NAME);
        if (token == null) {
            token = CookieHelper.addRandomCookie(response, CsrfAuth.COOKIE_NAME);
        }
        AuthHelper.setCSRFToken(token);
        return ivuser;
    }
}
