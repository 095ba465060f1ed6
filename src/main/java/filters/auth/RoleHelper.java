/*
 * Holds role-id string constants and static role helpers in which ids and names are the same
 * strings. The two mapping methods return their argument unchanged, and allRoles wraps one id in a
 * set. The isa checks and the display-name lookup throw IllegalStateException instead of
 * answering. None of the shown bodies throws the declared RoleException.
 */
package filters.auth;

import java.util.HashSet;
import java.util.Set;

public class RoleHelper {
	public static final String ROLEID_ADMIN = "CustomerAdministrator";
	public static final String ROLEID_IBM_CSR = "CSR";
	public static final String ROLEID_IBM_CSR_MANAGER = "CSRManager";
	public static final String ROLEID_PURCHASER = "CustomerPurchaser";
	public static final String ROLEID_USER = "User";
	public static final String ROLEID_GUEST = "Guest";
	public static final String ROLEID_IBM_SYSADMIN = "Sysadmin";
	public static final String ROLEID_IBM_SUPPORT = "Support";
	public static final String ROLEID_IBM_BUSINESS_ANALYST = "BusinessAnalyst";
	public static final String ROLEID_IBM_INTERNAL_SALES = "InternalSales";
	public static final String ROLEID_IBM_ORDER_ENTRY_CLERK = "OrderEntryClerk";
	public static final String ROLEID_IBM_INTERNAL_SALES_MANAGER = "InternalSalesManager";

	// Returns a set containing only the given role id.
	public static Set<String> allRoles(String currRoleId) {
		// The capacity of 4 is only an initial size hint, since the set holds exactly one entry. A
		// null id is stored as a null element.
		Set<String> roleIds = new HashSet<String>(4);
		roleIds.add(currRoleId);

		return roleIds;
	}

   public static boolean isaRoleId(String currRoleId, String roleToBeId)
			throws RoleException {
		// This is an unchecked exception, so callers that catch only RoleException will not
		// intercept it.
		throw new IllegalStateException("Should not be calling isaRoleId() with WDP BSS...");
   }
	
   public static boolean isaRoleName(String currRoleName, String roleToBeName)
			throws RoleException {
		throw new IllegalStateException("Should not be calling isaRoleName() with WDP BSS...");
	}
	
	/**
	 * Ids double as names here, so mapping "CSR" to a name and back yields "CSR" both times.
	 */
	public static String mapRoleIdToName(String role) throws RoleException{
		return role;
	}
	
	public static String mapNameToRoleId(String name) throws RoleException{
		return name;
	}
	
	/**
	 * Not supported; always throws IllegalStateException.
	 */
	public static String mapRoleIdToDisplayName(String roleId)
			throws RoleException {
		throw new IllegalStateException("Should not be calling mapRoleIdToDisplayName() with WDP BSS...");
	}
	
}
