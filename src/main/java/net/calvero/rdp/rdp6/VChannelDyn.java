/*
 * A VChannel subclass that gives its base class only a channel name and a fixed flag word. process
 * reads nothing, so the packet position stays where the caller left it.
 */
package net.calvero.rdp.rdp6;

import java.io.IOException;

import net.calvero.rdp.Common;
import net.calvero.rdp.RdesktopException;
import net.calvero.rdp.RdpPacket;
import net.calvero.rdp.crypto.CryptoException;
import net.calvero.rdp.rdp5.VChannel;

/*
 * Stub for the dynamic virtual channel (DRDYNVC); incoming data is ignored.
 */

public class VChannelDyn extends VChannel{

	public VChannelDyn(Common common) {
		super(common);
	}


	@Override
	public String name() {
		return "DRDYNVC";
	}


	@Override
	public int flags() {
		return 0xC0800000;
	}


	@Override
	public void process(RdpPacket data) throws RdesktopException, IOException, CryptoException {
	}

}
