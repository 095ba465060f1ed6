package filters.auth.methods;

import com.ibm.config.shared.SharedSettings;

import filters.auth.AbstractAuthenticationMethod;
import filters.auth.AuthHelper;
import filters.auth.AuthenticationException;
import filters.auth.methods.helpers.InvalidSignature;
import filters.auth.methods.helpers.User;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is implementation of the token authentication.
 * 
 * This method composes a string of ":" separated base64 values followed by
 * "-" and the signature.
 * It consists of (beside signature) in given order:
 * * ext-id
 * * sub-id  
 * * display name
 * * org-id
 * * org-name
 * * customer-id
 * * person-id
 * * roles (user roles, "|" separated)
 * * timeout
 * * some random value
 * 
 * Several assumptions:
 * - signature is HmacSHA1
 * - in fact, content in the parameter is NOT INTENDED TO BE READABLE BY USER
 *
 */
public class ParameterAuth extends AbstractAuthenticationMethod {

  // secret key
  private static String secret = SharedSettings.getInstance().getProperty("cookie_salt");
  public static final String PARAMETER_NAME = "token";
  public static final String getParameterName() { return PARAMETER_NAME; }

  private static Logger LOG = LoggerFactory.getLogger(ParameterAuth.class);
  private boolean debug = LOG.isDebugEnabled();
  public static int PARAMETER_TIMEOUT = 3600;  // 3600 = 1 hour, 86400 = 24 hours 

  private static ParameterAuth instance;
  public static ParameterAuth getInstance() {
    if (instance == null)
      instance = new ParameterAuth();
    return instance;
  }

  private static String b64tostr(String b64) throws UnsupportedEncodingException {
    if (b64 == null || b64.equals(""))
      return null;
    return new String(Base64.decodeBase64(b64.getBytes("UTF-8")),"UTF-8");
  }

  private static String strtob64(String str) throws UnsupportedEncodingException {
    if (str == null || str.equals(""))
      return "";
    return new String(Base64.encodeBase64(str.getBytes("UTF-8")),"UTF-8");
  }

  /**
   * Get current parameter value (to be put in the link)
   * @return signed parameter value, or null if there is no current subscriber
   */
  public static final String getParameterValue() {
    return getParameterValue(PARAMETER_TIMEOUT);
  }
  /**
   * Get current parameter value (to be put in the link)
   * @param seconds of parameter timeout
   * @return signed parameter value, or null if there is no current subscriber
   */
  public static final String getParameterValue(int seconds) {
    String roles = StringUtils.join(AuthHelper.getRoles().toArray(), "|");
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.SECOND, seconds);
    long milis = cal.getTimeInMillis();
    if(AuthHelper.getSubscriberId() == null)
    	return null;

    try {
      Random r = new Random();
      String content = String.format("%s:%s:%s:%s:%s:%s:%s:%s:%s:%s",
              strtob64(AuthHelper.getExtId()),
              strtob64(AuthHelper.getSubscriberId()),
              strtob64(AuthHelper.getDisplayName()),
              strtob64(AuthHelper.getBssOrgId()),
              strtob64(AuthHelper.getOrgName()),
              strtob64(AuthHelper.getCustomerId()),
              strtob64(AuthHelper.getPersonId()),
              strtob64(roles),
              strtob64("" + milis),
              strtob64("" + r.nextLong()));
      return content + "-" + sign(content);
    } catch (Exception e) {
      LOG.warn("Cannot get parameter value", e);
      return null;
    }
  }

  // interface method
  @Override
  public String verify(HttpServletRequest request, HttpServletResponse response)
      throws AuthenticationException {

    String param = request.getParameter(getParameterName());
    if (param == null) {
      LOG.debug("No parameter, exiting");
      return null;
    }

    try {
      String content = verify(param);
      String[] parts = content.split(":");
      if (parts.length != 10)
        throw new AuthenticationException("Wrong format of content");

      if (debug) {
        LOG.debug("Parameter signature valid, parts: ");
        for (String part : parts)
          LOG.debug("\t" + part);
      }

      String extid = b64tostr(parts[0]);
      String subscriberId = b64tostr(parts[1]);
      String displayName = b64tostr(parts[2]);
      String orgid = b64tostr(parts[3]);
      String orgname = b64tostr(parts[4]);
      String customerid = b64tostr(parts[5]);
      String personid = b64tostr(parts[6]);
      String roleList = b64tostr(parts[7]);
      long milis = Long.parseLong(b64tostr(parts[8]));

      Calendar timeout = Calendar.getInstance();
      timeout.setTimeInMillis(milis);
      LOG.debug("Parameter signature valid: extid=" + extid + ", time=" + timeout.getTime().toString());

      if (Calendar.getInstance().after(timeout))
        throw new AuthenticationException("Parameter timeout");

      User user = new User(subscriberId, personid, extid, displayName, customerid, orgid, orgname);
      if (roleList != null) {
        String[] roleIds = roleList.split("\\|");
        for (String roleId: roleIds)
          user.addRole(roleId);
      }
      user.setParameterAuth(true);
      user.setCurrentParameter(param); // store current value to allow propagation
      AuthHelper.setCurrentUser(user);
      return extid;
    } catch (AuthenticationException e) {
      throw e;
    } catch (Exception e) {
      LOG.debug("Got NON-authentication exception, failing:", e);
      throw new AuthenticationException("Singature verification problem");
    }
  }

  /**
   * Do signature verification
   * @return content part of the verified value
   * @throws IOException
   * @throws InvalidKeyException
   * @throws NoSuchAlgorithmException
   * @throws InvalidSignature
   */
  private static String verify(String v) throws IOException,
  InvalidKeyException, NoSuchAlgorithmException, InvalidSignature 
  {
    String[] textsig = v.split("-");
    if(textsig.length != 2)
      throw new IOException("Wrong format of string to verify");

    String sig = textsig[1];
    String content = textsig[0];

    if(MessageDigest.isEqual(sign(content).getBytes("UTF-8"), sig.getBytes("UTF-8")))
      return content;
    throw new IOException("Invalid signature");
  }
  /**
   * Compute signature
   * @return hex encoded HmacSHA1 signature of the value
   * @throws NoSuchAlgorithmException
   * @throws InvalidKeyException
   * @throws UnsupportedEncodingException
   */
  private static String sign(String v) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
    Mac shaMac = Mac.getInstance("HmacSHA1");

    SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1");

    shaMac.init(signingKey);
    return convertToHexits(shaMac.doFinal(v.getBytes("UTF-8")));
  }
  // Converts bytes into a stream of hexits
  static String convertToHexits(byte[] _input) {
    Hex hex = new Hex();
    return new String(hex.encode(_input));
  }

  /**
   * get the parameter to be put in query string
   * @return string with "empty" or early question mark
   */
  public static String getQueryString() { 
    return getQueryString(true); 
  }
  /**
   * get the parameter to be put in query string
   * @param isFirst it true then query parameter is first (with "?"), if not then "&" is at the beginning
   * @return string with "empty" or early question mark
   */
  public static String getQueryString(boolean isFirst) {
    if(AuthHelper.getCurrentUser().isParameterAuth()) {
      String del = isFirst ? "?" : "&";
      try {
        return String.format("%s%s=%s", del, 
            URLEncoder.encode(ParameterAuth.getParameterName(), "UTF-8"), 
            URLEncoder.encode(AuthHelper.getCurrentUser().getCurrentParameter(), "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        LOG.error("Could not decode query string", e);
        return "";
      }
    }
    return "";
  }
}
