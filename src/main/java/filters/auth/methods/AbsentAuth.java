package filters.auth.methods;

import filters.auth.AbstractAuthenticationMethod;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stands in a pool for an authentication method whose class was not found. It authenticates nobody.
 */
public class AbsentAuth extends AbstractAuthenticationMethod {

    private String name;

    public AbsentAuth(String name) {
        this.name = name;
    }

    /**
     * @return the name of the missing method
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String verify(HttpServletRequest request, HttpServletResponse response) {
        return null;
    }
}
