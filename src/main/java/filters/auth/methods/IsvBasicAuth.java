package filters.auth.methods;

import com.ibm.bss.json.JSONException;
import com.ibm.bss.json.JSONObject;

import filters.auth.AuthHelper;
import filters.auth.AuthenticationException;
import filters.auth.methods.helpers.APILoggingConstants;
import filters.auth.methods.helpers.User;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an authentication method for basic auth header
 * The BasicAuth header is the http basic auth, base64 encoded.
 * The onBehalfOf(=extid) has to be provided as header or parameter
 * onBehalfOf
 * <p>
 * This authentication method is only possible if external apps are enabled
 */
public class IsvBasicAuth extends AbstractBasicAuth {

    private static Logger LOG = LoggerFactory.getLogger(IsvBasicAuth.class);
    private boolean debug = LOG.isDebugEnabled();

    protected IsvBasicAuth() throws AuthenticationException {
        LOG.debug("IsvBasicAuth initialized");
    }

    private static IsvBasicAuth instance = null;

    public static IsvBasicAuth getInstance() throws AuthenticationException {
        if (instance == null)
            instance = new IsvBasicAuth();
        return instance;
    }

    /**
     * Looks up the user at the server authentication service
     * Set the current user and return its email, or return null
     */
    @Override
    protected String authenticate(HttpServletRequest request, String username, String password, String onBehalfOf) throws IOException, JSONException {
        String enabledExternalApps = sharedSettings.getProperty("enabled_externalapps");
        boolean bEnabledExternalApps = "true".equals(enabledExternalApps);

        if (onBehalfOf != null) {
            if (bEnabledExternalApps) {
                String path = sharedSettings.getSharedServiceURL("server_authentication")
                        + "?" + "userid=" + URLEncoder.encode(username, "UTF-8")
                        + "&" + "pwd=" + URLEncoder.encode(password, "UTF-8")
                        + "&" + "onBehalfOf=" + URLEncoder.encode(onBehalfOf, "UTF-8");
                JSONObject json = fetchJSON(path);
                /**
                 * At this point, we're either authorized to access the service,
                 * or if we're not "json" will tell us we're not authorized.
                 */

                String openid_auth = json.getString("openid_authorization");
                if (openid_auth.equals("failure")) {
                    return null;
                }

                /**
                 * We get a little more info from the response by way of 'json'.
                 * This is info about the user, so we'll get the user info from it.
                 */
                JSONObject info = json.getJSONObject("info");
                String subscriberId = info.getString("id");
                String email = info.getString("extid");
                String fullName = info.getString("fullname");
                String customerId = info.getString("org_id");
                String orgName = info.getString("org_name");
                String orgId = (info.has("bssorgid")) ? info.getString("bssorgid") : customerId;
                /**
                 * Now, build the user from the resultset. Then set this new user as the "current user"
                 * based on information we just received.
                 */
                User user = new User(subscriberId, subscriberId, email, fullName, customerId, orgId, orgName);
                user.setS2S(true);

                AuthHelper.setCurrentUser(user);

                if (LOG.isInfoEnabled()) {
                    StringBuffer logMsg = new StringBuffer(APILoggingConstants.API_LOG_STR)
                            .append(APILoggingConstants.API_LOG_FLD_SEP).append("API_Invoked").append(APILoggingConstants.API_LOG_KEY_VAL_SEP).append(request.getRequestURL())
                            .append(APILoggingConstants.API_LOG_FLD_SEP).append("RequestHeader").append(APILoggingConstants.API_LOG_KEY_VAL_SEP).append("Basic ****")
                            .append(APILoggingConstants.API_LOG_FLD_SEP).append("onBehalfOf").append(APILoggingConstants.API_LOG_KEY_VAL_SEP).append(onBehalfOf)
                            .append(APILoggingConstants.API_LOG_FLD_SEP).append("ResponseUser")
                                .append(APILoggingConstants.API_LOG_FLD_SEP).append(user.toStringForLog());
                    LOG.info(logMsg.toString());

                }

                return user.getEmail();
            } else {
                LOG.warn("External apps disabled, ingorring ISV Basic Auth");
                return null;
            }
        } else {
            LOG.warn("onBehalfOf not set for ISV Basic Auth. Ingorring.");
            return null;
        }
    }


}
