/*
 * Starts the scripted server through standIn and connects the client with a user and a shell. The
 * test then checks the whole path: the logon info the server logs, its painted desktop arriving in
 * the backstore, a key press reaching the server as a scancode, and the disconnect the server sees
 * when the client exits. The server process is stopped in finally, even when an assertion fails.
 */
package net.calvero.rdp;

import static net.calvero.rdp.SessionTests.*;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import org.junit.Test;

/** A session through Rdesktop against the stand-in server (stubs/StandInServer.java). */
public class StandInSessionTest {

	private static final int PORT = Integer.getInteger("rdp.test.port.standin", 13345);

	@Test(timeout = 90000)
	public void standInSession() throws Exception {
		File out = File.createTempFile("standin", ".txt");
		out.deleteOnExit();
		Process server = standIn(out, PORT);
		try {
			Rdesktop rd = new Rdesktop();
			Common common = rd.common;
			Exception[] failure = new Exception[1];
			Thread session = session(rd, failure, "-u", "tester", "-s", "shell.exe", "-g", "640x480", "-o", "16", "127.0.0.1", "-t", "" + PORT);
			waitFor("CONNECTED", 20000, () -> common.getConnectionState() == Common.CONNECTED);
			assertTrue(read(out).contains("INFO user=tester domain= shell=shell.exe "));

			// The stand-in's desktop: background 3a6ea5, a frame ffffff of 4 pixels around (w/4, h/4, w/2, h/2), inside c08040.
			RdesktopCanvas canvas = common.frame.canvas;
			WrappedImage img = canvas.getBackstore();
			// Each entry is x, y and the expected RGB. At 640x480 the frame starts at 160,120 and
			// its 4 pixels end at 163,123, so 164,124 is inside. 479,359 is the frame's last pixel
			// and 480,360 is background again.
			int[][] expected = { { 0, 0, 0x3a6ea5 }, { 639, 479, 0x3a6ea5 }, { 159, 119, 0x3a6ea5 }, { 160, 120, 0xffffff },
					{ 163, 123, 0xffffff }, { 164, 124, 0xc08040 }, { 320, 240, 0xc08040 }, { 479, 359, 0xffffff }, { 480, 360, 0x3a6ea5 } };
			waitFor("the painted desktop", 10000, () -> {
				for (int[] e : expected)
					if (!near(img.getRGB(e[0], e[1]), e[2]))
						return false;
				return true;
			});

			KeyEvent key = new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a');
			for (KeyListener l : canvas.getKeyListeners())
				l.keyPressed(key);
			// VK_A must reach the server as scancode 0x1e, the value the server prints.
			waitFor("the key in the stand-in's output", 10000, () -> read(out).contains("INPUT key scancode=0x1e down"));

			common.exit("test end");
			session.join(10000);
			assertFalse(session.isAlive());
			assertNull(failure[0]);
			waitFor("the stand-in seeing the client go", 10000, () -> read(out).contains("DISCONNECTED"));
		} finally {
			stop(server);
		}
	}
}
