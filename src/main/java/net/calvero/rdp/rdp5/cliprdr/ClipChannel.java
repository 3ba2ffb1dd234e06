package net.calvero.rdp.rdp5.cliprdr;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;

import net.calvero.rdp.Common;
import net.calvero.rdp.RdesktopException;
import net.calvero.rdp.RdpPacket;
import net.calvero.rdp.RdpPacket_Localised;
import net.calvero.rdp.crypto.CryptoException;
import net.calvero.rdp.rdp5.VChannel;

/**
 * The clipboard channel ([MS-RDPECLIP]), text only: the local clipboard's text is offered to the
 * server when a session canvas gains focus, the server's text is fetched when it offers one and
 * put on the local clipboard.
 */
public class ClipChannel extends VChannel implements FocusListener {

	/**
	 * The PDU types this channel handles; any other type is only logged by process.
	 */
	static final int CB_MONITOR_READY = 0x0001;
	static final int CB_FORMAT_LIST = 0x0002;
	static final int CB_FORMAT_LIST_RESPONSE = 0x0003;
	static final int CB_FORMAT_DATA_REQUEST = 0x0004;
	static final int CB_FORMAT_DATA_RESPONSE = 0x0005;
	static final int CB_CLIP_CAPS = 0x0007;

	static final int CB_RESPONSE_OK = 0x0001;
	static final int CB_RESPONSE_FAIL = 0x0002;

	static final int CF_UNICODETEXT = 13;

	/** True once the server's monitor ready came: offers may be sent from then on. */
	private boolean ready = false;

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
		// Every clipboard PDU starts with an 8-byte header: type, flags and the data length, which
		// excludes the header.
		int type = data.getLittleEndian16();
		int msgFlags = data.getLittleEndian16();
		int len = data.getLittleEndian32();
		switch (type) {
		case CB_CLIP_CAPS:
			logger.debug("server clipboard caps");
			break;
		case CB_MONITOR_READY:
			sendCaps();
			// The capabilities go out before the first format list. Setting ready here lets
			// focusGained send offers from now on.
			ready = true;
			sendFormatList();
			break;
		case CB_FORMAT_LIST: {
			boolean text = false;
			// short format names: a format id and 32 bytes of name each
			for (int n = 0; n + 36 <= len; n += 36) {
				if (data.getLittleEndian32() == CF_UNICODETEXT)
					text = true;
				data.incrementPosition(32);
			}
			// The list is always accepted before any data request goes out.
			send(CB_FORMAT_LIST_RESPONSE, CB_RESPONSE_OK, new RdpPacket_Localised(0));
			if (text) {
				RdpPacket_Localised b = new RdpPacket_Localised(4);
				b.setLittleEndian32(CF_UNICODETEXT);
				send(CB_FORMAT_DATA_REQUEST, 0, b);
			}
		} break;
		case CB_FORMAT_LIST_RESPONSE:
			if (msgFlags != CB_RESPONSE_OK)
				logger.warn("server refused the clipboard format list");
			break;
		case CB_FORMAT_DATA_REQUEST: {
			String text = localText();
			// A request for a format other than CF_UNICODETEXT, or an empty local clipboard, gets
			// a FAIL response with no data.
			if (data.getLittleEndian32() != CF_UNICODETEXT || text == null) {
				send(CB_FORMAT_DATA_RESPONSE, CB_RESPONSE_FAIL, new RdpPacket_Localised(0));
				break;
			}
			// UTF-16 takes 2 bytes a char, so "abc" gives 6 bytes of text in a buffer 2 bytes
			// larger.
			RdpPacket_Localised b = new RdpPacket_Localised(2 * text.length() + 2);
			b.outUnicodeString(text, 2 * text.length());
			send(CB_FORMAT_DATA_RESPONSE, CB_RESPONSE_OK, b);
		} break;
		case CB_FORMAT_DATA_RESPONSE:
			if (msgFlags == CB_RESPONSE_OK)
				setLocalText(data.inUnicodeString(data, Math.min(len, data.getEnd() - data.getPosition()) & ~1));
			break;
		default:
			logger.debug("clipboard PDU type " + type + " ignored");
		}
	}

	private void sendCaps() throws RdesktopException, IOException, CryptoException {
		RdpPacket_Localised b = new RdpPacket_Localised(16);
		b.setLittleEndian16(1); // one capability set
		b.setLittleEndian16(0);
		b.setLittleEndian16(1); // CB_CAPSTYPE_GENERAL
		b.setLittleEndian16(12);
		b.setLittleEndian32(2); // CB_CAPS_VERSION_2
		b.setLittleEndian32(0); // no long format names
		send(CB_CLIP_CAPS, 0, b);
	}

	/** Offers the formats of the local clipboard: CF_UNICODETEXT when it holds text. */
	private void sendFormatList() throws RdesktopException, IOException, CryptoException {
		// With no local text the position stays 0, so an empty format list is sent.
		RdpPacket_Localised b = new RdpPacket_Localised(36);
		if (localText() != null) {
			b.setLittleEndian32(CF_UNICODETEXT);
			b.incrementPosition(32);
		}
		send(CB_FORMAT_LIST, 0, b);
	}

	/** Sends one clipboard PDU whose data is body from 0 to its position. */
	private synchronized void send(int type, int msgFlags, RdpPacket_Localised body) throws RdesktopException, IOException, CryptoException {
		// The body's length is its position, not its capacity.
		int length = body.getPosition();
		RdpPacket_Localised out = new RdpPacket_Localised(8 + length);
		out.setLittleEndian16(type);
		out.setLittleEndian16(msgFlags);
		out.setLittleEndian32(length);
		out.copyFromPacket(body, 0, out.getPosition(), length);
		out.incrementPosition(length);
		out.markEnd();
		send_packet(out);
	}

	private Clipboard clipboard() {
		try {
			return Toolkit.getDefaultToolkit().getSystemClipboard();
		} catch (Exception e) {
			logger.info("no local clipboard: " + e);
			return null;
		}
	}

	/** @return the local clipboard's text, null when it holds none */
	private String localText() {
		Clipboard c = clipboard();
		try {
			if (c != null && c.isDataFlavorAvailable(DataFlavor.stringFlavor))
				return (String) c.getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			logger.info("local clipboard text not readable: " + e);
		}
		return null;
	}

	private void setLocalText(String text) {
		Clipboard c = clipboard();
		if (c == null)
			return;
		StringSelection s = new StringSelection(text);
		c.setContents(s, s);
	}

	public void focusGained(FocusEvent e) {
		// No offers are sent before monitor ready, because the server has not yet taken the
		// capabilities.
		if (!ready)
			return;
		try {
			sendFormatList();
		} catch (Exception x) {
			logger.warn("clipboard offer not sent: " + x);
		}
	}

	public void focusLost(FocusEvent e) {
	}
}
