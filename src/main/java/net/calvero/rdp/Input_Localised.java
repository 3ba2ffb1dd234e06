package net.calvero.rdp;

import java.awt.Component;

import net.calvero.rdp.keymapping.KeyCode_FileBased;

/**
 * Input for one component. TODO(display)
 */
public class Input_Localised extends Input {

	public Input_Localised(Component canvas, KeyCode_FileBased keys, Common common) {
	}
}
