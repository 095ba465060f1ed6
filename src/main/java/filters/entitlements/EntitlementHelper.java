/*
 * Per-thread store for the entitlements string that EntitlementFilter sets; isEntitled ignores it
 * and returns true for every component.
 */
package filters.entitlements;

public class EntitlementHelper {
	private static ThreadLocal<String> t_entitlements = new ThreadLocal();

	public static String getEntitlements() {
		return t_entitlements.get();
	}
	
	public static void setEntitlements(String value) {
		t_entitlements.set(value);
	}
	
	public static boolean isEntitled(String componentName) {
		
		return true;
	}
}
