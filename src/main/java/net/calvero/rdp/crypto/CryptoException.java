package net.calvero.rdp.crypto;

/**
 * Exception signalling an error in the encryption layer.
 */
public class CryptoException extends Exception {

	/**
	 * The message is the only detail carried; no cause is kept.
	 */
	public CryptoException(String message) {
		super(message);
	}
}
