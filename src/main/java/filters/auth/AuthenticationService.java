package filters.auth;

import com.ibm.bss.json.JSONArray;
import com.ibm.bss.json.JSONObject;
import com.ibm.bss.json.factory.JSONFactory;
import com.ibm.config.shared.SharedSettings;

import filters.auth.actions.Forbidden;
import filters.auth.methods.AbsentAuth;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Authentication logic which restricts access to protected pages.
 * </p>
 *
 */
public class AuthenticationService {
    /**
     * The name of shared-settings parameter containing name of the configuration file where the authentication servlet filter
     * takes the configuration of "authentication pools".
     */
    public static final String SHARED_CONFIG_PARAM_POOL_FILE = "authentication_pools";
    /**
     * A relative part of the path to the authentication configuration file.
     */
    public static final String DIR_AUTHENTICATION = "authentication";
    /**
     * Default file with mapping of application paths to the authentication rules / methods.
     */
    public static final String DEFAULT_MAPPING_FILE = "authentication-mappings.json";

    protected Map<String, AuthenticationPool> pools = new HashMap<String, AuthenticationPool>();

    private Mapping[] poolMappings = new Mapping[0];

    /**
     * Contains values of configuration parameters from the init() method.
     */
    Map<String, String> config = new HashMap<String, String>();

    private static Logger LOG = LoggerFactory.getLogger(AuthenticationService.class);
    private boolean debug = LOG.isDebugEnabled();

    private boolean testmode = false;

    /**
     * Parameter of the filter: mapping file.
     */
    public static final String CONFIG_PARAM_MAPPING_FILE = "mappingFile";

    /**
     * Parameter of the filter: configuration of authentication pools - list of registered authentication methods and final
     * actions.
     */
    public static final String CONFIG_PARAM_POOL_FILE = "poolFile";

    /**
     * Optional configuration parameter containing either true or false. If true, the filter prefixes the servlet paths with
     * the context path before looking up the pool.
     */
    public static final String CONFIG_PARAM_ADD_CONTEXT_PATH = "addContextPath";

    /**
     * Returns a map used internally. To the map, key-value pairs from filter configuration are written (as configured in
     * web.xml file. For standalone instance, values such as pool file, mapping file should be written to the map using
     * {@link #CONFIG_PARAM_POOL_FILE} and {@link #CONFIG_PARAM_MAPPING_FILE} keys.
     *
     * @return see the method description.
     */
    public Map<String, String> getConfig() {
        return config;
    }

    public AuthenticationService() throws AuthenticationException {
        LOG.debug("creating authentication filter logic");
    }

    private String getClientsIPAddress(HttpServletRequest request) {
        String indexprop = SharedSettings.getInstance().getProperty("xff-index");
        int index = 0;
        String ip;

        if (indexprop == null) {
            // default to the client's own address
            LOG.error("xff-index property not set - assuming client's address. Please fix!");
            indexprop = "0";
        }

        try {
            index = Integer.valueOf(indexprop);
        } catch (NumberFormatException e) {
            LOG.error("xff-index property not numeric - assuming client's address. Please fix!");
            index = 0;
        }

        if (index == 0) {
            LOG.debug("Using clients IP address");
            ip = request.getRemoteAddr();
        } else {
            /*
             * Read header X-Forwarded-For and get proper ip out of it
             */
            String xff = request.getHeader("X-FORWARDED-FOR");

            if (xff == null) {
                LOG.debug("X-Forwarded-For requested but equals null. Not setting IP.");
                return null;
            }

            LOG.debug("X-Forwarded-For = " + xff);

            String[] ips = xff.split(",");

            if (ips.length < index) {
                LOG.debug("X-Forwarded-For [" + xff + "] does not contain enough elements!  Not setting IP.");
                return null;
            }
            ip = ips[ips.length - index].trim();
        }

        LOG.debug("returning IP address = " + ip);
        return ip;
    }

