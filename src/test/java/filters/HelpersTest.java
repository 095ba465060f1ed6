/*
 * Calls the helpers a web app uses on its own, with no server or filter in between. A user is set
 * as current through AuthHelper or built from a signed cookie, and the tests read back ids, roles,
 * forwarded headers, tokens and cookies. Tokens are made while a user is current and checked after
 * that user is cleared, so only the token itself can supply the user.
 */
package filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import filters.auth.AuthHelper;
import filters.auth.AuthenticationException;
import filters.auth.RoleHelper;
import filters.auth.methods.ParameterAuth;
import filters.auth.methods.WebSEAL;
import filters.auth.methods.WebSEALREST;
import filters.auth.methods.helpers.CookieHelper;
import filters.auth.methods.helpers.CsrfAuth;
import filters.auth.methods.helpers.TokenUtil;
import filters.auth.methods.helpers.User;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * The calls for a web app's code.
 */
class HelpersTest {

    @AfterEach
    void noCurrentUser() {
        // Each test sets a current user, so it is cleared here to keep the tests apart.
        AuthHelper.setCurrentUser(null);
    }

    @Test
    void authHelperOfTheCurrentUser() throws Exception {
        // Roles go in pipe-separated, "User|CSR", and the mixed-case ext id comes back lower-cased
        // from getExtId.
        User user = CookieHelper.validateAndDecode(CookieHelper.encode("1001", "Alice@Example.com", "Alice Able",
                "User|CSR", "2001", "Example Org", new Date()));
        AuthHelper.setCurrentUser(user);
        assertEquals("alice@example.com", AuthHelper.getExtId());
        assertEquals("2001", AuthHelper.getOrgId());
        assertTrue(AuthHelper.isInRole("CSR"));
        HttpGet request = new HttpGet("http://localhost/");
        // The user name is form-encoded, so its space becomes "+"; the roles arrive as a quoted
        // comma list and are compared as a set, so their order does not matter.
        AuthHelper.forwardCredentials(request);
        assertEquals("Alice+Able", request.getFirstHeader("ldap_username").getValue());
        assertEquals(Set.of("User", "CSR"), Set.of(request.getFirstHeader("iv-groups").getValue().replace("\"", "").split(",")));

        HttpServletRequest s2s = mock(HttpServletRequest.class);
        when(s2s.getRemoteUser()).thenReturn("service@example.com");
        // Until the user is marked server-to-server, getUserID gives the user's own id; after that
        // it gives the request's remote user.
        assertEquals("1001", AuthHelper.getUserID(s2s));
        user.setS2S(true);
        assertEquals("service@example.com", AuthHelper.getUserID(s2s));
    }

    @Test
    void tokensForLinksRestCallsAndPages() throws Exception {
        AuthHelper.setCurrentUser(WebAppTest.alice());
        String value = ParameterAuth.getParameterValue();
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameter(ParameterAuth.PARAMETER_NAME)).thenReturn(value);
        // The user is cleared before verify, so the name returned comes from the token alone.
        AuthHelper.setCurrentUser(null);
        assertEquals("alice@example.com", ParameterAuth.getInstance().verify(request, null));
        // The expected strings reuse value, so getQueryString must give the same token for the
        // user that verify made current; the argument false turns the leading "?" into "&".
        assertEquals("?token=" + URLEncoder.encode(value, "UTF-8"), ParameterAuth.getQueryString());
        assertEquals("&token=" + URLEncoder.encode(value, "UTF-8"), ParameterAuth.getQueryString(false));

        AuthHelper.setCurrentUser(null);
        // With no current user, WebSEALREST throws AuthenticationException while ParameterAuth
        // returns null.
        assertThrows(AuthenticationException.class, () -> WebSEALREST.getTokenValue());
        assertNull(ParameterAuth.getParameterValue());

