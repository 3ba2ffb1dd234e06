package net.calvero.rdp.rdp5.seamless;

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
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.calvero.rdp.Common;
import net.calvero.rdp.Options;
import net.calvero.rdp.Rdesktop;
import net.calvero.rdp.RdpPacket_Localised;

import org.junit.Test;

/** Job 5: seamless windows (-A) against the stand-in; and the reading of a window. */
public class SeamlessTest {

	static final Pattern WIN = Pattern.compile("SEAMLESS window hwnd=0x(\\w+) at (-?\\d+),(-?\\d+) (\\d+)x(\\d+) colour=0x(\\w+) title=(.*)");

	@Test(timeout = 60000)
	public void seamlessSession() throws Exception {
		int port = Integer.getInteger("rdp.test.port.seamless", 13375);
		String java = ProcessHandle.current().info().command().get();
		Process stand = new ProcessBuilder(java, "stubs/StandInServer.java", "--port", "" + port, "--seamless")
				.redirectErrorStream(true).start();
		List<String> out = new ArrayList<String>();
		new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(stand.getInputStream()))) {
				for (String l; (l = r.readLine()) != null;)
					synchronized (out) {
						out.add(l);
					}
			} catch (Exception e) {
			}
		}).start();
		Rdesktop rd = new Rdesktop();
		Common common = rd.common;
		common.underApplet = true;
		Thread session = new Thread(() -> {
			try {
				rd.runSession(new String[] { "-A", "-g", "640x480", "-o", "24", "-t", "" + port, "127.0.0.1" });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		try {
			waitFor(out, 30000, () -> has(out, "LISTENING 127.0.0.1:" + port));
			session.start();
			Robot robot = new Robot();
			// the two windows at the server's places in the server's colours
			waitFor(out, 20000, () -> lines(out, WIN).size() >= 2);
			for (Matcher m : lines(out, WIN).subList(0, 2))
				waitFor(out, 10000, () -> shows(robot, m));
			// then the first moved and renamed, the second gone
			waitFor(out, 10000, () -> lines(out, WIN).size() >= 3);
			Matcher moved = lines(out, WIN).get(2);
			waitFor(out, 10000, () -> shows(robot, moved) && windows(lines(out, WIN).get(1).group(1)).isEmpty());
			SeamlessWindow w = windows(moved.group(1)).get(0);
			// the user activates it (the first activation after the server's focus may be ignored), then minimizes it
			EventQueue.invokeAndWait(() -> {
				for (int i = 0; i < 2; i++)
					for (WindowListener l : w.getWindowListeners())
						l.windowActivated(new WindowEvent(w, WindowEvent.WINDOW_ACTIVATED));
				for (WindowStateListener l : w.getWindowStateListeners())
					l.windowStateChanged(new WindowEvent(w, WindowEvent.WINDOW_STATE_CHANGED, Frame.NORMAL, Frame.ICONIFIED));
			});
			waitFor(out, 10000, () -> has(out, "SEAMLESS state hwnd=0x" + moved.group(1) + " SC_MINIMIZE (61472)")
					&& has(out, "SEAMLESS activate hwnd=0x" + moved.group(1)));
		} finally {
			stand.destroy();
			common.exit("test end");
			session.join(10000);
		}
		assertFalse(session.isAlive());
	}

	/** The window of the line's handle has the line's place, size and title and shows its colour. */
	static boolean shows(Robot robot, Matcher m) {
		List<SeamlessWindow> ws = windows(m.group(1));
		if (ws.size() != 1)
			return false;
		SeamlessWindow w = ws.get(0);
		int[] v = new int[4];
		for (int i = 0; i < 4; i++)
			v[i] = Integer.parseInt(m.group(i + 2));
		Color c = robot.getPixelColor(v[0] + v[2] / 2, v[1] + v[3] / 2);
		return w.getBounds().equals(new Rectangle(v[0], v[1], v[2], v[3])) && w.getTitle().equals(m.group(7))
				&& near(c.getRGB(), Integer.parseInt(m.group(6), 16));
	}

	/** Equal but for the bits a 16 bpp session loses. */
	static boolean near(int a, int b) {
		for (int s = 0; s < 24; s += 8)
			if (Math.abs(((a >> s) & 0xff) - ((b >> s) & 0xff)) > 8)
				return false;
		return true;
	}

	static List<SeamlessWindow> windows(String hWnd) {
		List<SeamlessWindow> l = new ArrayList<SeamlessWindow>();
		for (Window w : Window.getWindows())
			if (w instanceof SeamlessWindow && w.isShowing()
					&& ((SeamlessWindow) w).getSWindowInfoHWnd().intValue() == Integer.parseInt(hWnd, 16))
				l.add((SeamlessWindow) w);
		return l;
	}

	static List<Matcher> lines(List<String> out, Pattern p) {
		List<Matcher> l = new ArrayList<Matcher>();
		synchronized (out) {
			for (String s : out) {
				Matcher m = p.matcher(s);
				if (m.matches())
					l.add(m);
			}
		}
		return l;
	}

	static boolean has(List<String> out, String line) {
		synchronized (out) {
			return out.contains(line);
		}
	}

	static void waitFor(List<String> out, long ms, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				synchronized (out) {
					fail("timed out; stand-in said: " + out);
				}
			Thread.sleep(100);
		}
	}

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
