package net.calvero.rdp.applet;

import java.util.Observable;

/**
 * The user's settings kept between runs. TODO(applet)
 */
public class UserPrefs2 extends Observable {

	public UserPrefs2(String name) {
	}

	public String getRDriveName() {
		return "Home";
	}

	public String getRDriveDir() {
		return "";
	}
}
