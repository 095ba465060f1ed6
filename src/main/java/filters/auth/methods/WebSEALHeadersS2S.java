package filters.auth.methods;

import filters.auth.AuthHelper;
import filters.auth.AuthenticationException;
import filters.auth.methods.helpers.User;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contain implementation of the method of getting
 * user name from the HTTP header(s) set by the WebSEAL.
 * Headers are put in HTTP request by WebSEAL proxy server,
 * standard Java places those headers under lower-case names
 * (what is checked here). It has further dependencies -
 * mainly that headers are set by WebSEAL.
 */
public class WebSEALHeadersS2S extends WebSEAL {
  // logger
  private static Logger LOG = LoggerFactory.getLogger(WebSEALHeadersS2S.class);
  // helper variable to check if debug is on (and to avoid multiple access to logger)
  private boolean debug = LOG.isDebugEnabled();
  /**
   * Singleton pattern
   */
  private static WebSEALHeadersS2S instance = null;
  public static WebSEALHeadersS2S getInstance() throws AuthenticationException {
    if(instance == null)
      instance = new WebSEALHeadersS2S();
    return instance;
  }

  /**
   * Verify authentication.
   * Based on information in request headers.
   * 
   * This filter method takes parameters from header "iv-user":
   * - user ID
   * - roles are taken from iv-groups
   * The user is marked as server-to-server.
   */
  @Override
  public String verify(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
    if (debug) {
      LOG.debug("called for url " + request.getRequestURL() + " from " + request.getRemoteAddr());
      LOG.debug("Requst headers: ");
      Enumeration<String> names = request.getHeaderNames();
      while (names.hasMoreElements()) {
        String name = names.nextElement();
        LOG.debug("\t- " + name + ": " + request.getHeader(name));
      }
    }
    String ivuser = urldecode(request.getHeader("iv-user"));
    if (ivuser == null) {
      LOG.debug("No iv-user header.");
      return null;
    }
    if (ivuser.equalsIgnoreCase("unauthenticated")) {
      LOG.debug("Unauthenticated value in the header");
      return null;
    }
    LOG.debug("Request contain proper iv-user header: " + ivuser);
    String userid = urldecode(request.getHeader("ldap_subscriberid"));
    if (userid == null)
      LOG.debug("ldap_subscriberid not found");
    String name = urldecode(request.getHeader("ldap_username"));
    if (name == null)
      LOG.debug("ldap_username not found");
    String customerid = urldecode(request.getHeader("ldap_customerid"));
    if (customerid == null)
      LOG.debug("ldap_customerid not found");
    String personid = urldecode(request.getHeader("ldap_personid"));
    if (personid == null)
      LOG.debug("ldap_personid not found");
    String extid = urldecode(request.getHeader("ldap_extid"));
    if (extid == null)
      LOG.debug("ldap_extid not found");
    String orgid = urldecode(request.getHeader("ldap_orgid"));
    if (orgid == null)
      LOG.debug("ldap_orgid not found");
    String orgname = urldecode(request.getHeader("ldap_orgname"));
    if (orgname == null)
      LOG.debug("ldap_orgname not found");
    String roles = urldecode(request.getHeader("iv-groups"));
    if (roles == null)
      LOG.debug("iv-groups not found");

    User user = new User(userid, personid, extid, name, customerid, orgid, orgname);
    if (roles != null && roles.length() > 0) {
      // roles are comma separated, possibly quoted
      String[] rolestab = roles.split(",");
      for (String roleId : rolestab) {
        roleId = roleId.trim().replaceAll("\"", "");
        user.addRole(roleId);
      }
    }
    AuthHelper.setCurrentUser(user);
    AuthHelper.getCurrentUser().setS2S(true);
    return ivuser;
  }
}
