/*
 * Checks seamless windows in two ways. In a live session with -A against a server process started
 * by standIn, the windows the server reports in its output file are matched against the local
 * SeamlessWindow objects and the screen's pixels. Separately, two window records are parsed
 * straight from a packet with SWindowInfo. The helpers find showing windows by handle, pick output
 * lines by regular expression and write one window record in the channel's layout.
 */
package net.calvero.rdp.rdp5.seamless;

import static net.calvero.rdp.SessionTests.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.calvero.rdp.Common;
import net.calvero.rdp.Options;
import net.calvero.rdp.Rdesktop;
import net.calvero.rdp.RdpPacket_Localised;
import net.calvero.rdp.SessionTests;

import org.junit.Test;

/** Seamless windows (-A) against the stand-in; and the reading of a window. */
public class SeamlessTest {

	/**
	 * Groups: 1 the hex handle, 2 to 5 x, y, width and height, 6 the hex colour, 7 the title;
	 * shows reads them by these numbers.
	 */
	static final Pattern WIN = Pattern.compile("SEAMLESS window hwnd=0x(\\w+) at (-?\\d+),(-?\\d+) (\\d+)x(\\d+) colour=0x(\\w+) title=(.*)");

	@Test(timeout = 60000)
	public void seamlessSession() throws Exception {
		int port = Integer.getInteger("rdp.test.port.seamless", 13375);
		File out = File.createTempFile("seamless", ".txt");
		out.deleteOnExit();
		Process stand = standIn(out, port, "--seamless");
		Rdesktop rd = new Rdesktop();
		Common common = rd.common;
		Thread session = session(rd, null, "-A", "-g", "640x480", "-o", "24", "-t", "" + port, "127.0.0.1");
		try {
			Robot robot = new Robot();
			// the two windows at the server's places in the server's colours
			waitFor("two windows", 20000, () -> lines(out, WIN).size() >= 2);
			// Each of the first two lines is checked on its own and retried until its window
			// matches.
			for (Matcher m : lines(out, WIN).subList(0, 2))
				waitFor("the window " + m.group(), 10000, () -> shows(robot, m));
			// then the first moved and renamed, the second gone
			waitFor("a third window line", 10000, () -> lines(out, WIN).size() >= 3);
			// The third line describes the first window after its move and rename; the second
			// window's handle must then have no showing window.
			Matcher moved = lines(out, WIN).get(2);
			waitFor("the moved window, the second gone", 10000, () -> shows(robot, moved) && windows(lines(out, WIN).get(1).group(1)).isEmpty());
			SeamlessWindow w = windows(moved.group(1)).get(0);
			// the user activates it (the first activation after the server's focus may be ignored), then minimizes it
			EventQueue.invokeAndWait(() -> {
				// The listeners are called directly on the event thread instead of through the
				// window system.
				for (int i = 0; i < 2; i++)
					for (WindowListener l : w.getWindowListeners())
						l.windowActivated(new WindowEvent(w, WindowEvent.WINDOW_ACTIVATED));
				for (WindowStateListener l : w.getWindowStateListeners())
					l.windowStateChanged(new WindowEvent(w, WindowEvent.WINDOW_STATE_CHANGED, Frame.NORMAL, Frame.ICONIFIED));
			});
			waitFor("the state and activate lines", 10000, () -> has(out, "SEAMLESS state hwnd=0x" + moved.group(1) + " SC_MINIMIZE (61472)")
					&& has(out, "SEAMLESS activate hwnd=0x" + moved.group(1)));
		} finally {
			// Stopped in finally, so the server process and the session end even when a wait
			// fails.
			stop(stand);
			common.exit("test end");
			session.join(10000);
		}
		assertFalse(session.isAlive());
	}

	/** The window of the line's handle has the line's place, size and title and shows its colour. */
	static boolean shows(Robot robot, Matcher m) {
		List<SeamlessWindow> ws = windows(m.group(1));
		// Exactly one showing window must carry the handle; none or several count as not matching
		// yet.
		if (ws.size() != 1)
			return false;
		SeamlessWindow w = ws.get(0);
		int[] v = new int[4];
		for (int i = 0; i < 4; i++)
			v[i] = Integer.parseInt(m.group(i + 2));
		// Samples the pixel at the window's centre, for example 130,90 for a window at 30,40 of
		// size 200x100.
		Color c = robot.getPixelColor(v[0] + v[2] / 2, v[1] + v[3] / 2);
		return w.getBounds().equals(new Rectangle(v[0], v[1], v[2], v[3])) && w.getTitle().equals(m.group(7))
				&& near(c.getRGB(), Integer.parseInt(m.group(6), 16));
	}

	static List<SeamlessWindow> windows(String hWnd) {
		List<SeamlessWindow> l = new ArrayList<SeamlessWindow>();
		// Only showing windows count, so a window that was hidden after the server removed it no
		// longer matches.
		for (Window w : Window.getWindows())
			if (w instanceof SeamlessWindow && w.isShowing()
					&& ((SeamlessWindow) w).getSWindowInfoHWnd().intValue() == Integer.parseInt(hWnd, 16))
				l.add((SeamlessWindow) w);
		return l;
	}

	static List<Matcher> lines(File out, Pattern p) {
		List<Matcher> l = new ArrayList<Matcher>();
		for (String s : SessionTests.lines(out)) {
			Matcher m = p.matcher(s);
			// matches needs the whole line to fit the pattern; the matcher is kept so that callers
			// can read its groups.
			if (m.matches())
				l.add(m);
		}
		return l;
	}

	static boolean has(File out, String line) {
		return SessionTests.lines(out).contains(line);
	}

	/** Two windows in a row as the channel carries them; a hidden one off the screen's left. */
	@Test(timeout = 5000)
	public void readsWindowsOfAList() {
		RdpPacket_Localised p = new RdpPacket_Localised(100);
		// A visible window with a non-ASCII title, then a hidden one with status -1 at x -8 and an
		// empty title.
		window(p, 0x10024, 1, 30, 40, 200, 100, "Rechner ä");
		window(p, 0x20010, -1, -8, 0, 16, 16, "");
		// The end is marked at the bytes written, and the position is rewound so the first reader
		// starts at the first record.
		p.markEnd();
		p.setPosition(0);
		SWindowInfo a = new SWindowInfo(p, new Options());
		// The second SWindowInfo continues where the first stopped, so the first must consume
		// exactly its own record.
		SWindowInfo b = new SWindowInfo(p, new Options());
		assertEquals(0x10024, a.hWnd().intValue());
		// hWnd returns the same object on each call.
		assertSame(a.hWnd(), a.hWnd());
		assertEquals(1, a.dwStatus());
		assertEquals(new Rectangle(30, 40, 200, 100), a.Rect());
		assertEquals("Rechner ä", a.szTitle());
		assertEquals(0x20010, b.hWnd().intValue());
		assertEquals(-1, b.getState());
		assertEquals(new Rectangle(-8, 0, 16, 16), b.Rect());
		assertEquals("", b.szTitle());
		// Both records are consumed, with nothing left over.
		assertEquals(p.getEnd(), p.getPosition());
	}

	/**
	 * Each record holds six little-endian 32-bit values (handle, status, x, y, width, height), a
	 * 16-bit byte length of the title, then the UTF-16LE title. "Rechner ä" is 9 characters, which
	 * makes 18 bytes and a 44-byte record.
	 */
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
		// The position is moved past the title after the copy, so the next record starts right
		// after it.
		p.incrementPosition(t.length);
	}
}
