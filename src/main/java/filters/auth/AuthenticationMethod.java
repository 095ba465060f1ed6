package filters.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * An object representing one of the possibilities to get "behind the wall".
 * </p>
 *
 */
public interface AuthenticationMethod extends Comparable<AuthenticationMethod> {

    /**
     * If successful, returns user id. Otherwise, it returns null, so that authentication pool can try another method.
     *
     * @param request
     * @param response
     * @return authenticated user id or null if the request does not contain any credentials applicable by this authentication
     *         method
     * @throws AuthenticationException
     */
    String verify(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException;

    /**
     *
     * @return user-friendly name of the authentication method
     */
    String getName();
}
