package net.calvero.rdp.rdp5.seamless;

import java.awt.Canvas;

import net.calvero.rdp.Common;
import net.calvero.rdp.Input;
import net.calvero.rdp.WrappedImage;
import net.calvero.rdp.keymapping.KeyCode_FileBased;
import net.calvero.rdp.rdp5.Rdp5;

/**
 * Shows one seamless window's part of the backstore. TODO(seamless)
 */
public class SeamlessCanvas extends Canvas {

	public SeamlessCanvas(int width, int height, boolean visible, KeyCode_FileBased keyMap, WrappedImage backstore, Rdp5 rdp, Common common) {
	}

	public Input getInput() {
		return null;
	}

	public void dispose() {
	}

	public void triggerReadyToSend() {
	}

	public boolean adjustWindow() {
		return false;
	}
}
