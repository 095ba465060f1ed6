package filters.auth.methods;

import com.ibm.bss.json.JSONException;
import com.ibm.bss.json.JSONObject;

import filters.auth.AuthHelper;
import filters.auth.AuthenticationException;
import filters.auth.RoleHelper;
import filters.auth.methods.helpers.APILoggingConstants;
import filters.auth.methods.helpers.User;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic authentication which retrieves complete information about the user
 * from the shared authentication service.
 */
public class UserBasicAuth extends AbstractBasicAuth {
  private static Logger LOG = LoggerFactory.getLogger(UserBasicAuth.class);
  private final boolean debug = LOG.isDebugEnabled();

  /**
   * If you need instance to be created, use getInstance()
   * @throws AuthenticationException
   */
  protected UserBasicAuth() throws AuthenticationException {
    LOG.debug("UserBasicAuth initialized");
  }

  private static UserBasicAuth instance = null;

  public static UserBasicAuth getInstance() throws AuthenticationException {
    if (instance == null)
      instance = new UserBasicAuth();
    return instance;
  }

  @Override
  protected String authenticate(HttpServletRequest request, String username, String password,
          String onBehalfOf) throws IOException, JSONException {

    String path = sharedSettings.getSharedServiceURL("authentication") 
                            + "?" + "userid=" + URLEncoder.encode(username, "UTF-8") 
                                + "&" + "pwd=" + URLEncoder.encode(password, "UTF-8");

    if(debug)
      LOG.debug("entry: fetchJSON for using REST: " + path.replaceFirst("pwd=[^&]*", "pwd=***"));

    /**
     * Try to fetch json info about user
     */
    JSONObject json = fetchJSON(path);
    // check if authentication passed or failed
    String openid_auth = json.getString("openid_authorization");


    if(openid_auth.equals("failure"))
    {
    	return null;
    }
    else{
    	// get internal info structure
    	JSONObject info = json.getJSONObject("info");
    	// set values from json
    	String subscriberId = info.getString("id");
    	String email = info.getString("extid");
    	String fullName = info.getString("fullname");
    	String customerId = info.getString("org_id");
    	// those values may not exist
    	String orgName = info.has("org_name") ? info.getString("org_name") : null;
    	String orgId = info.has("bssorgid") ? info.getString("bssorgid") : customerId;
    	// construct the user
    	User user = new User(subscriberId, subscriberId, email, fullName, customerId, orgId, orgName);
    	if(info.has("roles")) {
    		String roleList = info.getString("roles");
    		if(roleList != null && roleList.length() > 0) {
    			// if there are roles separated with "|", then treat them as separate roles
    			String[] roleIds = roleList.split("\\|");
    			if(roleIds.length > 1 ) {
    				// several roles given, so no mapping is used
    				for(String roleId : roleIds)
    					user.addRole(roleId);
    			}
    			else { // get mapping 
    				Set<String> roles = RoleHelper.allRoles(roleIds[0]);
    				user.addRoles(roles);
    			}
    		}
    	}
    	AuthHelper.setCurrentUser(user);
    	if (LOG.isInfoEnabled()) {
    		StringBuffer logMsg = new StringBuffer(APILoggingConstants.API_LOG_STR)
    		.append(APILoggingConstants.API_LOG_FLD_SEP)
    		.append("API_Invoked").append(APILoggingConstants.API_LOG_KEY_VAL_SEP).append(request.getRequestURL())
    		.append(APILoggingConstants.API_LOG_FLD_SEP)
    		.append("RequestHeader").append(APILoggingConstants.API_LOG_KEY_VAL_SEP).append(request.getHeader("authorization") != null ? "***" : null)
    		.append(APILoggingConstants.API_LOG_FLD_SEP)
    		.append("onBehalfOf").append(APILoggingConstants.API_LOG_KEY_VAL_SEP).append(onBehalfOf)
    		.append(APILoggingConstants.API_LOG_FLD_SEP).append("ResponseUser")
    		.append(APILoggingConstants.API_LOG_FLD_SEP).append(user.toStringForLog());
    		
    		LOG.info(logMsg.toString());
    		
    	}
    	return user.getEmail();
    }
      
  }
}
