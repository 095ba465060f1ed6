/*
 * Rejects a request with a 403 error. process logs the URL and client address if debug was
 * enabled, sends the error and returns null. The protected constructor lets subclasses reuse
 * process while getInstance shares one instance.
 */
package filters.auth.actions;

import filters.auth.FinalAction;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Forbidden implements FinalAction {
	
	private static Logger LOG = LoggerFactory.getLogger(Forbidden.class);
	/**
	 * This is captured once per instance, so later log-level changes do not affect whether the
	 * rejection line is built.
	 */
	private boolean debug = LOG.isDebugEnabled();
	
	private static Forbidden instance  = null;
	
	/**
	 * Constructor
	 */
	protected Forbidden() { 
		LOG.debug("initializing Forbidden final action");
	}
	
	/**
	 * The way to get this Singleton is with the factory
	 */
	public static Forbidden getInstance() {
		if (instance == null) {
			instance = new Forbidden();
		}
		return instance;
	}
	
	@Override
	public HttpServletRequest process(HttpServletRequest request, HttpServletResponse response) {
		
		try {
			if (debug) {
				LOG.debug("rejecting request to " + request.getRequestURL() + " from " + request.getRemoteAddr());
			}
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}catch (IOException e) {
			// A failed sendError is only logged, and null is still returned.
			LOG.error("cannot reject the request", e);
		}
		return null;
	}
}
