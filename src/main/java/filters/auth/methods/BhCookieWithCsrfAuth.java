/*
 * Wraps the shared BhCookieAuth instance in UserWithCsrfAuth. getInstance builds a new wrapper on
 * each call, and verify only delegates to the inherited check.
 */
package filters.auth.methods;

import filters.auth.AuthenticationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BhCookieWithCsrfAuth extends UserWithCsrfAuth {
	
	public static UserWithCsrfAuth getInstance() {
		return new BhCookieWithCsrfAuth();	
	}
	
	private BhCookieWithCsrfAuth() {
		super(BhCookieAuth.getInstance());	
	}
	
	@Override
	public String verify(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
		return super.verify(request, response);
	}
}
