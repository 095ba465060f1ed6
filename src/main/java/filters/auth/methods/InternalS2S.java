/*
 * Decides whether a request is a server-to-server call by comparing an s2stoken header, or request
 * parameter, with the configured "s2stoken" setting. On a match it sets a current user built from
 * the request headers, with the onBehalfOf value as its email. In the other direction,
 * addAuthHeaders and getAuthHeaders turn the current user held by AuthHelper into outgoing headers
 * that carry the same token. realToken is static and shared by verify and both header builders; it
 * is read when the class loads and read again each time an instance is built.
 */
package filters.auth.methods;

import com.ibm.config.shared.SharedSettings;

import filters.auth.AbstractAuthenticationMethod;
import filters.auth.AuthHelper;
import filters.auth.AuthenticationException;
import filters.auth.methods.helpers.User;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.methods.HttpUriRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication method for Inter-service call
 */
public class InternalS2S extends AbstractAuthenticationMethod {

	/**
	 * One name serves both as header and as request parameter for the shared token.
	 */
	public static final String REQ_PARAM_S2STOKEN = "s2stoken";
	public static final String REQ_PARAM_ONBEHALFOF = "onBehalfOf";
	public static final String REQ_PARAM_X_FORWARDED_FOR = "x-forwarded-for";
	public static final String REQ_HEADER_SUBSCRIBERID = "ldap_subscriberid";
	protected final static SharedSettings sharedSettings = SharedSettings.getInstance();
	private static InternalS2S instance = null;
	private static Logger LOG = LoggerFactory.getLogger(InternalS2S.class);
	private boolean debug = LOG.isDebugEnabled();
	/**
	 * If the setting is absent, realToken is null, so every presented token fails the equals check
	 * in verify and raises AuthenticationException.
	 */
	static String realToken = null;

	static {
		realToken = sharedSettings.getProperty("s2stoken");
	}

	/**
	 * protected c'tor
	 */
	protected InternalS2S() {
		LOG.debug("initialized internals2s");
		realToken = sharedSettings.getProperty("s2stoken");
		LOG.debug("using token: " + (realToken != null ? "****" : null));

	}

	/**
	 * Creates one shared instance lazily on the first call.
	 */
	public static InternalS2S getInstance() throws AuthenticationException {

		if (instance == null) {
			instance = new InternalS2S();
		}
		return instance;
	}

	/**
	 * Makes sure this call comes from another service or not
	 * 
	 * @param request
	 *            the http servlet request
	 * @return true if this is a s2s call
	 */
	protected boolean isS2S(HttpServletRequest request) {
		// Checks the header first and then the parameter; only the presence of a token is tested
		// here, not whether it matches realToken.
		String s2sToken = request.getHeader(REQ_PARAM_S2STOKEN);
		if (s2sToken == null) {
			s2sToken = request.getParameter(REQ_PARAM_S2STOKEN);
		}

		return s2sToken != null;
	}

