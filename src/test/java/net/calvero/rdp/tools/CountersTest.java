package net.calvero.rdp.tools;

import static org.junit.Assert.*;

import net.calvero.rdp.KBData;

import org.junit.Test;

/** The traffic figures: the sums in InOutBytesCounter, the KB/s of KBData. */
public class CountersTest {

	@Test
	public void sumsCarryIntoLargerUnits() {
		InOutBytesCounter c = new InOutBytesCounter();
		c.incInBytes(500);
		// Below a KB the bytes are shown with ",000".
		assertEquals("     500,000 Bs ", c.getSumInBytes());
		// 3000 bytes are 2 KB and 952 bytes, shown as thousandths of a KB
		c.incInBytes(2500);
		// 952 / 1024 = 0.9297, shown as 929: truncated, not rounded.
		assertEquals("       2,929 KBs", c.getSumInBytes());
		c.incOutBytes(3 * 1024 * 1024);
		c.incOutBytes(512 * 1024);
		// 3 MB + 512 KB = 3.5 MB.
		assertEquals("       3,500 MBs", c.getSumOutBytes());
		// past Integer.MAX_VALUE bytes nothing is lost: 2 GB + 2 bytes
		c.setZero();
		c.incOutBytes(Integer.MAX_VALUE);
		c.incOutBytes(3);
		// 2^31 + 2 bytes; the 2 bytes fall below a thousandth of a GB.
		assertEquals("       2,000 GBs", c.getSumOutBytes());
		c.incOutBytes(1024 * 1024 * 1023 - 2);
		c.incOutBytes(1024 * 1024);
		// 2^31 + 2 + (1023 MB - 2) + 1 MB = exactly 3 GB.
		assertEquals("       3,000 GBs", c.getSumOutBytes());
		// setZero reset the incoming sum as well.
		assertEquals("<<<<<                           msg     in:        0,000 Bs         out:        3,000 GBs >>>>>>",
				c.getSumsForm("msg"));
	}

	@Test(timeout = 10000)
	public void kbPerSecond() throws InterruptedException {
		KBData kb = new KBData();
		// within the first second nothing is shown yet
		assertFalse(kb.setBs(5000));
		assertEquals(0, kb.getKBsPerSec());
		Thread.sleep(1100);
		// the second is over: 5000 bytes (and the started KB) show as 5 KB/s
		assertTrue(kb.setBs(100));
		assertEquals(5, kb.getKBsPerSec());
		// A new second has started, so nothing is shown again yet.
		assertFalse(kb.setBs(100));
		// a second without traffic after that shows 0 again
		Thread.sleep(2100);
		// The figure drops to 0 with no call to setBs.
		assertEquals(0, kb.getKBsPerSec());
	}
}
