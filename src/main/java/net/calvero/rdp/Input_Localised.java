/*
 * Forwards a component's AWT key and mouse events to the session through common.rdp. A key press
 * is mapped to a scancode by the keymap, sent, and recorded in pressed, so its release later sends
 * exactly that code. lostFocus releases whatever pressed still holds. Mouse events are shifted by
 * the component's offset before they are sent.
 */
package net.calvero.rdp;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.HashMap;
import java.util.Map;

import net.calvero.rdp.keymapping.KeyCode_FileBased;
import net.calvero.rdp.rdp5.Rdp5;

import org.apache.log4j.Logger;

/**
 * Input for one component: its key events go to the session as scancodes of the keymap, its
 * mouse events as pointer events (at the component's offset in the session's screen when it is
 * an InputGetXYOff).
 */
public class Input_Localised extends Input implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {

	static Logger logger = Logger.getLogger(Input_Localised.class);

	static final int SCANCODE_LSHIFT = 0x2a;
	static final int SCANCODE_RSHIFT = 0x36;

	private final Component c;
	private final KeyCode_FileBased keys;
	private final Common common;
	/** The keys down in the session: local key code and location to the code sent. */
	private final Map<Integer, Integer> pressed = new HashMap<Integer, Integer>();

	public Input_Localised(Component canvas, KeyCode_FileBased keys, Common common) {
		this.c = canvas;
		this.keys = keys;
		this.common = common;
		// Without this, Tab and similar keys would move focus instead of reaching keyPressed.
		canvas.setFocusTraversalKeysEnabled(false);
		canvas.addKeyListener(this);
		canvas.addMouseListener(this);
		canvas.addMouseMotionListener(this);
		canvas.addMouseWheelListener(this);
	}

	private void send(int type, int flags, int param1, int param2) {
		Rdp5 rdp = common.rdp;
		// Events arriving before a session exists are dropped; the timestamp is in seconds.
		if (rdp != null)
			rdp.sendInput((int) (System.currentTimeMillis() / 1000), type, flags, param1, param2);
	}

	private void sendKey(int code, boolean down) {
		// Bit 0x0100 of a keymap code marks an extended key and goes into the flags; the low byte
		// is the scancode.
		send(RDP_INPUT_SCANCODE, (down ? KBD_FLAG_DOWN : KBD_FLAG_UP) | (code & KBD_FLAG_EXT), code & 0xff, 0);
	}

	private static int keyOf(KeyEvent e) {
		// The location fits in the low three bits, so left and right keys stay distinct: VK_SHIFT
		// (16) at KEY_LOCATION_LEFT (2) gives 130, and at RIGHT (3) gives 131.
		return e.getKeyCode() << 3 | e.getKeyLocation();
	}

	public void keyPressed(KeyEvent e) {
		int code = keys.getScancode(e);
		if (common.options != null && common.options.debug_keyboard)
			logger.debug("key pressed " + KeyEvent.getKeyText(e.getKeyCode()) + " '" + e.getKeyChar() + "' -> 0x" + Integer.toHexString(code));
		e.consume();
		if (code < 0)
			return;
		// A character is typed with the shift state it needs on the server's layout.
		int[] shifts = new int[0];
		// If the keymap needs shift but none is held, a left shift press and release wrap the key.
		// If it forbids shift but shifts are held in the session, those are released before the
		// key and pressed again after it.
		if ((code & KeyCode_FileBased.CHAR) != 0) {
			boolean needShift = (code & KeyCode_FileBased.SHIFT) != 0;
			if (needShift && !e.isShiftDown())
				shifts = new int[] { SCANCODE_LSHIFT };
			else if (!needShift && e.isShiftDown())
				shifts = heldShifts();
			for (int s : shifts)
				sendKey(s, needShift);
			sendKey(code, true);
			for (int s : shifts)
				sendKey(s, !needShift);
		} else {
			sendKey(code, true);
		}
		// Stored without the character flags, so releases send a plain scancode with only its
		// extended bit.
		pressed.put(keyOf(e), code & (0xff | KBD_FLAG_EXT));
	}

