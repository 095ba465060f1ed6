/*
 * Wraps a request so that getRemoteUser returns a normalized user id given at construction; every
 * other call goes to the wrapped request.
 */
package filters.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class AuthenticationRequestWrapper extends HttpServletRequestWrapper {
    private String remoteUser;

    public AuthenticationRequestWrapper(HttpServletRequest req, String remoteUser) {
        super(req);

        this.remoteUser = remoteUser.trim().toLowerCase();
    }

    @Override
    public String getRemoteUser() {
            return remoteUser;
    }
}
