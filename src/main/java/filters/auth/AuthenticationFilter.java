/*
 * Servlet filter that hands every request to AuthenticationService and passes it down the chain
 * only when check returns a request, possibly a wrapper that exposes the authenticated user. init
 * collects the filter's init parameters, resolves the pool and mapping file paths against the web
 * application, and passes them to the service. The thread-local user and CSRF token are cleared
 * after each request, whether the chain ran, was skipped or threw.
 */
package filters.auth;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationFilter implements Filter {
    private static Logger LOG = LoggerFactory.getLogger(AuthenticationFilter.class);
    /**
     * Read once at construction, so a later change to the log level does not switch this check.
     */
    private boolean debug = LOG.isDebugEnabled();

    /**
     * <p>
     * Class which contains the real validation logic
     * </p>
     */
    protected AuthenticationService logic;


    public AuthenticationFilter() throws AuthenticationException {
        logic = new AuthenticationService();
        LOG.debug("creating authentication filter");
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        if (debug) {
            LOG.debug("-------------------- filter called --------------------");
        }
        HttpServletRequest hrequest = (HttpServletRequest) request;
        HttpServletResponse hresponse = (HttpServletResponse) response;
        try {
            hrequest = logic.check(hrequest, hresponse);
            // Null means check has already sent the response, such as a forbidden reply or the
            // pool's final action, so the chain is skipped.
            if (hrequest != null) {
                chain.doFilter(hrequest, hresponse);
            }
        } finally {
            // Runs on normal return and on exceptions, so a reused container thread never carries
            // this request's user into the next one.
            AuthHelper.setCurrentUser(null);
            AuthHelper.setCSRFToken(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void init(FilterConfig config) throws ServletException {
        Enumeration keys = config.getInitParameterNames();
        Map<String, String> conf = new HashMap<String, String>();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            conf.put(key, config.getInitParameter(key));
        }

        ServletContext context = config.getServletContext();

        String poolPath = config.getInitParameter(AuthenticationService.CONFIG_PARAM_POOL_FILE);
        // An unset pool path stays null, and the service then builds the path from shared
        // settings.
        if (poolPath != null && context != null) {
            poolPath = context.getRealPath(poolPath);
        }

        String mappingsPath = config.getInitParameter(AuthenticationService.CONFIG_PARAM_MAPPING_FILE);
        // Unlike the pool file, the mapping file falls back to a default name when no parameter is
        // given.
        if (mappingsPath == null) {
            mappingsPath = AuthenticationService.DEFAULT_MAPPING_FILE;
        }

        if (context != null) {
            mappingsPath = context.getRealPath(mappingsPath);
        }

        // These calls overwrite the raw init values copied above with the resolved paths.
        conf.put(AuthenticationService.CONFIG_PARAM_POOL_FILE, poolPath);
        conf.put(AuthenticationService.CONFIG_PARAM_MAPPING_FILE, mappingsPath);

        logic.init(conf);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
    }
}
