package filters.auth;

/**
 * Exception indicating role mapping exception.
 * 
 */
public class RoleException extends Exception {

	/**
	 * Declared by RoleHelper's methods; carries a message only, no cause.
	 */
	public RoleException(String msg) {
		super(msg);
	}
}
