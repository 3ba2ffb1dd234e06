package net.calvero.rdp;

import java.io.IOException;

import net.calvero.rdp.crypto.CryptoException;
import net.calvero.rdp.keymapping.KeyCode_FileBased;
import net.calvero.rdp.rdp5.Rdp5;
import net.calvero.rdp.rdp5.cliprdr.ClipChannel;
import net.calvero.rdp.rdp5.drives.DrivesChannel;
import net.calvero.rdp.rdp5.rdpsnd.RdpsndChannel;
import net.calvero.rdp.rdp5.seamless.SeamlessChannel;
import net.calvero.rdp.rdp5.seamless.SeamlessFrame;
import net.calvero.rdp.rdp6.VChannelDyn;
import net.calvero.rdp.rdp6.seamlessRAIL.SeamlessRAILChannel;
import net.calvero.rdp.rdp6.seamlessRAIL.SeamlessRAILOrders;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Runs one RDP session from an argument array:
 * [options] server[:port]
 */
public class Rdesktop {

	static Logger logger = Logger.getLogger(Rdesktop.class);

	public Common common = new Common();

	public Options options = new Options();

	public ClipChannel clipChannel = null;

	public SeamlessChannel seamlessChannel = null;

	public Rdesktop() {
		common.options = options;
		common.rDesktopInst = this;
	}

