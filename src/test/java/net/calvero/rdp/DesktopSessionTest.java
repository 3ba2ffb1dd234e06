/*
 * Runs the client end to end against a real xrdp process, started for each test on its own port
 * with a copied configuration, and drives the session the way RdpThread would through
 * SessionTests.session. startXrdp rewrites the system xrdp.ini so that the port and the log file
 * point into a temporary directory, then waits for the log line that says xrdp is listening.
 * stopXrdp ends xrdp's child processes and then xrdp itself. The session tests act only after
 * CONNECTED and after xrdp's login screen colours show up in the backstore. parseArgs checks
 * option parsing and needs no server.
 */
package net.calvero.rdp;

import static net.calvero.rdp.SessionTests.*;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A desktop session against xrdp, run as RdpThread runs it; and the option rules. */
public class DesktopSessionTest {

	/**
	 * Read from a system property, so a busy port can be moved without editing the test.
	 */
	private static final int PORT = Integer.getInteger("rdp.test.port.xrdp", 13325);

	private Process xrdp;

	@Before
	public void startXrdp() throws Exception {
		File dir = Files.createTempDirectory("xrdp").toFile();
		// Created up front. mkdirs only returns false when the directory exists or cannot be made,
		// so this line never fails the test.
		new File("/run/xrdp/sockdir").mkdirs();
		List<String> ini = new ArrayList<String>();
		// Every line is copied, except that the port= and LogFile= lines are replaced. The copy
		// therefore listens on PORT and logs to the file that the wait below reads.
		for (String l : Files.readAllLines(new File("/etc/xrdp/xrdp.ini").toPath()))
			ini.add(l.startsWith("port=") ? "port=" + PORT : l.startsWith("LogFile=") ? "LogFile=" + dir + "/xrdp.log" : l);
		File iniFile = new File(dir, "xrdp.ini");
		Files.write(iniFile.toPath(), ini);
		xrdp = new ProcessBuilder("xrdp", "-n", "-c", iniFile.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.txt")).start();
		File log = new File(dir, "xrdp.log");
		// Readiness is judged from xrdp's own log. read gives an empty string while the file
		// cannot be read, so the condition stays false until the line appears.
		waitFor("xrdp listening", 10000, () -> log.exists() && read(log).contains("listening to port " + PORT));
	}

	@After
	public void stopXrdp() throws Exception {
		// The descendants are taken from the live process, so they are destroyed before stop()
		// ends xrdp and its handle can no longer list them.
		xrdp.descendants().forEach(ProcessHandle::destroy);
		stop(xrdp);
	}

	/** Starts the session as RdpThread does and waits for xrdp's login screen in the backstore. */
	private Thread startSession(Rdesktop rd, Exception[] failure, String... extra) throws Exception {
		List<String> args = new ArrayList<String>(java.util.Arrays.asList(extra));
		// Extra options go before the fixed ones, and the host and -t PORT come last. The 16 bpp
		// depth is why the colour checks go through near().
		args.addAll(java.util.Arrays.asList("-u", "tester", "-g", "800x600", "-o", "16", "127.0.0.1", "-t", "" + PORT));
		Thread session = session(rd, failure, args.toArray(new String[0]));
		Common common = rd.common;
		// Each wait polls every 100 ms until its limit. A login screen is accepted only when more
		// than 100000 pixels are near the background colour and more than 50000 are near the
		// window grey.
		waitFor("CONNECTED", 20000, () -> common.getConnectionState() == Common.CONNECTED);
		WrappedImage img = common.frame.canvas.getBackstore();
		// xrdp's login screen: its blue background (009cb5) around the grey (dedede) login window.
		waitFor("login screen colours", 20000, () -> count(img, 0x009cb5) > 100000 && count(img, 0xdedede) > 50000);
		return session;
	}

	@Test(timeout = 60000)
	public void desktopSession() throws Exception {
		Rdesktop rd = new Rdesktop();
		Common common = rd.common;
		Exception[] failure = new Exception[1];
		Thread session = startSession(rd, failure);
		RdesktopCanvas canvas = common.frame.canvas;
		WrappedImage img = canvas.getBackstore();

		// The whole dialog drawn: no change for a second, so the next change is the typed key's.
		int[][] last = { pixels(img) };
		long[] since = { System.currentTimeMillis() };
		waitFor("a still screen", 10000, () -> {
			int[] now = pixels(img);
			if (!java.util.Arrays.equals(now, last[0])) {
				last[0] = now;
				since[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - since[0] > 1000;
		});
		int[] before = last[0];
		// The key events go straight to the canvas' listeners, so no window focus is needed. Any
		// pixel difference from the still frame then counts as the server's echo of the key.
		KeyEvent key = new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a');
		for (KeyListener l : canvas.getKeyListeners())
			l.keyPressed(key);
		key = new KeyEvent(canvas, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a');
		for (KeyListener l : canvas.getKeyListeners())
			l.keyReleased(key);
		waitFor("the typed key on the screen", 10000, () -> !java.util.Arrays.equals(before, pixels(img)));

		// exit must already have set DISCONNECTED when it returns. The session thread then gets
		// ten seconds to finish, and it must not have thrown.
		common.exit("test end");
		assertEquals(Common.DISCONNECTED, common.getConnectionState());
		session.join(10000);
		assertFalse(session.isAlive());
		assertNull(failure[0]);
	}

	/** Bulk compression: with --mppcCompression xrdp compresses, and what is expanded is more than came in. */
	@Test(timeout = 60000)
	public void compressedSession() throws Exception {
		Rdesktop rd = new Rdesktop();
		long[] sums = new long[2];
		// An anonymous Common subclass counts bytes by overriding the two MPPC hooks. Because it
		// replaces rd.common, options and rDesktopInst must be wired back by hand before the
		// session starts.
		rd.common = new Common() {
			public void addMPPCIn(int bytes) {
				super.addMPPCIn(bytes);
				sums[0] += bytes;
			}
			public void addMPPCDeIn(int bytes) {
				super.addMPPCDeIn(bytes);
				sums[1] += bytes;
			}
		};
		rd.common.options = rd.options;
		rd.common.rDesktopInst = rd;
		Exception[] failure = new Exception[1];
		Thread session = startSession(rd, failure, "--mppcCompression");
		rd.common.exit("test end");
		session.join(10000);
		assertNull(failure[0]);
		// sums[0] holds the bytes that came in compressed and sums[1] the bytes after expansion.
		// The test needs both to be nonzero and the expanded total to be the larger.
		assertTrue("compressed " + sums[0] + ", expanded " + sums[1], sums[0] > 0 && sums[1] > sums[0]);
	}

	@Test
	public void parseArgs() throws Exception {
		Rdesktop rd = new Rdesktop();
		// The arguments are split on §, so no value needs quoting. The last argument, host:port,
		// yields the returned host and port 3390.
		String[] args = "-m§en-gb§-u§anna§-p§geheim§-g§1024x768§-o§24§-T§Titel§--console§--mppcCompression§host.example:3390".split("§");
		assertEquals("host.example", rd.parseArgs(args));
		Options o = rd.options;
		assertEquals("anna", o.username);
		assertEquals("geheim", o.password);
		assertEquals(1024, o.width);
		assertEquals(768, o.height);
		assertEquals(24, o.server_bpp);
		assertEquals("Titel", o.windowTitle);
		assertEquals(3390, o.port);
		assertTrue(o.console_session && o.bulk_compression);
		// A depth of 12 must be refused with an RdesktopException. Any other exception fails the
		// test.
		try {
			new Rdesktop().parseArgs(new String[] { "-o", "12", "host" });
			fail("depth 12 accepted");
		} catch (RdesktopException e) {
		}
	}

	/**
	 * Counts pixels within near()'s tolerance of rgb, because 16 bpp loses low bits. For example,
	 * 0x009ab0 differs from 0x009cb5 by 2 and 5 and so is counted.
	 */
	private static int count(WrappedImage img, int rgb) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if (near(img.getRGB(x, y), rgb))
					n++;
		return n;
	}

	private static int[] pixels(WrappedImage img) {
		// Copies the whole image into packed RGB ints row by row. The result is a snapshot that
		// Arrays.equals can compare with later frames.
		return img.getBufferedImage().getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}
}
