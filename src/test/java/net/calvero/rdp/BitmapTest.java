package net.calvero.rdp;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Interleaved RLE ([MS-RDPBCGR] 2.2.9.1.1.3.1.2.4) and uncompressed bitmaps, worked by hand. */
public class BitmapTest {

	private static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte) v[i];
		return r;
	}

	private static int[] rle(int w, int h, int bpp, int... data) throws RdesktopException {
		byte[] d = b(data);
		return Bitmap.decompress(d, 0, d.length, w, h, bpp);
	}

	/**
	 * The timeout turns a decoder stuck in a loop into a failure instead of a hang.
	 */
	@Test(timeout = 5000)
	public void rle8() throws Exception {
		assertArrayEquals(new int[] {
				0x11, 0x22, 0x00, 0xff,     // first line: BG run is black, the next BG run starts with FG (white)
				0x1e, 0x2d, 0x00, 0xf0,     // FG = 0x0f XORed on the line above; BG, then BG with FG pel
				0x11, 0x2d, 0x0f, 0x33 },   // FG/BG image 101, a mega-mega colour run
				rle(4, 3, 8,
						0x82, 0x11, 0x22,    // colour image, 2 pels
						0x01, 0x01,          // BG run 1, BG run 1
						0xc2, 0x0f,          // lite set-FG FG run 2, FG 0x0f
						0x01, 0x01,
						0x40, 0x02, 0x05,    // FG/BG image, run 2+1, bits 101
						0xf3, 0x01, 0x00, 0x33));
	}

	@Test(timeout = 5000)
	public void rle15() throws Exception {
		// On the second line the two set bits XOR white onto the line above (0x7c00 ^ 0x7fff =
		// 0x03ff), and the other pels copy it.
		assertArrayEquals(new int[] {
				0x7c00, 0x001f, 0x7c00, 0x001f, 0x7c00, 0x001f, 0x7c00, 0x001f,
				0x03ff, 0x7fe0, 0x7c00, 0x001f, 0x7c00, 0x001f, 0x7c00, 0x001f },
				rle(8, 2, 15,
						0xe4, 0x00, 0x7c, 0x1f, 0x00,   // lite dithered run, 4 pairs
						0xf9));                         // special FG/BG 1: bits 00000011, FG white 0x7fff
	}

	@Test(timeout = 5000)
	public void rle16() throws Exception {
		int[] px = rle(2, 3, 16,
				0x62, 0x34, 0x12,               // colour run 2 of 0x1234
				0xf6, 0x02, 0x00, 0xff, 0x00,   // mega-mega set-FG run 2, FG 0x00ff
				0xf0, 0x02, 0x00);              // mega-mega BG run 2 (after a FG run: no FG pel)
		// 0x12cb = 0x1234 ^ 0x00ff: the second line's FG run XORs FG onto the line above, and the
		// third line's BG run copies it.
		assertArrayEquals(new int[] { 0x1234, 0x1234, 0x12cb, 0x12cb, 0x12cb, 0x12cb }, px);
		// 5-6-5 to RGB, rows turned top-down
		byte[] d = b(0x62, 0x34, 0x12, 0xf6, 0x02, 0x00, 0xff, 0x00, 0xf0, 0x02, 0x00);
		// Each 5-6-5 field is shifted up with its top bits repeated below. 0x12cb gives r 2, g 22,
		// b 11, that is 10/59/5a.
		assertArrayEquals(new int[] { 0x10595a, 0x10595a, 0x10595a, 0x10595a, 0x1045a5, 0x1045a5 },
				Bitmap.decode(d, 2, 3, 16, true, null));
	}

	@Test(timeout = 5000)
	public void rle24() throws Exception {
		assertArrayEquals(new int[] { 0xffffff, 0x000000, 0x000000, 0xffffff, 0x030201, 0x060504 },
				rle(2, 3, 24,
						0xfd, 0xfe,                      // white, black
						0x22,                            // FG run 2: white XOR the line above
						0xf4, 0x02, 0x00, 1, 2, 3, 4, 5, 6));   // mega-mega colour image, B G R
	}

	@Test(timeout = 5000)
	public void uncompressedIsBottomUp() throws Exception {
		// The second 6 bytes become the top row, each pel read B G R, so 1,2,3 gives 0x030201.
		assertArrayEquals(new int[] { 0x0c0b0a, 0x0f0e0d, 0x030201, 0x060504 },
				Bitmap.decode(b(1, 2, 3, 4, 5, 6, 0xa, 0xb, 0xc, 0xd, 0xe, 0xf), 2, 2, 24, false, null));
	}
}
