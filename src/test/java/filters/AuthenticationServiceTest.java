/*
 * Drives AuthenticationFilter and AuthenticationService directly, with Mockito mocks for the
 * request, response, filter chain and filter config, against the mappings file under
 * src/main/webapp or against pool and mapping files written to a temporary directory. The request
 * helper stubs only the paths and the URL, the service helper runs init before returning, and the
 * filter helper answers init parameters from a map and resolves real paths under src/main/webapp.
 * Each test then checks what reached the response and the chain, and what AuthHelper holds for the
 * current user.
 */
package filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import filters.auth.AuthHelper;
import filters.auth.AuthenticationFilter;
import filters.auth.AuthenticationMethod;
import filters.auth.AuthenticationService;
import filters.auth.RoleHelper;
import filters.auth.methods.AbsentAuth;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AuthenticationFilter and AuthenticationService with mock servlet objects, the shipped pools and mappings.
 */
class AuthenticationServiceTest {
    /**
     * This is the file the filter helper reaches through getRealPath, so service tests and filter
     * tests read the same mappings.
     */
    private static final String MAPPINGS = "src/main/webapp/" + AuthenticationService.DEFAULT_MAPPING_FILE;

    /**
     * AuthHelper keeps the current user between calls, so each test clears it; otherwise a user
     * set by one test would show up in the next.
     */
    @AfterEach
    void noCurrentUser() {
        AuthHelper.setCurrentUser(null);
    }

