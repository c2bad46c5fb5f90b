package ro.gallarex.commons.client.ws.progress;

/**
 * Callback for write progress; count is a long, so values beyond int range fit.
 */
public interface WriteListener {
	/**
	 * Register that some bytes have been written.
	 * 
	 * @param count the number of bytes written
	 */
	public void registerWrite(long count);
}
