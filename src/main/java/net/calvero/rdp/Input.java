package net.calvero.rdp;

/**
 * Turns local key and mouse events into the session's input events (sent through
 * common.rdp.sendInput).
 */
public abstract class Input {

	public static final int RDP_INPUT_SYNCHRONIZE = 0;
	public static final int RDP_INPUT_SCANCODE = 4;
	public static final int RDP_INPUT_MOUSE = 0x8001;
	/**
	 * The same bit marks an extended key in the scancode values sent, over the low byte that holds
	 * the scancode itself.
	 */
	public static final int KBD_FLAG_EXT = 0x0100;
	public static final int KBD_FLAG_DOWN = 0x4000;
	public static final int KBD_FLAG_UP = 0x8000;
	public static final int MOUSE_FLAG_MOVE = 0x0800;
	public static final int MOUSE_FLAG_BUTTON1 = 0x1000;
	public static final int MOUSE_FLAG_BUTTON2 = 0x2000;
	public static final int MOUSE_FLAG_BUTTON3 = 0x4000;
	public static final int MOUSE_FLAG_DOWN = 0x8000;
	/** A wheel rotation; its value (120 a notch, 9 bits signed) is in the low bits. */
	public static final int MOUSE_FLAG_WHEEL = 0x0200;
	/**
	 * 0x078 is +120. 0x188 is -120 as a 9-bit signed value (392 - 512).
	 */
	public static final int MOUSE_WHEEL_UP = 0x0078;
	public static final int MOUSE_WHEEL_DOWN = 0x0188;
	/** Toggle flags of a synchronize event. */
	public static final int SYNC_SCROLL_LOCK = 0x01;
	public static final int SYNC_NUM_LOCK = 0x02;
	public static final int SYNC_CAPS_LOCK = 0x04;

	/** Releases the keys still held down in the session. */
	public abstract void lostFocus();

	/** Sends the state of the lock keys. */
	public abstract void gainedFocus();
}
