/*
 * Points RdpThread at a port where nothing listens. The test checks that RdpApplet.cannotStart
 * gets set and that the session is left DISCONNECTED.
 */
package net.calvero.rdp.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import net.calvero.rdp.Common;
import net.calvero.rdp.Rdesktop;

import org.junit.Test;

/** The error path of the desktop session: a port where nothing listens ends in "Verbindung nicht möglich!". */
public class RdpThreadTest {

	@Test(timeout = 30000)
	public void noServerCannotStart() throws Exception {
		int port;
		// Binding port 0 and then closing the socket gives a port that was free at that moment.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		RdpApplet applet = new RdpApplet();
		Rdesktop rd = new Rdesktop();
		rd.common.underApplet = true;
		rd.common.applet = applet;
		// cannotStart is static, so it is reset first. Otherwise a value left by another test
		// could make this one pass.
		RdpApplet.cannotStart = false;
		RdpThread thread = new RdpThread(rd, new String[] { "-u", "tester", "127.0.0.1", "-t", "" + port }, null, applet);
		thread.start();
		thread.join(20000);
		assertTrue(RdpApplet.cannotStart);
		assertEquals(Common.DISCONNECTED, rd.common.getConnectionState());
	}
}
