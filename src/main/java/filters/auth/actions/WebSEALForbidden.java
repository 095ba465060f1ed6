package filters.auth.actions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves situation where WebSEAL has protected a URL.
 * 
 * This action extends from Forbidden action but emits a verbose log message
 * to draw developer attention to the junction configuration problem.
 * 
 */
public class WebSEALForbidden extends Forbidden {
    /**
     * Its own logger, so the banner is logged under this class name.
     */
    private static Logger LOG = LoggerFactory.getLogger(WebSEALForbidden.class);

    /**
     * Separate from Forbidden's instance, so the two getInstance methods return different objects.
     */
    private static WebSEALForbidden instance = null;
	
	/**
	 * Constructor
	 */
	private WebSEALForbidden() { 
		LOG.debug("initializing WebSEALForbidden final action");
	}
	
	/**
	 * The way to get this Singleton is with the factory
	 */
	public static WebSEALForbidden getInstance() {
		if (instance == null) {
			instance = new WebSEALForbidden();
		}
		return instance;
	}
	
	@Override
	public HttpServletRequest process(HttpServletRequest request, HttpServletResponse response) {
		// Logged at warn on every call, with the request URL, before the 403 is sent.
		LOG.warn("*--------------------------------------------------------------*");
		LOG.warn("|                                                              |");
		LOG.warn("|               JUNCTION CONFIGURATION PROBLEM!                |");
		LOG.warn("|                                                              |");
		LOG.warn("| Unauthenticated request for WebSEAL protected of blocked URL |");
		LOG.warn("|                                                              |");
		LOG.warn("| " + request.getRequestURL());
		LOG.warn("|                                                              |");
		LOG.warn("|                    Please report to bluehouse security team. |");
		LOG.warn("*--------------------------------------------------------------*");
		// Forbidden sends the 403 and returns null.
		return super.process(request, response);
	}
}
