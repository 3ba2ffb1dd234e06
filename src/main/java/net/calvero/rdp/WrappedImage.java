package net.calvero.rdp;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * The session's picture: an RGB image the updates are drawn into.
 */
public class WrappedImage {

	private BufferedImage bi;

	public WrappedImage(int width, int height) {
		bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	public BufferedImage getBufferedImage() {
		return bi;
	}

	public int getWidth() {
		return bi.getWidth();
	}

	public int getHeight() {
		return bi.getHeight();
	}

	public BufferedImage getSubimage(int x, int y, int width, int height) {
		// The subimage shares its pixels with the session's image.
		return bi.getSubimage(x, y, width, height);
	}

	public Graphics getGraphics() {
		return bi.getGraphics();
	}

	/** Sets the pixels of a w x h block at x, y from 0xRRGGBB values. */
	public void setRGB(int x, int y, int w, int h, int[] pixels, int offset, int scansize) {
		bi.setRGB(x, y, w, h, pixels, offset, scansize);
	}

	public int getRGB(int x, int y) {
		// getRGB of this image type sets alpha to 0xff, which the mask removes.
		return bi.getRGB(x, y) & 0xffffff;
	}
}