	@Override
	public String verify(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {

		LOG.debug("OnBehalfOf ==> |" + request.getHeader(REQ_PARAM_ONBEHALFOF) + "|");

		// Both header values pass through WebSEAL.urldecode, while the parameter fallback below
		// takes values as the request returns them.
		String s2sToken = WebSEAL.urldecode(request.getHeader(REQ_PARAM_S2STOKEN));
		String onBehalfOf = WebSEAL.urldecode(request.getHeader(REQ_PARAM_ONBEHALFOF));

		// S2S call using parameters - obsolete
		if (s2sToken == null) {
			LOG.debug("Obsolete parameter-based s2s call. Please use shared component.");
			// With no token header, onBehalfOf is also re-read from the parameters, so a header
			// onBehalfOf is replaced, even by null.
			onBehalfOf = request.getParameter(REQ_PARAM_ONBEHALFOF);
			s2sToken = request.getParameter(REQ_PARAM_S2STOKEN);
		}

		// Did someone do a S2S call?
		if (s2sToken != null) {
			LOG.debug("/**--- This is A S2S Call ---**/");

			// Example: the header s2stoken=abc with the setting abc builds the user; any other
			// value throws instead of returning null, unlike a request with no token.
			if (s2sToken.equals(realToken)) {
				// This Servlet needs to know it is a S2S call
				User user = WebSEAL.getUserFromHeaders(request);
				// The email comes from onBehalfOf and replaces whatever the header-built user
				// carried; it is null when no onBehalfOf was sent.
				user.setEmail(onBehalfOf);
				user.setS2S(true);
				LOG.debug("|**--------------CurrentUser-----------------");
				LOG.debug("|**-Email:"+onBehalfOf);
				LOG.debug("|**-s2stoken: TRUE");
				LOG.debug("|**------------------------------------------");

				AuthHelper.setCurrentUser(user);

				return onBehalfOf;
			} else {
				LOG.debug("token mismatch for s2s call");
				throw new AuthenticationException("Invalid Server to Server token on behalf of " + onBehalfOf + ". Probably a misconfigured external service.");
			}
		} else {
			// A call with no token is not an S2S authentication attempt
			return null;
		}
	}

	/**
	 * @deprecated Do not use for S2S calls.
	 */
	@Deprecated
	public static void addAuthHeaders(HttpUriRequest method) {
		// Without a subscriber id on the current user, nothing is added and the request goes out
		// with no S2S headers.
		if (AuthHelper.getSubscriberId() == null) {
			LOG.warn("getAuthHeaders called on behalf of not authenticated user");
			return;
		}

		// Every header is added without null checks, and "iv-user" and "ldap_extid" both carry the
		// current user's email.
		method.addHeader(InternalS2S.REQ_PARAM_S2STOKEN, realToken);
		method.addHeader("iv-user", AuthHelper.getCurrentUser().getEmail());
		method.addHeader("ldap_subscriberid", AuthHelper.getCurrentUser().getSubscriberId());
		method.addHeader("ldap_username", AuthHelper.getCurrentUser().getFullname());
		method.addHeader("ldap_extid", AuthHelper.getCurrentUser().getEmail());
		method.addHeader("ldap_customerid", AuthHelper.getCurrentUser().getCustomerId());
		method.addHeader("ldap_orgid", AuthHelper.getCurrentUser().getBssOrgId());
		method.addHeader("ldap_orgname", AuthHelper.getCurrentUser().getOrgName());
		method.addHeader("ldap_personid", AuthHelper.getCurrentUser().getPersonId());
		String rolesToTam = WebSEAL.rolesToTam(AuthHelper.getCurrentUser().getRoles());
		method.addHeader("iv-groups", rolesToTam);
		method.addHeader(InternalS2S.REQ_PARAM_ONBEHALFOF, AuthHelper.getExtId());
	}

	/**
	 * @return a HashMap<String,String> of the headers for S2S communication, or an empty HashMap if the user is not logged in
	 */

	public static Map<String, String> getAuthHeaders() {
		// Capacity 3 is only a sizing hint; the map grows as more headers are put.
		Map<String, String> headers = new HashMap<>(3);

		// The map stays empty only when both the subscriber id and the extid are missing; either
		// one alone is enough to fill it.
		if (AuthHelper.getSubscriberId() == null && AuthHelper.getExtId() == null) {
			LOG.warn("getAuthHeaders called on behalf of not authenticated user");
		} else {
			headers.put(InternalS2S.REQ_PARAM_S2STOKEN, realToken);
			headers.put(InternalS2S.REQ_PARAM_X_FORWARDED_FOR, "1");
			if (AuthHelper.getSubscriberId() != null) {
				headers.put(InternalS2S.REQ_HEADER_SUBSCRIBERID, AuthHelper.getSubscriberId());
			}
			if (AuthHelper.getExtId() != null) {
				headers.put(InternalS2S.REQ_PARAM_ONBEHALFOF, AuthHelper.getExtId());
			}
			// "ldap_subscriberid" is the same key as REQ_HEADER_SUBSCRIBERID, so when the current
			// user has a subscriber id, this entry overwrites the one put above.
			if (AuthHelper.getCurrentUser().getSubscriberId() != null) {
				headers.put("ldap_subscriberid", AuthHelper.getCurrentUser().getSubscriberId());
			}
			if (AuthHelper.getCurrentUser().getFullname() != null) {
				headers.put("ldap_username", AuthHelper.getCurrentUser().getFullname());
			}
			if (AuthHelper.getCurrentUser().getEmail() != null) {
				headers.put("ldap_extid", AuthHelper.getCurrentUser().getEmail());
			}
			if (AuthHelper.getCurrentUser().getCustomerId() != null) {
				headers.put("ldap_customerid", AuthHelper.getCurrentUser().getCustomerId());
			}
			if (AuthHelper.getCurrentUser().getBssOrgId() != null) {
				headers.put("ldap_orgid", AuthHelper.getCurrentUser().getBssOrgId());
			}
			if (AuthHelper.getCurrentUser().getOrgName() != null) {
				headers.put("ldap_orgname", AuthHelper.getCurrentUser().getOrgName());
			}
			if (AuthHelper.getCurrentUser().getPersonId() != null) {
				headers.put("ldap_personid", AuthHelper.getCurrentUser().getPersonId());
			}
			// Roles go in as "iv-groups" only when the conversion yields a non-null string, like
			// the user fields above.
			String rolesToTam = WebSEAL.rolesToTam(AuthHelper.getCurrentUser().getRoles());
			if (rolesToTam != null) {
				headers.put("iv-groups", rolesToTam);
			}
		}

		return headers;
	}
}
