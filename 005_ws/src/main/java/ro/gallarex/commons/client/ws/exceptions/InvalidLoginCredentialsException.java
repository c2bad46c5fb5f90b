/*
 * Checked exception holding just a caller-supplied message, with no cause or extra state.
 */
package ro.gallarex.commons.client.ws.exceptions;

public class InvalidLoginCredentialsException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLoginCredentialsException(String message) {
		super(message);
	}
}
