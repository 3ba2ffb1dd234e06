package net.calvero.rdp;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * The settings of one session, set by Rdesktop from its arguments.
 */
public class Options {

	/** Performance flags sent in the extended client info. */
	public static final int PERF_DISABLE_WALLPAPER = 0x01;
	public static final int PERF_DISABLE_FULLWINDOWDRAG = 0x02;
	public static final int PERF_DISABLE_MENUANIMATIONS = 0x04;
	public static final int PERF_DISABLE_THEMING = 0x08;
	public static final int PERF_DISABLE_CURSOR_SHADOW = 0x20;
	public static final int PERF_ENABLE_FONT_SMOOTHING = 0x80;
	public static final int PERF_ENABLE_DESKTOP_COMPOSITION = 0x100;

	public String windowsTitleConst = "RDP";
	public String windowTitle = "";

	/**
	 * runSession rounds the width down to a multiple of 4, so 1366 becomes 1364. The height is
	 * kept as given.
	 */
	public int width = 800;
	public int height = 600;
	/** Colour depth asked of the server: 8, 15, 16 or 24. */
	public int server_bpp = 16;
	public boolean fullscreen = false;

	/** The server and its port. */
	public String server = "";
	public int port = 3389;
	/** This client's name, sent to the server. */
	public String hostname = "localhost";
	public String username = "";
	public String password = "";
	public String domain = "";
	/** Shell or RemoteApp command, and its working directory. */
	public String command = "";
	public String directory = "";
	public boolean console_session = false;
	public boolean use_rdp5 = true;

	/**
	 * By default the wallpaper, full-window drag, menu animations, theming and cursor shadow are
	 * off, and font smoothing and desktop composition are not asked for. The --theming,
	 * --fontsmoothing and --desktopcomposition arguments change single bits of this.
	 */
	public int rdp5_performanceflags = PERF_DISABLE_WALLPAPER | PERF_DISABLE_FULLWINDOWDRAG
			| PERF_DISABLE_MENUANIMATIONS | PERF_DISABLE_THEMING | PERF_DISABLE_CURSOR_SHADOW;

	public boolean bulk_compression = false;
	public boolean bitmap_caching = false;
	public boolean seamless = false;
	public boolean seamless2008 = false;
	public boolean redirect_sound = false;
	public boolean redirect_disks = false;
	/**
	 * Null means no drives are enumerated at the start, but the drive channel is registered all
	 * the same.
	 */
	public String redirect_drives = null;

	public boolean debug_keyboard = false;
	public boolean debug_hexdump = false;
	public boolean debug_hexdump_drives = false;
	public boolean remap_hash = true;

	/** Seamless windows may have no owner. */
	public boolean canOwnerNull = true;
	public boolean handleMoveOutOfScreen = true;
	public boolean handleSetBoundsForMaximize = true;

	// Screens
	public boolean muMoSupported = false;
	public boolean muMoInsetsByServer = false;
	public int nScreens = 1;
	public GraphicsDevice[] gd = null;
	public GraphicsConfiguration[] gc = null;
	public Rectangle[] muMoBounds = null;
	public Insets[] muMoInsets = null;
	public Rectangle[] muMoScreenBoundsWithoutIns = null;
	public int xOffMuMo = 0;
	public int yOffMuMo = 0;

	private int xOff = 0;
	private int yOff = 0;

	public int getxOff() {
		return xOff;
	}

	public void setxOff(int xOff) {
		this.xOff = xOff;
	}

	public int getyOff() {
		return yOff;
	}

	public void setyOff(int yOff) {
		this.yOff = yOff;
	}
}
