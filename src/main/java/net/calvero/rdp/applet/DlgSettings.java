/*
 * Keeps a working copy of the folder in dir, which choosing or clearing changes without touching
 * the preferences. Only "OK" writes it through UserPrefs2.setRDriveDir. Each showDlg reloads dir
 * from the preferences, so a choice dropped with "Schließen" or the window's close box is lost.
 * The same dialog is reused for every show until close disposes it.
 */
package net.calvero.rdp.applet;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The settings dialog: picks or clears the local folder redirected as drive "Home". "OK" stores
 * the folder shown in UserPrefs2, "Schließen" leaves the stored one as it is.
 */
public class DlgSettings implements ActionListener {

	private UserPrefs2 prefs;
	private JDialog dlg;
	private JLabel lblDir = new JLabel();
	private JButton btnChoose = new JButton("Ordner wählen...");
	private JButton btnClear = new JButton("Kein Ordner");
	private JButton btnOk = new JButton("OK");
	private JButton btnClose = new JButton("Schließen");
	/** The folder shown, stored by "OK". */
	private String dir = "";

	/**
	 * With modal true, the setVisible call in showDlg blocks until a button or the close box hides
	 * the dialog; HIDE_ON_CLOSE makes the close box act like "Schließen".
	 */
	public DlgSettings(UserPrefs2 prefs, boolean modal) {
		this.prefs = prefs;
		dlg = new JDialog((Frame) null, "Einstellungen", modal);
		dlg.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		JPanel pDir = new JPanel(new GridLayout(2, 1));
		pDir.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		pDir.add(new JLabel("Ordner für das Laufwerk \"" + prefs.getRDriveName() + "\":"));
		pDir.add(lblDir);

		JPanel pButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (JButton b : new JButton[] { btnChoose, btnClear, btnOk, btnClose }) {
			b.addActionListener(this);
			pButtons.add(b);
		}

		dlg.getContentPane().add(pDir, BorderLayout.CENTER);
		dlg.getContentPane().add(pButtons, BorderLayout.SOUTH);
		dlg.getRootPane().setDefaultButton(btnOk);
	}

	/**
	 * pack runs after the label text changes, so the dialog grows or shrinks to fit a long or
	 * short path.
	 */
	private void showDir() {
		lblDir.setText(dir.equals("") ? "(kein Ordner gewählt)" : dir);
		dlg.pack();
	}

	/** Shows the dialog with the stored folder; a modal one returns when it is closed. */
	public void showDlg() {
		// Reading the stored folder first drops any unsaved choice left from an earlier showing.
		dir = prefs.getRDriveDir();
		showDir();
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);
	}

	public void close() {
		dlg.dispose();
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == btnChoose) {
			// An empty dir gives a null start folder, so the chooser opens in its default folder.
			JFileChooser fc = new JFileChooser(dir.equals("") ? null : new File(dir));
			fc.setLocale(Locale.GERMAN);
			// updateUI after setLocale rebuilds the chooser so its built-in texts follow the
			// German locale.
			fc.updateUI();
			fc.setDialogTitle("Ordner wählen");
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setAcceptAllFileFilterUsed(false);
			if (fc.showDialog(dlg, "Wählen") == JFileChooser.APPROVE_OPTION) {
				dir = fc.getSelectedFile().getAbsolutePath();
				showDir();
			}
		} else if (src == btnClear) {
			dir = "";
			showDir();
		} else if (src == btnOk) {
			// setRDriveDir stores and notifies observers only when the folder differs from the
			// stored one, so "OK" with no change fires no notification.
			prefs.setRDriveDir(dir);
			dlg.setVisible(false);
		} else if (src == btnClose) {
			dlg.setVisible(false);
		}
	}
}
