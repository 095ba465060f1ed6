/*
 * Runs the web app of src/main/webapp in an embedded Jetty server on a free port, with the sign-in
 * service started in the same JVM, and sends real HTTP requests through Apache HttpClient. An Echo
 * servlet sits behind the web.xml filters under several path prefixes. It prints, one per line,
 * the remote user, user id, server-to-server flag, sorted roles, client address, IP-check bypass
 * and entitlements, and tests match substrings of that body. Helpers build signed login cookies,
 * WebSEAL headers, S2S headers and basic credentials. setting edits shared settings in place, and
 * each caller restores the old value in finally.
 */
package filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.config.shared.SharedSettings;

import filters.auth.AuthHelper;
import filters.auth.methods.InternalS2S;
import filters.auth.methods.ParameterAuth;
import filters.auth.methods.WebSEALREST;
import filters.auth.methods.helpers.BssCookieHelper;
import filters.auth.methods.helpers.CookieHelper;
import filters.auth.methods.helpers.User;
import filters.entitlements.EntitlementHelper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import signin.SignInService;

/**
 * The web app of src/main/webapp in Jetty, its filters joined by web.xml, with the sign-in service stand-in;
 * requests sent by Apache HttpClient.
 */
class WebAppTest {
    /**
     * Redirects and cookie storage are off, so each 302, Location and Set-Cookie is seen as sent,
     * and a request carries only the cookies a test puts in its Cookie header.
     */
    private static final CloseableHttpClient CLIENT = HttpClients.custom().disableRedirectHandling()
            .disableCookieManagement().build();
    private static Server server;
    private static String base;

