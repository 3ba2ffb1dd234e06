package net.calvero.rdp;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.apache.log4j.Logger;

/**
 * The session window: shows the canvas at the session's size. Hidden until the server activates
 * the session; closing it ends the session.
 */
public class RdesktopFrame extends Frame {

	static Logger logger = Logger.getLogger(RdesktopFrame.class);

	public RdesktopCanvas canvas;

	public RdesktopFrame(final Common common) {
		// With server "host" and no -T, the title is "RDP - host - ".
		setTitle(common.options.windowsTitleConst + " - " + common.options.windowTitle);
		canvas = new RdesktopCanvas(common, common.options.width, common.options.height);
		if (common.options.fullscreen) {
			// the session has the screen's size: the window covers the screen
			setUndecorated(true);
			setLocation(0, 0);
		}
		add(canvas);
		pack();
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				logger.info("session window closed");
				// Held keys are released before the session ends so that none stays down on the
				// server.
				canvas.lostFocus();
				common.exit("RdesktopFrame -- windowClosing");
			}

			public void windowActivated(WindowEvent e) {
				canvas.requestFocus();
			}
		});
	}

	public RdesktopCanvas getCanvas() {
		return canvas;
	}

	/** Shows the lines in a dialog that closes on its OK button; does not wait for it. */
	public void showErrorDialog(String[] msg) {
		// The dialog is modeless, so setVisible returns at once.
		final Dialog d = new Dialog(this, getTitle(), false);
		Panel lines = new Panel(new GridLayout(0, 1));
		for (String line : msg)
			if (line != null)
				lines.add(new Label(line));
		d.add(lines, BorderLayout.CENTER);
		Button ok = new Button("OK");
		Panel p = new Panel();
		p.add(ok);
		d.add(p, BorderLayout.SOUTH);
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				d.dispose();
			}
		});
		d.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				d.dispose();
			}
		});
		d.pack();
		d.setLocationRelativeTo(null);
		d.setVisible(true);
	}
}