	/** The shift keys down in the session. */
	private int[] heldShifts() {
		// Compares against the codes keyPressed stored, so only shifts this class sent down count.
		boolean l = pressed.containsValue(SCANCODE_LSHIFT), r = pressed.containsValue(SCANCODE_RSHIFT);
		if (l && r)
			return new int[] { SCANCODE_LSHIFT, SCANCODE_RSHIFT };
		return l ? new int[] { SCANCODE_LSHIFT } : r ? new int[] { SCANCODE_RSHIFT } : new int[0];
	}

	public void keyReleased(KeyEvent e) {
		e.consume();
		// A press that sent nothing left no entry, so its release sends nothing either.
		Integer code = pressed.remove(keyOf(e));
		if (code != null)
			sendKey(code, false);
	}

	public void keyTyped(KeyEvent e) {
		e.consume();
	}

	/** Releases every key still down in the session. */
	public void lostFocus() {
		for (Integer code : pressed.values())
			sendKey(code, false);
		// Cleared so that releases arriving later find no entry and send no second up event.
		pressed.clear();
	}

	/** Sends a synchronize event with the local lock keys' state. */
	public void gainedFocus() {
		int flags = 0;
		flags |= lockState(KeyEvent.VK_CAPS_LOCK, SYNC_CAPS_LOCK);
		flags |= lockState(KeyEvent.VK_NUM_LOCK, SYNC_NUM_LOCK);
		flags |= lockState(KeyEvent.VK_SCROLL_LOCK, SYNC_SCROLL_LOCK);
		send(RDP_INPUT_SYNCHRONIZE, 0, flags, 0);
	}

	private static int lockState(int key, int flag) {
		try {
			return Toolkit.getDefaultToolkit().getLockingKeyState(key) ? flag : 0;
		} catch (UnsupportedOperationException e) {
			// A toolkit that cannot report a lock key counts it as off.
			return 0;
		}
	}

	private void sendMouse(int flags, MouseEvent e) {
		int x = e.getX(), y = e.getY();
		if (c instanceof InputGetXYOff) {
			x += ((InputGetXYOff) c).getXOff();
			y += ((InputGetXYOff) c).getYOff();
		}
		// Coordinates left of or above the session's origin become 0; the mask keeps them to 16
		// bits.
		send(RDP_INPUT_MOUSE, flags, Math.max(x, 0) & 0xffff, Math.max(y, 0) & 0xffff);
	}

	private static int button(MouseEvent e) {
		switch (e.getButton()) {
		case MouseEvent.BUTTON1: return MOUSE_FLAG_BUTTON1;
		// The session's BUTTON2 flag is the right button and BUTTON3 is the middle one, hence the
		// swap.
		case MouseEvent.BUTTON2: return MOUSE_FLAG_BUTTON3;
		case MouseEvent.BUTTON3: return MOUSE_FLAG_BUTTON2;
		default: return 0;
		}
	}

	public void mousePressed(MouseEvent e) {
		if (!c.hasFocus())
			c.requestFocus();
		if (button(e) != 0)
			sendMouse(button(e) | MOUSE_FLAG_DOWN, e);
	}

	public void mouseReleased(MouseEvent e) {
		if (button(e) != 0)
			sendMouse(button(e), e);
	}

	public void mouseMoved(MouseEvent e) {
		sendMouse(MOUSE_FLAG_MOVE, e);
	}

	public void mouseDragged(MouseEvent e) {
		sendMouse(MOUSE_FLAG_MOVE, e);
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		int n = e.getWheelRotation();
		// One wheel event is sent per notch; a negative rotation (away from the user) scrolls up.
		for (int i = 0; i < Math.abs(n); i++)
			sendMouse(MOUSE_FLAG_WHEEL | (n < 0 ? MOUSE_WHEEL_UP : MOUSE_WHEEL_DOWN), e);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}
}
