package net.calvero.rdp.rdp5.seamless;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import net.calvero.rdp.Common;
import net.calvero.rdp.Input;
import net.calvero.rdp.InputGetXYOff;
import net.calvero.rdp.Input_Localised;
import net.calvero.rdp.WrappedImage;
import net.calvero.rdp.keymapping.KeyCode_FileBased;
import net.calvero.rdp.rdp5.Rdp5;

import org.apache.log4j.Logger;

/**
 * Shows one seamless window's part of the backstore: the canvas' point 0,0 is the top left of
 * its SeamlessWindow's server rectangle, which is also the offset its input gets.
 */
public class SeamlessCanvas extends Canvas implements InputGetXYOff {

	private static Logger logger = Logger.getLogger(SeamlessCanvas.class);

	private WrappedImage backstore;
	private Common common;
	private Input input;

	public SeamlessCanvas(int width, int height, boolean visible, KeyCode_FileBased keyMap, WrappedImage backstore, Rdp5 rdp, Common common) {
		this.backstore = backstore;
		this.common = common;
		setSize(width, height);
		setVisible(visible);
		input = new Input_Localised(this, keyMap, common);
	}

	/** The server rectangle of the window holding this canvas, null if none. */
	private Rectangle winRect() {
		Container p = getParent();
		if (p instanceof SeamlessWindow)
			return ((SeamlessWindow) p).getSWindowInfoRec();
		return null;
	}

	/**
	 * Offsets are 0 while the canvas is not inside a SeamlessWindow.
	 */
	public int getXOff() {
		Rectangle r = winRect();
		return r == null ? 0 : r.x;
	}

	public int getYOff() {
		Rectangle r = winRect();
		return r == null ? 0 : r.y;
	}

	public void paint(Graphics g) {
		Rectangle r = winRect();
		WrappedImage b = backstore;
		if (r == null || b == null)
			return;
		// Drawn shifted by minus the window's server position, so backstore pixel (r.x, r.y) lands
		// on the canvas' 0,0. A window at 100,50 shows the backstore from 100,50 on.
		g.drawImage(b.getBufferedImage(), -r.x, -r.y, null);
	}

	public void update(Graphics g) {
		// Calls paint directly, so no background clear comes between frames; paint covers the
		// whole canvas with the image anyway.
		paint(g);
	}

	public Input getInput() {
		return input;
	}

	/**
	 * After this, getInput returns null, paint draws nothing and adjustWindow returns false.
	 */
	public void dispose() {
		if (input != null)
			input.lostFocus();
		input = null;
		backstore = null;
		common = null;
	}

	public void triggerReadyToSend() {
		repaint();
	}

	/**
	 * Takes the window's place on the screen less its server place as the new offsets of all
	 * windows.
	 * @return whether the offsets changed
	 */
	public boolean adjustWindow() {
		Container p = getParent();
		Rectangle r = winRect();
		if (p == null || r == null || common == null)
			return false;
		Point at = p.getLocation();
		// A window shown at 300,200 on screen for a server place of 100,50 gives offsets 200/150.
		int x = at.x - r.x;
		int y = at.y - r.y;
		// Returns false without touching the options when the offsets are unchanged.
		if (x == common.options.getxOff() && y == common.options.getyOff())
			return false;
		logger.debug("window moved locally, offsets now " + x + "/" + y);
		common.options.setxOff(x);
		common.options.setyOff(y);
		return true;
	}
}
