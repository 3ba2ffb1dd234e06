/*
 * Wraps a byte array as an RdpPacket: reads and writes go either at the current position, which
 * then advances by the value's width, or at a given offset, which leaves the position alone. Every
 * access first passes checkAt against size, so the bytes from size up to the array's length can
 * never be reached.
 */
package net.calvero.rdp;

import org.apache.log4j.Logger;

/**
 * RdpPacket over a byte array.
 */
public class RdpPacket_Localised extends RdpPacket {

	static Logger logger = Logger.getLogger(RdpPacket_Localised.class);

	private byte[] bb;

	public RdpPacket_Localised(int capacity) {
		bb = new byte[capacity];
		size = capacity;
	}

	/**
	 * Uses the given array itself as the buffer, and sets size and end to len, so an incoming
	 * packet reads as filled up to len.
	 */
	public RdpPacket_Localised(byte[] data, int len) {
		bb = data;
		size = len;
		end = len;
	}

	public int get8() {
		return bb[checkAt(position++, 1)] & 0xff;
	}

	public int get8(int where) {
		return bb[checkAt(where, 1)] & 0xff;
	}

	public void set8(int what) {
		bb[checkAt(position++, 1)] = (byte) what;
	}

	public void set8(int where, int what) {
		bb[checkAt(where, 1)] = (byte) what;
	}

	public int getLittleEndian16() {
		int v = getLittleEndian16(position);
		position += 2;
		return v;
	}

	public int getLittleEndian16(int where) {
		checkAt(where, 2);
		return (bb[where] & 0xff) | ((bb[where + 1] & 0xff) << 8);
	}

	public void setLittleEndian16(int what) {
		setLittleEndian16(position, what);
		position += 2;
	}

	public void setLittleEndian16(int where, int what) {
		checkAt(where, 2);
		bb[where] = (byte) what;
		bb[where + 1] = (byte) (what >> 8);
	}

	public int getBigEndian16() {
		checkAt(position, 2);
		int v = ((bb[position] & 0xff) << 8) | (bb[position + 1] & 0xff);
		position += 2;
		return v;
	}

	public void setBigEndian16(int what) {
		setBigEndian16(position, what);
		position += 2;
	}

	public void setBigEndian16(int where, int what) {
		checkAt(where, 2);
		bb[where] = (byte) (what >> 8);
		bb[where + 1] = (byte) what;
	}

	/**
	 * Assembles the value low byte first, so bytes 01 02 03 04 give 0x04030201; getBigEndian32
	 * reads the same bytes as 0x01020304.
	 */
	public int getLittleEndian32() {
		checkAt(position, 4);
		int v = (bb[position] & 0xff) | ((bb[position + 1] & 0xff) << 8)
				| ((bb[position + 2] & 0xff) << 16) | ((bb[position + 3] & 0xff) << 24);
		position += 4;
		return v;
	}

	public void setLittleEndian32(int what) {
		// Checks all 4 bytes before writing any, so a write that does not fit leaves the buffer
		// unchanged.
		checkAt(position, 4);
		for (int i = 0; i < 4; i++)
			bb[position++] = (byte) (what >> (8 * i));
	}

	public int getBigEndian32() {
		checkAt(position, 4);
		int v = ((bb[position] & 0xff) << 24) | ((bb[position + 1] & 0xff) << 16)
				| ((bb[position + 2] & 0xff) << 8) | (bb[position + 3] & 0xff);
		position += 4;
		return v;
	}

	public void setBigEndian32(int what) {
		checkAt(position, 4);
		for (int i = 3; i >= 0; i--)
			bb[position++] = (byte) (what >> (8 * i));
	}

	public void copyToByteArray(byte[] array, int arrayOffset, int memOffset, int len) {
		System.arraycopy(bb, checkAt(memOffset, len), array, arrayOffset, len);
	}

	public void copyFromByteArray(byte[] array, int arrayOffset, int memOffset, int len) {
		System.arraycopy(array, arrayOffset, bb, checkAt(memOffset, len), len);
	}

	/**
	 * Checks the source range here; the destination checks its own range in copyFromByteArray.
	 */
	public void copyToPacket(RdpPacket_Localised dst, int srcOffset, int dstOffset, int len) {
		dst.copyFromByteArray(bb, checkAt(srcOffset, len), dstOffset, len);
	}

	/**
	 * Delegates to the source packet, so the source and destination ranges are both checked.
	 */
	public void copyFromPacket(RdpPacket_Localised src, int srcOffset, int dstOffset, int len) {
		src.copyToPacket(this, srcOffset, dstOffset, len);
	}

	public void dumpPacket(String msg) {
		dumpPacket(msg, 0, end);
	}

	public void dumpPacket(String msg, int from, int to) {
		if (logger.isDebugEnabled())
			logger.debug(msg + " " + from + "-" + to + "\n" + HexDump.dump(bb, from, to));
	}

	/** Throws when len bytes at where lie outside the packet. */
	private int checkAt(int where, int len) {
		// The test is against size, not end: with size 10, a 4-byte read at 8 reaches 12 and
		// throws.
		if (where < 0 || where + len > size)
			throw new ArrayIndexOutOfBoundsException("access at " + where + " (" + len + " bytes) outside 0.." + size);
		return where;
	}
}
