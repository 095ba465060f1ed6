package filters.auth;

/**
 * <p>
 * Base of the authentication methods. The name of a method is the simple name of its class, the name under which an
 * authentication pool lists it.
 * </p>
 */
public abstract class AbstractAuthenticationMethod implements AuthenticationMethod {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Orders the methods by name.
     */
    @Override
    public int compareTo(AuthenticationMethod other) {
        return getName().compareTo(other.getName());
    }
}
