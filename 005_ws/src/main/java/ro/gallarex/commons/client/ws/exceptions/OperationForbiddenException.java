package ro.gallarex.commons.client.ws.exceptions;

/**
 * An exception that signals that the user is not allowed to perform this
 * operation.
 */
public class OperationForbiddenException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers must handle or declare it; getMessage() returns the message.
	 */
	public OperationForbiddenException(String message) {
		super(message);
	}
}
