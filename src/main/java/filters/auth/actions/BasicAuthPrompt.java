/*
 * Ends a request with a 401 challenge. process adds a WWW-Authenticate header, sets the status and
 * returns null instead of a request. getInstance hands the same lazily built instance to every
 * caller.
 */
package filters.auth.actions;

import filters.auth.FinalAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicAuthPrompt implements FinalAction {
	
	private static Logger LOG = LoggerFactory.getLogger(BasicAuthPrompt.class);
	private boolean debug = LOG.isDebugEnabled();
	
	private static BasicAuthPrompt instance = null;
	
	/**
	 * Constructor
	 */
	private BasicAuthPrompt() {
		LOG.debug("BasicAuthPrompt initialized");
	}
	
	/**
	 * Singleton
	 */
	public static BasicAuthPrompt getInstance() {
		if (instance == null) {
			instance = new BasicAuthPrompt();
		}
		return instance;
	}
	
	@Override
	public HttpServletRequest process(HttpServletRequest request, HttpServletResponse response) {
		
		LOG.debug("BasicAuthPrompt called");
		
		// The servlet path becomes the realm, so a request under /admin yields BASIC
		// realm="/admin".
		String realmName = request.getServletPath();
		
		if ( "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With")) ) {
			// no realm name is sent for Ajax requests
			response.addHeader("WWW-Authenticate","XHR");
		} else {
			response.addHeader("WWW-Authenticate","BASIC realm=\"" + realmName + "\"");
		}
		
		//TODO: Add Access-Control-Allow-Origin header
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		// Returns null rather than a request, because the response already carries the outcome.
		return null;
	}
}
