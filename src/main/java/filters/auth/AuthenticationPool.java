package filters.auth;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticationPool {
    private AuthenticationMethod[] methods;
    private FinalAction action;

    public AuthenticationPool(AuthenticationMethod[] methods, FinalAction action) {
        this.methods = methods;
        this.action = action;
    }

    /**
     * Queries the authentication methods in this pool in order, until one of them returns the user id of an authenticated user.
     *
     * @param request
     * @param response
     * @return user id or null if authentication by this pool failed.
     * @throws IOException
     * @throws AuthenticationException
     */
    public String verify(HttpServletRequest request, HttpServletResponse response) throws IOException, AuthenticationException {
        String userid = null;

        for (int i = 0; i < methods.length; i++) {
            userid = methods[i].verify(request, response);
            if (userid != null) {
                break;
            }
        }

        return userid;
    }

    /**
     * Processes the final action of this pool, e.g. redirect to a login page for GUI clients or 401 unauthorized for REST
     * clients.
     *
     * @param request
     * @param response
     * @return request (to encapsulate e.g. redirected response). If it is null, the response is already sent and further
     *         processing should stop.
     * @throws IOException
     * @throws AuthenticationException
     */
    public HttpServletRequest finalAction(HttpServletRequest request, HttpServletResponse response) throws IOException,
            AuthenticationException {
        return action.process(request, response);
    }

    public AuthenticationMethod[] getMethods() {
        return methods;
    }
}
