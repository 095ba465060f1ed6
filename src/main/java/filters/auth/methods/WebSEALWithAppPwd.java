/*
 * Runs the WebSEAL check, and when it yields a user who signed in with an application password,
 * copies the bypass_ip_check request header onto that user as a flag.
 */
package filters.auth.methods;

import filters.auth.AuthHelper;
import filters.auth.AuthenticationException;
import filters.auth.methods.helpers.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Can be used to distinguish users who use application specific password 
 */
public class WebSEALWithAppPwd  extends WebSEAL {
	/**
	 * The logger is obtained under the WebSEALHeadersS2S class, so these messages appear under
	 * that logger's name.
	 */
	private static Logger LOG = LoggerFactory.getLogger(WebSEALHeadersS2S.class);
	private boolean debug = LOG.isDebugEnabled();
	
	private static WebSEALWithAppPwd instance = null;
    public static WebSEALWithAppPwd getInstance() throws AuthenticationException {
        if (instance == null) {
            instance = new WebSEALWithAppPwd();
        }
        return instance;
    }
    
	@Override
	public String verify(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
		String ivuser = super.verify(request, response);
		if(ivuser != null){
			User user = AuthHelper.getCurrentUser();
			if(user!=null && user.usedAppPassword()){
				// The header is URL-decoded before it is compared.
				String bypassIPCheck = urldecode( request.getHeader("bypass_ip_check"));
				if(bypassIPCheck == null){
					LOG.debug("bypass_ip_check not found");
				} else {
					// Any value other than "true", in any case, sets the flag false; when the
					// value is null the user's flag keeps its previous state.
					user.setBypassIPCheck(bypassIPCheck.equalsIgnoreCase("true"));
				}
				if (debug && user.bypassIPCheck()) LOG.debug("User allowed to bypass IP");
			}
		} else if(debug) LOG.debug("WebSEAL session not found.");
		return ivuser;
	}
}
