package net.calvero.rdp.rdp5.rdpsnd;

import java.io.IOException;

import net.calvero.rdp.Common;
import net.calvero.rdp.RdesktopException;
import net.calvero.rdp.RdpPacket;
import net.calvero.rdp.crypto.CryptoException;
import net.calvero.rdp.rdp5.VChannel;

/**
 * The sound channel. TODO(sound)
 */
public class RdpsndChannel extends VChannel {

	public RdpsndChannel(Common common) {
		super(common);
	}

	public String name() {
		return "rdpsnd";
	}

	public int flags() {
		return 0xc0000000;
	}

	public void process(RdpPacket data) throws RdesktopException, IOException, CryptoException {
	}

	public void dispose() {
	}
}
