/*
 * Authenticates REST calls in two steps: the inherited WebSEAL header check must yield an id, and
 * the rest_csrf_token request header must hold a valid signed token. getTokenValue builds the
 * token as base64(subscriberId):base64(expiry millis), then "-", then a hex HmacSHA1 of that
 * content keyed with cookie_salt. The static verify splits off the signature and recomputes it.
 * The instance verify then decodes both parts and refuses tokens that are expired or issued for
 * another subscriber than AuthHelper's current one. Signature, key and algorithm failures are
 * logged and end in null instead of an exception.
 */
package filters.auth.methods;

import com.ibm.config.shared.SharedSettings;

import filters.auth.AuthHelper;
import filters.auth.AuthenticationException;
import filters.auth.methods.helpers.CookieHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSEALREST extends WebSEALHeadersS2S{
	
	private static Logger LOG = LoggerFactory.getLogger(WebSEALREST.class);
	boolean debug = LOG.isDebugEnabled();
	
	/**
	 * Read once at class load; the same cookie_salt property keys the cookie signatures in
	 * CookieHelper and BssCookieHelper.
	 */
	private static String secret = SharedSettings.getInstance().getProperty("cookie_salt");
	/**
	 * Seconds added to the current time to form a token's expiry; 3600 is one hour.
	 */
	public static int DEFAULT_TIMEOUT = 3600;
	public static String TOKEN_NAME = "rest_csrf_token";
	
	private static WebSEALREST instance = null;
	
    /**
     * Creates the shared instance on first call and returns that same object afterwards.
     */
    public static WebSEALREST getInstance() throws AuthenticationException {
        if (instance == null) {
            instance = new WebSEALREST();
        }
        return instance;
    }
	
	/**
	 * Expects "content-signature" and returns content only when the recomputed hex HMAC matches
	 * byte for byte via MessageDigest.isEqual; otherwise an IOException, which the caller turns
	 * into a logged warning and null.
	 */
	private static String verify(String value) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
		String [] textsig = value.split("-");
		// Base64 and hex never contain '-', so a valid token splits into exactly two parts; split
		// drops trailing empty strings, so "abc-" yields one part and is rejected.
		if(textsig.length != 2) {
			throw new IOException("Wrong format of string to verify");
		}
		
		String sig = textsig[1];
		String content = textsig[0];

		if(MessageDigest.isEqual(sign(content).getBytes("UTF-8"), sig.getBytes("UTF-8")))
			return content;
		else
			throw new IOException("Invalid signature");
	}
	
	@Override
	// Authentication by WebSEAL subscriberId consensus + csrf token
	public String verify(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
	
		// The WebSEAL check must pass first; its id, not the token's subscriber, is what a
		// successful call returns.
		String extid = super.verify(request, response);
		if (extid == null){
			LOG.debug("Not authenticated with WebSEAL, exiting");
			return null;
		}
		
		String param = request.getHeader(TOKEN_NAME);
		if (param == null){
			LOG.debug("No token, exiting");
			return null;
		}
		
		try {
			String content = WebSEALREST.verify(param);
			// Base64 output never contains ':', so a well-formed content has exactly two parts.
			String [] parts = content.split(":");
			if (parts.length != 2){
				throw new AuthenticationException("Wrong format of content");
			}
			String subscriberId = b64tostr(parts[0]);
			// An absolute expiry in epoch milliseconds, as computed by getTokenValue, not a token
			// age.
			long milis = Long.parseLong(b64tostr(parts[1]));
			
			Calendar timeout = Calendar.getInstance();
			timeout.setTimeInMillis(milis);
			LOG.debug("Token signature valid: subscriberId=" + subscriberId + ", time=" + timeout.getTime().toString());
			
			//verify time
			if (Calendar.getInstance().after(timeout)){
				// Expiry and a subscriber mismatch throw AuthenticationException, while a bad
				// signature only returns null.
				throw new AuthenticationException("Token timeout");
			}
			
			// Binds the token to the user: a token issued for one subscriber cannot be replayed
			// under another WebSEAL session.
			if (subscriberId.equals(AuthHelper.getSubscriberId())){
				return extid;
			}
			else{
				LOG.warn("WebSEAL authentcation for subscriberId " + AuthHelper.getSubscriberId() + " with token for " + subscriberId);
				throw new AuthenticationException("Token issued for different user");
			}
		} catch (IOException e) {
			LOG.warn("Token signature failure, possible key mismatch between BSSUI and service compoenents");
		} catch (InvalidKeyException e) {
			LOG.error("Invalid key", e);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Unsupported algorithm", e);
		}
		
		return null;
	}
	
	
	
	/**
	 * Returns null for null or empty input; the inverse strtob64 returns "" in those cases.
	 */
	private static String b64tostr(String encoded) throws UnsupportedEncodingException {
	    if(encoded==null || encoded.equals(""))
	        return null;
		    
		byte[] decoded = Base64.decodeBase64(encoded.getBytes("UTF-8"));
		return new String(decoded, "UTF-8");
	}
	
	private static String strtob64(String plain) throws UnsupportedEncodingException {
	    if(plain==null || plain.equals(""))
	        return "";
		    
		byte[] encoded = Base64.encodeBase64(plain.getBytes("UTF-8"));
		return new String(encoded, "UTF-8");
	}
	
	/**
	 * A new Mac is created and keyed on each call, so no MAC state is shared between threads.
	 */
	private static String sign(String value) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
        Mac shaMac = Mac.getInstance("HmacSHA1");

        // Do some setup
        shaMac.init(
                new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1")
        );

        // Generate signature for provided message
        return CookieHelper.convertToHexits(shaMac.doFinal(value.getBytes("UTF-8")));
	}
	
	
    public static final String getTokenValue() throws AuthenticationException {
        return WebSEALREST.getTokenValue(DEFAULT_TIMEOUT);
    }
    
    /**
     * Example: with timeout 3600 and a current time of t ms, the expiry is t + 3,600,000, which is
     * base64-encoded next to the base64 subscriber id and then signed; any failure while building
     * it is logged and yields null.
     */
    public static final String getTokenValue(int timeout) throws AuthenticationException {
        
	    if (AuthHelper.getSubscriberId()==null){
	        throw new AuthenticationException("User not authenticated");
	    }
       
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.add(Calendar.SECOND, timeout);
        long milis = cal.getTimeInMillis();
        
        if (AuthHelper.getSubscriberId() == null){
            return null;
        }
        
        try {
            String content = String.format("%s:%s", strtob64(AuthHelper.getSubscriberId()), strtob64("" + milis)); 
            return content + "-" + sign(content);
        } catch (Exception e) {
            LOG.warn("Cannot get token value", e);
            return null;
        }
    }
}
