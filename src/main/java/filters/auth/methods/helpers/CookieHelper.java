/*
 * Implements a signed identity cookie together with the shared codecs and cookie utilities. encode
 * joins base64 fields behind the base64 of a hex HmacSHA1 over the time, user id, external id,
 * full name and the optional role id, org id and org name; validateAndDecode reverses this,
 * checking the signature, then the age, then building a User. parse and format convert between
 * Date and a yyyy-MM-ddTHH:mm:ss±hh:mm timestamp, which is both signed and aged. The cookie
 * methods add cookies to a response, read them from a request, and keep an "ids" cookie matching
 * AuthHelper's current subscriber and org.
 */
package filters.auth.methods.helpers;

import com.ibm.config.shared.SharedSettings;

import filters.auth.AuthHelper;
import filters.auth.RoleHelper;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class CookieHelper {
	private static String secret = SharedSettings.getInstance().getProperty("cookie_salt");
	private static String cookie_expiration = SharedSettings.getInstance().getProperty("cookie_expired_after");
    /**
     * Parsed at class load; a missing or non-numeric property makes Integer.valueOf throw during
     * class initialization.
     */
    private static int cookie_expired_after = Integer.valueOf(cookie_expiration);

	public static String encode(String userid, String extid, String fullname, String roleid, String orgid, String orgname, Date currentTime){
		return encode(userid, extid, fullname, roleid, orgid, orgname, format(currentTime));
	}
	/**
	 * With roleid and orgid both null the result is "sig-time-uid-ext-name-" with an empty last
	 * segment; validateAndDecode reads that as roleid "", which adds nothing to the signed string,
	 * so the signature still matches.
	 */
	public static String encode(String userid, String extid, String fullname, String roleid, String orgid, String orgname, String currentTime) {
		// try and parse the current time, just sort of for validation
		try {
			parse(currentTime);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}

		String sig = sign(currentTime, userid, extid, fullname, roleid, orgid, orgname);
		String encoded_string = base64Encode(sig) + "-";
		encoded_string += base64Encode(currentTime) + '-';
		encoded_string += base64Encode(userid) + '-';
		encoded_string += base64Encode(extid) + '-';
		encoded_string += base64Encode(fullname) + '-';
		if(roleid!=null)
			encoded_string += base64Encode(roleid);
		if(orgid!=null)
			encoded_string += '-' + base64Encode(orgid) + '-' + base64Encode(orgname);
		return encoded_string;
	}
	
	public static User validateAndDecode(String cookie) throws InvalidSignature, ExpiredCookie {
		// Limit -1 keeps the trailing empty segment that encode leaves when roleid is null.
		String[] data = cookie.split("-", -1);
		if (data.length < 5)
			throw new InvalidSignature(null, null);
		String sig = base64Decode(data[0]);
		String currentTime = base64Decode(data[1]);
		String userid = base64Decode(data[2]);
		String extid = base64Decode(data[3]);
		String fullname = base64Decode(data[4]);
		String roleid = null, orgid = null, orgname = null;
		// Absent optional segments stay null and are then skipped by sign; segments past the
		// eighth are ignored.
		if(data.length>5)
			roleid = base64Decode(data[5]);
		if(data.length>6)
			orgid = base64Decode(data[6]);
		if(data.length>7)
			orgname = base64Decode(data[7]);
		
		if (MessageDigest.isEqual(sig.getBytes(StandardCharsets.UTF_8),
				sign(currentTime, userid, extid, fullname, roleid, orgid, orgname).getBytes(StandardCharsets.UTF_8))) {
			// first check if the timestamp is still valid
			try {
				Date timeOfSigning = parse(currentTime);
				// Age in whole seconds since signing, compared with cookie_expired_after; a
				// timestamp in the future gives a negative age and passes.
				long diffSecs = (new Date().getTime() - timeOfSigning.getTime() ) / 1000;
				if (diffSecs > cookie_expired_after ) {
					throw new ExpiredCookie("cookie has expired");
				}
			} catch (ParseException e) {
				throw new ExpiredCookie("invalid cookie timestamp", e);
			}
			
			// Matching positions with BssCookieHelper's call, userid fills the first two
			// arguments, extid the third, and orgid both the fifth and sixth.
			User user = new User(userid, userid, extid, fullname, orgid, orgid, orgname);
			if (roleid != null && roleid.length() > 0) {
				String[] roleIds = roleid.split("\\|");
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
			// The exception carries the decoded userid and extid from the rejected cookie.
			throw new InvalidSignature(userid, extid);
		}
	}

	/**
	 * Same scheme as BssCookieHelper.sign over fewer fields: concatenated in order without
	 * separators, with the three optional fields skipped when null.
	 */
	private static String sign(String currentTime, String userid, String extid, String fullname, String roleid, String orgid, String orgname) {
		// HmacSHA1 over the concatenated fields, keyed with the cookie salt
		String stringToHash = currentTime + userid + extid + fullname;
		if(roleid!=null)
			stringToHash = stringToHash + roleid;
		if(orgid!=null)
			stringToHash = stringToHash + orgid;
		if(orgname!=null)
			stringToHash = stringToHash + orgname;
		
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
	        signature = CookieHelper.convertToHexits(shaMac.doFinal(stringToHash.getBytes("UTF-8")));
	    } catch (IllegalStateException e) {
	    	throw new RuntimeException(e);
	    } catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
 
		return signature;
	}
	
	/**
	 * Commons Codec Hex gives two lowercase hex characters per byte, so a 20-byte SHA-1 MAC
	 * becomes 40 characters.
	 */
	public static String convertToHexits(byte[] input) {
		Hex hex = new Hex();
		return new String(hex.encode(input));
	}

	public static String base64Decode(String input) {
		try {
			return new String(Base64.decodeBase64(input.getBytes("UTF-8")), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
    
    /**
     * Passing false turns off line chunking, so the output has no line breaks; the standard
     * alphabet uses '+', '/' and '=' but never '-'.
     */
    public static String base64Encode(String input) {
        try {
            return new String(Base64.encodeBase64(input.getBytes("UTF-8"), false), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Requires a numeric offset with a colon, such as +02:00; a trailing "Z" does not match.
     */
    private static final Pattern ATOM_DATE_PATTERN = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})([+-])(\\d{2}):(\\d{2})");
	
	/**
	 * find() accepts a match anywhere in the string, so surrounding text is ignored. The offset is
	 * subtracted to reach GMT: 10:30:00-05:30 sets hour 15 and minute 60, which the lenient
	 * Calendar rolls over to 16:00 GMT.
	 */
	public static Date parse(String date) throws ParseException {
		Matcher m = ATOM_DATE_PATTERN.matcher(date);
		if (m.find()) {
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			int hourOffset, minuteOffset;
			if(m.group(7).equals("+")){
				hourOffset = Integer.parseInt(m.group(8));
				minuteOffset = Integer.parseInt(m.group(9));
			}
			else{
				hourOffset = 0 - Integer.parseInt(m.group(8));
				minuteOffset = 0 - Integer.parseInt(m.group(9));
			}
			
			c.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
			c.set(Calendar.MONTH, Integer.parseInt(m.group(2)) - 1);
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)) - hourOffset);
			c.set(Calendar.MINUTE, Integer.parseInt(m.group(5)) - minuteOffset);
			c.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
			return c.getTime();
		} else {
			throw new ParseException("Unparsable Date: \"" + date + "\"", 0);
		}
	}
	
	/**
	 * Z prints the offset in the JVM's default zone without a colon, for example +0200;
	 * SimpleDateFormat is not thread-safe, which is why format is synchronized around this shared
	 * instance.
	 */
	private static final SimpleDateFormat ATOM_DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ");
	
	public static synchronized String format(Date date){
		String result = ATOM_DATE_FORMAT.format(date);
		// Inserts a colon before the last two characters, turning +0200 into +02:00 so that parse
		// can read its own output.
		result = result.substring(0, result.length()-2) + ":" + result.substring(result.length()-2);
		return result;
	}
	
	/**
	 * 16 SecureRandom bytes become a 32-character hex value, set on the cross-app cookie domain
	 * with path "/" and returned so the caller can keep it.
	 */
	public static String addRandomCookie(HttpServletResponse response, String name){
        SecureRandom rand = new SecureRandom();
        byte randbuff[] = new byte[16];
        rand.nextBytes(randbuff);
        String value = convertToHexits(randbuff);
        Cookie cookie = new Cookie(name, value);
        cookie.setDomain(SharedSettings.getInstance().getProperty("crossapp_cookie_domain"));
        cookie.setPath("/"); 
        response.addCookie(cookie);
        return value;
	}
	public static String addCookie(HttpServletResponse response, String name, String value, String domain, String path){
        Cookie cookie = new Cookie(name, value);
        cookie.setPath(path); 
        cookie.setDomain(domain);
        response.addCookie(cookie);
        return value;
	}
    /**
     * Writes "subscriber:org" only when both are known and the request's ids cookie is absent or
     * differs, so an unchanged cookie is not sent again.
     */
    public static void issueIdsCookie(HttpServletRequest request, HttpServletResponse response) {
        String subscriberId = AuthHelper.getSubscriberId();
        String orgId = AuthHelper.getOrgId();
        if(subscriberId!=null && orgId!=null){
            String value = getCookieValue(request, "ids");
            String ids = String.format("%s:%s", subscriberId, orgId);
            if(value==null || !ids.equals(value)){
                Cookie cookie = new Cookie("ids", ids);
                cookie.setDomain(SharedSettings.getInstance().getProperty("crossapp_cookie_domain"));
                cookie.setPath("/");
                response.addCookie(cookie);
            }
        }
    }
    /**
     * Returns the value of the last cookie with that name when several are present, and null when
     * none matches or the request has no cookies.
     */
    public static String getCookieValue(HttpServletRequest request, String name){
        Cookie cookie = null;
        Cookie []cookies = request.getCookies();
        if (cookies != null){
            for (int i = 0; i < cookies.length; i++){
                if (cookies[i].getName().equals(name)) { 
                    cookie = cookies[i];
                }                        
            }
        }
        return cookie != null ? cookie.getValue() : null;
    }
}
