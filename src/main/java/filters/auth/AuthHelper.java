/*
 * Keeps the authenticated user and a CSRF token per thread, and exposes accessors that read fields
 * of that user, each returning null, false or an empty set when no user is set.
 * AuthenticationService.check resets the user at the start of a request, and AuthenticationFilter
 * clears both values in a finally block once the request is done. In test mode the user is built
 * from an X-UnitTestData header, which getUnitTestHeader produces and parseUnitTestHeader reads
 * back. forwardCredentials copies the current user into headers of an outbound Apache HttpClient
 * request.
 */
package filters.auth;

import filters.auth.methods.WebSEAL;
import filters.auth.methods.helpers.User;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpRequest;

public class AuthHelper {
    /**
     * Per-thread, so requests handled on different threads each see their own user; a value stays
     * on a pooled thread until cleared, which is why AuthenticationFilter resets it after every
     * request.
     */
    private static ThreadLocal<User> t_currentUser = new ThreadLocal<User>();
    private static ThreadLocal<String> t_currentCSRFToken = new ThreadLocal<String>();

    /**
     * Keys of the unit test header; parseUnitTestHeader matches them exactly, so renaming one
     * stops headers built with the old name from being read.
     */
    private static final String REQ_ATTR_ID          = "subscriber_id";
    private static final String REQ_ATTR_ROLE        = "user_role";
    private static final String REQ_ATTR_EMAIL       = "email";
    private static final String REQ_ATTR_DISPLAYNAME = "displayname";
    private static final String REQ_ATTR_ORG_ID      = "org_id";
    private static final String REQ_ATTR_ORG_NAME    = "org_name";

    /**
     * When parsing, only the presence of this key matters: any non-empty value sets the S2S flag.
     */
    private static final String REQ_ATTR_S2S         = "iss2s";

    public static final String HEADER_UNIT_TEST_DATA = "X-UnitTestData";

    public static User getCurrentUser() {
        return t_currentUser.get();
    }

    public static void setCurrentUser(User user) {
        t_currentUser.set(user);
    }

    public static String getCSRFToken(){
        return t_currentCSRFToken.get();

    }
    public static void setCSRFToken(String value){
        t_currentCSRFToken.set(value);
    }

    // produces the unit test header value from the supplied user attributes,
    // or null if none is given.

    public static String getUnitTestHeader(String extId, String userId, String displayname, String orgId, String orgName, String roleId, boolean iss2s) throws Exception {
        List<String> values = new ArrayList<String>();

        // Values are URL-encoded so an '&' or '=' inside them cannot split a pair, e.g. extId "a
        // b@x" becomes "email=a+b%40x"; pairs appear in the fixed order email, subscriber_id,
        // displayname, org_id, org_name, user_role, iss2s.
        if (extId != null)       { values.add(REQ_ATTR_EMAIL       + "=" + URLEncoder.encode(extId, "UTF-8")); }
        if (userId != null)      { values.add(REQ_ATTR_ID          + "=" + URLEncoder.encode(userId, "UTF-8")); }
        if (displayname != null) { values.add(REQ_ATTR_DISPLAYNAME + "=" + URLEncoder.encode(displayname, "UTF-8")); }
        if (orgId != null)       { values.add(REQ_ATTR_ORG_ID      + "=" + URLEncoder.encode(orgId, "UTF-8")); }
        if (orgName != null)     { values.add(REQ_ATTR_ORG_NAME    + "=" + URLEncoder.encode(orgName, "UTF-8")); }
        if (roleId  != null)     { values.add(REQ_ATTR_ROLE        + "=" + URLEncoder.encode(roleId, "UTF-8")); }
        if (iss2s)               { values.add(REQ_ATTR_S2S+"=true");}

        // With all arguments null and iss2s false no pair exists, so null is returned rather than
        // an empty string.
        if (values.isEmpty()) {
            return null;
        }

        return StringUtils.join(values.toArray(new String[0]), "&");
    }

    /**
     * Shorthand for a header with only the email and, when iss2s is true, the S2S flag, e.g.
     * "email=a%40x&iss2s=true".
     */
    public static String getUnitTestHeader(String extId, boolean iss2s) throws Exception {
        return getUnitTestHeader(extId, null, null, null, null, null, iss2s);
    }

    public static HttpServletRequest parseUnitTestHeader(String header, HttpServletRequest request) throws Exception {
        // Without a header the request is returned unwrapped and the current user is left
        // untouched.
        if (header == null || header.equals("")) {
            return request;
        }

        String email = null;
        String subscriberId = null;
        String displayName = null;
        String orgId = null;
        String orgName = null;
        String roleId = null;
        boolean isS2S = false;

        String[] pairs = header.split("&");
        for (String pair : pairs) {
            // A pair without '=' or with an empty value such as "email=" splits into one element
            // and is skipped; keys not listed below are ignored.
            String[] keyvalue = pair.split("=");
            if (keyvalue.length == 2) {

                if (keyvalue[0].equals(REQ_ATTR_S2S)) {
                    isS2S = true;
                } else {
                    String key = keyvalue[0];
                    // If a key repeats, its last value wins.
                    String value = URLDecoder.decode(keyvalue[1], "UTF-8");

                    if (key.equals(REQ_ATTR_EMAIL))       { email = value; }
                    else if (key.equals(REQ_ATTR_ID))     { subscriberId = value; }
                    else if (key.equals(REQ_ATTR_DISPLAYNAME)) { displayName = value; }
                    else if (key.equals(REQ_ATTR_ORG_ID)) { orgId = value; }
                    else if (key.equals(REQ_ATTR_ORG_NAME)) { orgName = value; }
                    else if (key.equals(REQ_ATTR_ROLE)) { roleId = value; }
                }
            }
        }

        // Fields missing from the header stay null in the new user.
        User user = new User(subscriberId,subscriberId,email, displayName, orgId,orgId,orgName);
        if (roleId != null) {
            // The single role id is expanded through RoleHelper.allRoles before being added.
            user.addRoles(RoleHelper.allRoles(roleId));
        }
        if (isS2S){
            user.setS2S(isS2S);
        }
        // Set before returning so that later AuthHelper getters on this thread see the test user.
        setCurrentUser(user);

        // The wrapped request's remote user becomes the user's email, trimmed and lower-cased by
        // the wrapper.
        return new AuthenticationRequestWrapper(request,user.getEmail());
    }

