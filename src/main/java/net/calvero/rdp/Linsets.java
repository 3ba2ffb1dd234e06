package net.calvero.rdp;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;

/**
 * Insets of screens: the parts taken by task bars and docks.
 */
public class Linsets {

	public static Insets getDefaultInsetsFor(GraphicsConfiguration gc) {
		// Without a configuration, or when headless, there are no insets. getScreenInsets would
		// throw HeadlessException.
		if (gc == null || GraphicsEnvironment.isHeadless())
			return new Insets(0, 0, 0, 0);
		return Toolkit.getDefaultToolkit().getScreenInsets(gc);
	}

	/** Insets of the screen the session uses: the virtual screen's, else the default screen's. */
	public static Insets getScreenInsets(Common common) {
		// The virtual screen's insets take precedence over any device's.
		Insets ins = common.getVirtScreenInsets();
		if (ins != null)
			return ins;
		if (GraphicsEnvironment.isHeadless())
			return new Insets(0, 0, 0, 0);
		return getDefaultInsetsFor(GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getDefaultConfiguration());
	}
}
