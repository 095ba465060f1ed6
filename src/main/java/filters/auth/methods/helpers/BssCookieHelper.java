/*
 * Builds and checks signed cookies of nine fields: a timestamp, subscriber, person, email, full
 * name, role, customer, org id and org name. encode base64-encodes each field and joins them with
 * "-" behind a base64 hex HmacSHA1 signature keyed by cookie_salt. validateAndDecode splits and
 * decodes the fields, recomputes the signature, rejects cookies older than cookie_expired_after
 * seconds and builds a User with roles. The remaining static methods forward to CookieHelper,
 * which supplies the codecs, the timestamp format and the cookie utilities.
 */
package filters.auth.methods.helpers;

import com.ibm.config.shared.SharedSettings;

import filters.auth.RoleHelper;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Date;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BssCookieHelper {

    private static String secret = SharedSettings.getInstance().getProperty("cookie_salt");
	private static String cookie_expiration = SharedSettings.getInstance().getProperty("cookie_expired_after");
    /**
     * Parsed at class load; if the property is absent or not an integer, Integer.valueOf throws
     * and the class fails to initialize.
     */
    private static int cookie_expired_after = Integer.valueOf(cookie_expiration);

    
	public static String encode(String subscriberId, String personId, String email, String fullName, String roleId, String customerId, String orgId, String orgName, Date currentTime){
		return encode(subscriberId, personId, email, fullName, roleId, customerId, orgId, orgName, format(currentTime));
	}
	/**
	 * currentTime must match the timestamp form that CookieHelper.parse accepts, otherwise a
	 * RuntimeException is thrown before anything is signed.
	 */
	public static String encode(String subscriberId, String personId, String email, String fullName, String roleId, String customerId, String orgId, String orgName, String currentTime) {
		// try and parse the current time, just sort of for validation
		try {
			parse(currentTime);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}

		String sig = sign(currentTime, subscriberId, personId, email, fullName, roleId, customerId, orgId, orgName);
		// Layout is sig-time-subscriber-person-email-name-role-customer-org-orgName, ten segments;
		// base64 never produces '-', so the separator cannot appear inside a field.
		String encoded_string = base64Encode(sig) + "-";
		encoded_string += base64Encode(currentTime) + '-';
		encoded_string += base64Encode(subscriberId) + '-';
		encoded_string += base64Encode(personId) + '-';
		encoded_string += base64Encode(email) + '-';
		encoded_string += base64Encode(fullName) + '-';
		encoded_string += base64Encode(roleId);
		encoded_string += '-' + base64Encode(customerId);
		encoded_string += '-' + base64Encode(orgId) + '-' + base64Encode(orgName);
		return encoded_string;
	}
	
	public static User validateAndDecode(String cookie) throws InvalidSignature, ExpiredCookie {
		// Limit -1 keeps trailing empty segments, so an empty orgName still counts as the tenth
		// field; segments past the tenth are ignored.
		String[] data = cookie.split("-", -1);
		if (data.length < 10)
			throw new InvalidSignature(null, null);
		String sig = base64Decode(data[0]);
		String currentTime = base64Decode(data[1]);
		String subscriberId = base64Decode(data[2]);
		String personId = base64Decode(data[3]);
		String email = base64Decode(data[4]);
		String fullName = base64Decode(data[5]);
		String roleId = base64Decode(data[6]);
		String customerId = base64Decode(data[7]);
		String orgId = base64Decode(data[8]);
		String orgName = base64Decode(data[9]);
		
		// The signature is checked before the timestamp, so a forged cookie is never reported as
		// merely expired.
		if (MessageDigest.isEqual(sig.getBytes(StandardCharsets.UTF_8), sign(currentTime, subscriberId, personId, email,
				fullName, roleId, customerId, orgId, orgName).getBytes(StandardCharsets.UTF_8))) {
			// first check if the timestamp is still valid
			try {
				Date timeOfSigning = parse(currentTime);
				// Integer seconds, truncated: signed at 10:00:00 and checked at 10:30:00 gives
				// 1800, rejected only if cookie_expired_after is below 1800.
				long diffSecs = (new Date().getTime() - timeOfSigning.getTime() ) / 1000;
				if (diffSecs > cookie_expired_after ) {
					throw new ExpiredCookie("cookie has expired");
				}
			} catch (ParseException e) {
				throw new ExpiredCookie("invalid cookie timestamp", e);
			}
			
			User user = new User(subscriberId, personId, email, fullName, customerId, orgId, orgName);
			if (roleId != null && roleId.length() > 0) {
				// "a|b" adds a and b directly, while a single id "a" is expanded through
				// RoleHelper.allRoles; "a|" also counts as one id because split drops the trailing
				// empty string.
				String[] roleIds = roleId.split("\\|");
				if(roleIds.length>1){
					for(String rid: roleIds)
						user.addRole(rid);
				}
				else{
					Set<String> roles = RoleHelper.allRoles(roleIds[0]);
					user.addRoles(roles);
				}
			}
			
			return user;
		} else {
			// The exception carries the decoded subscriber and email, even though they failed
			// verification.
			throw new InvalidSignature(subscriberId, email);
		}
	}

	/**
	 * Fields are concatenated in fixed order without separators. The last four are skipped when
	 * null, while a null among the first five becomes the text "null" through Java string
	 * concatenation.
	 */
	private static String sign(String currentTime, String subscriberId, String personId, String email, String fullName, String roleId, String customerId, String orgId, String orgName) {
		// HmacSHA1 over the concatenated fields, keyed with the cookie salt
		String stringToHash = currentTime + subscriberId + personId + email + fullName;
		if(roleId!=null)
			stringToHash = stringToHash + roleId;
		if(customerId!=null)
			stringToHash = stringToHash + customerId;
		if(orgId!=null)
			stringToHash = stringToHash + orgId;
		if(orgName!=null)
			stringToHash = stringToHash + orgName;
		
		String signature = null;

	    try {
	        // Get an hmac_sha1 Mac instance and initialize with the signing key
	        Mac shaMac;
			try {
				shaMac = Mac.getInstance("HmacSHA1");
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}

	        // Do some setup
			try {
				shaMac.init(
				        new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1")
				);
			} catch (InvalidKeyException e) {
				throw new RuntimeException(e);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}

	
	        // Generate signature for provided message
	        signature = BssCookieHelper.convertToHexits(shaMac.doFinal(stringToHash.getBytes("UTF-8")));
	    } catch (IllegalStateException e) {
	    	throw new RuntimeException(e);
	    } catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
 
		return signature;
	}
	
	/**
	 * This and the following methods forward unchanged to CookieHelper.
	 */
	public static String convertToHexits(byte[] input) {
	    return CookieHelper.convertToHexits(input);
	}
	public static Date parse(String date) throws ParseException {
        return CookieHelper.parse(date);
    }
	public static String format(Date date){
	    return CookieHelper.format(date);
	}
    public static String base64Decode(String input) {
    	return CookieHelper.base64Decode(input);
    }
    public static String base64Encode(String input) {
        return CookieHelper.base64Encode(input);
    }
    public static String getCookieValue(HttpServletRequest request, String name){
        return CookieHelper.getCookieValue(request, name);
    }
    public static String addRandomCookie(HttpServletResponse response, String name){
        return CookieHelper.addRandomCookie(response, name);
    }
    public static void issueIdsCookie(HttpServletRequest request, HttpServletResponse response) {
        CookieHelper.issueIdsCookie(request, response);
    }
}
