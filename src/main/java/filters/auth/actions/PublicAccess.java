package filters.auth.actions;

import filters.auth.AuthHelper;
import filters.auth.FinalAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the access to a public resource
 */
public class PublicAccess implements FinalAction {

	private static Logger LOG = LoggerFactory.getLogger(PublicAccess.class);
	private boolean debug = LOG.isDebugEnabled();

	private static PublicAccess instance = null;
   
	/**
	 * Constructor
	 */
	private PublicAccess() {
		LOG.debug("initializing PublicAccess final action");
	}
	
	/**
	 * The way to get this Singleton is with the factory
	 * 
	 * @return the shared instance
	 */
	public static PublicAccess getInstance() {
		if(instance==null)
			instance = new PublicAccess();
		return instance;
	}

	@Override
	public HttpServletRequest process(HttpServletRequest request, HttpServletResponse response) {
		if (debug) {
			LOG.debug("accepting request to " + request.getRequestURL() + " from " + request.getRemoteAddr());
		}
		
		// Clears any current user, so the request goes on unauthenticated.
		AuthHelper.setCurrentUser(null);

		// Returns the same request, never null, unlike the rejecting actions.
		return request;
	}
	
}
