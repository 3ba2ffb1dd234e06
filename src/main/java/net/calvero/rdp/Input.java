package net.calvero.rdp;

/**
 * Turns local key and mouse events into the session's input events. TODO(display)
 */
public abstract class Input {

	public void lostFocus() {
	}

	public void gainedFocus() {
	}
}
