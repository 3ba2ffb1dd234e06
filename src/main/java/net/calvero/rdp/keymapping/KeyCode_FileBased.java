package net.calvero.rdp.keymapping;

import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.calvero.rdp.RdesktopException;

/**
 * A keymap read from a classpath resource (keymaps/&lt;name&gt;): which PC scancode (set 1) a key
 * and a typed character are sent as.
 * <p>
 * The resource is UTF-8 text, one entry a line; empty lines and lines starting with '#' are
 * skipped:
 * <pre>
 * key VK_NAME[/right|/numpad] SCANCODE [ext]   a Java key code (a KeyEvent field name), at an
 *                                              optional key location, and its scancode; "ext"
 *                                              for an extended (E0) key
 * char C SCANCODE [shift]                      a character, the scancode of its key on the
 *                                              layout and whether it needs shift there
 * </pre>
 * Scancodes are hex (0x..) or decimal.
 */
public class KeyCode_FileBased {

	/** Set in a code for an extended key: the same bit as Input.KBD_FLAG_EXT. */
	public static final int EXT = 0x0100;
	/** Set in a character's code when the character needs shift. */
	public static final int SHIFT = 0x0200;
	/** Set in every character's code. */
	public static final int CHAR = 0x0400;

	/**
	 * Keyed by keyOf(code, location), so one key at several locations has separate entries.
	 */
	private final Map<Integer, Integer> keys = new HashMap<Integer, Integer>();
	private final Map<Character, Integer> chars = new HashMap<Character, Integer>();

	/**
	 * Loads a keymap.
	 * @param resource its classpath name, e.g. "keymaps/en-gb"
	 * @throws RdesktopException when it is missing or a line cannot be read
	 */
	public KeyCode_FileBased(String resource) throws RdesktopException {
		InputStream in = KeyCode_FileBased.class.getClassLoader().getResourceAsStream(resource);
		if (in == null)
			throw new RdesktopException("keymap " + resource + " not found on the classpath");
		int n = 0;
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null;) {
				n++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				// A space character cannot be mapped, since fields are split on whitespace.
				String[] f = line.split("\\s+");
				if (f.length < 3)
					throw new RdesktopException("keymap " + resource + " line " + n + ": too few fields");
				// Integer.decode takes 0x hex and decimal, but reads a leading 0 as octal; a bad
				// number ends the load below.
				int code = Integer.decode(f[2]);
				if (f[0].equals("key")) {
					String name = f[1];
					int location = KeyEvent.KEY_LOCATION_STANDARD;
					int slash = name.indexOf('/');
					if (slash > 0) {
						// Any suffix other than "/right" is taken as the numpad location.
						location = name.endsWith("/right") ? KeyEvent.KEY_LOCATION_RIGHT : KeyEvent.KEY_LOCATION_NUMPAD;
						name = name.substring(0, slash);
					}
					if (f.length > 3 && f[3].equals("ext"))
						code |= EXT;
					// The KeyEvent constant is looked up by field name, so an unknown name fails
					// the load. A later line for the same key and location replaces an earlier
					// one.
					keys.put(keyOf(KeyEvent.class.getField(name).getInt(null), location), code);
				} else if (f[0].equals("char") && f[1].length() == 1) {
					if (f.length > 3 && f[3].equals("shift"))
						code |= SHIFT;
					chars.put(f[1].charAt(0), code | CHAR);
				} else {
					throw new RdesktopException("keymap " + resource + " line " + n + ": " + line);
				}
			}
			r.close();
		} catch (IOException | ReflectiveOperationException | NumberFormatException e) {
			throw new RdesktopException("keymap " + resource + " line " + n + ": " + e);
		}
	}

	private static int keyOf(int keyCode, int location) {
		// Locations are 0..4 and fit in the low 3 bits, e.g. VK_SHIFT (16) at KEY_LOCATION_RIGHT
		// (3) gives 16 << 3 | 3 = 131.
		return keyCode << 3 | location;
	}

	/**
	 * The code of a key: scancode, plus EXT for an extended key; -1 when the map has none. A key
	 * at a location with no own entry (left shift, numpad keys without one) takes the standard one.
	 */
	public int getKeyCode(int keyCode, int location) {
		Integer c = keys.get(keyOf(keyCode, location));
		if (c == null)
			c = keys.get(keyOf(keyCode, KeyEvent.KEY_LOCATION_STANDARD));
		return c == null ? -1 : c;
	}

	/** The code of a typed character: scancode and CHAR, plus SHIFT when it needs shift; -1 if unknown. */
	public int getCharCode(char c) {
		Integer v = chars.get(c);
		return v == null ? -1 : v;
	}

	/**
	 * The code a key event is sent as: for a printable character typed without ctrl or alt (and
	 * not on the numpad) the character's code, else the key's; letters take the key's code first,
	 * so that shift and caps lock work on them as on the server. -1 when the map knows neither.
	 */
	public int getScancode(KeyEvent e) {
		char ch = e.getKeyChar();
		int key = getKeyCode(e.getKeyCode(), e.getKeyLocation());
		// Control characters, DEL and keys with no character go by key code. So do letters the
		// keymap has a key for, so the server applies shift and caps lock itself.
		if (ch >= 0x20 && ch != 0x7f && ch != KeyEvent.CHAR_UNDEFINED && !e.isControlDown() && !e.isAltDown()
				&& !e.isAltGraphDown() && e.getKeyLocation() != KeyEvent.KEY_LOCATION_NUMPAD
				&& !(Character.isLetter(ch) && key >= 0)) {
			int c = getCharCode(ch);
			if (c >= 0)
				return c;
		}
		return key;
	}
}
