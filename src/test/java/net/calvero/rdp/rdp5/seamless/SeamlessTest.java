package net.calvero.rdp.rdp5.seamless;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;

import net.calvero.rdp.Options;
import net.calvero.rdp.RdpPacket_Localised;

import org.junit.Test;

public class SeamlessTest {

	/** Two windows in a row as the channel carries them; a hidden one off the screen's left. */
	@Test(timeout = 5000)
	public void readsWindowsOfAList() {
		RdpPacket_Localised p = new RdpPacket_Localised(100);
		window(p, 0x10024, 1, 30, 40, 200, 100, "Rechner ä");
		window(p, 0x20010, -1, -8, 0, 16, 16, "");
		p.markEnd();
		p.setPosition(0);
		SWindowInfo a = new SWindowInfo(p, new Options());
		SWindowInfo b = new SWindowInfo(p, new Options());
		assertEquals(0x10024, a.hWnd().intValue());
		assertSame(a.hWnd(), a.hWnd());
		assertEquals(1, a.dwStatus());
		assertEquals(new Rectangle(30, 40, 200, 100), a.Rect());
		assertEquals("Rechner ä", a.szTitle());
		assertEquals(0x20010, b.hWnd().intValue());
		assertEquals(-1, b.getState());
		assertEquals(new Rectangle(-8, 0, 16, 16), b.Rect());
		assertEquals("", b.szTitle());
		assertEquals(p.getEnd(), p.getPosition());
	}

	static void window(RdpPacket_Localised p, int hWnd, int status, int x, int y, int cx, int cy, String title) {
		byte[] t = title.getBytes(StandardCharsets.UTF_16LE);
		p.setLittleEndian32(hWnd);
		p.setLittleEndian32(status);
		p.setLittleEndian32(x);
		p.setLittleEndian32(y);
		p.setLittleEndian32(cx);
		p.setLittleEndian32(cy);
		p.setLittleEndian16(t.length);
		p.copyFromByteArray(t, 0, p.getPosition(), t.length);
		p.incrementPosition(t.length);
	}
}
