/*
 * StandInServer: a stand-in for a Windows terminal server (RemoteApp, seamless shell, drive,
 * clipboard and sound channels), for the client's own runs and tests. None of those servers can
 * be had on the build machine, so this one file plays the server side from the protocol
 * specifications ([MS-RDPBCGR], T.125/T.124/X.224): plain RDP with encryption level NONE (no
 * security exchange, no certificate, no encryption), a licence error PDU with STATUS_VALID_CLIENT,
 * demand active for the client's size and depth, a desktop painted with uncompressed bitmap
 * updates whose colours it computes, one output line per input event, and the server side of each
 * static channel played by a Scenario switched on by an option.
 *
 * Run:  java stubs/StandInServer.java --port N [--drives] [--rail <command>] [--seamless] [--clip] [--sound]
 *
 * It listens on 127.0.0.1:N, serves one client at a time and waits for the next one until killed.
 * Output lines (flushed): LISTENING, CONNECTION, X224, CLIENT, CHANNELS, JOIN, INFO, CONFIRM,
 * ACTIVE, PAINTED, INPUT, the scenarios' result lines, NOTE, ERROR, SHUTDOWN, DISCONNECTED.
 *
 * The desktop it paints (colours 0xRRGGBB, w x h the client's size): the background BACKGROUND
 * over the whole screen, a frame FRAME of FRAME_WIDTH pixels around the area (w/4, h/4, w/2, h/2),
 * inside it the colour AREA.
 *
 * Scenarios: each option makes a new instance per connection of the class named here, looked up
 * by name so that each channel's scenario is one class added into this file:
 *   --drives -> DriveScenario(), --rail <command> -> RailScenario(String command),
 *   --seamless -> SeamlessScenario(), --clip -> ClipScenario(), --sound -> SoundScenario().
 * start() runs on the connection's reader thread once the session is active (after the font map
 * and the desktop), onData() on the same thread for each whole PDU of its channel; neither may
 * block waiting for the client (a scenario that wants timed steps starts its own thread; Session's
 * senders may be called from any thread).
 */

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

	public static void main(String[] args) throws Exception {
		int port = -1;
		List<String> opts = new ArrayList<>();
		String railCommand = null;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--port": port = Integer.parseInt(args[++i]); break;
			case "--rail": railCommand = args[++i]; opts.add("--rail"); break;
			case "--drives": case "--seamless": case "--clip": case "--sound": opts.add(args[i]); break;
			default:
				System.err.println("usage: java stubs/StandInServer.java --port N [--drives] [--rail <command>] [--seamless] [--clip] [--sound]");
				System.exit(2);
			}
		}
		if (port < 0) {
			System.err.println("--port N is needed");
			System.exit(2);
		}
		// A backlog of 1 and one session at a time: a second client waits in the queue until the
		// first one goes, where a Windows terminal server holds many sessions side by side.
		ServerSocket ss = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		Session.out("LISTENING 127.0.0.1:" + port);
		for (;;) {
			Socket s = ss.accept();
			Session.out("CONNECTION from " + s.getRemoteSocketAddress());
			List<Scenario> scenarios = new ArrayList<>();
			for (String o : opts) {
				Scenario sc;
				switch (o) {
				case "--drives": sc = make("DriveScenario"); break;
				case "--rail": sc = make("RailScenario", railCommand); break;
				case "--seamless": sc = make("SeamlessScenario"); break;
				case "--clip": sc = make("ClipScenario"); break;
				default: sc = make("SoundScenario"); break;
				}
				if (sc != null)
					scenarios.add(sc);
			}
			Session session = new Session(s, scenarios, railCommand != null);
			try {
				session.run();
			} catch (EOFException | java.net.SocketException e) {
				// the client went away
			} catch (Exception e) {
				Session.out("ERROR " + e);
			} finally {
				session.close();
				Session.out("DISCONNECTED");
			}
		}
	}

	/** A new instance of the named scenario class of this file, or null when it is not there. */
	private static Scenario make(String name, Object... args) throws Exception {
		Class<?> c;
		try {
			c = Class.forName(name);
		} catch (ClassNotFoundException e) {
			Session.out("ERROR no class " + name + " in this file");
			return null;
		}
		for (Constructor<?> k : c.getDeclaredConstructors())
			if (k.getParameterCount() == args.length) {
				k.setAccessible(true);
				return (Scenario) k.newInstance(args);
			}
		throw new IllegalStateException(name + " has no constructor for " + args.length + " arguments");
	}
}

/** The server side of one static channel. */
interface Scenario {
	String channel();                                      // e.g. "rdpdr", "rail", "seamrdp", "cliprdr", "rdpsnd"
	void start(Session s) throws Exception;                // once the session is active (after the client's font list)
	void onData(Session s, byte[] pdu) throws Exception;   // one whole channel PDU, chunks joined
}

/**
 * Seamless windows on "seamrdp" (byte layout: the class comment of the client's SeamlessChannel):
 * paints two windows in colours computed from their handles and sends their list; 3 s later
 * moves the first, gives it a new title and drops the second (that list is sent twice, printed
 * once). Prints each window it sends, and each state command and activation the client sends,
 * checked against its live windows and the command numbers.
 */
final class SeamlessScenario implements Scenario {
	static final int DESKTOP = Session.BACKGROUND;
	static final List<String> SC_NAMES = Arrays.asList("SC_MINIMIZE", "SC_MAXIMIZE", "SC_CLOSE", "SC_RESTORE");
	static final int[] SC_CODES = { 0xF020, 0xF030, 0xF060, 0xF120 };
	/** Per window: hWnd, status (1 normal), x, y, cx, cy. */
	private final List<int[]> wins = new ArrayList<>();
	private final Map<Integer, String> titles = new HashMap<>();

	public String channel() {
		return "seamrdp";
	}

	static int colour(int hWnd) {
		return java.awt.Color.HSBtoRGB((hWnd % 360) / 360f, 0.8f, 0.9f) & 0xffffff;
	}

	public synchronized void start(Session s) throws Exception {
		wins.add(new int[] { 0x10024, 1, 40, 50, 160, 100 });
		titles.put(0x10024, "Rechner");
		wins.add(new int[] { 0x20048, 1, 300, 200, 120, 90 });
		titles.put(0x20048, "Notizen");
		send(s, true);
		new Thread(() -> {
			try {
				Thread.sleep(3000);
				if (!s.closed())
					later(s);
			} catch (Exception e) {
				Session.out("ERROR scenario seamrdp: " + e);
			}
		}).start();
	}

	private synchronized void later(Session s) throws Exception {
		int[] a = wins.get(0), b = wins.remove(1);
		s.fill(a[2], a[3], a[4], a[5], DESKTOP);
		s.fill(b[2], b[3], b[4], b[5], DESKTOP);
		a[2] += 100;
		a[3] += 60;
		titles.put(a[0], titles.get(a[0]) + " 2");
		send(s, true);
		// again, as a server repeats its list: the client sizes a moved window in two passes
		send(s, false);
	}

	/** Paints the windows, then sends their list. */
	private void send(Session s, boolean print) throws Exception {
		Out o = new Out();
		o.u16(1); // WINDOW_LIST
		o.u16(wins.size());
		for (int[] w : wins) {
			String t = titles.get(w[0]);
			s.fill(w[2], w[3], w[4], w[5], colour(w[0]));
			for (int v : w)
				o.u32(v);
			o.u16(t.length() * 2);
			o.utf16(t, false);
			if (print)
				Session.out("SEAMLESS window hwnd=0x" + Integer.toHexString(w[0]) + " at " + w[2] + "," + w[3] + " "
						+ w[4] + "x" + w[5] + " colour=0x" + Integer.toHexString(colour(w[0])) + " title=" + t);
		}
		s.send("seamrdp", o.toBytes());
	}

	public synchronized void onData(Session s, byte[] pdu) throws Exception {
		In in = new In(pdu);
		int type = in.u16();
		int hWnd = in.u32();
		boolean live = false;
		for (int[] w : wins)
			live |= w[0] == hWnd;
		String h = "hwnd=0x" + Integer.toHexString(hWnd) + (live ? "" : " UNKNOWN WINDOW");
		if (type == 3) { // ACTIVATE
			Session.out("SEAMLESS activate " + h);
		} else if (type == 2) { // STATE_COMMAND
			int cmd = in.u32();
			String name = in.utf16(in.u16());
			int i = SC_NAMES.indexOf(name);
			Session.out("SEAMLESS state " + h + " " + name + " (" + cmd + ")"
					+ (i >= 0 && SC_CODES[i] == cmd ? "" : " NAME DOES NOT MATCH THE COMMAND"));
		} else {
			Session.out("ERROR seamrdp PDU type " + type);
		}
	}
}

/**
 * The server side of RemoteApp ([MS-RDPERP]) on the client's "RAIL" channel, for --rail <command>.
 * It sends the handshake and, after the client's, its own system parameters; when the client has
 * given its work area it sends the desktop (hooked, arc began), the window orders of one
 * application placed in that work area: a frame, a dialog owned by it and a popup, each painted
 * with bitmap updates at its place on the server's screen, the z-order and active window, arc
 * completed, then the frame's icon (a disc, transparent around it). It answers the client's exec
 * (RAIL_EXEC_S_OK when the command is the one it offers, RAIL_EXEC_E_FILE_NOT_FOUND otherwise; a
 * leading "||" marks an application alias) and its app id requests, and prints each order the
 * client sends: RAIL handshake, clientstatus, sysparam, exec, exec result, get-appid, activate,
 * syscommand, windowmove (and moves that window as asked). MOVE_AFTER ms after the windows it
 * deletes the popup and moves the frame (RAIL server delete / RAIL server move).
 */
