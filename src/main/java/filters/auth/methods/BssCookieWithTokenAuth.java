/*
 * Wraps the shared BssCookieAuth instance in UserWithCsrfAuth, with a fresh wrapper for each
 * getInstance call.
 */
package filters.auth.methods;

public class BssCookieWithTokenAuth extends UserWithCsrfAuth {

    public static UserWithCsrfAuth getInstance() {
        return new BssCookieWithTokenAuth();
    }

    private BssCookieWithTokenAuth() {
        super(BssCookieAuth.getInstance());
    }
}
