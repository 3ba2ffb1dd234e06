package net.calvero.rdp.rdp5;

import net.calvero.rdp.Common;
import net.calvero.rdp.RdesktopException;
import net.calvero.rdp.RdpPacket_Localised;

/**
 * Expands the server's bulk compressed PDUs (MPPC, 8K and 64K history). The history is kept across
 * packets for the whole session.
 */
public class MPPC {

	public static final int PACKET_COMPR_TYPE_8K = 0;
	public static final int PACKET_COMPR_TYPE_64K = 1;
	public static final int PACKET_COMPRESSED = 0x20;
	public static final int PACKET_AT_FRONT = 0x40;
	public static final int PACKET_FLUSHED = 0x80;

	private Common common;

	/**
	 * Sized for 64K; in 8K mode only the first 8192 bytes are used.
	 */
	private byte[] history = new byte[65536];
	private int historyPtr = 0;

	// bit reader over the compressed bytes
	private byte[] in;
	private int bitPos;
	private int bitEnd;

	public MPPC(Common common) {
		this.common = common;
	}

	/**
	 * Expands clen bytes at data's position (which moves past them).
	 * @param ctype the compressed type byte: type in the low nibble, and the flags
	 * @return a packet holding the expanded bytes, position 0, end at their length
	 */
	public RdpPacket_Localised expand(RdpPacket_Localised data, int clen, int ctype) throws RdesktopException {
		boolean big = (ctype & 0x0f) == PACKET_COMPR_TYPE_64K;
		if ((ctype & 0x0f) > PACKET_COMPR_TYPE_64K)
			throw new RdesktopException("compression type " + (ctype & 0x0f) + " not supported");
		int historySize = big ? 65536 : 8192;

		in = new byte[clen];
		data.copyToByteArray(in, 0, data.getPosition(), clen);
		data.incrementPosition(clen);

		// FLUSHED clears both contents and pointer. AT_FRONT only restarts writing at 0, and a
		// copy may not reach before 0.
		if ((ctype & PACKET_FLUSHED) != 0) {
			java.util.Arrays.fill(history, (byte) 0);
			historyPtr = 0;
		}
		if ((ctype & PACKET_AT_FRONT) != 0)
			historyPtr = 0;
		// The packet's output is what it appends to the history from here.
		int start = historyPtr;

		bitPos = 0;
		bitEnd = clen * 8;
		// A token is at least 8 bits long; fewer bits left are padding.
		while (bitEnd - bitPos >= 8) {
			// The loop's 8-bit check covers this 8-bit literal. The 9-bit literal below needs its
			// own check after its two prefix bits.
			if (bit() == 0) { // 0 + 7 bits: literal below 0x80
				putByte(bits(7), historySize);
				continue;
			}
			if (bit() == 0) { // 10 + 7 bits: literal from 0x80
				if (!enough(7)) break;
				putByte(0x80 | bits(7), historySize);
				continue;
			}
			int offset = big ? readOffset64K() : readOffset8K();
			if (offset < 0) // ran into the padding
				break;
			int length = readLength();
			if (length < 0)
				break;
			int src = historyPtr - offset;
			// historySize bounds the write end, so a copy never wraps round the history.
			if (offset == 0 || src < 0 || historyPtr + length > historySize)
				throw new RdesktopException("MPPC copy offset " + offset + " length " + length + " outside the history at " + historyPtr);
			// Byte by byte, so an overlapping copy repeats recent bytes, e.g. offset 1, length 5
			// writes the last byte five times.
			for (int i = 0; i < length; i++)
				history[historyPtr++] = history[src + i];
		}

		int len = historyPtr - start;
		RdpPacket_Localised out = new RdpPacket_Localised(len);
		out.copyFromByteArray(history, start, 0, len);
		out.markEnd(len);
		common.addMPPCIn(clen);
		common.addMPPCDeIn(len);
		return out;
	}

	/** Offsets after the leading 11: 11 + 6 bits, 10 + 8 bits (+64), 0 + 13 bits (+320). */
	private int readOffset8K() {
		if (!enough(1)) return -1;
		if (bit() == 0)
			return enough(13) ? bits(13) + 320 : -1;
		if (!enough(1)) return -1;
		if (bit() == 1)
			return enough(6) ? bits(6) : -1;
		return enough(8) ? bits(8) + 64 : -1;
	}

	/** Offsets after the leading 11: 111 + 6 bits, 110 + 8 bits (+64), 10 + 11 bits (+320), 0 + 16 bits (+2368). */
	private int readOffset64K() {
		if (!enough(1)) return -1;
		if (bit() == 0)
			return enough(16) ? bits(16) + 2368 : -1;
		if (!enough(1)) return -1;
		if (bit() == 0)
			return enough(11) ? bits(11) + 320 : -1;
		if (!enough(1)) return -1;
		if (bit() == 1)
			return enough(6) ? bits(6) : -1;
		return enough(8) ? bits(8) + 64 : -1;
	}

	/** Lengths: 0 is 3; n ones and a 0, then n+1 bits v, give 2^(n+1) + v. */
	private int readLength() {
		int n = 0;
		while (true) {
			if (!enough(1)) return -1;
			if (bit() == 0) break;
			n++;
		}
		if (n == 0)
			return 3;
		// E.g. "110" then 3 bits v gives 8 + v, lengths 8..15; "10" then 2 bits gives 4..7.
		return enough(n + 1) ? (1 << (n + 1)) + bits(n + 1) : -1;
	}

	private void putByte(int b, int historySize) throws RdesktopException {
		if (historyPtr >= historySize)
			throw new RdesktopException("MPPC history overrun");
		history[historyPtr++] = (byte) b;
	}

	private boolean enough(int n) {
		return bitEnd - bitPos >= n;
	}

	private int bit() {
		// Bits are read most significant first within each byte.
		int b = (in[bitPos >> 3] >> (7 - (bitPos & 7))) & 1;
		bitPos++;
		return b;
	}

	private int bits(int n) {
		int v = 0;
		for (int i = 0; i < n; i++)
			v = (v << 1) | bit();
		return v;
	}
}