        // WebSEAL issues the CSRF token of the page
        HttpServletRequest webseal = mock(HttpServletRequest.class);
        when(webseal.getHeader("iv-user")).thenReturn("alice@example.com");
        HttpServletResponse response = mock(HttpServletResponse.class);
        // Only iv-user is stubbed, so the ldap fields are null and getCookies returns null; verify
        // therefore adds a fresh CSRF cookie, and the script must carry that token even though the
        // request still has no cookie.
        WebSEAL.getInstance().verify(webseal, response);
        ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
        verify(response).addCookie(cookie.capture());
        assertEquals(CsrfAuth.COOKIE_NAME, cookie.getValue().getName());
        assertEquals("<script type=\"text/javascript\">var csrfToken = '" + cookie.getValue().getValue() + "';</script>",
                CsrfAuth.getTokenJavaScript(webseal).toString());
    }

    @Test
    void loginCookieHelpers() throws Exception {
        // without roles and org: the short form
        User user = CookieHelper.validateAndDecode(CookieHelper.encode("1001", "alice@example.com", "Alice Able", null,
                null, null, new Date()));
        assertEquals("1001", user.getSubscriberId());
        assertTrue(user.getRoles().isEmpty());

        AuthHelper.setCurrentUser(new User("1001", "alice@example.com", "Alice Able", "2001", "3001", "Example Org"));
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getCookies()).thenReturn(new Cookie[] { new Cookie("ids", "1001:2001") });
        HttpServletResponse response = mock(HttpServletResponse.class);
        // An ids cookie that already holds the same value leads to no Set-Cookie; one naming 1002
        // is replaced by 1001:2001 with path "/".
        CookieHelper.issueIdsCookie(request, response);
        verify(response, never()).addCookie(org.mockito.ArgumentMatchers.any());
        when(request.getCookies()).thenReturn(new Cookie[] { new Cookie("ids", "1002:2001") });
        CookieHelper.issueIdsCookie(request, response);
        ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
        verify(response).addCookie(cookie.capture());
        assertEquals("1001:2001", cookie.getValue().getValue());
        assertEquals("/", cookie.getValue().getPath());

        // the cookie time from several threads at once
        List<Future<Boolean>> runs = new ArrayList<Future<Boolean>>();
        ExecutorService threads = Executors.newFixedThreadPool(4);
        for (int t = 0; t < 4; t++) {
            long start = t * 40000000000L;
            runs.add(threads.submit(() -> {
                for (long time = start; time < start + 20000000000L; time += 1000000) {
                    // The comparison is in whole seconds, so milliseconds lost by the format do
                    // not count.
                    if (CookieHelper.parse(CookieHelper.format(new Date(time))).getTime() / 1000 != time / 1000) {
                        return false;
                    }
                }
                return true;
            }));
        }
        for (Future<Boolean> run : runs) {
            assertTrue(run.get());
        }
        threads.shutdown();
    }

    @Test
    void timeLimitedTokens() throws Exception {
        assertEquals("1001", TokenUtil.decode(TokenUtil.encode("1001")));
        String old = WebAppTest.setting("acme_shared_secret", "acme-secret");
        try {
            // ACME tokens need acme_shared_secret. Once the old value is restored, encode returns
            // null, which assumes the settings carry no such secret.
            assertEquals("1001", TokenUtil.decode(TokenUtil.encode("1001", "ACME")));
        } finally {
            WebAppTest.setting("acme_shared_secret", old);
        }
        assertNull(TokenUtil.encode("1001", "ACME"));

        // The decoded token reads signature, time and id joined by "-". Swapping "-1001" for
        // "-1002" keeps the old signature, so decode must refuse it.
        String tampered = TokenUtil.base64Encode(TokenUtil.base64Decode(TokenUtil.encode("1001")).replace("-1001", "-1002"));
        assertNull(TokenUtil.decode(tampered));
        // 301,000 ms is five minutes and one second ago; a token with a correct signature over
        // that time and id must still be refused.
        String then = String.valueOf(System.currentTimeMillis() - 301000);
        String secret = TokenUtil.getSharedSecret(null);
        assertNull(TokenUtil.decode(TokenUtil.base64Encode(TokenUtil.sign(then + "1001", secret) + "-" + then + "-1001")));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", TokenUtil.generateMD5Hex("abc"));
    }

    @Test
    void roleMappings() throws Exception {
        // allRoles of the admin role holds only that role, a role's name maps back to its id, and
        // asking whether admin is a user role throws IllegalStateException.
        assertEquals(Set.of(RoleHelper.ROLEID_ADMIN), RoleHelper.allRoles(RoleHelper.ROLEID_ADMIN));
        assertEquals(RoleHelper.ROLEID_USER, RoleHelper.mapNameToRoleId(RoleHelper.mapRoleIdToName(RoleHelper.ROLEID_USER)));
        assertThrows(IllegalStateException.class, () -> RoleHelper.isaRoleId(RoleHelper.ROLEID_ADMIN, RoleHelper.ROLEID_USER));
    }
}
