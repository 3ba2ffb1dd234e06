package net.calvero.rdp;

import java.awt.image.IndexColorModel;

/**
 * Decodes the bitmaps of bitmap updates: uncompressed ones and interleaved RLE ones
 * ([MS-RDPBCGR] 2.2.9.1.1.3.1.2.4), at 8, 15, 16 and 24 bpp. Both are stored bottom-up; the
 * results here are top-down 0xRRGGBB pixels.
 */
public class Bitmap {

	// Order codes of the RLE stream.
	static final int REGULAR_BG_RUN = 0x0;
	static final int REGULAR_FG_RUN = 0x1;
	static final int REGULAR_FGBG_IMAGE = 0x2;
	static final int REGULAR_COLOR_RUN = 0x3;
	static final int REGULAR_COLOR_IMAGE = 0x4;
	static final int LITE_SET_FG_FG_RUN = 0xC;
	static final int LITE_SET_FG_FGBG_IMAGE = 0xD;
	static final int LITE_DITHERED_RUN = 0xE;
	static final int MEGA_MEGA_BG_RUN = 0xF0;
	static final int MEGA_MEGA_FG_RUN = 0xF1;
	static final int MEGA_MEGA_FGBG_IMAGE = 0xF2;
	static final int MEGA_MEGA_COLOR_RUN = 0xF3;
	static final int MEGA_MEGA_COLOR_IMAGE = 0xF4;
	static final int MEGA_MEGA_SET_FG_RUN = 0xF6;
	static final int MEGA_MEGA_SET_FGBG_IMAGE = 0xF7;
	static final int MEGA_MEGA_DITHERED_RUN = 0xF8;
	static final int SPECIAL_FGBG_1 = 0xF9;
	static final int SPECIAL_FGBG_2 = 0xFA;
	static final int WHITE = 0xFD;
	static final int BLACK = 0xFE;

	/** Bytes per pixel of a colour depth. */
	static int bytesPerPixel(int bpp) {
		return (bpp + 7) / 8;
	}

	/** Reads one little-endian pixel of size bytes at off. */
	static int pixel(byte[] d, int off, int size) {
		int v = d[off] & 0xff;
		if (size > 1)
			v |= (d[off + 1] & 0xff) << 8;
		if (size > 2)
			v |= (d[off + 2] & 0xff) << 16;
		return v;
	}

