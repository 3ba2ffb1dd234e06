package net.calvero.rdp;

import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.List;

import net.calvero.rdp.rdp5.seamless.SeamlessFrame;

import org.apache.log4j.Logger;

/**
 * Shows the session's picture: the backstore the bitmap updates are drawn into. It also makes
 * the images the session needs from the server's data (cursors, palettes, RAIL icons).
 */
public class RdesktopCanvas extends Canvas {

	static Logger logger = Logger.getLogger(RdesktopCanvas.class);

	protected Common common;
	protected WrappedImage backstore;
	private IndexColorModel palette = null;
	private Input input = null;
	/**
	 * Listeners are called on a copy taken under the lock, so a callback can register another
	 * without disturbing the loop.
	 */
	private final List<RepaintAreaChecker> checkers = new ArrayList<RepaintAreaChecker>();
	private final List<UpdateCursorListener> cursorListeners = new ArrayList<UpdateCursorListener>();

	public RdesktopCanvas(Common common, int width, int height) {
		this.common = common;
		backstore = new WrappedImage(width, height);
		setSize(width, height);
		setFocusable(true);
		// Without a key map there is no input: focus changes then neither set nor release keys.
		if (common.keyMap != null)
			input = new Input_Localised(this, common.keyMap, common);
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				if (input != null)
					input.gainedFocus();
			}

