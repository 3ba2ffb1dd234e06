package net.calvero.rdp;

/**
 * Exception signalling an error in the RDP protocol handling.
 */
public class RdesktopException extends Exception {

	/**
	 * getMessage returns null for this one.
	 */
	public RdesktopException() {
		super();
	}

	public RdesktopException(String message) {
		super(message);
	}
}