final class RailScenario implements Scenario {
	static final int EXEC = 1, ACTIVATE = 2, SYSPARAM = 3, SYSCOMMAND = 4, HANDSHAKE = 5, WINDOWMOVE = 8,
			CLIENTSTATUS = 11, GET_APPID_REQ = 0x0E, GET_APPID_RESP = 0x0F, EXEC_RESULT = 0x80;
	static final int RAIL_EXEC_S_OK = 0, RAIL_EXEC_E_FILE_NOT_FOUND = 5, ERROR_FILE_NOT_FOUND = 2;
	static final int SPI_SETSCREENSAVEACTIVE = 0x11, SPI_SETSCREENSAVESECURE = 0x77, SPI_SETWORKAREA = 0x2F;
	/** TS_WINDOW_ORDER_HEADER fieldsPresentFlags. */
	static final int TYPE_WINDOW = 0x01000000, TYPE_DESKTOP = 0x04000000, STATE_NEW = 0x10000000,
			STATE_DELETED = 0x20000000, ICON = 0x40000000, F_OWNER = 0x2, F_TITLE = 0x4, F_STYLE = 0x8,
			F_SHOW = 0x10, F_WINRECTS = 0x100, F_VISIBILITY = 0x200, F_WINSIZE = 0x400, F_WINOFFSET = 0x800,
			F_VISOFFSET = 0x1000, F_CLIENTOFFSET = 0x4000, F_CLIENTDELTA = 0x8000, F_CLIENTSIZE = 0x10000;
	static final int D_HOOKED = 0x2, D_ARC_COMPLETED = 0x4, D_ARC_BEGAN = 0x8, D_ZORDER = 0x10, D_ACTIVEWND = 0x20;
	static final int WS_POPUP = 0x80000000, WS_VISIBLE = 0x10000000, WS_CLIPSIBLINGS = 0x04000000,
			WS_CAPTION = 0x00C00000, WS_SYSMENU = 0x00080000, WS_THICKFRAME = 0x00040000,
			WS_MINIMIZEBOX = 0x00020000, WS_MAXIMIZEBOX = 0x00010000, DS_MODALFRAME = 0x80;
	static final int WS_EX_DLGMODALFRAME = 0x1, WS_EX_TOPMOST = 0x8, WS_EX_TOOLWINDOW = 0x80,
			WS_EX_WINDOWEDGE = 0x100, WS_EX_APPWINDOW = 0x40000;
	static final int SW_SHOWNORMAL = 5, BORDER = 4, CAPTION = 20, MOVE_AFTER = 6000, ICON_SIZE = 16;

	/** One server window; x, y, w, h on the server's screen. */
	static final class Win {
		final int id, owner, style, exStyle, body;
		final String title;
		int x, y, w, h;

		Win(int id, int owner, int style, int exStyle, String title, int x, int y, int w, int h, int body) {
			this.id = id; this.owner = owner; this.style = style; this.exStyle = exStyle; this.title = title;
			this.x = x; this.y = y; this.w = w; this.h = h; this.body = body;
		}

		boolean captioned() {
			return (style & WS_CAPTION) == WS_CAPTION;
		}

		/** Edge, caption bar and body colours at x, y of the window. */
		int pixel(int px, int py) {
			int edge = captioned() ? BORDER : 1;
			if (px < edge || py < edge || px >= w - edge || py >= h - edge)
				return 0x808080;
			if (captioned() && py < edge + CAPTION)
				return 0x0A246A;
			return body;
		}
	}

	private final String command;
	/** The shown windows, topmost first. */
	private final List<Win> zorder = new ArrayList<>();
	private Win frame, dialog, popup;
	private boolean windowsSent;

	RailScenario(String command) {
		this.command = command;
	}

	public String channel() {
		return "RAIL";
	}

	public void start(Session s) throws Exception {
		s.send(channel(), order(HANDSHAKE, new Out().u32(6000)));
	}

	public void onData(Session s, byte[] pdu) throws Exception {
		In r = new In(pdu);
		int type = r.u16(), len = r.u16();
		if (len != pdu.length)
			Session.out("ERROR RAIL order 0x" + Integer.toHexString(type) + ": length " + len + ", PDU " + pdu.length);
		switch (type) {
		case HANDSHAKE:
			Session.out("RAIL handshake build=" + r.u32());
			s.send(channel(), order(SYSPARAM, new Out().u32(SPI_SETSCREENSAVEACTIVE).u8(0)));
			s.send(channel(), order(SYSPARAM, new Out().u32(SPI_SETSCREENSAVESECURE).u8(0)));
			break;
		case CLIENTSTATUS: {
			int f = r.u32();
			Session.out("RAIL clientstatus flags=0x" + Integer.toHexString(f) + ((f & 1) != 0 ? " ALLOWLOCALMOVESIZE" : "")
					+ ((f & 2) != 0 ? " AUTORECONNECT" : ""));
			break;
		}
		case SYSPARAM:
			sysparam(s, r);
			break;
		case EXEC:
			exec(s, r);
			break;
		case GET_APPID_REQ: {
			int id = r.u32();
			Win w = find(id);
			Session.out("RAIL get-appid hwnd=0x" + Integer.toHexString(id) + (w == null ? " unknown" : " title=" + w.title));
			if (w != null) {
				Out o = new Out().u32(id);
				byte[] appId = Arrays.copyOf(command.getBytes(StandardCharsets.UTF_16LE), 520);
				appId[518] = appId[519] = 0;
				s.send(channel(), order(GET_APPID_RESP, o.bytes(appId)));
			}
			break;
		}
		case ACTIVATE: {
			int id = r.u32();
			Session.out("RAIL activate hwnd=0x" + Integer.toHexString(id) + " enabled=" + r.u8() + (find(id) == null ? " unknown" : ""));
			break;
		}
		case SYSCOMMAND: {
			int id = r.u32(), c = r.u16();
			Session.out("RAIL syscommand hwnd=0x" + Integer.toHexString(id) + " " + scName(c) + (find(id) == null ? " unknown" : ""));
			break;
		}
		case WINDOWMOVE: {
			int id = r.u32(), l = (short) r.u16(), t = (short) r.u16(), rr = (short) r.u16(), b = (short) r.u16();
			Win w = find(id);
			Session.out("RAIL windowmove hwnd=0x" + Integer.toHexString(id) + " " + l + "," + t + "," + rr + "," + b + (w == null ? " unknown" : ""));
			if (w != null && rr > l && b > t)
				moveTo(s, w, l, t, rr - l, b - t);
			break;
		}
		default:
			Session.out("RAIL order 0x" + Integer.toHexString(type) + " length " + len);
		}
	}

	private static String scName(int c) {
		switch (c) {
		case 0xF000: return "SC_SIZE";
		case 0xF010: return "SC_MOVE";
		case 0xF020: return "SC_MINIMIZE";
		case 0xF030: return "SC_MAXIMIZE";
		case 0xF060: return "SC_CLOSE";
		case 0xF100: return "SC_KEYMENU";
		case 0xF120: return "SC_RESTORE";
		case 0xF160: return "SC_DEFAULT";
		default: return "0x" + Integer.toHexString(c);
		}
	}

	private void sysparam(Session s, In r) throws IOException {
		int p = r.u32();
		String v;
		switch (p) {
		case 0x25: v = "SPI_SETDRAGFULLWINDOWS " + r.u8(); break;
		case 0x100B: v = "SPI_SETKEYBOARDCUES " + r.u8(); break;
		case 0x45: v = "SPI_SETKEYBOARDPREF " + r.u8(); break;
		case 0x21: v = "SPI_SETMOUSEBUTTONSWAP " + r.u8(); break;
		case 0x43: v = "SPI_SETHIGHCONTRAST flags=0x" + Integer.toHexString(r.u32()); break;
		case SPI_SETWORKAREA: case 0xF000: case 0xF001: {
			int l = (short) r.u16(), t = (short) r.u16(), rr = (short) r.u16(), b = (short) r.u16();
			v = (p == SPI_SETWORKAREA ? "SPI_SETWORKAREA " : p == 0xF000 ? "RAIL_SPI_TASKBARPOS " : "RAIL_SPI_DISPLAYCHANGE ")
					+ l + "," + t + "," + rr + "," + b;
			if (p == SPI_SETWORKAREA) {
				boolean in = l >= 0 && t >= 0 && rr <= s.width() && b <= s.height() && l < rr && t < b;
				v += in ? " (within the screen)" : " ERROR not within the screen " + s.width() + "x" + s.height();
				if (in && !windowsSent) {
					Session.out("RAIL sysparam " + v);
					windows(s, l, t, rr - l, b - t);
					return;
				}
			}
			break;
		}
		default: v = "0x" + Integer.toHexString(p) + " (" + r.left() + " bytes)";
		}
		Session.out("RAIL sysparam " + v);
	}

	private void exec(Session s, In r) throws IOException {
		int flags = r.u16(), cbExe = r.u16(), cbDir = r.u16(), cbArgs = r.u16();
		String exe = r.utf16(cbExe), dir = r.utf16(cbDir), args = r.utf16(cbArgs);
		Session.out("RAIL exec command=" + exe + " directory=" + dir + " arguments=" + args + " flags=0x" + Integer.toHexString(flags));
		String name = exe.startsWith("||") ? exe.substring(2) : exe;
		boolean ok = name.length() > 0 && name.equals(command.startsWith("||") ? command.substring(2) : command);
		Session.out("RAIL exec result " + exe + " " + (ok ? "RAIL_EXEC_S_OK" : "RAIL_EXEC_E_FILE_NOT_FOUND"));
		byte[] b = exe.getBytes(StandardCharsets.UTF_16LE);
		Out o = new Out().u16(flags).u16(ok ? RAIL_EXEC_S_OK : RAIL_EXEC_E_FILE_NOT_FOUND).u32(ok ? 0 : ERROR_FILE_NOT_FOUND).u16(0);
		s.send(channel(), order(EXEC_RESULT, o.u16(b.length).bytes(b)));
	}

	/** The application's windows in the work area at x, y (w x h), and the move and delete later. */
	private void windows(Session s, int x, int y, int w, int h) throws IOException {
		windowsSent = true;
		int fx = x + w / 8, fy = y + h / 8, fw = w / 2, fh = h / 2;
		frame = new Win(0x10020, 0, WS_CAPTION | WS_SYSMENU | WS_THICKFRAME | WS_MINIMIZEBOX | WS_MAXIMIZEBOX | WS_VISIBLE
				| WS_CLIPSIBLINGS, WS_EX_WINDOWEDGE | WS_EX_APPWINDOW, command + " - Stand-in", fx, fy, fw, fh, 0xFFFFFF);
		dialog = new Win(0x10030, frame.id, WS_POPUP | WS_CAPTION | WS_SYSMENU | WS_VISIBLE | DS_MODALFRAME,
				WS_EX_DLGMODALFRAME | WS_EX_WINDOWEDGE, "Dialog", fx + fw / 2, fy + fh / 2, fw / 2, fh / 2, 0xD4D0C8);
		popup = new Win(0x10040, 0, WS_POPUP | WS_VISIBLE | WS_CLIPSIBLINGS, WS_EX_TOOLWINDOW | WS_EX_TOPMOST, "",
				fx + BORDER + 8, fy + BORDER + CAPTION, fw / 3, fh / 3, 0xF0F0F0);
		zorder.addAll(Arrays.asList(popup, dialog, frame));
		Out o = new Out();
		o.bytes(windowOrder(TYPE_DESKTOP | D_HOOKED | D_ARC_BEGAN, new Out()));
		for (Win win : new Win[] { frame, dialog, popup })
			o.bytes(window(win, true));
		o.bytes(desktopOrder(D_ZORDER | D_ACTIVEWND));
		o.bytes(windowOrder(TYPE_DESKTOP | D_ARC_COMPLETED, new Out()));
		s.sendOrders(o.toBytes(), 6);
		for (Win win : new Win[] { frame, dialog, popup }) {
			repaint(s, win.x, win.y, win.w, win.h);
			Session.out(String.format("RAIL window hwnd=0x%x owner=0x%x style=0x%08x title=%s at %d,%d %dx%d", win.id, win.owner,
					win.style, win.title, win.x, win.y, win.w, win.h));
		}
		s.sendOrders(icon(frame.id), 1);
		Thread later = new Thread(() -> {
			try {
				Thread.sleep(MOVE_AFTER);
				if (!s.closed())
					moveAndDelete(s);
			} catch (Exception e) {
				Session.out("ERROR RAIL move: " + e);
			}
		});
		later.setDaemon(true);
		later.start();
	}

