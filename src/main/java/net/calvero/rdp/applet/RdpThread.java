package net.calvero.rdp.applet;

import java.net.URL;

import javax.swing.Timer;

import net.calvero.rdp.Common;
import net.calvero.rdp.ConnectionException;
import net.calvero.rdp.Rdesktop;

import org.apache.log4j.Logger;

/**
 * Runs the session of the applet with its argument array. While it runs the status control shows
 * the connection state; when no session could be made it shows "Verbindung nicht möglich!"
 * (RdpApplet.cannotStart). Afterwards the applet's page follows redirect_on_exit.
 */
public class RdpThread extends Thread {

	static Logger logger = Logger.getLogger(RdpThread.class);

	private Rdesktop rdesktop;
	private String[] args;
	private String redirectOnExit;
	private RdpApplet applet;

	public RdpThread(Rdesktop rdesktop, String[] args, String redirectOnExit, RdpApplet applet) {
		this.rdesktop = rdesktop;
		this.args = args;
		this.redirectOnExit = redirectOnExit;
		this.applet = applet;
	}

	public void run() {
		// The flag is static and reset here, so a failure of an earlier run is not shown.
		RdpApplet.cannotStart = false;
		applet.repaint();
		// The KB/s figures are repainted by the traffic; when it stops they must still fall to 0.
		Timer ticker = new Timer(1000, e -> applet.repaint());
		ticker.start();
		try {
			rdesktop.runSession(args);
		} catch (ConnectionException e) {
			logger.warn("no connection: " + e.getMessage());
			RdpApplet.cannotStart = true;
		} catch (Exception e) {
			// A session that ends before the server activated it was never made.
			logger.error("session ended: " + e, e);
			if (rdesktop.common.getConnectionState() == Common.CONNECTING)
				RdpApplet.cannotStart = true;
		}
		// The last repaint shows the final connection state.
		ticker.stop();
		applet.repaint();

		boolean running;
		synchronized (applet) {
			// An applet stop ends the session before it clears rThread and notifies: a session it
			// ended is not to be followed by the redirect, so that notify is waited for a moment.
			if (applet.rThread == this) {
				try {
					// The thread waits at most 500 ms; an interrupt just ends the wait.
					applet.wait(500);
				} catch (InterruptedException e) {
				}
			}
			running = applet.rThread == this;
		}
		// There is no redirect with an empty target, or when the applet's stop ended the session.
		if (redirectOnExit != null && !redirectOnExit.equals("") && running) {
			try {
				applet.getAppletContext().showDocument(new URL(applet.getDocumentBase(), redirectOnExit));
			} catch (Exception e) {
				logger.warn("redirect_on_exit " + redirectOnExit + ": " + e);
			}
		}
	}
}
