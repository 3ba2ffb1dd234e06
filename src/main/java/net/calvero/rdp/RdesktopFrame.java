package net.calvero.rdp;

import java.awt.Frame;

/**
 * The session window. TODO(display)
 */
public class RdesktopFrame extends Frame {

	public RdesktopCanvas canvas;

	public RdesktopFrame(Common common) {
		canvas = new RdesktopCanvas(common, common.options.width, common.options.height);
		add(canvas);
	}

	public RdesktopCanvas getCanvas() {
		return canvas;
	}

	public void showErrorDialog(String[] msg) {
	}
}