	/** Deletes the popup, moves the frame by a tenth of its size down and right; repaints both places. */
	private void moveAndDelete(Session s) throws IOException {
		synchronized (zorder) {
			zorder.remove(popup);
		}
		Out o = new Out();
		o.bytes(windowOrder(TYPE_WINDOW | STATE_DELETED, new Out().u32(popup.id)));
		o.bytes(desktopOrder(D_ZORDER | D_ACTIVEWND));
		s.sendOrders(o.toBytes(), 2);
		Session.out("RAIL server delete hwnd=0x" + Integer.toHexString(popup.id));
		repaint(s, popup.x, popup.y, popup.w, popup.h);
		moveTo(s, frame, frame.x + frame.w / 10, frame.y + frame.h / 10, frame.w, frame.h);
		Session.out(String.format("RAIL server move hwnd=0x%x to %d,%d %dx%d", frame.id, frame.x, frame.y, frame.w, frame.h));
	}

	/** Gives the window a new rectangle: a window order with it, then repaints the old and the new place. */
	private void moveTo(Session s, Win w, int x, int y, int width, int height) throws IOException {
		int ox = w.x, oy = w.y, ow = w.w, oh = w.h;
		synchronized (zorder) {
			w.x = x; w.y = y; w.w = width; w.h = height;
		}
		s.sendOrders(window(w, false), 1);
		repaint(s, ox, oy, ow, oh);
		repaint(s, x, y, width, height);
	}

	private Win find(int id) {
		synchronized (zorder) {
			for (Win w : zorder)
				if (w.id == id)
					return w;
		}
		return null;
	}

	/** Paints the area as the server's screen shows it: the topmost window at each pixel, else the desktop. */
	private void repaint(Session s, int x, int y, int w, int h) throws IOException {
		int sw = s.width(), sh = s.height();
		int[] a = new int[w * h];
		synchronized (zorder) {
			for (int j = 0; j < h; j++)
				for (int i = 0; i < w; i++) {
					int px = x + i, py = y + j, c = -1;
					for (Win win : zorder)
						if (px >= win.x && py >= win.y && px < win.x + win.w && py < win.y + win.h) {
							c = win.pixel(px - win.x, py - win.y);
							break;
						}
					a[j * w + i] = c < 0 ? Session.desktopPixel(px, py, sw, sh) : c;
				}
		}
		s.paint(x, y, w, h, a);
	}

	private static byte[] order(int type, Out body) {
		return new Out().u16(type).u16(4 + body.size()).bytes(body.toBytes()).toBytes();
	}

	/** An alternate secondary order TS_ALTSEC_WINDOW: its size counts from the control flags. */
	private static byte[] windowOrder(int fields, Out body) {
		return new Out().u8(0x0B << 2 | 0x02).u16(7 + body.size()).u32(fields).bytes(body.toBytes()).toBytes();
	}

	private byte[] desktopOrder(int fields) {
		Out b = new Out();
		synchronized (zorder) {
			int active = zorder.get(0).id; // the topmost captioned window
			for (int i = zorder.size() - 1; i >= 0; i--)
				if (zorder.get(i).captioned())
					active = zorder.get(i).id;
			b.u32(active).u8(zorder.size());
			for (Win w : zorder)
				b.u32(w.id);
		}
		return windowOrder(TYPE_DESKTOP | fields, b);
	}

	/**
	 * A window order: for a new window its owner, style, show state and title; then its client
	 * area, window rect, window and visible region.
	 */
	private static byte[] window(Win w, boolean isNew) {
		int f = TYPE_WINDOW | F_CLIENTOFFSET | F_CLIENTSIZE | F_WINOFFSET | F_CLIENTDELTA | F_WINSIZE | F_WINRECTS | F_VISOFFSET
				| F_VISIBILITY | (isNew ? STATE_NEW | F_STYLE | F_SHOW | F_TITLE | (w.owner != 0 ? F_OWNER : 0) : 0);
		int cx = w.captioned() ? BORDER : 1, cy = w.captioned() ? BORDER + CAPTION : 1;
		Out b = new Out().u32(w.id);
		if (isNew) {
			if (w.owner != 0)
				b.u32(w.owner);
			byte[] t = w.title.getBytes(StandardCharsets.UTF_16LE);
			b.u32(w.style).u32(w.exStyle).u8(SW_SHOWNORMAL).u16(t.length).bytes(t);
		}
		b.u32(w.x + cx).u32(w.y + cy).u32(w.w - 2 * cx).u32(w.h - cy - cx);
		b.u32(w.x).u32(w.y).u32(cx).u32(cy).u32(w.w).u32(w.h);
		b.u16(1).u16(0).u16(0).u16(w.w).u16(w.h);
		b.u32(w.x).u32(w.y).u16(1).u16(0).u16(0).u16(w.w).u16(w.h);
		return windowOrder(f, b);
	}

	/** The window's icon (TS_ICON_INFO, 24 bpp, not cached): a disc, its AND mask set around it. */
	private static byte[] icon(int id) {
		int n = ICON_SIZE, r2 = (n / 2 - 1) * (n / 2 - 1);
		Out mask = new Out(), bits = new Out();
		for (int y = n - 1; y >= 0; y--) { // bottom-up
			int m = 0;
			for (int x = 0; x < n; x++) {
				int dx = 2 * x + 1 - n, dy = 2 * y + 1 - n;
				boolean in = dx * dx + dy * dy <= 4 * r2;
				bits.u8(in ? 0xE0 : 0).u8(in ? 0x80 : 0).u8(in ? 0x20 : 0); // blue, green, red
				m = m << 1 | (in ? 0 : 1);
			}
			mask.u16be(m);
		}
		Out b = new Out().u32(id).u16(0).u8(0).u8(24).u16(n).u16(n).u16(mask.size()).u16(bits.size());
		return windowOrder(TYPE_WINDOW | ICON, b.bytes(mask.toBytes()).bytes(bits.toBytes()));
	}
}

/** One client connection: the server side of the RDP connection sequence and of the active session. */
final class Session {
	static final int BACKGROUND = 0x3A6EA5, FRAME = 0xFFFFFF, AREA = 0xC08040, FRAME_WIDTH = 4;

	static final int MCS_BASE = 1001, SERVER_ID = 1002, IO_CHANNEL = 1003, USER_ID = 1007;
	static final int SHARE_ID = 0x000103EA;
	static final int CHUNK = 1600;
	static final int MAX_UPDATE = 16000;

	private final Socket socket;
	private final InputStream in;
	private final OutputStream os;
	private final List<Scenario> scenarios;
	private final boolean rail;
	private final Map<String, Integer> channelIds = new HashMap<>();
	private final Map<Integer, String> channelNames = new HashMap<>();
	private final Map<Integer, Boolean> joinedIds = new HashMap<>();
	private final Map<Integer, ByteArrayOutputStream> partial = new HashMap<>();
	private int width = 800, height = 600, bpp = 16;
	private int requestedProtocols = -1;
	private int[] screen;
	private boolean infoSeen, active;
	private long lastMove;
	private volatile boolean closed;

	/** From the client info PDU. */
	String user = "", domain = "", shell = "", directory = "";
	int infoFlags;

	Session(Socket socket, List<Scenario> scenarios, boolean rail) throws IOException {
		this.socket = socket;
		this.in = socket.getInputStream();
		this.os = socket.getOutputStream();
		this.scenarios = scenarios;
		this.rail = rail;
	}

	// ---- the API for scenarios

	/** Prints one result line, flushed. */
	static synchronized void out(String line) {
		System.out.println(line);
		System.out.flush();
	}

	int width() {
		return width;
	}

	int height() {
		return height;
	}

	/** Whether the client asked for the named channel and joined it. */
	boolean joined(String channel) {
		Integer id = channelIds.get(channel);
		return id != null && joinedIds.containsKey(id);
	}

	boolean closed() {
		return closed;
	}

	/** Sends one channel PDU in chunks of 1600 bytes, each with the channel PDU header. */
	void send(String channel, byte[] pdu) throws IOException {
		Integer id = channelIds.get(channel);
		if (id == null)
			throw new IOException("the client did not ask for channel " + channel);
		int off = 0;
		do {
			int n = Math.min(CHUNK, pdu.length - off);
			Out o = new Out();
			o.u32(pdu.length);
			o.u32((off == 0 ? 1 : 0) | (off + n == pdu.length ? 2 : 0));
			o.bytes(Arrays.copyOfRange(pdu, off, off + n));
			sendMcs(id, o.toBytes());
			off += n;
		} while (off < pdu.length);
	}

	/** Fills the rectangle with one colour 0xRRGGBB (uncompressed bitmap updates). */
	void fill(int x, int y, int w, int h, int rgb) throws IOException {
		int[] a = new int[Math.max(0, w * h)];
		Arrays.fill(a, rgb);
		paint(x, y, w, h, a);
	}

	/** Paints the rectangle from rgb (0xRRGGBB, top-down rows of w) with uncompressed bitmap updates. */
	void paint(int x, int y, int w, int h, int[] rgb) throws IOException {
		synchronized (os) {
			for (int j = 0; j < h; j++)
				for (int i = 0; i < w; i++) {
					int sx = x + i, sy = y + j;
					if (sx >= 0 && sy >= 0 && sx < width && sy < height)
						screen[sy * width + sx] = rgb[j * w + i];
				}
			sendArea(x, y, w, h);
		}
	}

