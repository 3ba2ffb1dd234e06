package net.calvero.rdp.rdp5.drives;

import net.calvero.rdp.RdpPacket;
import net.calvero.rdp.RdpPacket_Localised;

/**
 * File operations on a redirected drive. TODO(drives)
 */
public class Disk {

	DrivesChannel channel;

	public Disk(DrivesChannel channel) {
		this.channel = channel;
	}

	public int create(int device, int desired_access, int share_mode, int create_disposition, int flags_and_attributes, String filename) {
		return 0;
	}

	public int close(int handle) {
		return 0;
	}

	DrivesChannel.BuffAndStatus read(int handle, int length, int offset, DrivesChannel.BuffAndStatus bs, int offset2, int tot_len) {
		return bs;
	}

	DrivesChannel.BuffAndStatus write(int handle, int length, long offset, DrivesChannel.BuffAndStatus bs, int offset2) {
		return bs;
	}

	public int queryInformation(int handle, int info_level, RdpPacket_Localised out) {
		return 0;
	}

	public int setInformation(int handle, int device, int info_level, RdpPacket in) {
		return 0;
	}

	public int queryVolumeInformation(int handle, int info_level, RdpPacket_Localised out) {
		return 0;
	}

	public int queryDirectory(int handle, int info_level, String pattern, RdpPacket_Localised out) {
		return 0;
	}

	public int createNotify(int handle, int info_level) {
		return 0;
	}

	public int deviceControl(int handle, int request, RdpPacket in, RdpPacket_Localised out) {
		return 0;
	}
}
