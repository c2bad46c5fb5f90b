/*
 * Checked exception whose sole content is the message passed to its constructor.
 */
package ro.gallarex.commons.client.ws.exceptions;

public class MaxFailedLoginsExceededException extends Exception {

	private static final long serialVersionUID = 1L;

	public MaxFailedLoginsExceededException(String msg) {
		super(msg);
	}

}