	/** Sends an orders update (slow-path, update type orders) holding count orders. */
	void sendOrders(byte[] orders, int count) throws IOException {
		Out o = new Out();
		o.u16(0); // UPDATETYPE_ORDERS
		o.u16(0);
		o.u16(count);
		o.u16(0);
		o.bytes(orders);
		sendData(0x02, o.toBytes());
	}

	// ---- the connection

	void close() {
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			// closed anyway
		}
	}

	void run() throws Exception {
		connectionRequest(readTpkt());
		connectInitial(readX224Data());
		for (;;) {
			byte[] p = readX224Data();
			if (p == null)
				continue;
			int type = (p[0] & 0xff) >> 2;
			In r = new In(p);
			r.skip(1);
			switch (type) {
			case 1: // erect domain request
				break;
			case 10: // attach user request
				// Every attach gets the same user id, 1007, so two attach requests on one
				// connection share it. A Windows server gives each attached user an id of its own.
				sendTpkt(x224Data(new byte[] { 0x2E, 0, (byte) ((USER_ID - MCS_BASE) >> 8), (byte) (USER_ID - MCS_BASE) }));
				break;
			case 14: { // channel join request
				int initiator = r.u16be();
				int id = r.u16be();
				joinedIds.put(id, Boolean.TRUE);
				if (channelNames.containsKey(id))
					out("JOIN " + channelNames.get(id) + " " + id);
				Out o = new Out();
				o.u8(0x3E);
				o.u8(0); // rt-successful
				o.u16be(initiator);
				o.u16be(id);
				o.u16be(id);
				sendTpkt(x224Data(o.toBytes()));
				break;
			}
			case 25: { // send data request
				r.u16be(); // initiator
				int id = r.u16be();
				r.u8(); // priority, segmentation
				int len = r.u8();
				if ((len & 0x80) != 0)
					len = ((len & 0x3f) << 8) | r.u8();
				byte[] data = r.bytes(len);
				if (id == IO_CHANNEL)
					ioData(data);
				else
					channelData(id, data);
				break;
			}
			case 8: // disconnect provider ultimatum
				return;
			default:
				out("ERROR unexpected MCS PDU type " + type);
			}
		}
	}

	private void connectionRequest(byte[] p) throws IOException {
		if (p == null || (p[1] & 0xf0) != 0xE0)
			throw new IOException("no X.224 connection request");
		int end = Math.min(p.length, (p[0] & 0xff) + 1);
		int i = 7;
		if (end - i >= 2 && p[i] != 1) { // a cookie or routing token, ends with CR LF
			while (i + 1 < end && !(p[i] == '\r' && p[i + 1] == '\n'))
				i++;
			i += 2;
		}
		if (end - i >= 8 && p[i] == 1) {
			In r = new In(Arrays.copyOfRange(p, i + 4, i + 8));
			requestedProtocols = r.u32();
		}
		out("X224 request" + (requestedProtocols < 0 ? " without negotiation" : String.format(" protocols=0x%x, selected PROTOCOL_RDP", requestedProtocols)));
		Out o = new Out();
		o.u8(requestedProtocols < 0 ? 6 : 14);
		o.u8(0xD0);
		o.u16be(0);
		o.u16be(0x1234);
		o.u8(0);
		// This always answers PROTOCOL_RDP, whatever the client offers. A Windows server may
		// select TLS or CredSSP when the client offers them, and a client that offers only those
		// gets no failure code here.
		if (requestedProtocols >= 0) {
			o.u8(2); // TYPE_RDP_NEG_RSP
			o.u8(0);
			o.u16(8);
			o.u32(0); // PROTOCOL_RDP
		}
		sendTpkt(o.toBytes());
	}

	private void connectInitial(byte[] p) throws IOException {
		In r = new In(p);
		if (r.u8() != 0x7F || r.u8() != 0x65)
			throw new IOException("no MCS Connect-Initial");
		berLength(r);
		for (int k = 0; k < 6; k++) { // domain selectors, upward flag, the three domain parameters
			r.u8();
			r.skip(berLength(r));
		}
		if (r.u8() != 0x04)
			throw new IOException("no user data in Connect-Initial");
		byte[] gcc = r.bytes(berLength(r));
		int at = -1;
		for (int i = 0; i + 4 <= gcc.length && at < 0; i++)
			if (gcc[i] == 'D' && gcc[i + 1] == 'u' && gcc[i + 2] == 'c' && gcc[i + 3] == 'a')
				at = i + 4;
		if (at < 0)
			throw new IOException("no client data (\"Duca\") in the conference create request");
		r = new In(gcc);
		r.skip(at);
		int len = r.u8();
		if ((len & 0x80) != 0)
			len = ((len & 0x3f) << 8) | r.u8();
		List<String> names = new ArrayList<>();
		String clientName = "";
		int depth = 16;
		while (r.left() >= 4) {
			int type = r.u16();
			int blen = r.u16();
			if (blen < 4 || blen - 4 > r.left())
				throw new IOException("bad client data block length " + blen);
			In b = new In(r.bytes(blen - 4));
			if (type == 0xC001) { // CS_CORE
				b.u32();
				width = b.u16();
				height = b.u16();
				int colorDepth = b.u16();
				b.skip(2 + 4 + 4);
				clientName = b.utf16(32);
				b.skip(12 + 64);
				int post = b.left() >= 2 ? b.u16() : 0;
				if (b.left() >= 6)
					b.skip(6);
				int high = b.left() >= 2 ? b.u16() : 0;
				int c = post != 0 ? post : colorDepth;
				depth = c == 0xCA01 ? 8 : c == 0xCA02 ? 15 : c == 0xCA04 ? 24 : 16;
				if (high != 0)
					depth = high;
			} else if (type == 0xC003) { // CS_NET
				int n = b.u32();
				for (int k = 0; k < n; k++) {
					names.add(b.utf8z(8));
					b.u32();
				}
			}
		}
		bpp = depth == 8 || depth == 4 ? 16 : depth;
		out("CLIENT name=" + clientName + " size=" + width + "x" + height + " depth=" + depth
				+ (bpp != depth ? " (painting at " + bpp + ")" : ""));
		screen = new int[width * height];

		// network data: ids 1004, 1005, ... leaving out the user's id
		StringBuilder sb = new StringBuilder("CHANNELS");
		int next = IO_CHANNEL + 1;
		Out net = new Out();
		net.u16(IO_CHANNEL);
		net.u16(names.size());
		for (String name : names) {
			if (next == USER_ID)
				next++;
			channelIds.put(name, next);
			channelNames.put(next, name);
			net.u16(next);
			sb.append(' ').append(name).append('=').append(next);
			next++;
		}
		if (names.size() % 2 == 1)
			net.u16(0);
		out(sb.toString());

		Out sc = new Out();
		sc.u16(0x0C01); // SC_CORE
		sc.u16(12);
		sc.u32(0x00080004);
		sc.u32(Math.max(0, requestedProtocols));
		// With level NONE the client sends its info PDU and everything after it in the clear, with
		// no security exchange PDU. A Windows server using standard RDP security sends a server
		// random and a certificate here and encrypts the session.
		sc.u16(0x0C02); // SC_SECURITY: method and level NONE, no random, no certificate
		sc.u16(12);
		sc.u32(0);
		sc.u32(0);
		sc.u16(0x0C03); // SC_NET
		sc.u16(4 + net.size());
		sc.bytes(net.toBytes());

		Out g = new Out(); // T.124 conference create response around the server data
		g.bytes(new byte[] { 0x14, 0x76, 0x0a, 0x01, 0x01, 0x00, 0x01, (byte) 0xc0, 0x00, 'M', 'c', 'D', 'n' });
		perLength(g, sc.size());
		g.bytes(sc.toBytes());
		Out ud = new Out();
		ud.bytes(new byte[] { 0x00, 0x05, 0x00, 0x14, 0x7c, 0x00, 0x01 });
		perLength(ud, g.size());
		ud.bytes(g.toBytes());

		Out body = new Out();
		body.bytes(new byte[] { 0x0a, 0x01, 0x00 }); // result rt-successful
		body.bytes(new byte[] { 0x02, 0x01, 0x00 }); // calledConnectId
		Out dp = new Out();
		for (int v : new int[] { 34, 3, 0, 1, 0, 1, 0xfff8, 2 }) {
			dp.u8(0x02);
			if (v < 0x80) {
				dp.u8(1);
				dp.u8(v);
			} else {
				dp.u8(3);
				dp.u8(0);
				dp.u16be(v);
			}
		}
		body.u8(0x30);
		berLength(body, dp.size());
		body.bytes(dp.toBytes());
		body.u8(0x04);
		berLength(body, ud.size());
		body.bytes(ud.toBytes());
		Out cr = new Out();
		cr.u8(0x7F);
		cr.u8(0x66);
		berLength(cr, body.size());
		cr.bytes(body.toBytes());
		sendTpkt(x224Data(cr.toBytes()));
	}

	/** Data on the I/O channel: the client info PDU, then share control PDUs (no security header at level NONE). */
	private void ioData(byte[] data) throws Exception {
		In r = new In(data);
		if (!infoSeen) {
			int flags = r.u16();
			r.u16();
			if ((flags & 0x0040) == 0)
				throw new IOException(String.format("expected the client info PDU (SEC_INFO_PKT), got security flags 0x%04x", flags));
			clientInfo(r);
			infoSeen = true;
			Out o = new Out(); // licence error PDU, STATUS_VALID_CLIENT
			o.u16(0x0080); // SEC_LICENSE_PKT
			o.u16(0);
			o.u8(0xFF); // ERROR_ALERT
			o.u8(0x03); // PREAMBLE_VERSION_3_0
			o.u16(16);
			o.u32(0x00000007); // STATUS_VALID_CLIENT
			o.u32(0x00000002); // ST_NO_TRANSITION
			o.u16(0x0004); // BB_ERROR_BLOB
			o.u16(0);
			sendMcs(IO_CHANNEL, o.toBytes());
			demandActive();
			return;
		}
		while (r.left() >= 6) {
			int total = r.u16();
			if (total == 0x8000) { // flow PDU
				r.skip(Math.min(r.left(), 6));
				continue;
			}
			if (total < 6 || total - 2 > r.left())
				throw new IOException("bad share control header length " + total + " (" + (r.left() + 2) + " bytes left)");
			In pdu = new In(r.bytes(total - 2));
			int type = pdu.u16() & 0x0f;
			pdu.u16(); // source
			if (type == 3)
				confirmActive(pdu);
			else if (type == 7)
				dataPdu(pdu);
			else
				out(String.format("ERROR unexpected share control PDU type %d", type));
		}
	}

	private void clientInfo(In r) {
		r.u32(); // code page
		infoFlags = r.u32();
		int[] cb = new int[5];
		for (int i = 0; i < 5; i++)
			cb[i] = r.u16();
		boolean unicode = (infoFlags & 0x10) != 0;
		String[] s = new String[5];
		for (int i = 0; i < 5; i++)
			s[i] = unicode ? r.utf16(cb[i] + 2) : r.utf8z(cb[i] + 1);
		domain = s[0];
		user = s[1];
		shell = s[3];
		directory = s[4];
		out(String.format("INFO user=%s domain=%s shell=%s directory=%s flags=0x%x", user, domain, shell, directory, infoFlags));
	}

	private void demandActive() throws IOException {
		List<byte[]> caps = new ArrayList<>();
		Out c = new Out(); // general
		c.u16(1); c.u16(3); c.u16(0x0200); c.u16(0); c.u16(0);
		c.u16(0x0400 | 0x0004); // NO_BITMAP_COMPRESSION_HDR, LONG_CREDENTIALS_SUPPORTED
		c.u16(0); c.u16(0); c.u16(0); c.u8(1); c.u8(0); // refresh rect supported
		caps.add(cap(1, c));
		c = new Out(); // bitmap
		c.u16(bpp); c.u16(1); c.u16(1); c.u16(1);
		c.u16(width); c.u16(height); c.u16(0); c.u16(0);
		c.u16(1); c.u8(0); c.u8(0); c.u16(1); c.u16(0);
		caps.add(cap(2, c));
		c = new Out(); // order
		c.bytes(new byte[16]); c.u32(0); c.u16(1); c.u16(20); c.u16(0); c.u16(1); c.u16(0);
		c.u16(0x0002 | 0x0008); // NEGOTIATEORDERSUPPORT, ZEROBOUNDSDELTASSUPPORT
		c.bytes(new byte[32]); c.u16(0); c.u16(0); c.u32(0); c.u32(230400); c.u16(0); c.u16(0); c.u16(0); c.u16(0);
		caps.add(cap(3, c));
		c = new Out(); // pointer
		c.u16(1); c.u16(25); c.u16(25);
		caps.add(cap(8, c));
		c = new Out(); // input
		// Only INPUT_FLAG_SCANCODES is set, where a Windows server also announces Unicode,
		// extended mouse and fast-path input. A client that keeps to these flags sends slow-path
		// scancode events, and readTpkt skips any fast-path PDU unread.
		c.u16(0x0001); c.u16(0); c.u32(0); c.u32(0); c.u32(0); c.u32(0); c.bytes(new byte[64]);
		caps.add(cap(13, c));
		c = new Out(); // virtual channel
		c.u32(0); c.u32(CHUNK);
		caps.add(cap(20, c));
		c = new Out(); // share
		c.u16(SERVER_ID); c.u16(0);
		caps.add(cap(9, c));
		c = new Out(); // font
		c.u16(1); c.u16(0);
		caps.add(cap(14, c));
		if (rail) {
			c = new Out(); // remote programs: TS_RAIL_LEVEL_SUPPORTED
			c.u32(1);
			caps.add(cap(23, c));
			c = new Out(); // window list: TS_WINDOW_LEVEL_SUPPORTED, 3 icon caches of 12
			c.u32(1); c.u8(3); c.u16(12);
			caps.add(cap(24, c));
		}
		Out all = new Out();
		for (byte[] b : caps)
			all.bytes(b);
		Out o = new Out();
		o.u32(SHARE_ID);
		o.u16(4);
		o.u16(4 + all.size());
		o.bytes(new byte[] { 'R', 'D', 'P', 0 });
		o.u16(caps.size());
		o.u16(0);
		o.bytes(all.toBytes());
		o.u32(0); // session id
		sendShare(1, o.toBytes());
	}

	private static byte[] cap(int type, Out body) {
		Out o = new Out();
		o.u16(type);
		o.u16(4 + body.size());
		o.bytes(body.toBytes());
		return o.toBytes();
	}

	private void confirmActive(In r) {
		r.u32(); // share id
		r.u16(); // originator
		int lsd = r.u16();
		r.u16();
		r.skip(lsd);
		int n = r.u16();
		r.u16();
		StringBuilder types = new StringBuilder();
		String bitmap = "";
		for (int i = 0; i < n && r.left() >= 4; i++) {
			int type = r.u16();
			int len = r.u16();
			In b = new In(r.bytes(len - 4));
			types.append(i == 0 ? "" : ",").append(type);
			if (type == 2) {
				int d = b.u16();
				b.skip(6);
				bitmap = " bpp=" + d + " size=" + b.u16() + "x" + b.u16();
			}
		}
		out("CONFIRM ACTIVE caps=" + types + bitmap);
	}

	private void dataPdu(In r) throws Exception {
		r.u32(); // share id
		r.u8();
		r.u8(); // stream id
		r.u16(); // uncompressed length
		int type2 = r.u8();
		int ctype = r.u8();
		r.u16();
		if ((ctype & 0x20) != 0)
			throw new IOException("compressed data PDU from the client");
		switch (type2) {
		case 0x1F: { // synchronize
			Out o = new Out();
			o.u16(1);
			o.u16(SERVER_ID);
			sendData(0x1F, o.toBytes());
			break;
		}
		case 0x14: { // control
			int action = r.u16();
			Out o = new Out();
			if (action == 4) { // cooperate
				o.u16(4); o.u16(0); o.u32(0);
			} else if (action == 1) { // request control -> granted control
				o.u16(2); o.u16(USER_ID); o.u32(SERVER_ID);
			} else {
				out("ERROR control action " + action);
				break;
			}
			sendData(0x14, o.toBytes());
			break;
		}
		case 0x27: { // font list -> font map, then the desktop and the scenarios
			Out o = new Out();
			o.u16(0); o.u16(0); o.u16(3); o.u16(4);
			sendData(0x28, o.toBytes());
			if (!active) {
				active = true;
				out("ACTIVE " + width + "x" + height + " bpp=" + bpp);
				desktop();
				for (Scenario s : scenarios) {
					if (!joined(s.channel())) {
						out("ERROR scenario " + s.channel() + ": the client did not join that channel");
						continue;
					}
					try {
						s.start(this);
					} catch (Exception e) {
						out("ERROR scenario " + s.channel() + " start: " + e);
					}
				}
			}
			break;
		}
		case 0x1C: // input
			input(r);
			break;
		case 0x21: { // refresh rect
			int n = r.u8();
			r.skip(3);
			for (int i = 0; i < n; i++) {
				int left = r.u16(), top = r.u16(), right = r.u16(), bottom = r.u16();
				synchronized (os) {
					sendArea(left, top, right - left + 1, bottom - top + 1);
				}
			}
			break;
		}
		// A Windows server may refuse with a Shutdown Request Denied PDU and keep the session.
		// This one always ends the connection, through main's EOFException path.
		case 0x24: // shutdown request: the stand-in lets the client go
			out("SHUTDOWN request");
			throw new EOFException();
		// Suppress output is ignored, so painting goes on as before. A Windows server stops
		// sending display updates until the client allows output again.
		case 0x23: // suppress output
		case 0x2B: // persistent key list
			break;
		default:
			out(String.format("NOTE data PDU type 0x%02x not handled", type2));
		}
	}

	private void desktop() throws IOException {
		int w = width, h = height;
		int[] a = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				a[y * w + x] = desktopPixel(x, y, w, h);
		paint(0, 0, w, h, a);
		out(String.format("PAINTED desktop %dx%d background=%06x frame=%06x area=%06x at %d,%d %dx%d", w, h, BACKGROUND, FRAME, AREA, w / 4, h / 4, w / 2, h / 2));
	}

	/** The desktop's colour at x, y of a w x h screen: the area (w/4, h/4, w/2, h/2) in its frame, else the background. */
	static int desktopPixel(int x, int y, int w, int h) {
		int ax = w / 4, ay = h / 4, aw = w / 2, ah = h / 2;
		if (x < ax || y < ay || x >= ax + aw || y >= ay + ah)
			return BACKGROUND;
		return x < ax + FRAME_WIDTH || y < ay + FRAME_WIDTH || x >= ax + aw - FRAME_WIDTH || y >= ay + ah - FRAME_WIDTH ? FRAME : AREA;
	}

	private void input(In r) {
		int n = r.u16();
		r.u16();
		for (int i = 0; i < n && r.left() >= 12; i++) {
			r.u32(); // time
			int type = r.u16();
			int f = r.u16(), a = r.u16(), b = r.u16();
			if (type == 0x0004) {
				out(String.format("INPUT key scancode=0x%02x%s %s", a, (f & 0x0100) != 0 ? " ext" : "", (f & 0x8000) != 0 ? "up" : "down"));
			} else if (type == 0x0005) {
				out(String.format("INPUT unicode 0x%04x %s", a, (f & 0x8000) != 0 ? "up" : "down"));
			} else if (type == 0x0000) {
				out(String.format("INPUT sync toggles=0x%x", a | (b << 16)));
			} else if (type == 0x8001) {
				if ((f & 0x0200) != 0) {
					int v = f & 0x01ff;
					out("INPUT mouse x=" + a + " y=" + b + " wheel=" + ((v & 0x100) != 0 ? v - 0x200 : v));
				} else if ((f & 0x7000) != 0) {
					int button = (f & 0x1000) != 0 ? 1 : (f & 0x2000) != 0 ? 2 : 3;
					out("INPUT mouse x=" + a + " y=" + b + " button=" + button + ((f & 0x8000) != 0 ? " down" : " up"));
				} else if (System.currentTimeMillis() - lastMove >= 200) {
					lastMove = System.currentTimeMillis();
					out("INPUT mouse x=" + a + " y=" + b + " move");
				}
			} else {
				out(String.format("INPUT type 0x%04x", type));
			}
		}
	}

	private void channelData(int id, byte[] data) {
		String name = channelNames.get(id);
		if (name == null) {
			out("ERROR data on unknown channel " + id);
			return;
		}
		In r = new In(data);
		int total = r.u32();
		int flags = r.u32();
		ByteArrayOutputStream b = partial.get(id);
		if ((flags & 1) != 0 || b == null)
			partial.put(id, b = new ByteArrayOutputStream());
		byte[] chunk = r.bytes(r.left());
		b.write(chunk, 0, chunk.length);
		if ((flags & 2) == 0)
			return;
		partial.remove(id);
		byte[] pdu = b.toByteArray();
		if (pdu.length != total)
			out("ERROR channel " + name + ": joined " + pdu.length + " bytes, header said " + total);
		for (Scenario s : scenarios)
			if (s.channel().equals(name)) {
				try {
					s.onData(this, pdu);
				} catch (Exception e) {
					out("ERROR scenario " + name + ": " + e);
				}
				return;
			}
	}

	// ---- sending

	/** Sends bitmap updates for the area from the screen; the caller holds the lock on os. */
	private void sendArea(int x, int y, int w, int h) throws IOException {
		int x0 = Math.max(0, x), y0 = Math.max(0, y), x1 = Math.min(width, x + w), y1 = Math.min(height, y + h);
		int bytes = (bpp + 7) / 8;
		Out rects = new Out();
		int count = 0;
		int band = Math.min(64, 12000 / (64 * bytes));
		for (int ty = y0; ty < y1; ty += band) {
			int rows = Math.min(band, y1 - ty);
			for (int tx = x0; tx < x1; tx += 64) {
				int cw = Math.min(64, x1 - tx);
				int sw = (cw + 3) & ~3; // rows of a multiple of 4 pixels
				Out d = new Out();
				for (int j = rows - 1; j >= 0; j--) // bottom-up
					for (int i = 0; i < sw; i++) {
						int c = screen[(ty + j) * width + tx + Math.min(i, cw - 1)];
						int rr = (c >> 16) & 0xff, gg = (c >> 8) & 0xff, bb = c & 0xff;
						if (bpp == 16)
							d.u16(((rr >> 3) << 11) | ((gg >> 2) << 5) | (bb >> 3));
						else if (bpp == 15)
							d.u16(((rr >> 3) << 10) | ((gg >> 3) << 5) | (bb >> 3));
						else {
							d.u8(bb);
							d.u8(gg);
							d.u8(rr);
							if (bpp == 32)
								d.u8(0xff);
						}
					}
				if (rects.size() + d.size() + 18 > MAX_UPDATE) {
					sendBitmaps(rects, count);
					rects = new Out();
					count = 0;
				}
				rects.u16(tx);
				rects.u16(ty);
				rects.u16(tx + cw - 1);
				rects.u16(ty + rows - 1);
				rects.u16(sw);
				rects.u16(rows);
				rects.u16(bpp);
				rects.u16(0); // not compressed
				rects.u16(d.size());
				rects.bytes(d.toBytes());
				count++;
			}
		}
		if (count > 0)
			sendBitmaps(rects, count);
	}

	private void sendBitmaps(Out rects, int count) throws IOException {
		Out o = new Out();
		o.u16(1); // UPDATETYPE_BITMAP
		o.u16(count);
		o.bytes(rects.toBytes());
		sendData(0x02, o.toBytes());
	}

	/** A share data PDU (slow-path) on the I/O channel. */
	private void sendData(int type2, byte[] body) throws IOException {
		Out o = new Out();
		o.u32(SHARE_ID);
		o.u8(0);
		o.u8(1); // STREAM_LOW
		o.u16(body.length + 4);
		o.u8(type2);
		o.u8(0);
		o.u16(0);
		o.bytes(body);
		sendShare(7, o.toBytes());
	}

	private void sendShare(int type, byte[] body) throws IOException {
		Out o = new Out();
		o.u16(6 + body.length);
		o.u16(0x10 | type);
		o.u16(SERVER_ID);
		o.bytes(body);
		sendMcs(IO_CHANNEL, o.toBytes());
	}

	/** MCS send data indication on a channel. */
	private void sendMcs(int channel, byte[] data) throws IOException {
		Out o = new Out();
		o.u8(0x68);
		o.u16be(SERVER_ID - MCS_BASE);
		o.u16be(channel);
		o.u8(0x70);
		perLength(o, data.length);
		o.bytes(data);
		sendTpkt(x224Data(o.toBytes()));
	}

	private static byte[] x224Data(byte[] payload) {
		Out o = new Out();
		o.u8(2);
		o.u8(0xF0);
		o.u8(0x80);
		o.bytes(payload);
		return o.toBytes();
	}

	private void sendTpkt(byte[] x224) throws IOException {
		Out o = new Out();
		o.u8(3);
		o.u8(0);
		o.u16be(4 + x224.length);
		o.bytes(x224);
		synchronized (os) {
			os.write(o.toBytes());
			os.flush();
		}
	}

	// ---- reading

	/** One TPKT's content (X.224 header and data); null for a fast-path PDU, which it skips. */
	private byte[] readTpkt() throws IOException {
		int b0 = readByte();
		if (b0 != 3) {
			int len = readByte();
			int hdr = 2;
			if ((len & 0x80) != 0) {
				len = ((len & 0x7f) << 8) | readByte();
				hdr = 3;
			}
			readFully(len - hdr);
			out("ERROR fast-path PDU from the client (not offered), skipped");
			return null;
		}
		readByte();
		int len = (readByte() << 8) | readByte();
		return readFully(len - 4);
	}

	/** The data of one X.224 data TPDU; null for a fast-path PDU. */
	private byte[] readX224Data() throws IOException {
		byte[] p = readTpkt();
		if (p == null)
			return null;
		if (p.length < 3 || (p[1] & 0xff) != 0xF0)
			throw new IOException(String.format("expected an X.224 data TPDU, got code 0x%02x", p.length > 1 ? p[1] & 0xff : 0));
		return Arrays.copyOfRange(p, 3, p.length);
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	private byte[] readFully(int n) throws IOException {
		byte[] b = new byte[n];
		for (int off = 0; off < n;) {
			int k = in.read(b, off, n - off);
			if (k < 0)
				throw new EOFException();
			off += k;
		}
		return b;
	}

	private static int berLength(In r) {
		int b = r.u8();
		if ((b & 0x80) == 0)
			return b;
		int len = 0;
		for (int i = 0; i < (b & 0x7f); i++)
			len = (len << 8) | r.u8();
		return len;
	}

	private static void berLength(Out o, int len) {
		if (len < 0x80) {
			o.u8(len);
		} else {
			o.u8(0x82);
			o.u16be(len);
		}
	}

	private static void perLength(Out o, int len) {
		if (len >= 0x4000)
			throw new IllegalArgumentException("PDU of " + len + " bytes, more than one MCS length holds");
		if (len < 0x80) {
			o.u8(len);
		} else {
			o.u8(0x80 | (len >> 8));
			o.u8(len & 0xff);
		}
	}
}

