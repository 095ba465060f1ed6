/*
 * Wraps the inherited server-to-server check with a guard. A request that isS2S reports as
 * server-to-server and that also carries an iv-user header is rejected with an exception before
 * the parent verify runs. Otherwise the parent's result is returned unchanged.
 */
package filters.auth.methods;

import filters.auth.AuthenticationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSEALTokenS2S extends InternalS2S{

	/**
	 * Private, so the only instance comes from getInstance.
	 */
	private WebSEALTokenS2S() {
		super();
	}
	
	private static WebSEALTokenS2S instance = null;
    public static WebSEALTokenS2S getInstance() throws AuthenticationException {
        if (instance == null) {
            instance = new WebSEALTokenS2S();
        }
        return instance;
    }
    
	@Override
	public String verify(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
		if(isS2S(request) && request.getHeader("iv-user")!=null) {
			//there is security issue, s2s and WebSEAL mixed
			throw new AuthenticationException("Security alert. Incomming s2s call contains WebSEAL header.");
		}
		return super.verify(request, response);
	}

	private static Logger LOG = LoggerFactory.getLogger(WebSEALTokenS2S.class);
	private boolean debug = LOG.isDebugEnabled();
}
