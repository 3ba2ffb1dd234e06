package net.calvero.rdp;

import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.image.IndexColorModel;

/**
 * Shows the session's picture. TODO(display)
 */
public class RdesktopCanvas extends Canvas {

	protected Common common;
	protected WrappedImage backstore;

	public RdesktopCanvas(Common common, int width, int height) {
		this.common = common;
		backstore = new WrappedImage(width, height);
		setSize(width, height);
	}

	public WrappedImage getBackstore() {
		return backstore;
	}

	public void lostFocus() {
	}

	public IndexColorModel createPalette(byte[] colors, int n) {
		return null;
	}

	public Image createMemImg24(int w, int h, byte[] mask, byte[] bits, int bpp, IndexColorModel cm) {
		return null;
	}

	/** Draws one bitmap of a bitmap update into the backstore and repaints it. */
	public void displayBitmap(int x, int y, int cx, int cy, int width, int height, int bpp, boolean compressed, byte[] data) {
	}

	public void registerPalette(IndexColorModel cm) {
	}

	public Cursor createCursor(int hotx, int hoty, int w, int h, byte[] andmask, byte[] xormask, int xorBpp) {
		return null;
	}

	public void registerRepaintAreaChecker(RepaintAreaChecker checker) {
	}

	public void addUpdateCursorListener(UpdateCursorListener l) {
	}
}
