/*
 * Checked exception for an expired cookie, optionally wrapping the ParseException that caused it.
 */
package filters.auth.methods.helpers;

import java.text.ParseException;

public class ExpiredCookie extends Exception {

	private static final long serialVersionUID = 1L;

	public ExpiredCookie(String message, ParseException e) {
		super(message, e);
	}

	public ExpiredCookie(String error) {
		super(error);
	}
}
