package net.calvero.rdp;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Job 2: a session through Rdesktop against the stand-in server (stubs/StandInServer.java). */
public class StandInSessionTest {

	private static final int PORT = Integer.getInteger("rdp.test.port.standin", 13345);

	@Test(timeout = 90000)
	public void standInSession() throws Exception {
		File out = File.createTempFile("standin", ".txt");
		out.deleteOnExit();
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java",
				"--port", "" + PORT).redirectErrorStream(true).redirectOutput(out).start();
		try {
			waitFor("the stand-in listening", 30000, () -> read(out).contains("LISTENING"));
			Rdesktop rd = new Rdesktop();
			Common common = rd.common;
			common.underApplet = true;
			Exception[] failure = new Exception[1];
			Thread session = new Thread(() -> {
				try {
					rd.runSession(new String[] { "-u", "tester", "-s", "shell.exe", "-g", "640x480", "-o", "16", "127.0.0.1", "-t", "" + PORT });
				} catch (Exception e) {
					failure[0] = e;
				}
			});
			session.start();
			waitFor("CONNECTED", 20000, () -> common.getConnectionState() == Common.CONNECTED);
			assertTrue(read(out).contains("INFO user=tester domain= shell=shell.exe "));

			// The stand-in's desktop: background 3a6ea5, a frame ffffff of 4 pixels around (w/4, h/4, w/2, h/2), inside c08040.
			RdesktopCanvas canvas = common.frame.canvas;
			WrappedImage img = canvas.getBackstore();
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
			waitFor("the key in the stand-in's output", 10000, () -> read(out).contains("INPUT key scancode=0x1e down"));

			common.exit("test end");
			session.join(10000);
			assertFalse(session.isAlive());
			assertNull(failure[0]);
			waitFor("the stand-in seeing the client go", 10000, () -> read(out).contains("DISCONNECTED"));
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	/** Equal but for the bits a 16 bpp session loses. */
	private static boolean near(int a, int b) {
		for (int s = 0; s < 24; s += 8)
			if (Math.abs(((a >> s) & 0xff) - ((b >> s) & 0xff)) > 8)
				return false;
		return true;
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			return "";
		}
	}

	private static void waitFor(String what, long ms, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}
}