    /** Shows, behind the filters, what they left for the web app. */
    public static class Echo extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Roles go through a TreeSet so they print sorted, as in [CustomerAdministrator,
            // User]; ip prints null when no user is current.
            User user = AuthHelper.getCurrentUser();
            resp.getWriter().print("user=" + req.getRemoteUser() + "\nid=" + AuthHelper.getUserID() + "\ns2s="
                    + AuthHelper.isServerToServerCall() + "\nroles=" + new TreeSet<String>(AuthHelper.getRoles())
                    + "\nip=" + (user == null ? null : user.getClientsIPAddress()) + "\nbypass="
                    + (user != null && user.bypassIPCheck()) + "\nentitlements=" + EntitlementHelper.getEntitlements()
                    + "\n");
        }
    }

    record Reply(int status, String body, Header[] setCookies, Header location, Header authenticate) {
        /**
         * Returns the value of the first Set-Cookie that begins with the name and "=", up to the
         * first ";": "token=abc; Path=/" gives abc. Returns null when no such cookie was set.
         */
        String cookie(String name) {
            for (Header header : setCookies) {
                if (header.getValue().startsWith(name + "=")) {
                    return header.getValue().substring(name.length() + 1).split(";")[0];
                }
            }
            return null;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The sign-in service starts first so that the basic-auth tests have it to call.
        SignInService.main(new String[0]);
        // Port 0 lets the system pick a free port, which is read back from the connector once the
        // server has started.
        server = new Server(0);
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // Parent loader priority makes the web app use the test's own classes, so the AuthHelper
        // and SharedSettings a test changes are the ones the filters read.
        context.setParentLoaderPriority(true);
        // Echo answers under each of these prefixes; other paths, such as "/" and "/download/",
        // reach whatever the web app serves itself.
        for (String path : new String[] { "/public/*", "/app/*", "/api/*", "/ext/*", "/ajax/*", "/form/*", "/s2s/*",
                "/webseal/*" }) {
            context.addServlet(Echo.class, path);
        }
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @AfterEach
    void noCurrentUser() {
        // Client helpers set a current user in this JVM to build headers and tokens, so it is
        // cleared after each test.
        AuthHelper.setCurrentUser(null);
    }

    /** Sets a shared setting in code, null removes it; returns the value it had. */
    static String setting(String name, String value) throws Exception {
        Field field = SharedSettings.class.getDeclaredField("properties");
        field.setAccessible(true);
        Properties properties = (Properties) field.get(SharedSettings.getInstance());
        String old = properties.getProperty(name);
        if (value == null) {
            properties.remove(name);
        } else {
            properties.setProperty(name, value);
        }
        return old;
    }

    static User alice() {
        // The arguments follow the order WebSEAL.getUserFromHeaders uses: subscriber id, person
        // id, ext id, user name, customer id, org id, org name.
        User user = new User("1001", "1001", "alice@example.com", "Alice Able", "2001", "3001", "Example Org");
        user.addRole("User");
        return user;
    }

    static Reply send(HttpGet request, String... headers) throws IOException {
        // Extra headers come as name and value pairs; an odd count runs past the end of the array.
        for (int i = 0; i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        // The body is read inside try-with-resources, so the response is closed before returning.
        try (CloseableHttpResponse response = CLIENT.execute(request)) {
            return new Reply(response.getStatusLine().getStatusCode(), EntityUtils.toString(response.getEntity()),
                    response.getHeaders("Set-Cookie"), response.getFirstHeader("Location"),
                    response.getFirstHeader("WWW-Authenticate"));
        }
    }

    static Reply get(String path, String... headers) throws IOException {
        return send(new HttpGet(base + path), headers);
    }

    /** A request with the WebSEAL headers of alice, as AuthHelper.forwardCredentials writes them. */
    static Reply webseal(String path, String... headers) throws IOException {
        HttpGet request = new HttpGet(base + path);
        // The user is current only while forwardCredentials writes iv-user, iv-groups and the ldap
        // headers, then cleared so that no user stays on the test thread.
        AuthHelper.setCurrentUser(alice());
        AuthHelper.forwardCredentials(request);
        AuthHelper.setCurrentUser(null);
        return send(request, headers);
    }

    static Reply s2s(String path, Map<String, String> headers, String... more) throws IOException {
        HttpGet request = new HttpGet(base + path);
        headers.forEach(request::addHeader);
        return send(request, more);
    }

    static String bhauth(Date time) throws IOException {
        // Returns the Cookie header form: "bhauth=" plus the URL-encoded cookie. time is the issue
        // time, which tests move back to make an expired cookie.
        return "bhauth=" + URLEncoder.encode(CookieHelper.encode("1001", "alice@example.com", "Alice Able", "User",
                "2001", "Example Org", time), "UTF-8");
    }

    static String bssauth(String email) throws IOException {
        // Roles are passed pipe-separated, as in the other login cookie.
        return "bssauth=" + URLEncoder.encode(BssCookieHelper.encode("1002", "5002", email, "Bob Baker",
                "CustomerAdministrator|User", "2001", "3001", "Example Org", new Date()), "UTF-8");
    }

    /** The cookie with one of its fields changed, its signature kept. */
    static String tampered(String cookie, String field, String changed) throws IOException {
        // Swaps the URL-encoded base64 of one field for that of another, so the payload changes
        // while the signature stays. This works only when the field's encoding appears unchanged
        // inside the cookie.
        return cookie.replace(URLEncoder.encode(CookieHelper.base64Encode(field), "UTF-8"),
                URLEncoder.encode(CookieHelper.base64Encode(changed), "UTF-8"));
    }

    static String basic(String userid, String password) {
        // The credentials are "Basic " followed by the base64 of the user id, ":" and the
        // password.
        return "Basic " + Base64.getEncoder().encodeToString((userid + ":" + password).getBytes());
    }

    @Test
    void unmappedPathIsForbidden() throws Exception {
        // A path that no mapping covers is refused outright, not redirected.
        assertEquals(403, get("/unmapped/x").status());
    }

    @Test
    void firstMethodOfThePoolThatKnowsTheUserLetsTheRequestOn() throws Exception {
        // public: BhCookieAuth, then BssCookieAuth
        Reply reply = get("/public/x", "Cookie", bssauth("bob@example.com"));
        assertTrue(reply.body().contains("user=bob@example.com\nid=1002\n"), reply.body());
    }

    @Test
    void clientAddressIsStoredOnTheUser() throws Exception {
        // Without settings, the address is the socket peer, 127.0.0.1. With xff-index 1, the
        // address is entry 1 of X-Forwarded-For, counting from 0, so the second of the two
        // addresses; with no such header it is null.
        assertTrue(get("/app/x", "Cookie", bhauth(new Date())).body().contains("ip=127.0.0.1\n"));
        String old = setting("xff-index", "1");
        try {
            assertTrue(get("/app/x", "Cookie", bhauth(new Date()), "X-Forwarded-For", "198.51.100.7, 203.0.113.9")
                    .body().contains("ip=203.0.113.9\n"));
            assertTrue(get("/app/x", "Cookie", bhauth(new Date())).body().contains("ip=null\n"));
        } finally {
            setting("xff-index", old);
        }
    }

    @Test
    void bhCookieAuth() throws Exception {
        Reply reply = get("/app/x", "Cookie", bhauth(new Date()));
        assertTrue(reply.body().contains("user=alice@example.com\nid=1001\ns2s=false\nroles=[User]"), reply.body());
        // The login also sets a token cookie of 32 characters and an ids cookie holding 1001:2001.
        assertEquals(32, reply.cookie("token").length());
        assertEquals("1001:2001", reply.cookie("ids"));

        String tampered = tampered(bhauth(new Date()), "1001", "1002");
        // A changed subscriber id breaks the signature, and the unverified cookie on /app gives a
        // 302.
        assertEquals(302, get("/app/x", "Cookie", tampered).status());
        long lifetime = Long.parseLong(SharedSettings.getInstance().getProperty("cookie_expired_after"));
        // cookie_expired_after is in seconds; a cookie issued one minute beyond that lifetime must
        // also give a 302.
        Date expired = new Date(System.currentTimeMillis() - (lifetime + 60) * 1000);
        assertEquals(302, get("/app/x", "Cookie", bhauth(expired)).status());
    }

    @Test
    void bssCookieAuth() throws Exception {
        Reply reply = get("/app/x", "Cookie", bssauth("bob@example.com"));
        assertTrue(reply.body().contains("user=bob@example.com\nid=1002\ns2s=false\nroles=[CustomerAdministrator, User]"));
        assertEquals("1002:2001", reply.cookie("ids"));
        String tampered = tampered(bssauth("bob@example.com"), "5002", "5003");
        // Changing 5002 to 5003 keeps the old signature, so the cookie is refused.
        assertEquals(302, get("/app/x", "Cookie", tampered).status());
        // an empty org name, the last field
        String noOrgName = "bssauth=" + URLEncoder.encode(BssCookieHelper.encode("1002", "5002", "bob@example.com",
                "Bob Baker", "User", "2001", "3001", "", new Date()), "UTF-8");
        // A cookie whose last field, the org name, is empty must still verify.
        assertTrue(get("/app/x", "Cookie", noOrgName).body().contains("user=bob@example.com\n"));
    }

    @Test
    void connectionsS2SCookieMakesAServerToServerUser() throws Exception {
        String cookie = URLEncoder.encode(CookieHelper.encode("1001", "alice@example.com", "Alice Able", null, null, null,
                new Date()), "UTF-8");
        // LLConnS2SToken carries a value encoded like bhauth; on /s2s it authenticates the same
        // user as a server-to-server call.
        Reply reply = get("/s2s/x", "Cookie", "LLConnS2SToken=" + cookie);
        assertTrue(reply.body().contains("user=alice@example.com\nid=1001\ns2s=true\n"), reply.body());
    }

    @Test
    void cookieWithCsrfTokenNeedsTheTokenOfTheTokenCookie() throws Exception {
        for (String cookie : new String[] { bhauth(new Date()), bssauth("bob@example.com") }) {
            // The token is taken from the Set-Cookie of a first request, then sent back both as
            // the token cookie and as the value to check.
            String token = get("/app/x", "Cookie", cookie).cookie("token");
            String cookies = cookie + "; token=" + token;
            for (String path : new String[] { "/ajax/x", "/form/x" }) {
                // On /ajax and /form the token must arrive in the X-Csrf-Token header or the
                // csrfToken parameter and equal the token cookie. If it is missing, or changed by
                // one extra character, the request gets 403.
                assertEquals(200, get(path, "Cookie", cookies, "X-Csrf-Token", token).status(), path);
                assertEquals(200, get(path + "?csrfToken=" + token, "Cookie", cookies).status(), path);
                assertEquals(403, get(path, "Cookie", cookies).status(), path);
                assertEquals(403, get(path, "Cookie", cookies, "X-Csrf-Token", token + "0").status(), path);
            }
        }
    }

    @Test
    void webSEALHeaders() throws Exception {
        // The headers written by forwardCredentials are read back into the same id and roles.
        Reply reply = webseal("/webseal/x");
        assertTrue(reply.body().contains("user=alice@example.com\nid=1001\ns2s=false\nroles=[User]"), reply.body());
        // no current user: iv-user unauthenticated
        assertEquals(403, send(withCredentialsOfNobody("/webseal/x")).status());
    }

    private static HttpGet withCredentialsOfNobody(String path) {
        // Called while no user is current, so forwardCredentials writes headers for nobody.
        HttpGet request = new HttpGet(base + path);
        AuthHelper.forwardCredentials(request);
        return request;
    }

    @Test
    void webSEALWithCsrfToken() throws Exception {
        for (String path : new String[] { "/webseal/ajax/x", "/webseal/form/x" }) {
            // The token comes from the Set-Cookie that WebSEAL.verify adds when a request has no
            // token cookie.
            String token = webseal("/webseal/x").cookie("token");
            assertEquals(200, webseal(path, "Cookie", "token=" + token, "X-Csrf-Token", token).status(), path);
            assertEquals(403, webseal(path, "Cookie", "token=" + token).status(), path);
        }
    }

    @Test
    void webSEALHeadersS2SMakesAServerToServerUser() throws Exception {
        assertTrue(webseal("/webseal/s2s/x").body().contains("user=alice@example.com\nid=1001\ns2s=true\n"));
    }

    @Test
    void webSEALRESTNeedsATokenOfTheSameSubscriber() throws Exception {
        AuthHelper.setCurrentUser(alice());
        // Three tokens are made while each user is current: a fresh one for subscriber 1001, one
        // already expired through the -60 argument, and one for subscriber 1002.
        String token = WebSEALREST.getTokenValue();
        String expired = WebSEALREST.getTokenValue(-60);
        AuthHelper.setCurrentUser(new User("1002", "bob@example.com", "Bob Baker", "2001", "3001", "Example Org"));
        String other = WebSEALREST.getTokenValue();

        // Only a fresh token of the same subscriber as the WebSEAL headers passes. Another
        // subscriber's token, an expired token, a changed last character or no token each give
        // 403.
        assertTrue(webseal("/webseal/rest/x", "rest_csrf_token", token).body().contains("user=alice@example.com"));
        assertEquals(403, webseal("/webseal/rest/x", "rest_csrf_token", other).status());
        assertEquals(403, webseal("/webseal/rest/x", "rest_csrf_token", expired).status());
        assertEquals(403, webseal("/webseal/rest/x", "rest_csrf_token", token.substring(0, token.length() - 1) + "x").status());
        assertEquals(403, webseal("/webseal/rest/x").status());
    }

    @Test
    void webSEALWithAppPasswordTakesBypassIpCheck() throws Exception {
        // WebSEAL.verify marks an app password only when app_password is "true", ignoring case,
        // and the bypass header takes effect only for such a user.
        assertTrue(webseal("/webseal/mail/x", "app_password", "true", "bypass_ip_check", "true").body()
                .contains("bypass=true"));
        assertTrue(webseal("/webseal/mail/x", "bypass_ip_check", "true").body().contains("bypass=false"));
    }

    @Test
    void internalS2SToken() throws Exception {
        AuthHelper.setCurrentUser(alice());
        // The headers are made from the current user. The returned map accepts put, so the test
        // can replace the S2S token and expect 403.
        Map<String, String> headers = InternalS2S.getAuthHeaders();
        Reply reply = s2s("/s2s/x", headers);
        assertTrue(reply.body().contains("user=alice@example.com\nid=1001\ns2s=true\nroles=[User]"), reply.body());
        headers.put(InternalS2S.REQ_PARAM_S2STOKEN, "wrong");
        assertEquals(403, s2s("/s2s/x", headers).status());
    }

    @Test
    void webSEALTokenS2SRefusesAnS2SCallWithIvUser() throws Exception {
        AuthHelper.setCurrentUser(alice());
        Map<String, String> headers = InternalS2S.getAuthHeaders();
        assertTrue(s2s("/webseal/s2s/x", headers).body().contains("user=alice@example.com\nid=1001\ns2s=true\n"));
        // The same S2S headers pass on /webseal/s2s until an iv-user header is added, which that
        // path then refuses.
        assertEquals(403, s2s("/webseal/s2s/x", headers, "iv-user", "alice@example.com").status());
    }

    @Test
    void parameterAuth() throws Exception {
        AuthHelper.setCurrentUser(alice());
        String token = ParameterAuth.getParameterValue();
        // The -60 argument makes a token that is already expired.
        String expired = ParameterAuth.getParameterValue(-60);
        assertTrue(get("/app/x?token=" + URLEncoder.encode(token, "UTF-8")).body()
                .contains("user=alice@example.com\nid=1001\ns2s=false\nroles=[User]"));
        assertEquals(403, get("/app/x?token=" + URLEncoder.encode(expired, "UTF-8")).status());
        // The part before the first ":" is the base64 ext id. Replacing it with another user's id
        // leaves the rest unchanged, and the token is refused.
        String tampered = token.replaceFirst("^[^:]*", CookieHelper.base64Encode("bob@example.com"));
        assertEquals(403, get("/app/x?token=" + URLEncoder.encode(tampered, "UTF-8")).status());
    }

    @Test
    void userBasicAuthAgainstTheSignInService() throws Exception {
        // /api checks basic credentials against the sign-in service, which supplies the user's id
        // and roles; a wrong password gets 401 with a BASIC realm challenge.
        Reply reply = get("/api/x", "Authorization", basic("bob@example.com", "bob-secret"));
        assertTrue(reply.body().contains("user=bob@example.com\nid=1002\ns2s=false\nroles=[CustomerAdministrator, User]"),
                reply.body());
        assertTrue(get("/api/x", "Authorization", basic("alice@example.com", "alice-secret")).body().contains("roles=[User]"));
        reply = get("/api/x", "Authorization", basic("bob@example.com", "alice-secret"));
        assertEquals(401, reply.status());
        assertTrue(reply.authenticate().getValue().startsWith("BASIC realm="));
    }

    @Test
    void isvBasicAuthOnBehalfOfAUser() throws Exception {
        String partner = basic("partnerapp", "partner-secret");
        // A partner's basic credentials plus onBehalfOf give the named user as a server-to-server
        // call. A wrong partner password, a missing onBehalfOf, or enabled_externalapps set to
        // false each give 401.
        Reply reply = get("/ext/x", "Authorization", partner, "onBehalfOf", "bob@example.com");
        assertTrue(reply.body().contains("user=bob@example.com\nid=1002\ns2s=true\n"), reply.body());
        assertEquals(401, get("/ext/x", "Authorization", basic("partnerapp", "bob-secret"), "onBehalfOf", "bob@example.com").status());
        assertEquals(401, get("/ext/x", "Authorization", partner).status());
        String old = setting("enabled_externalapps", "false");
        try {
            assertEquals(401, get("/ext/x", "Authorization", partner, "onBehalfOf", "bob@example.com").status());
        } finally {
            setting("enabled_externalapps", old);
        }
    }

    @Test
    void basicAuthPrompt() throws Exception {
        Reply reply = get("/api/x");
        assertEquals(401, reply.status());
        // The realm is the path prefix "/api"; an XMLHttpRequest gets the challenge value XHR
        // instead.
        assertEquals("BASIC realm=\"/api\"", reply.authenticate().getValue());
        assertEquals("XHR", get("/api/x", "X-Requested-With", "XMLHttpRequest").authenticate().getValue());
    }

    @Test
    void loginPageRedirectsWithTheReturnUrl() throws Exception {
        Reply reply = get("/app/x?a=1&b=2");
        assertEquals(302, reply.status());
        // The return URL is the full request URL with its query, URL-encoded after "?return_url=".
        assertEquals(SharedSettings.getInstance().getSharedServiceURL("login-page-bssui") + "?return_url="
                + URLEncoder.encode(base + "/app/x?a=1&b=2", "UTF-8"), reply.location().getValue());
    }

    @Test
    void publicAccessGoesOnWithNoUser() throws Exception {
        Reply reply = get("/");
        assertEquals(200, reply.status());
        // "/" serves the web app's own public page, and /public lets a request through with no
        // user at all.
        assertTrue(reply.body().contains("A public page."));
        assertTrue(get("/public/x").body().contains("user=null\nid=null\n"));
    }

    @Test
    void forbiddenAndWebSEALForbidden() throws Exception {
        // Without credentials these paths answer 403 instead of redirecting.
        assertEquals(403, get("/ajax/x").status());
        assertEquals(403, get("/webseal/x").status());
    }

    @Test
    void downloadsAreRedirectedToTheDownloadDomain() throws Exception {
        String downloadDomain = SharedSettings.getInstance().getServer("download_domain");
        Reply reply = get("/download/file.txt?a=1", "Cookie", bhauth(new Date()));
        assertEquals(302, reply.status());
        String location = reply.location().getValue();
        // The redirect keeps the path and query and adds "&token=", since a query is already
        // present.
        assertTrue(location.startsWith(downloadDomain + "/download/file.txt?a=1&token="), location);

        // there, the token authenticates and the file is served
        Reply there = get(location.substring(downloadDomain.length()), "Host", downloadDomain.replace("http://", ""));
        assertEquals(200, there.status());
        assertTrue(there.body().startsWith("A file served"));

        // Without credentials the redirect carries neither the query nor a token.
        assertEquals(downloadDomain + "/download/file.txt", get("/download/file.txt").location().getValue());
        // An XMLHttpRequest or an S2S call gets the file served directly, with no redirect.
        assertEquals(200, get("/download/file.txt", "X-Requested-With", "XMLHttpRequest").status());
        AuthHelper.setCurrentUser(alice());
        Reply s2s = s2s("/download/file.txt", InternalS2S.getAuthHeaders());
        assertEquals(200, s2s.status());
        assertTrue(s2s.body().startsWith("A file served"));
    }

    @Test
    void entitlementsCookie() throws Exception {
        Reply reply = get("/public/x");
        // A request with no entitlements cookie gets one issued, and the entitlements read as
        // allcomponents.
        assertTrue(reply.body().contains("entitlements=allcomponents"));
        String cookie = reply.cookie("entitlements");
        // Sending a valid cookie back leads to no new cookie.
        assertNull(get("/public/x", "Cookie", "entitlements=" + cookie).cookie("entitlements"));
        // Keeps the original signature after "-" but puts another base64 payload in front.
        // EntitlementCookieHelper signs the decoded payload, so validation fails and the same
        // cookie as before is issued again.
        String forged = CookieHelper.base64Encode("everything") + cookie.substring(cookie.indexOf('-'));
        reply = get("/public/x", "Cookie", "entitlements=" + forged);
        assertEquals(cookie, reply.cookie("entitlements"));
        assertTrue(reply.body().contains("entitlements=allcomponents"));
    }

    @Test
    void addAuthHeadersAreReadBackByInternalS2SAndWebSEAL() throws Exception {
        AuthHelper.setCurrentUser(alice());
        HttpGet s2s = new HttpGet(base + "/s2s/x");
        // addAuthHeaders fills requests for two paths: /s2s reads them as a server-to-server call,
        // and /webseal reads them as user 1001 with s2s false.
        InternalS2S.addAuthHeaders(s2s);
        HttpGet webseal = new HttpGet(base + "/webseal/x");
        InternalS2S.addAuthHeaders(webseal);
        assertTrue(send(s2s).body().contains("user=alice@example.com\nid=1001\ns2s=true\nroles=[User]"));
        Reply reply = send(webseal);
        assertTrue(reply.body().contains("user=alice@example.com\nid=1001\ns2s=false\nroles=[User]"));
        // No app_password header is sent, so the user gets no IP-check bypass.
        assertFalse(reply.body().contains("bypass=true"));
    }
}
