/*
 * Unchecked exception with only a message, so throwing methods need not declare it.
 */
package ro.gallarex.commons.client.ws.exceptions;

public class InvalidWsParamsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidWsParamsException(String msg) {
		super(msg);
	}

}