/**
 * The server's side of the drive channel "rdpdr" ([MS-RDPEFS]): server announce, (client announce
 * reply and client name), server core capabilities and client ID confirm, (client capabilities),
 * user logged on, a reply to each device announced; then, on the first disk (announced with the
 * others at the start or, in a session that started with none, later), the work of a file
 * manager: list the root, make a folder, write a file into it, read it back and compare, check its
 * size, rename it (the folder's pending change notify must complete), delete it and the folder,
 * open the gone name. A disk announced later (after a device remove) is listed. The I/O requests
 * run one after the other on a thread of their own, each waiting for its completion.
 */
final class DriveScenario implements Scenario {
	static final int CORE = 0x4472;
	static final int SERVER_ANNOUNCE = 0x496E, CLIENTID_CONFIRM = 0x4343, CLIENT_NAME = 0x434E,
			DEVICELIST_ANNOUNCE = 0x4441, DEVICE_REPLY = 0x6472, DEVICE_IOREQUEST = 0x4952,
			DEVICE_IOCOMPLETION = 0x4943, SERVER_CAPABILITY = 0x5350, CLIENT_CAPABILITY = 0x4350,
			DEVICELIST_REMOVE = 0x444D, USER_LOGGEDON = 0x554C;
	static final int IRP_CREATE = 0, IRP_CLOSE = 2, IRP_READ = 3, IRP_WRITE = 4, IRP_QUERY_INFO = 5,
			IRP_SET_INFO = 6, IRP_DIRECTORY = 0x0C;
	static final int OK = 0, NO_SUCH_FILE = 0xC000000F, NO_MORE_FILES = 0x80000006, NOTIFY_ENUM_DIR = 0xC000010C;
	static final int FILE_OPEN = 1, FILE_CREATE = 2;
	static final int DIRECTORY = 0x1, NON_DIRECTORY = 0x40, DELETE_ON_CLOSE = 0x1000;
	static final int READ_DIR = 0x00100001, READ_WRITE = 0xC0010000, DELETE = 0x00110000;
	static final String DIR = "\\standin", FILE = DIR + "\\test.txt", RENAMED = DIR + "\\renamed.txt";
	static final Map<Integer, String> NAMES = new HashMap<>();
	static {
		NAMES.put(OK, "STATUS_SUCCESS");
		NAMES.put(NO_SUCH_FILE, "STATUS_NO_SUCH_FILE");
		NAMES.put(NO_MORE_FILES, "STATUS_NO_MORE_FILES");
		NAMES.put(NOTIFY_ENUM_DIR, "STATUS_NOTIFY_ENUM_DIR");
		NAMES.put(0xC0000035, "STATUS_OBJECT_NAME_COLLISION");
		NAMES.put(0xC0000022, "STATUS_ACCESS_DENIED");
		NAMES.put(0xC0000008, "STATUS_INVALID_HANDLE");
		NAMES.put(0xC000000D, "STATUS_INVALID_PARAMETER");
		NAMES.put(0xC00000BB, "STATUS_NOT_SUPPORTED");
		NAMES.put(0xC00000BA, "STATUS_FILE_IS_A_DIRECTORY");
		NAMES.put(0xC0000103, "STATUS_NOT_A_DIRECTORY");
		NAMES.put(0xC0000010, "STATUS_INVALID_DEVICE_REQUEST");
	}

