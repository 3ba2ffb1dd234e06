package net.calvero.rdp;

import static org.junit.Assert.assertEquals;

import java.awt.Label;
import java.awt.event.KeyEvent;

import net.calvero.rdp.keymapping.KeyCode_FileBased;

import org.junit.Test;

/** The en-gb keymap resource as Input_Localised reads it. */
public class KeymapTest {

	@Test(timeout = 5000)
	public void enGb() throws Exception {
		KeyCode_FileBased k = new KeyCode_FileBased("keymaps/en-gb");
		// The Label serves only as the events' source.
		Label src = new Label();
		// a letter goes by its key, so the server's shift and caps lock apply
		assertEquals(0x1e, k.getScancode(new KeyEvent(src, KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_A, 'A')));
		// '"' is shift+2 and '@' shift+' on en-gb, whatever key typed it
		assertEquals(0x03 | KeyCode_FileBased.SHIFT | KeyCode_FileBased.CHAR,
				k.getScancode(new KeyEvent(src, KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_QUOTE, '"')));
		// A character looked up directly gets the same SHIFT and CHAR flags as a typed one.
		assertEquals(0x28 | KeyCode_FileBased.SHIFT | KeyCode_FileBased.CHAR, k.getCharCode('@'));
		// extended keys and the right-hand modifiers
		assertEquals(0x4b | KeyCode_FileBased.EXT, k.getKeyCode(KeyEvent.VK_LEFT, KeyEvent.KEY_LOCATION_STANDARD));
		// Right Ctrl is left Ctrl's 0x1d plus EXT.
		assertEquals(0x1d | KeyCode_FileBased.EXT, k.getKeyCode(KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_RIGHT));
		// Left Shift has no EXT flag.
		assertEquals(0x2a, k.getKeyCode(KeyEvent.VK_SHIFT, KeyEvent.KEY_LOCATION_LEFT));
	}
}