	/**
	 * Expands an interleaved RLE bitmap into its pixel values (in the order stored: bottom-up,
	 * width values a row).
	 * @throws RdesktopException when the stream holds an unknown order or overruns the bitmap
	 */
	public static int[] decompress(byte[] src, int off, int len, int width, int height, int bpp) throws RdesktopException {
		int size = bytesPerPixel(bpp);
		// White has every bit of the depth set: 0xffffff at 24 bpp, 0xffff at 16, 0x7fff at 15,
		// else 0xff.
		int white = bpp == 24 ? 0xffffff : bpp == 16 ? 0xffff : bpp == 15 ? 0x7fff : 0xff;
		int[] out = new int[width * height];
		int end = off + len;
		int pos = off;
		int dst = 0;
		// The foreground pel stays white until a set-foreground order replaces it, and it then
		// persists across later orders.
		int fgPel = white;
		boolean firstLine = true;
		boolean insertFgPel = false;
		try {
			while (pos < end) {
				// This is checked only before each order, so an order that starts in the first row
				// is decoded as first-line even past the row's end. Leaving the first row also
				// drops a pending foreground pel insertion.
				if (firstLine && dst >= width) {
					firstLine = false;
					insertFgPel = false;
				}
				int hdr = src[pos] & 0xff;
				int code;
				// If the top two bits are not both set, it is a regular order: code in bits 7-5,
				// length in bits 4-0 (0x23 is a foreground run of 3). If the top four bits are
				// set, the whole byte is the code. Otherwise it is a lite order with the code in
				// bits 7-4.
				if ((hdr & 0xc0) != 0xc0)
					code = hdr >> 5;
				else if ((hdr & 0xf0) == 0xf0)
					code = hdr;
				else
					code = hdr >> 4;

				// The run length and the header's size.
				int run;
				switch (code) {
				case REGULAR_FGBG_IMAGE:
					// A nonzero length counts units of 8 pels, so 3 means 24. A zero takes the
					// next byte plus 1.
					run = hdr & 0x1f;
					if (run == 0) {
						run = (src[pos + 1] & 0xff) + 1;
						pos += 2;
					} else {
						run *= 8;
						pos++;
					}
					break;
				case LITE_SET_FG_FGBG_IMAGE:
					run = hdr & 0x0f;
					if (run == 0) {
						run = (src[pos + 1] & 0xff) + 1;
						pos += 2;
					} else {
						run *= 8;
						pos++;
					}
					break;
				case REGULAR_BG_RUN:
				case REGULAR_FG_RUN:
				case REGULAR_COLOR_RUN:
				case REGULAR_COLOR_IMAGE:
					run = hdr & 0x1f;
					if (run == 0) {
						// Lengths 1..31 fit in the header, so the extra byte counts from 32: 0x00
						// 0x05 gives 37 pels.
						run = (src[pos + 1] & 0xff) + 32;
						pos += 2;
					} else {
						pos++;
					}
					break;
				case LITE_SET_FG_FG_RUN:
				case LITE_DITHERED_RUN:
					run = hdr & 0x0f;
					if (run == 0) {
						// Lite orders hold 1..15 in the header, so the extra byte counts from 16.
						run = (src[pos + 1] & 0xff) + 16;
						pos += 2;
					} else {
						pos++;
					}
					break;
				case MEGA_MEGA_BG_RUN:
				case MEGA_MEGA_FG_RUN:
				case MEGA_MEGA_FGBG_IMAGE:
				case MEGA_MEGA_COLOR_RUN:
				case MEGA_MEGA_COLOR_IMAGE:
				case MEGA_MEGA_SET_FG_RUN:
				case MEGA_MEGA_SET_FGBG_IMAGE:
				case MEGA_MEGA_DITHERED_RUN:
					// The length is a little-endian 16-bit value in the two bytes after the code.
					run = (src[pos + 1] & 0xff) | ((src[pos + 2] & 0xff) << 8);
					pos += 3;
					break;
				case SPECIAL_FGBG_1:
				case SPECIAL_FGBG_2:
				case WHITE:
				case BLACK:
					// These orders carry no length: white and black write one pel, the special
					// images 8.
					run = 0;
					pos++;
					break;
				default:
					throw new RdesktopException("RLE bitmap: unknown order 0x" + Integer.toHexString(hdr));
				}

				// Background pels copy the pel above, or 0 in the first line.
				if (code == REGULAR_BG_RUN || code == MEGA_MEGA_BG_RUN) {
					// A background run right after another one starts with a foreground pel.
					if (insertFgPel && run > 0) {
						// In the first line there is no pel above, so the inserted pel is the
						// foreground pel itself.
						out[dst] = firstLine ? fgPel : out[dst - width] ^ fgPel;
						dst++;
						run--;
					}
					for (; run > 0; run--, dst++)
						out[dst] = firstLine ? 0 : out[dst - width];
					insertFgPel = true;
					continue;
				}
				// Any other order ends a chain of background runs.
				insertFgPel = false;

				switch (code) {
				case REGULAR_FG_RUN:
				case MEGA_MEGA_FG_RUN:
				case LITE_SET_FG_FG_RUN:
				case MEGA_MEGA_SET_FG_RUN:
					if (code == LITE_SET_FG_FG_RUN || code == MEGA_MEGA_SET_FG_RUN) {
						fgPel = pixel(src, pos, size);
						pos += size;
					}
					for (; run > 0; run--, dst++)
						out[dst] = firstLine ? fgPel : out[dst - width] ^ fgPel;
					break;
				case LITE_DITHERED_RUN:
				case MEGA_MEGA_DITHERED_RUN: {
					// The run counts pairs, so 2 * run pels are written.
					int a = pixel(src, pos, size);
					int b = pixel(src, pos + size, size);
					pos += 2 * size;
					for (; run > 0; run--) {
						out[dst++] = a;
						out[dst++] = b;
					}
				} break;
				case REGULAR_COLOR_RUN:
				case MEGA_MEGA_COLOR_RUN: {
					int p = pixel(src, pos, size);
					pos += size;
					for (; run > 0; run--)
						out[dst++] = p;
				} break;
				case REGULAR_FGBG_IMAGE:
				case MEGA_MEGA_FGBG_IMAGE:
				case LITE_SET_FG_FGBG_IMAGE:
				case MEGA_MEGA_SET_FGBG_IMAGE:
					if (code == LITE_SET_FG_FGBG_IMAGE || code == MEGA_MEGA_SET_FGBG_IMAGE) {
						fgPel = pixel(src, pos, size);
						pos += size;
					}
					while (run > 0) {
						// Each mask byte covers up to 8 pels: a 10-pel image takes two bytes, the
						// second covering 2 pels.
						int n = run > 8 ? 8 : run;
						dst = fgBgImage(out, dst, width, src[pos++] & 0xff, n, fgPel, firstLine);
						run -= n;
					}
					break;
				case REGULAR_COLOR_IMAGE:
				case MEGA_MEGA_COLOR_IMAGE:
					for (; run > 0; run--, pos += size)
						out[dst++] = pixel(src, pos, size);
					break;
				case SPECIAL_FGBG_1:
					// Mask 0x03 sets the first two of the 8 pels to above ^ fgPel and copies the
					// rest from above.
					dst = fgBgImage(out, dst, width, 0x03, 8, fgPel, firstLine);
					break;
				case SPECIAL_FGBG_2:
					dst = fgBgImage(out, dst, width, 0x05, 8, fgPel, firstLine);
					break;
				case WHITE:
					out[dst++] = white;
					break;
				case BLACK:
					out[dst++] = 0;
					break;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// Any index past src or out, whether from a truncated stream or a run past the bitmap,
			// lands here. A stream that ends early leaves the remaining pels 0.
			throw new RdesktopException("RLE bitmap " + width + "x" + height + " at " + bpp + " bpp: data overrun");
		}
		return out;
	}

	/** Writes n pels of a foreground/background bitmask, lowest bit first. */
	private static int fgBgImage(int[] out, int dst, int width, int mask, int n, int fgPel, boolean firstLine) {
		for (int i = 0; i < n; i++, dst++) {
			int above = firstLine ? 0 : out[dst - width];
			// Bit i of the mask decides pel i.
			out[dst] = (mask & (1 << i)) != 0 ? above ^ fgPel : above;
		}
		return dst;
	}

	/** Converts one pixel value at a colour depth to 0xRRGGBB. */
	public static int toRGB(int v, int bpp, IndexColorModel cm) {
		switch (bpp) {
		case 8:
			// Without a colour model the index becomes grey: 0x40 gives 0x404040.
			return cm != null ? cm.getRGB(v & 0xff) & 0xffffff : (v & 0xff) * 0x010101;
		case 15: {
			int r = (v >> 10) & 0x1f, g = (v >> 5) & 0x1f, b = v & 0x1f;
			// The 5-bit channels widen by repeating their top bits: 0x1f gives 0xff, 0x10 gives
			// 0x84.
			return ((r << 3 | r >> 2) << 16) | ((g << 3 | g >> 2) << 8) | (b << 3 | b >> 2);
		}
		case 16: {
			int r = (v >> 11) & 0x1f, g = (v >> 5) & 0x3f, b = v & 0x1f;
			// Green has 6 bits in 5:6:5, so 0x3f widens to 0xff.
			return ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
		}
		default:
			return v & 0xffffff;
		}
	}

	/**
	 * Decodes one bitmap of a bitmap update into top-down 0xRRGGBB pixels, width x height.
	 * @param data the bitmap's bytes (for compressed ones: after the compression header)
	 */
	public static int[] decode(byte[] data, int width, int height, int bpp, boolean compressed, IndexColorModel cm) throws RdesktopException {
		int[] rgb = new int[width * height];
		if (compressed) {
			int[] px = decompress(data, 0, data.length, width, height, bpp);
			for (int y = 0; y < height; y++) {
				// Rows are flipped: output row y comes from stored row height-1-y.
				int from = (height - 1 - y) * width;
				for (int x = 0; x < width; x++)
					rgb[y * width + x] = toRGB(px[from + x], bpp, cm);
			}
			return rgb;
		}
		int size = bytesPerPixel(bpp);
		int line = width * size;
		// Rows padded to 4 bytes, when the data holds them so.
		if (data.length >= ((line + 3) & ~3) * height)
			line = (line + 3) & ~3;
		// Every row but the last needs its full stride. The last needs only its pixels: 3 pixels
		// at 24 bpp take 9 bytes, but stride 12.
		if (data.length < line * (height - 1) + width * size)
			throw new RdesktopException("bitmap " + width + "x" + height + " at " + bpp + " bpp: " + data.length + " bytes are too few");
		for (int y = 0; y < height; y++) {
			int from = (height - 1 - y) * line;
			for (int x = 0; x < width; x++)
				rgb[y * width + x] = toRGB(pixel(data, from + x * size, size), bpp, cm);
		}
		return rgb;
	}
}
