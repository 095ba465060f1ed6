package filters.auth.methods.helpers;

import com.ibm.config.shared.SharedSettings;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletResponse;

/**
 * Issues and reads the signed entitlements cookie: the base64 entitlements, "-" and the HmacSHA1 signature, keyed
 * with the cookie salt, of the entitlements and the extra value given.
 */
public class EntitlementCookieHelper {
	private static String secret = SharedSettings.getInstance().getProperty("cookie_salt");

	/**
	 * @return the entitlements of the cookie, or null if it does not verify
	 */
	public static String validateAndDecode(String cookie, String extra) {
		String[] data = cookie.split("-");
		if (data.length != 2) {
			return null;
		}
		String entitlements = CookieHelper.base64Decode(data[0]);
		return MessageDigest.isEqual(data[1].getBytes(StandardCharsets.UTF_8),
				sign(entitlements, extra).getBytes(StandardCharsets.UTF_8)) ? entitlements : null;
	}

	public static void addCookie(HttpServletResponse response, String name, String value, String extra) {
		CookieHelper.addCookie(response, name, CookieHelper.base64Encode(value) + "-" + sign(value, extra),
				SharedSettings.getInstance().getProperty("crossapp_cookie_domain"), "/");
	}

	private static String sign(String value, String extra) {
		try {
			Mac shaMac = Mac.getInstance("HmacSHA1");
			shaMac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
			return CookieHelper.convertToHexits(shaMac.doFinal((value + extra).getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
