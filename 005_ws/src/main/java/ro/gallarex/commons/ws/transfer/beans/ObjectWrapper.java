package ro.gallarex.commons.ws.transfer.beans;

/**
 * JSON envelope of every web-service answer: whether the operation succeeded, its error message
 * when it did not, and the object that it returned.
 *
 * @param <T> type of the returned object
 */
public class ObjectWrapper<T> {

	private boolean success;
	private String errorMessage;
	private T object;

	public ObjectWrapper(boolean success, String errorMessage, T object) {
		this.success = success;
		this.errorMessage = errorMessage;
		this.object = object;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public T getObject() {
		return object;
	}
}
