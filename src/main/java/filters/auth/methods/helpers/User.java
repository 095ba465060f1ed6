/*
 * Mutable holder for an authenticated caller's identity, organization data, roles, and flags that
 * record how authentication happened. Constructors and setters fill the fields, and getters read
 * them back. toStringForLog writes the identifiers as key-value pairs for logging.
 */
package filters.auth.methods.helpers;

import java.util.HashSet;
import java.util.Set;

public class User {
	private String subscriberId = null;
	private String email = null;
	private String fullname = null;
	private String orgid = null;
	private String orgname = null;
	private String customerid = null;
	private String personid = null;
	private boolean isS2S = false;
	/**
	 * Role ids are kept in a HashSet, so adding a duplicate changes nothing and order is not kept;
	 * getRoles returns this same set, so callers can modify it directly.
	 */
	private Set<String> roles = new HashSet<String>();

	private boolean isParameter;
	private String currentParameter;
	
	private String clientsIPAddress = null; 
	private boolean usedEAIAuth = false;
	private boolean bypassIPCheck = false;
	private boolean usedAppPassword = false;

	/**
	 * Stores email exactly as given, unlike the six-argument constructor, which trims and
	 * lowercases it; every other field keeps its default.
	 */
	public User(String email) {
		super();
		this.email = email;
	}

	/**
	 * Delegates to the six-argument constructor, so email is normalized here too, then sets
	 * personid.
	 */
	public User(String subscriberId, String personId, String email,
			String fullname, String customerid, String orgid, String orgname) {
		this(subscriberId, email, fullname, customerid, orgid, orgname);
		this.personid = personId;
	}

	@Deprecated
	public User(String subscriberId, String email, String fullname,
			String customerid, String orgid, String orgname) {
		super();
		this.email = (email == null ? null : email.trim().toLowerCase());
		this.fullname = fullname;
		this.orgid = orgid;
		this.customerid = customerid;
		this.orgname = orgname;
		this.subscriberId = subscriberId;
	}

	public String getCustomerId() {
		return this.customerid;
	}

	public String getEmail() {
		return email;
	}

	public String getFullname() {
		return fullname;
	}

	/**
	 * Returns customerid, the same value as getCustomerId, not orgid; getBssOrgId is the accessor
	 * for orgid.
	 */
	public String getOrgId() {
		return this.customerid;
	}
	
	public String getBssOrgId() {
		return orgid;
	}

	public String getPersonId() {
		return personid;
	}

	public Set<String> getRoles() {
		return roles;
	}

	public void addRole(String roleId) {
		roles.add(roleId);
	}

	/**
	 * Each id goes through the set, so duplicates collapse; a null rolesToAdd throws
	 * NullPointerException.
	 */
	public void addRoles(Set<String> rolesToAdd) {
		for (String roleId : rolesToAdd) {
			roles.add(roleId);
		}
	}

	public boolean isInRole(String roleId) {
		return roles.contains(roleId);
	}

	public String getOrgName() {
		return this.orgname;
	}

	public String getSubscriberId() {
		return this.subscriberId;
	}

	public boolean isS2s() {
		return this.isS2S;
	}

	public void setS2S(boolean isS2S) {
		this.isS2S = isS2S;
	}

	public boolean isParameterAuth() {
		return this.isParameter;
	}

	public void setParameterAuth(boolean isParameter) {
		this.isParameter = isParameter;
	}

	public String getCurrentParameter() {
		return this.currentParameter;
	}

	public void setCurrentParameter(String currentParameter) {
		this.currentParameter = currentParameter;
	}

	/**
	 * Stores the value without the trimming and lowercasing the longer constructors apply.
	 */
	public void setEmail(String email) {
		this.email = email;
	}
	
	public void setClientsIPAddress(String clientsIPAddress) {
		this.clientsIPAddress = clientsIPAddress;
	}
	
	public String getClientsIPAddress() {
		return clientsIPAddress;
	}
	
	public void setEAIAuth(boolean usedEAIAuth){
		this.usedEAIAuth = usedEAIAuth;
	}
	
	public boolean usedEAIAuth() {
		return this.usedEAIAuth;
	}
	
	public void setAppPassword(boolean usedAppPassword){
		this.usedAppPassword = usedAppPassword;
	}
	
	public boolean usedAppPassword() {
		return this.usedAppPassword;
	}
	
	public void setBypassIPCheck(boolean bypassIPCheck){
		this.bypassIPCheck = bypassIPCheck;
	}
	
	public boolean bypassIPCheck() {
		return this.bypassIPCheck;
	}
	
	/**
	 * Each identifier is written as its name, the key/value separator, the value, and then the
	 * field separator, so a null field shows up as the text "null". Email, full name, roles, and
	 * the authentication flags are left out.
	 */
	public String toStringForLog() {
		
		StringBuffer logMsg = new StringBuffer();
		logMsg.append("SubscriberId").append(APILoggingConstants.API_LOG_KEY_VAL_SEP).append(this.subscriberId).append(APILoggingConstants.API_LOG_FLD_SEP);
		logMsg.append("CustomerId").append(APILoggingConstants.API_LOG_KEY_VAL_SEP).append(this.customerid).append(APILoggingConstants.API_LOG_FLD_SEP);
		logMsg.append("PersonId").append(APILoggingConstants.API_LOG_KEY_VAL_SEP).append(this.personid).append(APILoggingConstants.API_LOG_FLD_SEP);
		logMsg.append("OrgId").append(APILoggingConstants.API_LOG_KEY_VAL_SEP).append(this.orgid).append(APILoggingConstants.API_LOG_FLD_SEP);
		logMsg.append("OrgName").append(APILoggingConstants.API_LOG_KEY_VAL_SEP).append(this.orgname).append(APILoggingConstants.API_LOG_FLD_SEP);
		
		return logMsg.toString();
	}
}
