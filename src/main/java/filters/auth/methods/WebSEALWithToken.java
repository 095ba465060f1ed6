/*
 * Pairs the WebSEAL method with UserWithCsrfAuth by handing WebSEAL's shared instance to the
 * parent constructor; verify only delegates. Each getInstance call returns a new object.
 */
package filters.auth.methods;

import filters.auth.AuthenticationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebSEALWithToken extends UserWithCsrfAuth {
	
    public static UserWithCsrfAuth getInstance() throws AuthenticationException {
    	return new WebSEALWithToken();
    }

    private WebSEALWithToken() throws AuthenticationException {
		super(WebSEAL.getInstance());
	}
	
	@Override
	public String verify(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
		return super.verify(request, response);
	}
}
