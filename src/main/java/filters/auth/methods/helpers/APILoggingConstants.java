/*
 * Three fixed strings, one marker and two separators, with no behavior of their own.
 */
package filters.auth.methods.helpers;

public class APILoggingConstants {
	public final static String API_LOG_STR = "::APILOGGING::";
	public final static String API_LOG_FLD_SEP = "|~|";
	public final static String API_LOG_KEY_VAL_SEP = "==";
}