    public HttpServletRequest check(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (debug) {
            LOG.debug("-------------------- filter called --------------------");
        }
        AuthHelper.setCurrentUser(null);

        if (testmode) {
            LOG.warn("BYPASSING AUTHENTICATION");
            LOG.warn("This MUST NOT HAPPEN IN PRDUCTION environment");

            String header = request.getHeader(AuthHelper.HEADER_UNIT_TEST_DATA);
            LOG.debug("X-UnitTestData: " + header);

            try {
                if (header != null) {
                    request = AuthHelper.parseUnitTestHeader(header, request);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return request;
        }

        try {
            String rpath = request.getServletPath();
            if (request.getPathInfo() != null) {
                rpath += request.getPathInfo();
            }

            if (getConfig() != null && "true".equals(getConfig().get(CONFIG_PARAM_ADD_CONTEXT_PATH))
                    && request.getContextPath() != null) {
                rpath = request.getContextPath() + rpath;
            }

            // scan through pool-mappings (list for URL-pattern on the left, and pool name on the right, find pool based on both)
            AuthenticationPool pool = findPool(rpath);
            if (pool == null) {
                LOG.warn("no pool found for " + rpath);
                // forbid any request that is not mapped
                Forbidden.getInstance().process(request, response);
                return null;
            }
            String userid = pool.verify(request, response);
            if (userid != null) {
                // Store the client's IP address in the current user
                if (AuthHelper.getCurrentUser().getClientsIPAddress() == null) {
                    AuthHelper.getCurrentUser().setClientsIPAddress(getClientsIPAddress(request));
                } else {
                    AuthHelper.getCurrentUser().setClientsIPAddress(null);
                }

                return new AuthenticationRequestWrapper(request, userid);
            }
            if (debug) {
                LOG.debug("authentication unsuccessful");
            }
            return pool.finalAction(request, response);
        } catch (AuthenticationException e) {
            if (debug) {
                LOG.debug("rejecting request to " + request.getRequestURL() + " from " + request.getRemoteAddr(), e);
            }
            FinalAction overrideAction = e.getOverrideAction();
            if (overrideAction != null) {
                overrideAction.process(request, response);
                return null;
            }
            Forbidden.getInstance().process(request, response);
            return null;
        }
    }

    class Mapping {
        public Pattern pattern;
        public String name;

        Mapping(Pattern pattern, String name) {
            this.pattern = pattern;
            this.name = name;
        }
    }

    public void init(Map<String, String> config) {
        LOG.debug("initializing authentication filter logic");

        String testmode = System.getProperty("shared.authentication.testmode");
        if (testmode != null && testmode.equals("true")) {
            this.testmode = true;
            LOG.warn("Running authentication filter in UNIT TEST MODE");
            LOG.warn("AUTHENTICATION DISABLED");
            LOG.warn("This MUST NOT HAPPEN IN PRDUCTION environment");
        }

        // Set the custom configuration
        for (String key : config.keySet()) {
            getConfig().put(key, config.get(key));
        }

        try {
            // Attempt to get the poolFile from the custom config
            String poolPath = config.get(AuthenticationService.CONFIG_PARAM_POOL_FILE);

            // If null then attempt to read the poolFile from Shared Settings
            if (poolPath == null) {
                String poolFile = SharedSettings.getInstance().getProperty(AuthenticationService.SHARED_CONFIG_PARAM_POOL_FILE);

                poolPath = SharedSettings.getInstance().getConfigFS() + "/" + AuthenticationService.DIR_AUTHENTICATION
                        + "/pools-" + poolFile + ".json";
            }

            // Read the pool config we thought we found
            pools = readPoolConfig(poolPath);

            if (pools == null) {
                LOG.error("Could not read pools. System will fail.");
            }

            String mappingFilePath = config.get(AuthenticationService.CONFIG_PARAM_MAPPING_FILE);
            if (mappingFilePath == null) {
                LOG.error("mappingFile not set. System will fail.");
            }

            LOG.info("using mapping file " + mappingFilePath);

            String contents = AuthenticationService.readfile(mappingFilePath);

            JSONArray mappings = JSONFactory.createJSONArray().parse(contents);

            List<Mapping> poolMappingsList = new ArrayList<Mapping>();
            for (int i = 0; i < mappings.length(); ++i) {
                JSONArray mapping = mappings.getJSONArray(i);
                String poolName = mapping.getString(1);
                AuthenticationPool pool = pools.get(poolName);
                if (pool != null) {
                    // ensure that all auth methods defined in the pool were loaded
                    AuthenticationMethod[] methods = pool.getMethods();
                    for (int j = 0; j < methods.length; ++j) {
                        if (methods[j] instanceof AbsentAuth) {
                            throw new Exception("Required auth method not found: " + methods[j].getName());
                        }
                    }

                    poolMappingsList.add(new Mapping(Pattern.compile(mapping.getString(0)), poolName));
                    LOG.info("mapping " + mapping.getString(0) + " to " + poolName);
                } else {
                    LOG.warn("mapping for unknown pool " + poolName);
                }
            }
            poolMappings = poolMappingsList.toArray(new Mapping[0]);
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error("Cannot read mapping file: " + e.getMessage(), e);
        }
    }

    public void destroy() {
    }

    protected AuthenticationPool findPool(String path) {
        if (path == null) {
            return null;
        }
        for (Mapping mapping : poolMappings) {
            Matcher m = mapping.pattern.matcher(path);
            if (m.matches()) {
                if (!pools.containsKey(mapping.name)) {
                    LOG.warn(path + " is mapped to pool " + mapping.name + ", but such pool does not exist");
                } else if (debug) {
                    LOG.debug("pool " + mapping.name + " found for " + path + " with pattern " + mapping.pattern);
                }
                return pools.get(mapping.name);
            }
        }
        return null;
    }

    private static String readfile(String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            StringBuffer contents = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                contents.append(line);
                contents.append('\n');
            }
            return contents.toString();
        }
    }

    public static Map<String, AuthenticationPool> readPoolConfig(String path) {
        LOG.info("Using pool definition file " + path);
        try {
            Map<String, AuthenticationPool> pools = new HashMap<String, AuthenticationPool>();

            String file = readfile(path);

            JSONArray jsonpools = JSONFactory.createJSONArray().parse(file);

            for (int i = 0; i < jsonpools.length(); ++i) {
                JSONObject pool = jsonpools.getJSONObject(i);

                String name = pool.getString("name");
                JSONArray jsonmethods = pool.getJSONArray("methods");
                AuthenticationMethod[] methods = new AuthenticationMethod[jsonmethods.length()];
                for (int j = 0; j < jsonmethods.length(); ++j) {
                    String method = jsonmethods.getString(j);
                    try {
                        methods[j] = (AuthenticationMethod) (Class.forName("filters.auth.methods." + method)).getMethod(
                                "getInstance").invoke(null);
                    } catch (ClassNotFoundException e) {
                        LOG.warn("Could not load authentication method: " + method);
                        methods[j] = new AbsentAuth(method);
                    }
                }

                String jsonaction = pool.getString("final");
                FinalAction action = (FinalAction) (Class.forName("filters.auth.actions." + jsonaction)).getMethod("getInstance")
                        .invoke(null);

                pools.put(name, new AuthenticationPool(methods, action));
            }

            return pools;
        } catch (Exception e) {
            LOG.error("Could not parse pool definition file: " + path, e);
            return null;
        }
    }
}
