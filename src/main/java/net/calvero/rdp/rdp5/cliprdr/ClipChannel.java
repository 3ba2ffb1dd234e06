package net.calvero.rdp.rdp5.cliprdr;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;

import net.calvero.rdp.Common;
import net.calvero.rdp.RdesktopException;
import net.calvero.rdp.RdpPacket;
import net.calvero.rdp.crypto.CryptoException;
import net.calvero.rdp.rdp5.VChannel;

/**
 * The clipboard channel. TODO(clip)
 */
public class ClipChannel extends VChannel implements FocusListener {

	public ClipChannel(Common common) {
		super(common);
	}

	public String name() {
		return "cliprdr";
	}

	public int flags() {
		return 0xc0a00000;
	}

	public void process(RdpPacket data) throws RdesktopException, IOException, CryptoException {
	}

	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
	}
}