			public void focusLost(FocusEvent e) {
				RdesktopCanvas.this.lostFocus();
			}
		});
	}

	public WrappedImage getBackstore() {
		return backstore;
	}

	public Dimension getPreferredSize() {
		return new Dimension(backstore.getWidth(), backstore.getHeight());
	}

	public void paint(Graphics g) {
		g.drawImage(backstore.getBufferedImage(), 0, 0, null);
	}

	/** Paints without clearing first: the backstore covers the whole canvas. */
	public void update(Graphics g) {
		paint(g);
	}

	/** Releases the keys held down in the session. */
	public void lostFocus() {
		if (input != null)
			input.lostFocus();
	}

	/** A palette from n RGBQUAD entries (blue, green, red, reserved). */
	public IndexColorModel createPalette(byte[] colors, int n) {
		// Clamped to 256 entries and to the entries present. n=300 with 1024 bytes gives 256; n=10
		// with 20 bytes gives 5.
		n = Math.min(n, Math.min(256, colors.length / 4));
		byte[] r = new byte[n], g = new byte[n], b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = colors[4 * i];
			g[i] = colors[4 * i + 1];
			r[i] = colors[4 * i + 2];
		}
		// No alpha is given, so every entry is opaque.
		return new IndexColorModel(8, n, r, g, b);
	}

	/**
	 * An icon image from a RAIL icon (TS_ICON_INFO): colour bits at 1/4/8/16/24/32 bpp (1/4/8
	 * through cm) and a 1 bpp AND mask, both bottom-up with their rows padded (the row size is
	 * taken from the lengths). Pixels whose mask bit is 1 are transparent; 32 bpp bits with an
	 * alpha channel use it.
	 */
	public Image createMemImg24(int w, int h, byte[] mask, byte[] bits, int bpp, IndexColorModel cm) {
		if (w <= 0 || h <= 0 || bits == null)
			return null;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		// The row size is the larger of the data per row and the packed minimum. A 15-wide 24 bpp
		// icon with 720 bytes over 15 rows gives max(48, 45) = 48.
		int line = Math.max(bits.length / h, (w * bpp + 7) / 8);
		int mline = mask == null ? 0 : Math.max(mask.length / h, (w + 7) / 8);
		boolean alpha = hasAlpha(bits, bpp);
		for (int y = 0; y < h; y++) {
			// Bottom-up data: image row y is read from data row h-1-y.
			int row = (h - 1 - y) * line;
			for (int x = 0; x < w; x++) {
				// 16 bpp icon bits are 5-5-5, as in a DIB.
				int argb = 0xff000000 | pixelAt(bits, row, x, bpp == 16 ? 15 : bpp, cm);
				// The bits' alpha replaces full opacity, and pixels past the data are transparent.
				// The mask is still applied after this.
				if (alpha)
					argb = row + 4 * x + 3 < bits.length ? (bits[row + 4 * x + 3] << 24) | (argb & 0xffffff) : 0;
				if (mask != null && maskBit(mask, (h - 1 - y) * mline, x))
					argb = 0;
				img.setRGB(x, y, argb);
			}
		}
		return img;
	}

	/** The 0xRRGGBB colour of pixel x of a row at 1/4/8/15/16/24/32 bpp; 0 past the data. */
	private int pixelAt(byte[] bits, int row, int x, int bpp, IndexColorModel cm) {
		// Below 8 bpp the pixels share bytes. At 4 bpp x=5 is the low nibble of byte 2; at 1 bpp
		// it is bit 2 from the top of byte 0. At 15 bpp a pixel takes 2 bytes, so x=5 starts at
		// 10.
		int off = row + (bpp < 8 ? x * bpp / 8 : x * ((bpp + 7) / 8));
		if (off + (bpp + 7) / 8 > bits.length)
			return 0;
		int v;
		switch (bpp) {
		case 1:
			// Leftmost pixel in the top bit.
			v = (bits[off] >> (7 - (x & 7))) & 1;
			// Without cm, 1 is white and 0 is black.
			return cm != null ? cm.getRGB(v) & 0xffffff : (v != 0 ? 0xffffff : 0);
		case 4:
			v = (x & 1) == 0 ? (bits[off] >> 4) & 0xf : bits[off] & 0xf;
			// Without cm the value is a grey: 0xf gives 0xffffff and 8 gives 0x888888.
			return cm != null ? cm.getRGB(v) & 0xffffff : v * 0x111111;
		default:
			return Bitmap.toRGB(Bitmap.pixel(bits, off, (bpp + 7) / 8), bpp, cm);
		}
	}

	/** Whether 32 bpp bits use their alpha channel (any alpha byte is not 0). */
	private static boolean hasAlpha(byte[] bits, int bpp) {
		// One non-zero alpha byte is enough. With all alpha bytes 0, alpha is ignored and the
		// pixels are opaque.
		if (bpp == 32)
			for (int i = 3; i < bits.length; i += 4)
				if (bits[i] != 0)
					return true;
		return false;
	}

	private static boolean maskBit(byte[] mask, int row, int x) {
		int off = row + x / 8;
		// Bits past the end of the mask count as 0, which is opaque.
		return off < mask.length && (mask[off] & (0x80 >> (x & 7))) != 0;
	}

	/**
	 * Draws one bitmap of a bitmap update into the backstore and repaints it.
	 * @param x, y where it goes; cx, cy: the part of it shown
	 * @param width, height the bitmap's size; bpp 8, 15, 16 or 24
	 * @param compressed interleaved RLE (data after the compression header) or not
	 */
	public void displayBitmap(int x, int y, int cx, int cy, int width, int height, int bpp, boolean compressed, byte[] data) {
		int[] rgb;
		try {
			// 8 bpp bitmaps use the palette registered last; before any palette it is null.
			rgb = Bitmap.decode(data, width, height, bpp, compressed, palette);
		} catch (RdesktopException e) {
			logger.warn("bitmap at " + x + "," + y + " not shown: " + e.getMessage());
			return;
		}
		// Clipped to the shown part and to the backstore. With x=-10, the first 10 pixels of each
		// row are skipped through the offset below.
		Rectangle r = new Rectangle(x, y, Math.min(cx, width), Math.min(cy, height))
				.intersection(new Rectangle(0, 0, backstore.getWidth(), backstore.getHeight()));
		if (r.isEmpty())
			return;
		// The scan size is width, since rows of rgb are the bitmap's full width even when fewer
		// pixels are shown.
		backstore.setRGB(r.x, r.y, r.width, r.height, rgb, (r.y - y) * width + (r.x - x), width);
		repaint(r.x, r.y, r.width, r.height);
		RepaintAreaChecker[] cs;
		synchronized (checkers) {
			cs = checkers.toArray(new RepaintAreaChecker[checkers.size()]);
		}
		for (RepaintAreaChecker c : cs)
			c.checkRepaintArea(new Rectangle(r));
		SeamlessFrame sf = common.seamlessFrame;
		if (sf != null)
			sf.repaintWindows(new Rectangle(r));
	}

	/** The palette 8 bpp bitmaps are shown through. */
	public void registerPalette(IndexColorModel cm) {
		palette = cm;
	}

	/**
	 * A cursor from a pointer update: the XOR mask at 1, 8, 15, 16, 24 or 32 bpp and the 1 bpp
	 * AND mask, both bottom-up with rows padded to 2 bytes. Transparent where AND is 1 and XOR is
	 * 0; where both are set the screen would be inverted: shown black here.
	 * @return the default cursor when the toolkit makes no custom cursors
	 */
	public Cursor createCursor(int hotx, int hoty, int w, int h, byte[] andmask, byte[] xormask, int xorBpp) {
		if (GraphicsEnvironment.isHeadless() || w <= 0 || h <= 0)
			return Cursor.getDefaultCursor();
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension d = tk.getBestCursorSize(w, h);
		if (d.width <= 0 || d.height <= 0)
			return Cursor.getDefaultCursor();
		// The image is at least the toolkit's best size. Pixels beyond w and h stay transparent,
		// e.g. a 32x32 cursor in a 64x64 image.
		BufferedImage img = new BufferedImage(Math.max(w, d.width), Math.max(h, d.height), BufferedImage.TYPE_INT_ARGB);
		// Rows are padded to 2 bytes: w=32 at 24 bpp gives 96 bytes, and w=10 at 1 bpp gives 2.
		int line = ((w * xorBpp + 15) / 16) * 2;
		int mline = ((w + 15) / 16) * 2;
		boolean alpha = hasAlpha(xormask, xorBpp);
		for (int y = 0; y < h; y++) {
			int row = (h - 1 - y) * line;
			for (int x = 0; x < w; x++) {
				int rgb = pixelAt(xormask, row, x, xorBpp, xorBpp == 8 ? palette : null);
				boolean and = andmask != null && maskBit(andmask, (h - 1 - y) * mline, x);
				int argb;
				// With alpha, the XOR alpha decides and the AND mask is ignored.
				if (alpha)
					argb = row + 4 * x + 3 < xormask.length ? (xormask[row + 4 * x + 3] << 24) | rgb : 0;
				else if (!and)
					argb = 0xff000000 | rgb;
				else
					argb = rgb == 0 ? 0 : 0xff000000;
				img.setRGB(x, y, argb);
			}
		}
		try {
			// The hotspot is clamped to lie inside the image.
			return tk.createCustomCursor(img, new Point(Math.min(hotx, img.getWidth() - 1), Math.min(hoty, img.getHeight() - 1)), "rdp");
		} catch (Exception e) {
			logger.warn("cursor not made: " + e);
			return Cursor.getDefaultCursor();
		}
	}

	/** Sets the cursor and tells the UpdateCursorListeners and the seamless windows of it. */
	public void setCursor(Cursor c) {
		super.setCursor(c);
		// cursorListeners is null only while the superclass constructor runs. Such a call only
		// sets the cursor.
		if (cursorListeners == null)
			return;
		UpdateCursorListener[] ls;
		synchronized (cursorListeners) {
			ls = cursorListeners.toArray(new UpdateCursorListener[cursorListeners.size()]);
		}
		for (UpdateCursorListener l : ls)
			l.setNewCursor(c);
		SeamlessFrame sf = common.seamlessFrame;
		if (sf != null)
			sf.setCursor(c);
	}

	public void registerRepaintAreaChecker(RepaintAreaChecker checker) {
		synchronized (checkers) {
			// Duplicates are ignored, so each checker is called once a bitmap.
			if (!checkers.contains(checker))
				checkers.add(checker);
		}
	}

	public void addUpdateCursorListener(UpdateCursorListener l) {
		synchronized (cursorListeners) {
			if (!cursorListeners.contains(l))
				cursorListeners.add(l);
		}
	}
}
