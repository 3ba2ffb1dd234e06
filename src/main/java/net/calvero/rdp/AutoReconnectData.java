/*
 * Holds a logon id, a 16-byte random buffer and an unset flag.
 */
package net.calvero.rdp;

class AutoReconnectData {

	public final int RANDOMLEN = 16;

	public int logonId;

	public byte[] random;

	public boolean set;

	AutoReconnectData() {
		logonId = 0;
		random = new byte[RANDOMLEN];
		set = false;
	}
}