    /**
     * Ignores req and reads the thread's current user. The request-taking overloads of getExtId,
     * getDisplayName, getOrgId, getOrgName, isInRole and isServerToServerCall do the same.
     */
    public static String getSubscriberId(HttpServletRequest req) {
        return getSubscriberId();
    }

    public static String getSubscriberId() {
        User user = getCurrentUser();

        if (user != null) {
            return user.getSubscriberId();
        }

        return null;
    }

    public static String getExtId(HttpServletRequest req) {
        return getExtId();
    }

    public static String getExtId() {
        User user = getCurrentUser();

        if (user != null) {
            return user.getEmail();
        }

        return null;
    }

    public static String getDisplayName(HttpServletRequest req) {
        return getDisplayName();
    }

    public static String getDisplayName() {
        User user = getCurrentUser();

        if (user != null) {
            return user.getFullname();
        }

        return null;
    }

    public static String getOrgId(HttpServletRequest req) {
        return getOrgId();
    }

    public static String getOrgId() {
        User user = getCurrentUser();

        if (user != null) {
            return user.getOrgId();
        }

        return null;
    }

    /**
     *
     * @return the BSS customerid (departments are grouped by company in BSS)
     */
    public static String getCustomerId(){
        User user = getCurrentUser();

        if (user != null) {
            return user.getCustomerId();
        }

        return null;
    }

    /**
     *
     * @return BSSorg for users department
     */
    public static String getBssOrgId(){
        User user = getCurrentUser();

        if (user != null) {
            return user.getBssOrgId();
        }

        return null;
    }

    /**
     *
     * @return BSS personId for user
     */
    public static String getPersonId(){
        User user = getCurrentUser();

        if (user != null) {
            return user.getPersonId();
        }

        return null;
    }

    public static String getOrgName(HttpServletRequest req) {
        return getOrgName();
    }

    public static String getOrgName() {
        User user = getCurrentUser();

        if (user != null) {
            return user.getOrgName();
        }

        return null;
    }

    /**
     * Puts the current identity on an outgoing request so a downstream service sees the same user;
     * iv-user and ldap_extid both carry the email.
     */
    public static void forwardCredentials(HttpRequest request){
        User user = getCurrentUser();

        if (user != null) {
            // Each value goes through addHeader: it is URL-encoded, replaces any header of the
            // same name, and is skipped when null.
            addHeader(request, "iv-user",user.getEmail());
            addHeader(request, "ldap_subscriberid",user.getSubscriberId());
            addHeader(request, "ldap_username",user.getFullname());
            addHeader(request, "ldap_extid", user.getEmail());
            addHeader(request, "ldap_customerid", user.getCustomerId());
            addHeader(request, "ldap_orgid", user.getBssOrgId());
            addHeader(request, "ldap_orgname", user.getOrgName());
            addHeader(request, "ldap_personid", user.getPersonId());

            // iv-groups bypasses addHeader, so its value is not URL-encoded and is appended even
            // if the request already has such a header.
            String rolesToTam = WebSEAL.rolesToTam(user.getRoles());
            request.addHeader("iv-groups", rolesToTam);

        } else {
            // Without a current user, only iv-user is set, to the literal "unauthenticated".
            addHeader(request, "iv-user", "unauthenticated");
        }
    }

    private static void addHeader(HttpRequest request, String name, String value){
        if (value != null) {
            try {
                // URL-encoding keeps non-ASCII and special characters valid in a header value,
                // e.g. "Müller" becomes "M%C3%BCller".
                request.setHeader(name, URLEncoder.encode(value, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                throw new IllegalStateException("UTF-8 had better be supported...", e);
            }
        }

    }
    public static boolean isInRole(HttpServletRequest req, String roleId) throws Exception {
        return isInRole(roleId);
    }

    public static boolean isInRole(String roleId) {
        User user = getCurrentUser();

        if (user != null) {
            return user.isInRole(roleId);
        }

        return false;
    }

    public static Set<String> getRoles() {
        User user = getCurrentUser();

        if (user != null) {
            return user.getRoles();
        }

        // Without a user this is an immutable empty set: callers can iterate it without a null
        // check but cannot add to it.
        return Collections.emptySet();
    }

    public static String getUserID(HttpServletRequest req) {
        // For server-to-server calls the id comes from the request's remote user, which for a
        // wrapped request is the trimmed, lower-cased id. Otherwise it is the current user's
        // subscriber id.
        if (isServerToServerCall(req)) {
            return req.getRemoteUser();
        }

        return getUserID();
    }

    public static String getUserID() {
        User user = getCurrentUser();

        if (user != null) {
            return user.getSubscriberId();
        }

        return null;
    }

    public static boolean isServerToServerCall(HttpServletRequest req) {
        return isServerToServerCall();
    }

    public static boolean isServerToServerCall() {
        User user = getCurrentUser();

        if (user != null) {
            // The S2S flag is stored on the user; in test mode parseUnitTestHeader sets it from
            // the iss2s key.
            return user.isS2s();
        }

        return false;
    }
}
