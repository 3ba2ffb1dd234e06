package net.calvero.rdp;

/**
 * Turns local key and mouse events into the session's input events. TODO(display)
 */
public abstract class Input {

	public static final int RDP_INPUT_SYNCHRONIZE = 0;
	public static final int RDP_INPUT_SCANCODE = 4;
	public static final int RDP_INPUT_MOUSE = 0x8001;
	public static final int KBD_FLAG_EXT = 0x0100;
	public static final int KBD_FLAG_DOWN = 0x4000;
	public static final int KBD_FLAG_UP = 0x8000;
	public static final int MOUSE_FLAG_MOVE = 0x0800;
	public static final int MOUSE_FLAG_BUTTON1 = 0x1000;
	public static final int MOUSE_FLAG_BUTTON2 = 0x2000;
	public static final int MOUSE_FLAG_BUTTON3 = 0x4000;
	public static final int MOUSE_FLAG_DOWN = 0x8000;

	public void lostFocus() {
	}

	public void gainedFocus() {
	}
}
