package net.calvero.rdp.rdp5;

import net.calvero.rdp.Common;
import net.calvero.rdp.RdesktopException;
import net.calvero.rdp.RdpPacket_Localised;

/**
 * Expands the server's bulk compressed PDUs (MPPC). TODO(lead)
 */
public class MPPC {

	private Common common;

	public MPPC(Common common) {
		this.common = common;
	}

	public RdpPacket_Localised expand(RdpPacket_Localised data, int clen, int ctype) throws RdesktopException {
		return data;
	}
}
