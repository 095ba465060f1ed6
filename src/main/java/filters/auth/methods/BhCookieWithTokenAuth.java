/*
 * Wraps the shared BhCookieAuth instance in UserWithCsrfAuth, with a new wrapper for each
 * getInstance call.
 */
package filters.auth.methods;

public class BhCookieWithTokenAuth extends UserWithCsrfAuth {
	
	public static UserWithCsrfAuth getInstance() {
		return new BhCookieWithTokenAuth();	
	}
	
	private BhCookieWithTokenAuth() {
		super(BhCookieAuth.getInstance());	
	}
}
