/*
 * Checked exception that carries the userid and extid from a failed signature check; only classes
 * in this package can construct it.
 */
package filters.auth.methods.helpers;

public class InvalidSignature extends Exception {

	private static final long serialVersionUID = 1L;
	private String userid;
	private String extid;

	/**
	 * No message is passed to super, so getMessage returns null and callers must read the two ids
	 * instead.
	 */
	InvalidSignature(String userid, String extid) {
		this.userid = userid;
		this.extid = extid;
	}

	public String getUserid() {
		return userid;
	}

	public String getExtid() {
		return extid;
	}
}