	/** A completion: its status and a reader at its response data. */
	static final class Reply {
		final int status;
		final In r;

		Reply(int status, In r) {
			this.status = status;
			this.r = r;
		}
	}

	private final Map<Integer, java.util.concurrent.CompletableFuture<Reply>> pending = new java.util.concurrent.ConcurrentHashMap<>();
	private final java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "drive scenario");
		t.setDaemon(true);
		return t;
	});
	private final Map<Integer, String> devices = new HashMap<>();
	private Session s;
	private int clientId, nextId = 1, fails;
	private boolean worked;

	public String channel() {
		return "rdpdr";
	}

	public void start(Session s) throws Exception {
		this.s = s;
		s.send("rdpdr", header(SERVER_ANNOUNCE).u16(1).u16(12).u32(0x5354414E).toBytes());
	}

	public void onData(Session s, byte[] pdu) throws Exception {
		In r = new In(pdu);
		int component = r.u16(), packet = r.u16();
		if (component != CORE) {
			Session.out(String.format("NOTE rdpdr component 0x%04x packet 0x%04x", component, packet));
			return;
		}
		switch (packet) {
		case CLIENTID_CONFIRM: // the client announce reply
			int major = r.u16(), minor = r.u16();
			clientId = r.u32();
			Session.out(String.format("DRIVE client announce version %d.%d id 0x%08x", major, minor, clientId));
			break;
		case CLIENT_NAME: {
			r.skip(8);
			int len = r.u32();
			Session.out("DRIVE client name " + r.utf16(len));
			Out caps = header(SERVER_CAPABILITY).u16(2).u16(0);
			caps.u16(1).u16(44).u32(2).u32(0).u32(0).u16(1).u16(12).u32(0xFFFF).u32(0).u32(7).u32(0).u32(0).u32(0);
			caps.u16(4).u16(8).u32(2); // drive capability
			s.send("rdpdr", caps.toBytes());
			s.send("rdpdr", header(CLIENTID_CONFIRM).u16(1).u16(12).u32(clientId).toBytes());
			break;
		}
		case CLIENT_CAPABILITY: {
			int n = r.u16();
			r.skip(2);
			boolean drive = false;
			for (int i = 0; i < n && r.left() >= 8; i++) {
				int type = r.u16(), len = r.u16();
				drive |= type == 4;
				r.skip(len - 4);
			}
			Session.out("DRIVE client capabilities " + n + (drive ? " with drive" : " without drive"));
			s.send("rdpdr", header(USER_LOGGEDON).toBytes());
			break;
		}
		case DEVICELIST_ANNOUNCE: {
			int n = r.u32();
			if (n == 0)
				Session.out("DRIVE device announce none");
			for (int i = 0; i < n && r.left() >= 20; i++) {
				int type = r.u32(), id = r.u32();
				String name = r.utf8z(8);
				r.skip(r.u32());
				Session.out("DRIVE device announce " + name + " id " + id + (type == 8 ? " disk" : " type " + type));
				s.send("rdpdr", header(DEVICE_REPLY).u32(id).u32(0).toBytes());
				if (type != 8)
					continue;
				devices.put(id, name);
				boolean first = !worked;
				worked = true;
				worker.submit(() -> {
					try {
						if (first)
							work(id, name);
						else
							list(id, name);
					} catch (Exception e) {
						Session.out("DRIVE ERROR " + name + ": " + e);
					}
				});
			}
			break;
		}
		case DEVICELIST_REMOVE: {
			int n = r.u32();
			for (int i = 0; i < n; i++) {
				int id = r.u32();
				Session.out("DRIVE device remove " + devices.remove(id) + " id " + id);
			}
			break;
		}
		case DEVICE_IOCOMPLETION: {
			r.skip(4); // device
			int id = r.u32(), status = r.u32();
			java.util.concurrent.CompletableFuture<Reply> f = pending.remove(id);
			if (f == null)
				Session.out("DRIVE ERROR completion for unknown request " + id);
			else
				f.complete(new Reply(status, r));
			break;
		}
		default:
			Session.out(String.format("NOTE rdpdr packet 0x%04x not handled", packet));
		}
	}

	/** The file manager's work on the first disk. */
	private void work(int dev, String name) throws Exception {
		list(dev, name);
		Reply d = create(dev, DIR, READ_DIR, FILE_CREATE, DIRECTORY);
		check("mkdir " + show(DIR), d.status, d.status == OK);
		int dir = d.r.u32();
		// a change notify on the folder stays pending until something changes in it
		java.util.concurrent.CompletableFuture<Reply> notify = request(dev, dir, IRP_DIRECTORY, 2, new Out().u8(0).u32(3).bytes(new byte[27]));

		Reply c = create(dev, FILE, READ_WRITE, FILE_CREATE, NON_DIRECTORY);
		check("create " + show(FILE), c.status, c.status == OK);
		int file = c.r.u32();
		StringBuilder text = new StringBuilder();
		for (int i = 0; text.length() < 3000; i++)
			text.append(String.format("stand-in line %04d\r\n", i));
		byte[] data = text.toString().getBytes(StandardCharsets.US_ASCII);
		Reply w = call(dev, file, IRP_WRITE, 0, new Out().u32(data.length).u32(0).u32(0).bytes(new byte[20]).bytes(data));
		int written = w.r.u32();
		check("write " + show(FILE) + " " + written + " bytes", w.status, w.status == OK && written == data.length);
		Reply rd = call(dev, file, IRP_READ, 0, new Out().u32(data.length).u32(0).u32(0).bytes(new byte[20]));
		int got = rd.r.u32();
		check("read " + show(FILE) + " " + got + " bytes", rd.status, rd.status == OK && Arrays.equals(rd.r.bytes(got), data));
		Reply q = call(dev, file, IRP_QUERY_INFO, 0, new Out().u32(5).u32(0).bytes(new byte[24])); // FileStandardInformation
		q.r.skip(4 + 8);
		long size = (q.r.u32() & 0xffffffffL) | ((long) q.r.u32() << 32);
		check("info " + show(FILE) + " size " + size, q.status, q.status == OK && size == data.length);

		Out rename = new Out().u8(0).u8(0).u32((RENAMED.length() + 1) * 2).utf16(RENAMED, true);
		Reply rn = call(dev, file, IRP_SET_INFO, 0, new Out().u32(10).u32(rename.size()).bytes(new byte[24]).bytes(rename.toBytes()));
		check("rename " + show(FILE) + " -> " + show(RENAMED), rn.status, rn.status == OK);
		Reply nr = notify.get(10, java.util.concurrent.TimeUnit.SECONDS);
		check("notify " + show(DIR), nr.status, nr.status == NOTIFY_ENUM_DIR);
		close(dev, file);

		Reply o = create(dev, RENAMED, DELETE, FILE_OPEN, NON_DIRECTORY);
		int victim = o.r.u32();
		Reply del = o.status != OK ? o : call(dev, victim, IRP_SET_INFO, 0, new Out().u32(13).u32(1).bytes(new byte[24]).u8(1));
		if (o.status == OK)
			close(dev, victim);
		check("delete " + show(RENAMED), del.status, del.status == OK);
		close(dev, dir);
		Reply rm = create(dev, DIR, DELETE, FILE_OPEN, DIRECTORY | DELETE_ON_CLOSE);
		if (rm.status == OK)
			close(dev, rm.r.u32());
		check("rmdir " + show(DIR), rm.status, rm.status == OK);
		Reply gone = create(dev, RENAMED, READ_WRITE, FILE_OPEN, NON_DIRECTORY);
		check("open " + show(RENAMED), gone.status, gone.status == NO_SUCH_FILE);
		Session.out("DRIVE done " + name + " " + fails + " FAIL");
	}

	/** Lists the root of the disk: the names the client returns until STATUS_NO_MORE_FILES. */
	private void list(int dev, String name) throws Exception {
		Reply root = create(dev, "\\", READ_DIR, FILE_OPEN, DIRECTORY);
		if (root.status != OK) {
			check("list " + name + ":", root.status, false);
			return;
		}
		int h = root.r.u32();
		StringBuilder names = new StringBuilder();
		Reply q;
		for (boolean first = true;; first = false) {
			Out b = new Out().u32(3).u8(first ? 1 : 0); // FileBothDirectoryInformation
			if (first)
				b.u32(6).bytes(new byte[23]).utf16("\\*", true);
			else
				b.u32(0).bytes(new byte[23]);
			q = call(dev, h, IRP_DIRECTORY, 1, b);
			if (q.status != OK)
				break;
			q.r.skip(4 + 60);
			int len = q.r.u32();
			q.r.skip(4 + 2 + 24);
			names.append(' ').append(q.r.utf16(len));
		}
		close(dev, h);
		// an empty folder has no first entry: STATUS_NO_SUCH_FILE then
		check("list " + name + ":" + names, q.status, q.status == NO_MORE_FILES || names.length() == 0 && q.status == NO_SUCH_FILE);
	}

	private Reply create(int dev, String path, int access, int disposition, int options) throws Exception {
		Out b = new Out().u32(access).u32(0).u32(0).u32(0x80).u32(7).u32(disposition).u32(options);
		b.u32((path.length() + 1) * 2).utf16(path, true);
		return call(dev, 0, IRP_CREATE, 0, b);
	}

	private void close(int dev, int handle) throws Exception {
		Reply c = call(dev, handle, IRP_CLOSE, 0, new Out().bytes(new byte[32]));
		if (c.status != OK)
			check("close " + handle, c.status, false);
	}

	private Reply call(int dev, int handle, int major, int minor, Out body) throws Exception {
		try {
			return request(dev, handle, major, minor, body).get(10, java.util.concurrent.TimeUnit.SECONDS);
		} catch (java.util.concurrent.TimeoutException e) {
			throw new IOException("no completion for request major " + major + " on handle " + handle);
		}
	}

	private java.util.concurrent.CompletableFuture<Reply> request(int dev, int handle, int major, int minor, Out body) throws IOException {
		java.util.concurrent.CompletableFuture<Reply> f = new java.util.concurrent.CompletableFuture<>();
		int id;
		synchronized (this) {
			id = nextId++;
		}
		pending.put(id, f);
		s.send("rdpdr", header(DEVICE_IOREQUEST).u32(dev).u32(handle).u32(id).u32(major).u32(minor).bytes(body.toBytes()).toBytes());
		return f;
	}

	private void check(String what, int status, boolean ok) {
		if (!ok)
			fails++;
		String n = NAMES.get(status);
		Session.out("DRIVE " + what + " " + (n != null ? n : String.format("0x%08X", status)) + (ok ? " OK" : " FAIL"));
	}

	private static String show(String path) {
		return path.replace('\\', '/');
	}

	private static Out header(int packet) {
		return new Out().u16(CORE).u16(packet);
	}
}

