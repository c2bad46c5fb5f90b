/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package ro.gallarex.commons.client.ws.exceptions;

public class AuthorizationRequiredException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthorizationRequiredException(String msg) {
		super(msg);
	}
}
