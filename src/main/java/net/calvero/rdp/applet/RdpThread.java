package net.calvero.rdp.applet;

import net.calvero.rdp.Rdesktop;

/**
 * Runs the session. TODO(applet)
 */
public class RdpThread extends Thread {

	public RdpThread(Rdesktop rdesktop, String[] args, String redirectOnExit, RdpApplet applet) {
	}
}