/** Little-endian writer (u16be for the MCS and TPKT fields). */
final class Out {
	private final ByteArrayOutputStream b = new ByteArrayOutputStream();

	Out u8(int v) {
		b.write(v);
		return this;
	}

	Out u16(int v) {
		b.write(v);
		b.write(v >> 8);
		return this;
	}

	Out u16be(int v) {
		b.write(v >> 8);
		b.write(v);
		return this;
	}

	Out u32(int v) {
		u16(v);
		return u16(v >>> 16);
	}

	Out bytes(byte[] a) {
		b.write(a, 0, a.length);
		return this;
	}

	/** UTF-16LE, with a terminating NUL (2 bytes) when nul. */
	Out utf16(String s, boolean nul) {
		bytes(s.getBytes(StandardCharsets.UTF_16LE));
		if (nul)
			u16(0);
		return this;
	}

	int size() {
		return b.size();
	}

	byte[] toBytes() {
		return b.toByteArray();
	}
}

/** Little-endian reader over a byte array (u16be for the MCS fields). */
final class In {
	private final byte[] a;
	private int p;

	In(byte[] a) {
		this.a = a;
	}

	int u8() {
		return a[p++] & 0xff;
	}

	int u16() {
		int v = (a[p] & 0xff) | ((a[p + 1] & 0xff) << 8);
		p += 2;
		return v;
	}

