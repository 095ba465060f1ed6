package filters.auth.methods;

import com.ibm.bss.json.JSONException;
import com.ibm.bss.json.JSONObject;
import com.ibm.bss.json.factory.JSONFactory;
import com.ibm.config.shared.SharedSettings;
import com.ibm.utilities.httpclient.NoAuthHttpExecutor;

import filters.auth.AbstractAuthenticationMethod;
import filters.auth.AuthenticationException;
import filters.auth.methods.helpers.APILoggingConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an authentication method for basic auth header
 * The BasicAuth header is the http basic auth, base64 encoded.
 * The onBehalfOf(=extid) is sent as header or as request parameter
 * onBehalfOf
 */
public abstract class AbstractBasicAuth extends AbstractAuthenticationMethod {
    private static Logger LOG = LoggerFactory.getLogger(AbstractBasicAuth.class);
    private final boolean debug = LOG.isDebugEnabled();
    protected final static SharedSettings sharedSettings = SharedSettings.getInstance();
    String opurl;

    protected AbstractBasicAuth() throws AuthenticationException {
        LOG.debug("BasicAuth initialized");
    }

    /**
     * Returns the extid=email address of the authenticated user,
     * or null if no basic auth header is present
     */
    @Override
    public String verify(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        try {

            String authorization = request.getHeader("authorization");
            if (authorization == null || !authorization.toUpperCase().startsWith("BASIC")) {
                return null;
            }

            LOG.debug("basic authentication credentials exists, do programatic login");
            // Authorization: Basic base64credentials
            String userpassEncoded = authorization.substring("BASIC".length() + 1);
            String userpassDecoded = new String(Base64.decodeBase64(userpassEncoded));

            // Split at the first ':' into username and password
            int index = userpassDecoded.indexOf(':');
            String username = userpassDecoded.substring(0, index);
            String password = userpassDecoded.substring(index + 1, userpassDecoded.length());


            // onBehalfOf is read from the header, falling back to the request parameter
            String onBehalfOf = request.getHeader(InternalS2S.REQ_PARAM_ONBEHALFOF);
            if (null == onBehalfOf) {
                onBehalfOf = request.getParameter(InternalS2S.REQ_PARAM_ONBEHALFOF);
            }

            if (LOG.isInfoEnabled()) {
                StringBuffer logMsg = new StringBuffer(APILoggingConstants.API_LOG_STR)
                        .append(APILoggingConstants.API_LOG_FLD_SEP).append("API_Invoked").append(APILoggingConstants.API_LOG_KEY_VAL_SEP).append(request.getRequestURL())
                        .append(APILoggingConstants.API_LOG_FLD_SEP).append("RequestHeader").append(APILoggingConstants.API_LOG_KEY_VAL_SEP).append("Basic ****")
                        .append(APILoggingConstants.API_LOG_FLD_SEP).append("onBehalfOf").append(APILoggingConstants.API_LOG_KEY_VAL_SEP).append(onBehalfOf).append(APILoggingConstants.API_LOG_FLD_SEP);
                LOG.info(logMsg.toString());
            }
            return authenticate(request, username, password, onBehalfOf);
        } catch (Exception ex) {
            LOG.error("failure in basicauth filter", ex);
            throw new AuthenticationException(ex.getMessage());
        }
    }


    /**
     * Returns the Data found at the specified URL
     *
     * <p>
     * If nothing is found, NULL will be returned.
     *
     * @param path the complete path to a resource (JSON)
     * @return JSONObject of the specified resource if anything is found, else
     * NULL
     * @throws IOException if the request does not return status 200
     * @throws JSONException if the response cannot be parsed
     */
    protected JSONObject fetchJSON(String path)
            throws IOException, JSONException {

        JSONObject json = null;

        if (debug) {
            LOG.debug("entry: fetchJSON for using REST: " + path);
        }
        HttpUriRequest method = new HttpGet(path);
        // Connections Internal S2S
        InternalS2S.addAuthHeaders(method);

        HttpResponse response = NoAuthHttpExecutor.getInstance().execute(method);

        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream instream = entity.getContent();
                BufferedReader br =
                        new BufferedReader(
                                new InputStreamReader(
                                        instream));

                String s = null;
                StringBuffer jsonContents = new StringBuffer();

                while ((s = br.readLine()) != null) {
                    jsonContents.append(s);
                    jsonContents.append('\n');
                }


                if (jsonContents != null && jsonContents.length() > 0
                        && jsonContents.indexOf("{") == 0) {
                    json = JSONFactory.createJSONObject().parse(jsonContents.toString());
                }
            }
            return json;
        }
        throw new IOException(response.getStatusLine().getReasonPhrase());
    }

    /**
     * The child class should lookup or generate a user based on the parameters
     * username, password and onBehalfOf
     * Then it should set the the current user via: AuthHelper.setCurrentUser(user);
     * And it should return the user.getEmail
     * or null if the user was not properly authenticated
     */
    protected abstract String authenticate(HttpServletRequest request, String username, String password, String onBehalfOf) throws IOException, JSONException;
}
