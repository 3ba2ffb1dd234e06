package net.calvero.rdp.rdp6.seamlessRAIL;

import static net.calvero.rdp.SessionTests.*;
import static org.junit.Assert.*;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

import net.calvero.rdp.Common;
import net.calvero.rdp.Options;
import net.calvero.rdp.Rdesktop;
import net.calvero.rdp.RdpPacket_Localised;

import org.junit.Test;

/** RemoteApp through Rdesktop against the stand-in's RAIL scenario; then the exec split. */
public class RailSessionTest {

	private static final int PORT = Integer.getInteger("rdp.test.port.rail", 13365);

	@Test(timeout = 120000)
	public void remoteAppSession() throws Exception {
		File out = File.createTempFile("rail", ".txt");
		out.deleteOnExit();
		Process server = standIn(out, PORT, "--rail", "notepad");
		try {
			Rdesktop rd = new Rdesktop();
			Common common = rd.common;
			// -s is the command to run, -c its working folder.
			Thread session = session(rd, null, "--seamless2008", "-s", "notepad", "-c", "C:\\work", "-u", "tester", "-g", "640x480",
					"-o", "16", "127.0.0.1", "-t", "" + PORT);
			waitFor("the exec", 20000, () -> read(out).contains("RAIL exec result"));
			// The command goes out with the "||" mark and no arguments.
			assertTrue(read(out).contains("RAIL exec command=||notepad directory=C:\\work arguments= "));
			assertTrue(read(out).contains("RAIL exec result ||notepad RAIL_EXEC_S_OK"));

			// Each window the stand-in made has a local window at its place, with its title.
			Matcher m = Pattern.compile("RAIL window hwnd=0x(\\w+) owner=0x\\w+ style=0x\\w+ title=(.*) at (\\d+),(\\d+) (\\d+)x(\\d+)")
					.matcher(read(out));
			List<Window> local = new ArrayList<>();
			while (m.find()) {
				String title = m.group(2);
				Rectangle at = new Rectangle(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
						Integer.parseInt(m.group(6)));
				Window[] w = new Window[1];
				// The array lets the lambda hand out the window it found.
				waitFor("a local window " + title + " at " + at, 10000, () -> (w[0] = find(title, at)) != null);
				local.add(w[0]);
			}
			assertEquals(3, local.size());
			// The frame, a dialog owned by it, and a popup that is neither; the session's own
			// frame stays hidden.
			assertTrue(local.get(0) instanceof JFrame && local.get(1) instanceof Dialog && !(local.get(2) instanceof Frame));
			assertSame(local.get(0), local.get(1).getOwner());
			assertFalse(common.frame.isShowing());
			JFrame frame = (JFrame) local.get(0);

			// The frame's icon: the disc, transparent around it where the AND mask is set.
			waitFor("the icon", 10000, () -> !frame.getIconImages().isEmpty());
			BufferedImage icon = (BufferedImage) frame.getIconImages().get(0);
			// The corner pixel is fully transparent, the centre opaque.
			assertEquals(0, icon.getRGB(0, 0) >>> 24);
			assertEquals(0xff2080e0, icon.getRGB(8, 8));

			// Local state changes reach the server as system commands. Xvfb has no window manager to
			// carry out setExtendedState, so the state events its answer brings are posted here.
			int[][] states = { { Frame.NORMAL, Frame.ICONIFIED }, { Frame.ICONIFIED, Frame.MAXIMIZED_BOTH }, { Frame.MAXIMIZED_BOTH, Frame.NORMAL } };
			for (int i = 0; i < states.length; i++) {
				// 0x10020 is the frame's handle.
				String sc = "RAIL syscommand hwnd=0x10020 " + new String[] { "SC_MINIMIZE", "SC_MAXIMIZE", "SC_RESTORE" }[i];
				Toolkit.getDefaultToolkit().getSystemEventQueue()
						.postEvent(new WindowEvent(frame, WindowEvent.WINDOW_STATE_CHANGED, states[i][0], states[i][1]));
				waitFor(sc, 10000, () -> read(out).contains(sc));
			}

			// The server deletes the popup and moves the frame.
			waitFor("the server's move", 20000, () -> read(out).contains("RAIL server move"));
			waitFor("the popup gone", 10000, () -> !local.get(2).isShowing());
			m = Pattern.compile("RAIL server move hwnd=0x10020 to (\\d+),(\\d+) (\\d+)x(\\d+)").matcher(read(out));
			assertTrue(m.find());
			Rectangle moved = new Rectangle(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
					Integer.parseInt(m.group(4)));
			waitFor("the frame at " + moved, 10000, () -> frame.getBounds().equals(moved));
			// and a local move reaches it.
			moved.translate(20, 10);
			frame.setLocation(moved.x, moved.y);
			// Reported as left, top, right, bottom: for 100,50 300x200 that is 100,50,400,250.
			String move = "RAIL windowmove hwnd=0x10020 " + moved.x + "," + moved.y + "," + (moved.x + moved.width) + "," + (moved.y + moved.height);
			waitFor(move, 10000, () -> read(out).contains(move));

			// The server iconified the frame: the restore puts back the bounds it had, once; a later
			// restore leaves the frame where the user put it.
			SeamlessRAILSurface surface = common.railChannel.orderEx.surface;
			SeamlessRAILWin win = surface.getWin(0x10020);
			// The bounds to restore once, as if the server had iconified the frame.
			win.setIconifiedByTS(new Rectangle(moved), SeamlessRAILSurface.SHOW_NORMAL);
			deiconify(frame);
			frame.setLocation(moved.x + 30, moved.y);
			// The second restore must not start before the server has the user's new place.
			waitFor("the server's frame at " + (moved.x + 30), 10000, () -> surface.getWin(0x10020).winTS.xOff == moved.x + 30);
			deiconify(frame);
			assertEquals(moved.x + 30, frame.getX());

			// A frame shown cut at the screen border and made 20 wider: the server's frame grows by 20.
			moved.x += 30;
			// Shown 20 narrower than the frame, so the server's right edge becomes x + width + 20.
			win.dispRec = new Rectangle(moved.x, moved.y, moved.width - 20, moved.height);
			assertTrue(surface.checkWinBoundsOutOfSync(0x10020));
			String wider = "RAIL windowmove hwnd=0x10020 " + moved.x + "," + moved.y + "," + (moved.x + moved.width + 20) + "," + (moved.y + moved.height);
			waitFor(wider, 10000, () -> read(out).contains(wider));

			// The end of a server move on a screen that no monitor holds resets the maximized bounds.
			common.options.muMoBounds = new Rectangle[] { new Rectangle(5000, 0, 10, 10) };
			surface.screenBoundsForMaximiseCanChange = true;
			win.screenBoundsForMaximize = new Rectangle(0, 0, 640, 480);
			frame.setMaximizedBounds(win.screenBoundsForMaximize);
			surface.moveSizeEndTS(0x10020);
			assertNull(frame.getMaximizedBounds());

			common.exit("test end");
			session.join(10000);
			assertFalse(session.isAlive());
		} finally {
			// Stopped even when the session test fails.
			stop(server);
		}
	}

