package net.calvero.rdp.rdp5;

import java.io.IOException;

import net.calvero.rdp.Common;
import net.calvero.rdp.RdesktopException;
import net.calvero.rdp.RdpPacket;
import net.calvero.rdp.RdpPacket_Localised;
import net.calvero.rdp.crypto.CryptoException;

import org.apache.log4j.Logger;

/**
 * A static virtual channel: its data goes out in channel PDUs of at most 1600 bytes through the
 * security layer on the channel's MCS id; incoming chunks are joined and handed to process.
 */
public abstract class VChannel {

	protected Logger logger = Logger.getLogger(VChannel.class);

	public Common common;

	/** Channel PDU header flags. */
	public static final int CHANNEL_FLAG_FIRST = 0x01;
	public static final int CHANNEL_FLAG_LAST = 0x02;
	public static final int CHANNEL_FLAG_SHOW_PROTOCOL = 0x10;
	/** Channel option (in flags()) asking for CHANNEL_FLAG_SHOW_PROTOCOL. */
	public static final int CHANNEL_OPTION_SHOW_PROTOCOL = 0x00200000;
	/** Largest chunk of channel data in one PDU. */
	public static final int CHANNEL_CHUNK_LENGTH = 1600;

	/**
	 * 0 until set_mcs_id is called.
	 */
	private int mcs_id = 0;

	/** The data joined so far from the chunks of one channel PDU. */
	private RdpPacket_Localised fragment = null;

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

	/**
	 * Sends bytes 0..data.getEnd() of data as channel PDUs, in chunks of at most 1600 bytes; the
	 * chunks of two calls from different threads do not interleave.
	 */
	public synchronized void send_packet(RdpPacket_Localised data) throws RdesktopException, IOException, CryptoException {
		int length = data.getEnd();
		int show = (flags() & CHANNEL_OPTION_SHOW_PROTOCOL) != 0 ? CHANNEL_FLAG_SHOW_PROTOCOL : 0;
		int sent = 0;
		// A do-while, so an empty packet still sends one PDU with FIRST and LAST and no data.
		do {
			int n = Math.min(CHANNEL_CHUNK_LENGTH, length - sent);
			// E.g. 4000 bytes go as 1600 (FIRST), 1600 (no flag) and 800 (LAST).
			int f = show | (sent == 0 ? CHANNEL_FLAG_FIRST : 0) | (sent + n == length ? CHANNEL_FLAG_LAST : 0);
			RdpPacket_Localised s = common.secure.init(0, 8 + n);
			// Every chunk carries the total length, not the chunk's.
			s.setLittleEndian32(length);
			s.setLittleEndian32(f);
			data.copyToPacket(s, sent, s.getPosition(), n);
			s.incrementPosition(n);
			s.markEnd();
			common.secure.send_to_channel(s, 0, mcs_id);
			sent += n;
		} while (sent < length);
	}

	/**
	 * Takes one channel PDU (position at its channel PDU header, end at its end) from the
	 * security layer; when the last chunk is in, process gets the joined data (position 0, end
	 * the total length).
	 */
	public void channel_process(RdpPacket_Localised data) throws RdesktopException, IOException, CryptoException {
		int length = data.getLittleEndian32();
		int flags = data.getLittleEndian32();
		int n = data.getEnd() - data.getPosition();
		// A FIRST chunk starts a buffer sized to the total, dropping any unfinished one.
		if ((flags & CHANNEL_FLAG_FIRST) != 0)
			fragment = new RdpPacket_Localised(length);
		if (fragment == null) {
			logger.warn(name() + ": chunk without a first one dropped");
			return;
		}
		// Bytes beyond the announced total are cut off.
		n = Math.min(n, fragment.capacity() - fragment.getPosition());
		data.copyToPacket(fragment, data.getPosition(), fragment.getPosition(), n);
		fragment.incrementPosition(n);
		// LAST hands over what arrived, even if short of the announced length.
		if ((flags & CHANNEL_FLAG_LAST) != 0) {
			RdpPacket_Localised p = fragment;
			// Cleared before process, so an exception in process leaves no stale buffer.
			fragment = null;
			p.markEnd();
			p.setPosition(0);
			process(p);
		}
	}
}
