/*
 * Signals a rejected request and can carry a FinalAction, which AuthenticationService.check runs
 * in place of the default Forbidden response.
 */
package filters.auth;

public class AuthenticationException extends Exception {
    private static final long serialVersionUID = 1L;

    private FinalAction finalAction = null;


    public AuthenticationException(String message) {
        super(message);
    }

    public void  setOverrideAction(FinalAction finalAction){
        this.finalAction = finalAction;
    }
    public FinalAction getOverrideAction(){
        return finalAction;
    }
}
