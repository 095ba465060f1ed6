/*
 * Wraps another authentication method and returns its user only when the CSRF check on the same
 * request also passes, otherwise null.
 */
package filters.auth.methods;

import filters.auth.AbstractAuthenticationMethod;
import filters.auth.AuthenticationException;
import filters.auth.AuthenticationMethod;
import filters.auth.methods.helpers.CsrfAuth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserWithCsrfAuth extends AbstractAuthenticationMethod {

  private CsrfAuth csrfAuth;
  private AuthenticationMethod userAuth;

  public static UserWithCsrfAuth getInstance(AuthenticationMethod userAuth) {
    // Each call builds a new wrapper rather than reusing one.
    return new UserWithCsrfAuth(userAuth);
  }

  protected UserWithCsrfAuth(AuthenticationMethod userAuth) {
    this.userAuth = userAuth;
    csrfAuth = CsrfAuth.getInstance();
  }

  @Override
  public String verify(HttpServletRequest request, HttpServletResponse response)
      throws AuthenticationException {
    // The wrapped method runs before the CSRF check, so it runs even when that check then fails.
    String user = userAuth.verify(request, response);
    if (csrfAuth.verify(request))
      return user;
    return null;
  }

}