	/** The user's restore of the frame: its state, then the event (Xvfb has no window manager to send it). */
	private static void deiconify(Frame frame) throws Exception {
		// The state is set on the event thread, then the event is posted by hand.
		EventQueue.invokeAndWait(() -> frame.setExtendedState(Frame.NORMAL));
		Toolkit.getDefaultToolkit().getSystemEventQueue()
				.postEvent(new WindowEvent(frame, WindowEvent.WINDOW_DEICONIFIED, Frame.ICONIFIED, Frame.NORMAL));
		// An empty task queued after the posted event returns only once that event has been
		// handled.
		EventQueue.invokeAndWait(() -> {});
	}

	/** A notification icon order with a cached icon is read to its end and makes no window. */
	@Test
	public void notifyIconOrderMakesNoWindow() throws Exception {
		Common common = new Common();
		common.options = new Options();
		List<RdpPacket_Localised> sent = new ArrayList<>();
		SeamlessRAILOrders orders = new SeamlessRAILOrders(common.options, new SeamlessRAILChannel(common) {
			@Override
			public void send_packet(RdpPacket_Localised data) {
				sent.add(data);
			}
		}, null);
		// 1 control byte + 2 size + 4 flags + 4 window + 4 icon id + 2 cache entry + 1 cache = 18,
		// the size written below.
		RdpPacket_Localised p = new RdpPacket_Localised(18);
		p.set8(0x0B << 2 | 2); // the control byte of an alternate secondary window order
		p.setLittleEndian16(18);
		p.setLittleEndian32(0x02000000 | 0x10000000 | 0x80000000); // notify, new, cached icon
		p.setLittleEndian32(0x10020); // its window
		p.setLittleEndian32(7); // the notify icon
		p.setLittleEndian16(3); // the icon's cache entry
		p.set8(1); // and cache
		p.markEnd();
		// process takes the control byte as its argument, so reading starts after it.
		p.setPosition(1);
		assertTrue(orders.process(p, 0x0B << 2 | 2));
		assertEquals(p.getEnd(), p.getPosition());
		// No reply is sent and no window is made for the icon.
		assertTrue(sent.isEmpty());
		assertNull(orders.surface.getWin(0x10020));
	}

