package net.calvero.rdp;

/**
 * A component whose local coordinates lie at an offset in the session's screen.
 */
public interface InputGetXYOff {
	/**
	 * The offsets are added to event coordinates before they are sent.
	 */
	public int getXOff();
	public int getYOff();
}