    /**
     * Only these three getters are stubbed; any other getter, such as getCookies or getHeader,
     * returns null unless a test stubs it.
     */
    static HttpServletRequest request(String contextPath, String servletPath) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getContextPath()).thenReturn(contextPath);
        when(request.getServletPath()).thenReturn(servletPath);
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost" + contextPath + servletPath));
        return request;
    }

    static AuthenticationService service(Map<String, String> config) throws Exception {
        AuthenticationService service = new AuthenticationService();
        service.init(config);
        return service;
    }

    /** The filter as web.xml starts it, with the init parameters given. */
    static AuthenticationFilter filter(Map<String, String> parameters) throws Exception {
        FilterConfig config = mock(FilterConfig.class);
        ServletContext context = mock(ServletContext.class);
        when(config.getInitParameterNames()).thenReturn(Collections.enumeration(parameters.keySet()));
        when(config.getInitParameter(anyString())).thenAnswer(call -> parameters.get(call.getArgument(0)));
        when(config.getServletContext()).thenReturn(context);
        // Every path gets the web app directory in front, so a relative file named in an init
        // parameter, such as the default mapping file, is read from src/main/webapp.
        when(context.getRealPath(anyString())).thenAnswer(call -> "src/main/webapp/" + call.getArgument(0));
        AuthenticationFilter filter = new AuthenticationFilter();
        filter.init(config);
        return filter;
    }

    /**
     * With the context path added, "/ctx" plus "/public/x" is matched as "/ctx/public/x", which no
     * mapping covers, so the filter answers 403 and never calls the chain; "/public" plus "/x" is
     * matched as "/public/x" and goes on.
     */
    @Test
    void addContextPathMakesTheContextPathPartOfTheMatchedPath() throws Exception {
        AuthenticationFilter filter = filter(Map.of(AuthenticationService.CONFIG_PARAM_ADD_CONTEXT_PATH, "true"));

        FilterChain chain = mock(FilterChain.class);
        HttpServletResponse response = mock(HttpServletResponse.class);
        filter.doFilter(request("/ctx", "/public/x"), response, chain);
        verify(response).sendError(403);
        verify(chain, never()).doFilter(any(), any());
        // The response and chain mocks are reused, so the single chain call verified below can
        // only come from this second request.
        filter.doFilter(request("/public", "/x"), response, chain);
        verify(chain).doFilter(any(), any());
    }

    @Test
    void noUserOrTokenIsLeftOnTheThreadWhenTheWebAppFails() throws Exception {
        HttpServletRequest request = request("", "/app/x");
        // bhauth returns the header form "bhauth=<value>"; dropping its seven leading characters
        // leaves the URL-encoded value that a Cookie object carries.
        when(request.getCookies()).thenReturn(new Cookie[] { new Cookie("bhauth", WebAppTest.bhauth(new Date()).substring(7)) });
        FilterChain chain = mock(FilterChain.class);
        doThrow(new ServletException("failed")).when(chain).doFilter(any(), any());
        // The filter must let the chain's ServletException out and still clear both the user and
        // the CSRF token, as the two null checks below require.
        assertThrows(ServletException.class, () -> filter(Map.of()).doFilter(request, mock(HttpServletResponse.class), chain));
        verify(chain).doFilter(any(), any());
        assertNull(AuthHelper.getCurrentUser());
        assertNull(AuthHelper.getCSRFToken());
    }

    @Test
    void poolNamingAMissingMethodIsRefused(@TempDir Path dir) throws Exception {
        Path pools = Files.writeString(dir.resolve("pools.json"),
                "[{\"name\": \"p\", \"methods\": [\"BhCookieAuth\", \"NoSuchAuth\"], \"final\": \"PublicAccess\"}]");
        Path mappings = Files.writeString(dir.resolve("mappings.json"), "[[\"/p/.*\", \"p\"]]");
        // BhCookieAuth comes before NoSuchAuth whether the pool keeps the listed order or sorts
        // its methods by name through compareTo, so index 1 is the method for the unknown name.
        AuthenticationMethod absent = AuthenticationService.readPoolConfig(pools.toString()).get("p").getMethods()[1];
        assertTrue(absent instanceof AbsentAuth);
        assertNull(absent.verify(request("", "/p/x"), null));

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is swapped for an autoflushing buffer and restored in finally, so the
        // message logged during init can be read even if init throws.
        System.setErr(new PrintStream(log, true));
        try {
            service(Map.of(AuthenticationService.CONFIG_PARAM_POOL_FILE, pools.toString(),
                    AuthenticationService.CONFIG_PARAM_MAPPING_FILE, mappings.toString()));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Required auth method not found: NoSuchAuth"), log.toString());
    }

    @Test
    void testModeTakesTheUserOfTheUnitTestHeader() throws Exception {
        // The property is set only around init and cleared before check runs, so the test relies
        // on the service taking test mode at init.
        System.setProperty("shared.authentication.testmode", "true");
        AuthenticationService service;
        try {
            service = service(Map.of(AuthenticationService.CONFIG_PARAM_MAPPING_FILE, MAPPINGS));
        } finally {
            System.clearProperty("shared.authentication.testmode");
        }
        HttpServletRequest request = request("", "/unmapped");
        // The first argument comes back as the remote user and 1003 as the user id; with the admin
        // role and true, the user is an admin on a server-to-server call, even on a path that no
        // mapping covers.
        when(request.getHeader(AuthHelper.HEADER_UNIT_TEST_DATA)).thenReturn(AuthHelper.getUnitTestHeader(
                "carol@example.com", "1003", "Carol", "2001", "Example Org", RoleHelper.ROLEID_ADMIN, true));
        assertEquals("carol@example.com", service.check(request, mock(HttpServletResponse.class)).getRemoteUser());
        assertEquals("1003", AuthHelper.getUserID());
        assertTrue(AuthHelper.isInRole(RoleHelper.ROLEID_ADMIN));
        assertTrue(AuthHelper.isServerToServerCall());
    }

    @Test
    void serviceOnItsOwn() throws Exception {
        AuthenticationService service = service(Map.of(AuthenticationService.CONFIG_PARAM_MAPPING_FILE, MAPPINGS));
        assertEquals(MAPPINGS, service.getConfig().get(AuthenticationService.CONFIG_PARAM_MAPPING_FILE));
        HttpServletRequest request = request("", "/index.html");
        // A public path returns the very request passed in; a protected path without credentials
        // returns null after a redirect has been sent.
        assertSame(request, service.check(request, mock(HttpServletResponse.class)));
        HttpServletResponse response = mock(HttpServletResponse.class);
        assertNull(service.check(request("", "/app/x"), response));
        verify(response).sendRedirect(any());
    }
}
