/*
 * Checked exception built from a message alone, with no wrapped cause attached.
 */
package ro.gallarex.commons.client.ws.exceptions;

public class ReAuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReAuthenticationException(String message) {
		super(message);
	}
}
