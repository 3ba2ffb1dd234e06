package net.calvero.rdp.keymapping;

/**
 * A keymap read from a resource. TODO(display)
 */
public class KeyCode_FileBased {

	public KeyCode_FileBased(String resource) {
	}
}
