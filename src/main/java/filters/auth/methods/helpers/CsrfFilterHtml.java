package filters.auth.methods.helpers;

import com.ibm.stringutils.XssDontEscape;

// Marker class for strings that should not be escaped when generating HTML
// pages.
public class CsrfFilterHtml implements XssDontEscape {
	String val;

	public CsrfFilterHtml(String val) {
		this.val = val;
	}

	public String toString() {
		return val;
	}
}
