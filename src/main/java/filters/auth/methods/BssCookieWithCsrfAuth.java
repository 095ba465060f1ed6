/*
 * Wraps the shared BssCookieAuth instance in UserWithCsrfAuth. getInstance creates a new wrapper
 * on every call, and verify passes straight through to the inherited check.
 */
package filters.auth.methods;

import filters.auth.AuthenticationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BssCookieWithCsrfAuth extends UserWithCsrfAuth {

    public static UserWithCsrfAuth getInstance() {
        return new BssCookieWithCsrfAuth();
    }

    private BssCookieWithCsrfAuth() {
        super(BssCookieAuth.getInstance());
    }

    @Override
    public String verify(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        return super.verify(request, response);
    }
}
