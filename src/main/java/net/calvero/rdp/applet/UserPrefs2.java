package net.calvero.rdp.applet;

import java.util.Observable;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

/**
 * The user's settings kept between runs: the folder redirected as drive "Home". They live in the
 * user's preferences under this package's node, below a sub-node named by the constructor's
 * string when that is not empty.
 */
public class UserPrefs2 extends Observable {

	static Logger logger = Logger.getLogger(UserPrefs2.class);

	private static final String KEY_RDRIVE_DIR = "rDriveDir";

	private Preferences prefs;

	public UserPrefs2(String name) {
		prefs = Preferences.userNodeForPackage(UserPrefs2.class);
		// A null or empty name keeps the package node itself.
		if (name != null && !name.equals(""))
			prefs = prefs.node(name);
	}

	public String getRDriveName() {
		return "Home";
	}

	/** @return the folder of drive "Home", "" when none is set */
	public String getRDriveDir() {
		return prefs.get(KEY_RDRIVE_DIR, "");
	}

	/**
	 * Stores the folder of drive "Home" ("" or null: none) and tells the observers when it changed.
	 */
	public void setRDriveDir(String dir) {
		if (dir == null)
			dir = "";
		// An unchanged folder causes no write and no notification.
		if (dir.equals(getRDriveDir()))
			return;
		prefs.put(KEY_RDRIVE_DIR, dir);
		try {
			// A failed flush is only logged. The new value is still returned by getRDriveDir and
			// the observers are still told.
			prefs.flush();
		} catch (BackingStoreException e) {
			logger.warn("folder not stored: " + e.getMessage());
		}
		// Without setChanged, notifyObservers does nothing.
		setChanged();
		notifyObservers();
	}
}
