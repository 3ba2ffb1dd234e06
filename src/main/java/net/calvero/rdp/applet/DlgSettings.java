package net.calvero.rdp.applet;

/**
 * The settings dialog. TODO(applet)
 */
public class DlgSettings {

	public DlgSettings(UserPrefs2 prefs, boolean modal) {
	}

	public void showDlg() {
	}

	public void close() {
	}
}
