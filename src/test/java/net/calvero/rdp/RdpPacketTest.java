/*
 * Checks RdpPacket_Localised by writing through its setters and reading the raw bytes back with
 * copyToByteArray, then reading the same values through the getters after rewinding. Position, end
 * and capacity are checked along the way, including the exceptions for out-of-range access.
 */
package net.calvero.rdp;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules of RdpPacket_Localised: byte order, UTF-16LE strings, positions and bounds. */
public class RdpPacketTest {

	private static byte[] bytes(RdpPacket_Localised p, int from, int len) {
		byte[] b = new byte[len];
		p.copyToByteArray(b, 0, from, len);
		return b;
	}

	@Test
	public void byteOrder() {
		RdpPacket_Localised p = new RdpPacket_Localised(16);
		p.setLittleEndian16(0x1234);
		p.setBigEndian16(0x1234);
		p.setLittleEndian32(0x89abcdef);
		p.setBigEndian32(0x89abcdef);
		// Writes of 2, 2, 4 and 4 bytes leave the position at 12. Little-endian puts the low byte
		// first and big-endian the high byte first.
		assertEquals(12, p.getPosition());
		assertArrayEquals(new byte[] { 0x34, 0x12, 0x12, 0x34, (byte) 0xef, (byte) 0xcd, (byte) 0xab, (byte) 0x89,
				(byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef }, bytes(p, 0, 12));
		p.setPosition(0);
		assertEquals(0x1234, p.getLittleEndian16());
		assertEquals(0x1234, p.getBigEndian16());
		assertEquals(0x89abcdef, p.getLittleEndian32());
		assertEquals(0x89abcdef, p.getBigEndian32());
		// 16-bit values and bytes come back unsigned
		p.setLittleEndian16(0, 0xfffe);
		assertEquals(0xfffe, p.getLittleEndian16(0));
		assertEquals(0xfe, p.get8(0));
	}

	@Test
	public void unicodeStrings() {
		RdpPacket_Localised p = new RdpPacket_Localised(32);
		// len counts the string's bytes; the two-argument form adds a 0 character
		p.outUnicodeString("Ab", 4);
		// 6 is 4 bytes for "Ab" plus 2 for the added 0 character.
		assertEquals(6, p.getPosition());
		assertArrayEquals(new byte[] { 'A', 0, 'b', 0, 0, 0 }, bytes(p, 0, 6));
		p.outUnicodeString("\u00e4x", 4, false);
		assertEquals(10, p.getPosition());
		assertArrayEquals(new byte[] { (byte) 0xe4, 0, 'x', 0 }, bytes(p, 6, 4));
		// a longer len pads with 0, a shorter one cuts the string
		p.outUnicodeString("z", 4, false);
		p.outUnicodeString("long", 2, false);
		// "z" is padded to 4 bytes, and "long" is cut to 2 bytes, which leaves only 'l'.
		assertArrayEquals(new byte[] { 'z', 0, 0, 0, 'l', 0 }, bytes(p, 10, 6));
		p.markEnd();
		// markEnd takes the current position: 6 + 4 + 4 + 2 = 16.
		assertEquals(16, p.getEnd());

		p.setPosition(0);
		assertEquals("Ab", p.inUnicodeString(p, 6));
		assertEquals(6, p.getPosition());
		// The 8 bytes from 6 are the two characters, then 'z' and its 0 pad, so the trailing 0 is
		// dropped and the position ends at 14.
		assertEquals("\u00e4xz", p.inUnicodeStringToEnd(p, 14 - 6));
		assertEquals(14, p.getPosition());
		// inUnicodeString stops at the first 0 character, ToEnd drops only trailing ones
		p.setPosition(6);
		p.outUnicodeString("a", 2);
		p.outUnicodeString("b", 2, false);
		p.setPosition(6);
		assertEquals("a", p.inUnicodeString(p, 6));
		p.setPosition(6);
		// Offsets 6 to 11 now hold a, 0, b, and offsets 12 and 13 are z's old padding. The 8 bytes
		// therefore read as a, 0, b, 0, and only the last 0 is dropped.
		assertEquals("a\0b", p.inUnicodeStringToEnd(p, 8));
	}

	@Test
	public void positionsAndBounds() {
		RdpPacket_Localised p = new RdpPacket_Localised(8);
		assertEquals(8, p.capacity());
		// incrementPosition moves without writing, so markEnd records 3.
		p.incrementPosition(3);
		p.markEnd();
		assertEquals(3, p.getEnd());
		p.setPosition(8);
		try {
			p.get8();
			fail("read past the capacity");
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		try {
			p.setPosition(9);
			fail("position past the capacity");
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		// A 4-byte write at 6 would end at 10, past capacity 8. It throws, and the assertion below
		// shows the position stays at 6.
		p.setPosition(6);
		try {
			p.setLittleEndian32(1);
			fail("write past the capacity");
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		assertEquals(6, p.getPosition());

		RdpPacket_Localised q = new RdpPacket_Localised(4);
		// Source offset 1, destination offset 2 and length 3 put 2, 3, 4 at p[2..4].
		// copyFromPacket then moves them to q[1..3] and leaves q[0] at zero.
		p.copyFromByteArray(new byte[] { 1, 2, 3, 4 }, 1, 2, 3);
		q.copyFromPacket(p, 2, 1, 3);
		assertArrayEquals(new byte[] { 0, 2, 3, 4 }, bytes(q, 0, 4));
	}
}
