package net.calvero.rdp.rdp5.seamless;

import java.io.IOException;

import net.calvero.rdp.Common;
import net.calvero.rdp.RdesktopException;
import net.calvero.rdp.RdpPacket;
import net.calvero.rdp.crypto.CryptoException;
import net.calvero.rdp.rdp5.VChannel;

/**
 * The seamless windows channel. TODO(seamless)
 */
public class SeamlessChannel extends VChannel {

	public SeamlessChannel(Common common) {
		super(common);
	}

	public String name() {
		return "seamrdp";
	}

	public int flags() {
		return 0xc0000000;
	}

	public void process(RdpPacket data) throws RdesktopException, IOException, CryptoException {
	}

	public void sendWM_SYSWinStateCommand(Integer hWnd, String name, int command) {
	}

	public void sendWM_WINPOSCHANGING(Integer hWnd) {
	}
}
