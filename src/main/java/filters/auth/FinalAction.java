package filters.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Final action interface
 */
public interface FinalAction {
	
	/**
	 * Process the action
	 * 
	 * @param request to be processed to final action
	 * @param response of the final action process
	 */
	public HttpServletRequest process(HttpServletRequest request, HttpServletResponse response);

}
