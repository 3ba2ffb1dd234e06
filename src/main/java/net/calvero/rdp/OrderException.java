package net.calvero.rdp;

/**
 * Exception signalling an error while processing drawing orders.
 */
public class OrderException extends Exception {

	/**
	 * Only a message is kept; there is no cause.
	 */
	public OrderException(String message) {
		super(message);
	}
}