	/**
	 * Sets the options from the arguments.
	 * @return the server name, null when none is given
	 */
	public String parseArgs(String[] args) throws RdesktopException {
		String server = null;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// Any argument not starting with "-" is the server. A later one replaces an earlier
			// one.
			if (!arg.startsWith("-")) {
				server = arg;
				continue;
			}
			// These options take no value. Any other option reads the next argument as its value
			// below.
			switch (arg) {
			case "-f": options.fullscreen = true; continue;
			case "-A": options.seamless = true; continue;
			case "--redirectSound": options.redirect_sound = true; continue;
			case "--console": options.console_session = true; continue;
			case "--use_rdp4": options.use_rdp5 = false; continue;
			case "--debug_key": options.debug_keyboard = true; continue;
			case "--debug_hex": options.debug_hexdump = true; continue;
			case "--debug_hex_drives": options.debug_hexdump_drives = true; continue;
			case "--no_remap_hash": options.remap_hash = false; continue;
			case "--bmcache": options.bitmap_caching = true; continue;
			case "--fontsmoothing": options.rdp5_performanceflags |= Options.PERF_ENABLE_FONT_SMOOTHING; continue;
			case "--desktopcomposition": options.rdp5_performanceflags |= Options.PERF_ENABLE_DESKTOP_COMPOSITION; continue;
			case "--theming": options.rdp5_performanceflags &= ~Options.PERF_DISABLE_THEMING; continue;
			case "--seamless2008": options.seamless2008 = true; continue;
			case "--mppcCompression": options.bulk_compression = true; continue;
			}
			// An unknown option given last is reported as needing a value, not as unknown.
			if (i + 1 >= args.length)
				throw new RdesktopException("option " + arg + " needs a value");
			String val = args[++i];
			switch (arg) {
			case "-m": common.mapFile = val; break;
			case "-u": options.username = val; break;
			case "-p": options.password = val; break;
			case "-n": options.hostname = val; break;
			case "-t": options.port = parseInt(arg, val); break;
			// A level name that is not known falls back to INFO.
			case "-l": Logger.getRootLogger().setLevel(Level.toLevel(val, Level.INFO)); break;
			case "-s": options.command = val; break;
			case "-T": options.windowTitle = val; break;
			case "-d": options.domain = val; break;
			case "-c": options.directory = val; break;
			case "-o": options.server_bpp = parseInt(arg, val); break;
			// "1024x768" gives width 1024 and height 768. A missing 'x', or one at index 0 as in
			// "x768", throws here. "1024x" fails in parseInt.
			case "-g": {
				int x = val.indexOf('x');
				if (x <= 0)
					throw new RdesktopException("geometry " + val + " is not WxH");
				options.width = parseInt(arg, val.substring(0, x));
				options.height = parseInt(arg, val.substring(x + 1));
			} break;
			case "--log4j_config": PropertyConfigurator.configure(val); break;
			case "--redirectDrives": options.redirect_drives = val; break;
			default: throw new RdesktopException("unknown option " + arg);
			}
		}
		// The depth is checked only after all options are read, so the place of -o among them does
		// not matter.
		if (options.server_bpp != 8 && options.server_bpp != 15 && options.server_bpp != 16 && options.server_bpp != 24)
			throw new RdesktopException("colour depth " + options.server_bpp + " is not 8, 15, 16 or 24");
		// "host:3390" sets port 3390, overriding -t. A leading colon keeps the whole string as the
		// server.
		if (server != null && server.indexOf(':') > 0) {
			options.port = parseInt("server", server.substring(server.indexOf(':') + 1));
			server = server.substring(0, server.indexOf(':'));
		}
		options.server = server;
		return server;
	}

	/**
	 * Surrounding blanks are trimmed, so " 3390 " parses.
	 */
	private static int parseInt(String arg, String val) throws RdesktopException {
		try {
			return Integer.parseInt(val.trim());
		} catch (NumberFormatException e) {
			throw new RdesktopException("option " + arg + ": " + val + " is not a number");
		}
	}

	/**
	 * Runs a session: connects to the server, then processes its PDUs until it ends.
	 * @throws ConnectionException when no connection to the server can be made
	 */
	public void runSession(String[] args) throws ConnectionException, RdesktopException, IOException, CryptoException {
		// parseArgs has set options.server before this check.
		if (parseArgs(args) == null)
			throw new RdesktopException("no server given");
		options.windowsTitleConst = "RDP - " + options.server;
		common.keyMap = new KeyCode_FileBased(Common.keyMapPath + common.mapFile);
		// The screen size replaces -g unless it is reported as 0 wide. The rounding below then
		// applies to it as well.
		if (options.fullscreen) {
			java.awt.Dimension d = common.getScreenSize();
			if (d.width > 0) {
				options.width = d.width;
				options.height = d.height;
			}
		}
		// The width of a session's screen is a multiple of 4.
		options.width = options.width & ~3;

		Rdp5 rdp = new Rdp5(common);
		// exit releases the session only once common.rdp is set. From here on, the finally below
		// does so.
		common.rdp = rdp;

		// The clip channel is registered in every session, and the canvas also reports focus
		// changes to it.
		clipChannel = new ClipChannel(common);
		rdp.registerChannel(clipChannel);
		rdp.registerChannel(new VChannelDyn(common));
		if (options.redirect_sound) {
			common.rdpsndChannel = new RdpsndChannel(common);
			rdp.registerChannel(common.rdpsndChannel);
		}
		// The drive channel is there in every session, so that a folder chosen with the applet's
		// home icon during the session can be announced (setNewRDrive).
		common.rdpDrivesChannel = new DrivesChannel(common);
		if (options.redirect_drives != null)
			common.rdpDrivesChannel.enumDiskDevices(options.redirect_drives);
		// This is true after every start, whatever the arguments.
		options.redirect_disks = true;
		rdp.registerChannel(common.rdpDrivesChannel);
		// The RAIL orders are registered as an order extension so that they receive the alternate
		// secondary orders.
		if (options.seamless2008) {
			common.railChannel = new SeamlessRAILChannel(common);
			common.railOrders = new SeamlessRAILOrders(options, common.railChannel, clipChannel);
			rdp.registerChannel(common.railChannel);
			rdp.registerOrderExt(common.railOrders);
		}
		if (options.seamless) {
			seamlessChannel = new SeamlessChannel(common);
			rdp.registerChannel(seamlessChannel);
		}

		// The frame is made before connecting but stays hidden until onConnected.
		common.frame = new RdesktopFrame(common);
		common.frame.canvas.addFocusListener(clipChannel);

		// The state is CONNECTING during connect, so an IOException there is rethrown and not
		// taken as a normal end.
		common.setConnectionState(Common.CONNECTING);
		try {
			rdp.connect();
			logger.info("connected to " + options.server + ":" + options.port);
			rdp.mainLoop();
		} catch (IOException e) {
			// exit closes the connection under a running main loop: that end is a normal one.
			int state = common.getConnectionState();
			if (state != Common.DISCONNECTING && state != Common.DISCONNECTED)
				throw e;
		} finally {
			// exit runs however the session ends, also when the exception above is rethrown.
			exit("session ended", 0, true);
		}
	}

	/** The server has activated the session: shows its windows. */
	public void onConnected(Options options) {
		// seamless wins over seamless2008. With seamless2008 alone the main frame is never shown.
		// The seamless frame is made only once.
		if (options.seamless) {
			if (common.seamlessFrame == null)
				common.seamlessFrame = new SeamlessFrame(seamlessChannel, clipChannel, common.keyMap, common);
		} else if (!options.seamless2008 && common.frame != null) {
			common.frame.setVisible(true);
			common.frame.canvas.requestFocus();
		}
	}

	public void onDisconnecting() {
		logger.info("disconnecting from " + options.server);
	}

	/**
	 * Ends the session: releases its parts through Common.dispose and logs the traffic sums. The
	 * session runs under the applet, so the process is never ended here.
	 */
	public synchronized void exit(String reason, int errorCode, boolean sysexit) {
		// synchronized, so a window close and the session's own end run one after the other.
		logger.info("exit: " + reason + " (" + errorCode + ")");
		if (common.rdp != null) {
			// DISCONNECTING is set before the connection is closed, so the IOException this causes
			// in runSession counts as a normal end.
			common.setConnectionState(Common.DISCONNECTING);
			// the RemoteApp windows are not released by Common.dispose; shown, they keep the process alive
			if (common.railOrders != null)
				common.railOrders.surface.dispose();
			common.dispose();
			common.setConnectionState(Common.DISCONNECTED);
			logger.info(common.getSumISO());
			logger.info(common.getSumRDP());
			logger.info(common.getSumMPPC());
			logger.info(common.getSumMPPCDe());
		}
	}

	/** Removes the drive announced last from the running session. */
	public void removeLastRDrive() {
		if (common.rdpDrivesChannel != null)
			common.rdpDrivesChannel.removeLastDrive();
	}

	/**
	 * Announces a drive to the running session. With no session running (it has ended) there is
	 * nothing to announce: the folder chosen is kept by the applet and given at its next start.
	 */
	public void setNewRDrive(String name, String dir) throws RdesktopException {
		// A null or empty folder is ignored without a message.
		if (dir == null || dir.equals(""))
			return;
		if (common.rdpDrivesChannel == null) {
			logger.info("drive " + name + "=" + dir + " not announced: no session is running");
			return;
		}
		common.rdpDrivesChannel.annonceOneDrive(name, dir);
	}
}