	int u16be() {
		int v = ((a[p] & 0xff) << 8) | (a[p + 1] & 0xff);
		p += 2;
		return v;
	}

	int u32() {
		return u16() | (u16() << 16);
	}

	byte[] bytes(int n) {
		byte[] r = Arrays.copyOfRange(a, p, p + n);
		p += n;
		return r;
	}

	/** nbytes of UTF-16LE, cut at the first NUL. */
	String utf16(int nbytes) {
		String s = new String(a, p, nbytes, StandardCharsets.UTF_16LE);
		p += nbytes;
		int z = s.indexOf('\0');
		return z < 0 ? s : s.substring(0, z);
	}

	/** nbytes of 8-bit text, cut at the first NUL. */
	String utf8z(int nbytes) {
		String s = new String(a, p, nbytes, StandardCharsets.ISO_8859_1);
		p += nbytes;
		int z = s.indexOf('\0');
		return z < 0 ? s : s.substring(0, z);
	}

	In skip(int n) {
		p += n;
		return this;
	}

	int left() {
		return a.length - p;
	}
}

/**
 * The clipboard's server side ([MS-RDPECLIP], text only): caps and monitor ready; offers a text of
 * its own and sends it when the client asks; fetches the text the client offers and prints it.
 */
class ClipScenario implements Scenario {
	private final String text = "stand-in text " + new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(new java.util.Date());
	private boolean offered = false;

	public String channel() {
		return "cliprdr";
	}

	private static void send(Session s, int type, int flags, byte[] body) throws IOException {
		Out o = new Out();
		o.u16(type);
		o.u16(flags);
		o.u32(body.length);
		o.bytes(body);
		s.send("cliprdr", o.toBytes());
	}

	public void start(Session s) throws Exception {
		Out caps = new Out();
		caps.u16(1); // one set
		caps.u16(0);
		caps.u16(1); // general
		caps.u16(12);
		caps.u32(2); // version 2
		caps.u32(0); // short format names
		send(s, 0x0007, 0, caps.toBytes());
		send(s, 0x0001, 0, new byte[0]); // monitor ready
	}

	public void onData(Session s, byte[] pdu) throws Exception {
		In in = new In(pdu);
		int type = in.u16(), flags = in.u16(), len = in.u32();
		switch (type) {
		case 0x0007: { // client caps
			int n = in.u16();
			in.skip(2);
			for (int i = 0; i < n; i++) {
				int t = in.u16(), l = in.u16();
				if (t == 1)
					Session.out("CLIP client caps: general, version " + in.u32() + ", flags 0x" + Integer.toHexString(in.u32()));
				else
					in.skip(l - 4);
			}
		} break;
		case 0x0002: { // format list (short names: id + 32 bytes)
			List<Integer> ids = new ArrayList<>();
			for (int n = 0; n + 36 <= len; n += 36) {
				ids.add(in.u32());
				in.skip(32);
			}
			Session.out("CLIP client format list " + ids + (ids.contains(13) ? " (CF_UNICODETEXT)" : ""));
			send(s, 0x0003, 1, new byte[0]);
			if (ids.contains(13)) {
				Out r = new Out();
				r.u32(13);
				send(s, 0x0004, 0, r.toBytes());
			}
			if (!offered) {
				offered = true;
				Out f = new Out();
				f.u32(13);
				f.bytes(new byte[32]);
				send(s, 0x0002, 0, f.toBytes());
				Session.out("CLIP offered text \"" + text + "\"");
			}
		} break;
		case 0x0003:
			Session.out("CLIP client format list response " + (flags == 1 ? "OK" : "FAIL"));
			break;
		case 0x0004: { // the client asks for our text
			int id = in.u32();
			if (id != 13) {
				Session.out("CLIP client requested format " + id + ", not offered");
				send(s, 0x0005, 2, new byte[0]);
				break;
			}
			Out d = new Out();
			d.utf16(text, true);
			send(s, 0x0005, 1, d.toBytes());
			Session.out("CLIP client requested text, sent " + text.length() + " chars");
		} break;
		case 0x0005: // the client's text
			if (flags != 1) {
				Session.out("CLIP client's data response FAIL");
				break;
			}
			Session.out("CLIP got text \"" + in.utf16(len) + "\"");
			break;
		default:
			Session.out("CLIP client PDU type " + type + " unexpected");
		}
	}
}

/**
 * The sound server side ([MS-RDPEA], static channel): PCM formats, training, then a sine tone it
 * computes in a few blocks; prints the client's formats and checks each confirmation.
 */
class SoundScenario implements Scenario {
	private static final int[] RATES = { 22050, 44100 };
	private static final int BLOCKS = 4;
	private int trainingTime;
	private List<int[]> clientFormats = new ArrayList<>(); // rate, channels, bits
	private java.util.ArrayDeque<Integer> blocksSent = new java.util.ArrayDeque<>();
	private int confirmed = 0;

	public String channel() {
		return "rdpsnd";
	}

	private static void send(Session s, int type, Out body) throws IOException {
		Out o = new Out();
		o.u8(type);
		o.u8(0);
		o.u16(body.size());
		o.bytes(body.toBytes());
		s.send("rdpsnd", o.toBytes());
	}

	public void start(Session s) throws Exception {
		Out f = new Out();
		f.u32(0); // flags
		f.u32(0); // volume
		f.u32(0); // pitch
		f.u16(0); // no UDP port
		f.u16(RATES.length);
		f.u8(0); // last block confirmed
		f.u16(6); // version
		f.u8(0);
		for (int rate : RATES) { // PCM, stereo, 16 bit
			f.u16(1);
			f.u16(2);
			f.u32(rate);
			f.u32(rate * 4);
			f.u16(4);
			f.u16(16);
			f.u16(0);
		}
		send(s, 0x07, f);
	}

	public void onData(Session s, byte[] pdu) throws Exception {
		In in = new In(pdu);
		int type = in.u8();
		in.skip(3);
		switch (type) {
		case 0x07: { // client formats
			int flags = in.u32();
			in.skip(10);
			int n = in.u16();
			in.skip(1);
			int version = in.u16();
			in.skip(1);
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < n; i++) {
				int tag = in.u16(), ch = in.u16(), rate = in.u32();
				in.skip(6);
				int bits = in.u16();
				in.skip(in.u16());
				clientFormats.add(new int[] { rate, ch, bits, tag });
				b.append(i == 0 ? "" : ", ").append(tag == 1 ? "PCM " : "tag " + tag + " ").append(rate + " Hz " + ch + " ch " + bits + " bit");
			}
			Session.out("SOUND client formats (" + n + "): " + b + "; version " + version + ", flags 0x" + Integer.toHexString(flags));
			trainingTime = (int) (System.currentTimeMillis() & 0xffff);
			Out t = new Out();
			t.u16(trainingTime);
			t.u16(0); // pack size: no data
			send(s, 0x06, t);
		} break;
		case 0x06: { // training confirm
			int time = in.u16(), pack = in.u16();
			Session.out("SOUND training confirm timestamp " + time + " pack size " + pack
				+ (time == trainingTime && pack == 0 ? ": matches" : ": does not match (sent " + trainingTime + ", 0)"));
			sendTone(s);
		} break;
		case 0x05: { // wave confirm
			int time = in.u16(), block = in.u8();
			Integer sent = blocksSent.poll();
			confirmed++;
			Session.out("SOUND wave confirm block " + block + " timestamp " + time
				+ (sent != null && sent == block ? ": matches" : ": does not match (sent " + sent + ")")
				+ (confirmed == BLOCKS ? ", all " + BLOCKS + " confirmed" : ""));
		} break;
		default:
			Session.out("SOUND client PDU type " + type + " unexpected");
		}
	}

	/** A 440 Hz sine in the client's first PCM 16 bit format, a tenth of a second per block. */
	private void sendTone(Session s) throws IOException {
		int f = -1;
		for (int i = 0; i < clientFormats.size() && f < 0; i++)
			if (clientFormats.get(i)[3] == 1 && clientFormats.get(i)[2] == 16)
				f = i;
		if (f < 0) {
			Session.out("SOUND no tone: the client announced no PCM 16 bit format");
			return;
		}
		int rate = clientFormats.get(f)[0], ch = clientFormats.get(f)[1], frames = rate / 10;
		for (int blk = 0; blk < BLOCKS; blk++) {
			byte[] pcm = new byte[frames * ch * 2];
			for (int i = 0; i < frames; i++) {
				int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * (blk * frames + i) / rate));
				for (int c = 0; c < ch; c++) {
					pcm[(i * ch + c) * 2] = (byte) v;
					pcm[(i * ch + c) * 2 + 1] = (byte) (v >> 8);
				}
			}
			int block = (blk + 1) & 0xff;
			Out info = new Out();
			info.u16((int) (System.currentTimeMillis() & 0xffff));
			info.u16(f);
			info.u8(block);
			info.bytes(new byte[3]);
			info.bytes(Arrays.copyOf(pcm, 4));
			// the body size counts the wave's data after its 4 bytes of padding
			Out head = new Out();
			head.u8(0x02);
			head.u8(0);
			head.u16(info.size() + pcm.length - 4);
			head.bytes(info.toBytes());
			blocksSent.add(block);
			s.send("rdpsnd", head.toBytes());
			Out wave = new Out();
			wave.bytes(new byte[4]);
			wave.bytes(Arrays.copyOfRange(pcm, 4, pcm.length));
			s.send("rdpsnd", wave.toBytes());
		}
		Session.out("SOUND tone sent: " + BLOCKS + " blocks of " + frames + " frames, format " + f + " (" + rate + " Hz " + ch + " ch)");
	}
}