	/**
	 * sendClientExecute: a quoted command is split at its closing quote, an unquoted one at its
	 * first space; quotes around the directory go; the command gets the alias mark "||".
	 */
	@Test
	public void clientExecuteSplitsTheCommand() throws Exception {
		String[][] cases = { { "'C:\\Program Files\\editor.exe' notes.txt", "||C:\\Program Files\\editor.exe", "notes.txt" },
				{ "'C:\\Program Files\\editor.exe' 'my notes.txt'", "||C:\\Program Files\\editor.exe", "my notes.txt" },
				{ "notepad a b.txt", "||notepad", "a b.txt" } };
		for (String[] c : cases) {
			Common common = new Common();
			common.options = new Options();
			common.options.command = c[0];
			// The single quotes around the folder are dropped in the PDU.
			common.options.directory = "'C:\\my dir'";
			List<RdpPacket_Localised> sent = new ArrayList<>();
			new SeamlessRAILChannel(common) {
				@Override
				public void send_packet(RdpPacket_Localised data) {
					sent.add(data);
				}
			}.sendClientExecute();
			assertEquals(1, sent.size());
			RdpPacket_Localised p = sent.get(0);
			p.setPosition(0);
			// Six 16-bit fields make a 12-byte header; the three strings follow without
			// terminators.
			assertEquals(1, p.getLittleEndian16()); // TS_RAIL_ORDER_EXEC
			assertEquals(p.getEnd(), p.getLittleEndian16());
			assertEquals(4, p.getLittleEndian16()); // TS_RAIL_EXEC_FLAG_FILE
			int exe = p.getLittleEndian16(), dir = p.getLittleEndian16(), args = p.getLittleEndian16();
			assertEquals(12 + exe + dir + args, p.getEnd());
			// "||notepad" is 9 characters, 18 bytes.
			assertEquals(c[1], utf16(p, exe));
			assertEquals("C:\\my dir", utf16(p, dir));
			assertEquals(c[2], utf16(p, args));
		}
	}

	/**
	 * Reads n bytes as UTF-16LE and moves the position past them.
	 */
	private static String utf16(RdpPacket_Localised p, int n) {
		byte[] b = new byte[n];
		p.copyToByteArray(b, 0, p.getPosition(), n);
		p.incrementPosition(n);
		return new String(b, StandardCharsets.UTF_16LE);
	}

	/** The showing window with these bounds and title (a window without title when title is empty). */
	private static Window find(String title, Rectangle at) {
		for (Window w : Window.getWindows()) {
			// Windows other than frames and dialogs count as untitled, so an empty title finds the
			// popup.
			String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : "";
			if (w.isShowing() && w.getBounds().equals(at) && title.equals(t))
				return w;
		}
		return null;
	}
}
