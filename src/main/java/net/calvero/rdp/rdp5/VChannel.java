package net.calvero.rdp.rdp5;

import java.io.IOException;

import net.calvero.rdp.Common;
import net.calvero.rdp.RdesktopException;
import net.calvero.rdp.RdpPacket;
import net.calvero.rdp.RdpPacket_Localised;
import net.calvero.rdp.crypto.CryptoException;

import org.apache.log4j.Logger;

/**
 * A static virtual channel. TODO(core): chunking, send_packet through the security layer.
 */
public abstract class VChannel {

	protected Logger logger = Logger.getLogger(VChannel.class);

	public Common common;

	private int mcs_id = 0;

	public VChannel(Common common) {
		this.common = common;
	}

	public abstract String name();

	public abstract int flags();

	public abstract void process(RdpPacket data) throws RdesktopException, IOException, CryptoException;

	public int mcs_id() {
		return mcs_id;
	}

	public void set_mcs_id(int id) {
		mcs_id = id;
	}

	public void send_packet(RdpPacket_Localised data) throws RdesktopException, IOException, CryptoException {
		// TODO(core)
	}
}
