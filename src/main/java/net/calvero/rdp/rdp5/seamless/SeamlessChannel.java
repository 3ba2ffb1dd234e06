package net.calvero.rdp.rdp5.seamless;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.calvero.rdp.Common;
import net.calvero.rdp.RdesktopException;
import net.calvero.rdp.RdpPacket;
import net.calvero.rdp.RdpPacket_Localised;
import net.calvero.rdp.crypto.CryptoException;
import net.calvero.rdp.rdp5.VChannel;

import org.apache.log4j.Logger;

/**
 * The seamless windows channel "seamrdp". All numbers little-endian, texts UTF-16LE without 0.
 * <pre>
 * server to client, the whole window list (windows missing from it are closed):
 *   u16 type = 1 (WINDOW_LIST), u16 nWindows, then per window:
 *   u32 hWnd, i32 status (-1 hidden, 0, 1 normal, 2 minimized, 3 fullscreen),
 *   i32 x, i32 y, u32 cx, u32 cy, u16 title length in bytes, title
 *   (the first window is the one the server has focused)
 * client to server:
 *   u16 type = 2 (STATE_COMMAND), u32 hWnd, u32 command (SC_MINIMIZE 61472, SC_MAXIMIZE 61488,
 *   SC_CLOSE 61536, SC_RESTORE 61728), u16 name length in bytes, name (e.g. "SC_MINIMIZE")
 *   u16 type = 3 (ACTIVATE), u32 hWnd   (the user activated the window)
 * </pre>
 */
public class SeamlessChannel extends VChannel {

	private static Logger logger = Logger.getLogger(SeamlessChannel.class);

	public static final int WINDOW_LIST = 1;
	public static final int STATE_COMMAND = 2;
	public static final int ACTIVATE = 3;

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
		int type = data.getLittleEndian16();
		if (type != WINDOW_LIST) {
			logger.warn("unknown seamless PDU type " + type);
			return;
		}
		int nWindows = data.getLittleEndian16();
		// Dropping a list here loses no window for good, since each list is the whole set and the
		// next one brings them all back.
		if (common.seamlessFrame == null) {
			logger.warn("seamless window list before the session is active, dropped");
			return;
		}
		common.seamlessFrame.processSWindowInfo(data, nWindows);
	}

	public void sendWM_SYSWinStateCommand(Integer hWnd, String name, int command) {
		logger.info("send " + name + " (" + command + ") for 0x" + Integer.toHexString(hWnd.intValue()));
		byte[] n = name.getBytes(StandardCharsets.UTF_16LE);
		// 12 bytes are u16 type, u32 hWnd, u32 command and u16 length, and the name follows.
		// "SC_CLOSE" is 16 bytes, so 28 in all.
		RdpPacket_Localised out = new RdpPacket_Localised(12 + n.length);
		out.setLittleEndian16(STATE_COMMAND);
		out.setLittleEndian32(hWnd.intValue());
		out.setLittleEndian32(command);
		out.setLittleEndian16(n.length);
		// Written without a 0 character, because the length field already counts exactly the
		// name's bytes.
		out.outUnicodeString(name, n.length, false);
		out.markEnd();
		send(out);
	}

	public void sendWM_WINPOSCHANGING(Integer hWnd) {
		logger.info("send activation for 0x" + Integer.toHexString(hWnd.intValue()));
		// 6 bytes are u16 type and u32 hWnd.
		RdpPacket_Localised out = new RdpPacket_Localised(6);
		out.setLittleEndian16(ACTIVATE);
		out.setLittleEndian32(hWnd.intValue());
		out.markEnd();
		send(out);
	}

	/**
	 * Never throws: a failed send is only logged and the PDU is lost.
	 */
	private void send(RdpPacket_Localised out) {
		try {
			send_packet(out);
		} catch (RdesktopException | IOException | CryptoException e) {
			logger.warn("seamless PDU not sent: " + e);
		}
	}
}
