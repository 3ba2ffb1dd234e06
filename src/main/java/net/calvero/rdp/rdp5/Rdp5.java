package net.calvero.rdp.rdp5;

import java.io.IOException;

import net.calvero.rdp.Common;
import net.calvero.rdp.ConnectionException;
import net.calvero.rdp.MCS;
import net.calvero.rdp.OrderExt;
import net.calvero.rdp.RdesktopException;
import net.calvero.rdp.Secure;
import net.calvero.rdp.crypto.CryptoException;

/**
 * The RDP session layer. TODO(core)
 */
public class Rdp5 {

	protected Common common;

	/** Creates the session's connection layers (common.secure, common.mcs). */
	public Rdp5(Common common) {
		this.common = common;
		common.mcs = new MCS(common);
		common.secure = new Secure(common);
	}

	/** Registers a channel; only before connect. */
	public void registerChannel(VChannel channel) {
		common.mcs.registerChannel(channel);
	}

	/** The orders update hands alternate secondary orders to this one. */
	public void registerOrderExt(OrderExt orderExt) {
	}

	/** Connects to options.server:options.port and logs on. */
	public void connect() throws ConnectionException, RdesktopException, IOException, CryptoException {
	}

	/** Processes the server's PDUs until the session ends. */
	public void mainLoop() throws RdesktopException, IOException, CryptoException {
	}

	/** Sends an input event. */
	public void sendInput(int time, int message_type, int device_flags, int param1, int param2) {
	}

	/** Closes the connection. */
	public void dispose() {
	}
}
