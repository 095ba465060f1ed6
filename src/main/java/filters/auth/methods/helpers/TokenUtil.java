package filters.auth.methods.helpers;

import com.ibm.config.shared.SharedSettings;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * This is generic token utility class, can be used to encode/decode
 * any token with a timestamp to expire it
 * 
 */

public class TokenUtil {
	
	public final static String XT_SHARED_SECRET = "xt_shared_secret";
	public final static String SHARED_SECRET = "_shared_secret";
	private static Base64 base64 = new Base64();
	
	public static String sign(String hashInput, String sharedSecret) {
		String signature = null;
		Mac shaMac;
		try {
			shaMac = Mac.getInstance("HmacSHA256");
			try {
				SecretKeySpec signingKey = new SecretKeySpec(sharedSecret
						.getBytes("UTF-8"), "HmacSHA256");
				shaMac.init(signingKey);
				byte[] rawHmac = shaMac.doFinal(hashInput.getBytes("UTF-8"));
				signature = CookieHelper.convertToHexits(rawHmac);
			} catch (InvalidKeyException e) {
				throw new RuntimeException(e);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			} catch (IllegalStateException e) {
				throw new RuntimeException(e);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		return signature;
	}	
	
	public static String encode(String iui) {
		return encode(iui, null);
	}
	
	public static String encode(String iui, String vendorURN) {
		String formatted_current_time = String.valueOf(new Date().getTime());
		String sig;
		String sharedSecret = getSharedSecret(vendorURN);
		if(sharedSecret == null || sharedSecret.isEmpty()){
			//xt shared secret or vendor specific is null
			return null;
		}
		
		sig = sign(formatted_current_time + iui + (vendorURN == null ? "" : vendorURN), sharedSecret);
		return base64Encode(sig + "-" + formatted_current_time + "-" + iui + (vendorURN == null ? "" : "-" + vendorURN));
	}

	public static String decode(String token) {
		String value = null;
		String decoded_token = base64Decode(token);
		String[] decodedValues = decoded_token.split("-");
		int valuesSize = decodedValues.length;
		if (valuesSize == 3 || valuesSize == 4) {
			String timeStamp = decodedValues[1];
			if (checkTimeStamp(timeStamp)) {
				String sig = decodedValues[0];
				String iui = decodedValues[2];
				String vendorId = valuesSize == 4 ? decodedValues[3] : null;
				String valueToSign = getValueToSign(timeStamp, iui, vendorId);
				String secret = getSharedSecret(vendorId);
				if(secret != null && valueToSign != null &&
						MessageDigest.isEqual(sig.getBytes(StandardCharsets.UTF_8),
								sign(valueToSign, secret).getBytes(StandardCharsets.UTF_8))) {
					value = iui;
				}
			}
		}
		return value;
	}
	
	public static boolean checkTimeStamp(String timestampStr) {
		long currentTime = new Date().getTime();
		long timestamp;
		try {
			timestamp = Long.parseLong(timestampStr);
		} catch (NumberFormatException e) {
			return false;
		}
		// XT use max 5 mins for timestamp check 
		return Math.abs(currentTime - timestamp) <= 300000;
	}
	
	//return vendor specific shared secret; for xt, it returns xt shared secret; for the rest, it returns vendor specific secret
	public static String getSharedSecret(String vendorId){
		if(vendorId == null || vendorId.trim().length() <= 0){
			return SharedSettings.getInstance().getProperty(XT_SHARED_SECRET);
		}
		
		return SharedSettings.getInstance().getProperty(vendorId.toLowerCase() + SHARED_SECRET);
	}
	
	public static String getValueToSign(String timeStamp, String iui, String vendorId) {
		String value = timeStamp + iui;
		if(vendorId != null && vendorId.trim().length() > 0){
			value = value + vendorId;
		}
		
		return value;
	}
	/**
	 * Convert the string to a bytearray, use the url safe conversion, 
	 * then convert back to a string
	 * @param input
	 * @return string
	 */
	public static String base64Encode(String input){
		try {
			return new String(Base64.encodeBase64URLSafe(input.getBytes("UTF-8")),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String base64Decode(String input){
		try {
			return new String(base64.decode(input.getBytes("UTF-8")),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns the MD5 hash corresponding to a content. The MD5 hash
	 * is a 32 hex character string.
	 * @param content
	 * @return md5 hash in hex form
	 */
	public static String generateMD5Hex(String content){
		return DigestUtils.md5Hex(content);
	}
}
