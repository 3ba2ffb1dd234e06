package net.calvero.rdp.rdp5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import net.calvero.rdp.Common;
import net.calvero.rdp.RdesktopException;
import net.calvero.rdp.RdpPacket_Localised;

import org.junit.Test;

public class MPPCTest {

	private static RdpPacket_Localised packet(int... bytes) {
		RdpPacket_Localised p = new RdpPacket_Localised(bytes.length);
		for (int b : bytes)
			p.set8(b);
		p.setPosition(0);
		return p;
	}

	private static byte[] bytes(RdpPacket_Localised p) {
		byte[] b = new byte[p.getEnd()];
		p.copyToByteArray(b, 0, 0, b.length);
		return b;
	}

	/**
	 * 64K type. First packet, bit by bit: literals 'a' 'b' 'c' (0 + 7 bits each), copy offset 3
	 * (11111 + 000011) length 6 (10 + 10), literal 0xE9 (10 + 1101001): "abcabcabc\u00e9".
	 * Second packet: offset 10 (11111 + 001010) length 3 (0), 4 bits padding: "abc" from the
	 * history the first packet left. After a flush, that copy reaches before the history's start.
	 */
	@Test
	public void expandsWithHistoryAcrossPackets() throws Exception {
		Common common = new Common();
		MPPC mppc = new MPPC(common);

		// One call gets the whole history; the second packet's offset of 10 reaches back to the
		// first 'a' of these 10 bytes.
		RdpPacket_Localised in = packet(0x61, 0x62, 0x63, 0xf8, 0x75, 0x69);
		RdpPacket_Localised out = mppc.expand(in, 6, MPPC.PACKET_COMPR_TYPE_64K | MPPC.PACKET_COMPRESSED | MPPC.PACKET_FLUSHED);
		assertArrayEquals(new byte[] { 'a', 'b', 'c', 'a', 'b', 'c', 'a', 'b', 'c', (byte) 0xe9 }, bytes(out));
		// expand consumes exactly the given length, leaving the position at the end of the input.
		assertEquals(6, in.getPosition());

		out = mppc.expand(packet(0xf9, 0x40), 2, MPPC.PACKET_COMPR_TYPE_64K | MPPC.PACKET_COMPRESSED);
		assertArrayEquals(new byte[] { 'a', 'b', 'c' }, bytes(out));

		// The expected totals come from a fresh Common fed 8 input bytes (6 + 2) and 13 output
		// bytes (10 + 3); only the combined figure is compared.
		Common sums = new Common();
		sums.addMPPCIn(8);
		sums.addMPPCDeIn(13);
		assertEquals(sums.getSumMPPC() + sums.getSumMPPCDe(), common.getSumMPPC() + common.getSumMPPCDe());

		// After the flush the history holds just the literal 'a', so the copy at offset 10 from
		// the same bits as above falls before its start.
		try {
			mppc.expand(packet(0x61, 0xf9, 0x40), 3, MPPC.PACKET_COMPR_TYPE_64K | MPPC.PACKET_COMPRESSED | MPPC.PACKET_FLUSHED);
			fail("a copy from before the flushed history's start must fail");
		} catch (RdesktopException e) {
		}
	}
}
