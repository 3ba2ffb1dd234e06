/*
 * Runs the RDP session on top of the security layer. connect() opens the link. mainLoop() then
 * splits each received security PDU into share control PDUs. A demand active PDU stores the share
 * id and sends the confirm active plus the finalization sequence, which marks the session
 * connected. A data PDU is MPPC-expanded if flagged, then dispatched to the update, pointer or
 * info handlers, which draw on common.frame.canvas when one exists. The shareId set by demand
 * active is stamped into every PDU sent afterwards. pointerCache is filled by new pointer messages
 * and read by cached ones. All sends hold this object's monitor, so input events from other
 * threads do not interleave with the loop's own PDUs.
 */
package net.calvero.rdp.rdp5;

import java.awt.Cursor;
import java.awt.image.IndexColorModel;
import java.io.IOException;

import net.calvero.rdp.Common;
import net.calvero.rdp.ConnectionException;
import net.calvero.rdp.MCS;
import net.calvero.rdp.Options;
import net.calvero.rdp.OrderException;
import net.calvero.rdp.OrderExt;
import net.calvero.rdp.RdesktopCanvas;
import net.calvero.rdp.RdesktopException;
import net.calvero.rdp.RdpPacket;
import net.calvero.rdp.RdpPacket_Localised;
import net.calvero.rdp.Secure;
import net.calvero.rdp.crypto.CryptoException;

import org.apache.log4j.Logger;

/**
 * The RDP session layer ([MS-RDPBCGR] share control and share data PDUs): capability exchange,
 * synchronize/control/font list, the update, pointer and error PDUs the server sends, and the
 * client's input events.
 */
public class Rdp5 {

	static Logger logger = Logger.getLogger(Rdp5.class);

	// Share control PDU types
	private static final int PDUTYPE_DEMANDACTIVEPDU = 0x1;
	private static final int PDUTYPE_CONFIRMACTIVEPDU = 0x3;
	private static final int PDUTYPE_DEACTIVATEALLPDU = 0x6;
	private static final int PDUTYPE_DATAPDU = 0x7;
	/**
	 * ORed into the pduType field of every share control header the client writes; for example
	 * 0x10 | 0x7 gives 0x17 for a data PDU, and the reader keeps only the low nibble.
	 */
	private static final int PDU_VERSION = 0x10;

	// Share data PDU types
	private static final int PDUTYPE2_UPDATE = 0x02;
	private static final int PDUTYPE2_CONTROL = 0x14;
	private static final int PDUTYPE2_POINTER = 0x1B;
	private static final int PDUTYPE2_INPUT = 0x1C;
	private static final int PDUTYPE2_SYNCHRONIZE = 0x1F;
	private static final int PDUTYPE2_PLAY_SOUND = 0x22;
	private static final int PDUTYPE2_SHUTDOWN_DENIED = 0x25;
	private static final int PDUTYPE2_SAVE_SESSION_INFO = 0x26;
	private static final int PDUTYPE2_FONTLIST = 0x27;
	private static final int PDUTYPE2_FONTMAP = 0x28;
	private static final int PDUTYPE2_SET_KEYBOARD_INDICATORS = 0x29;
	private static final int PDUTYPE2_SET_ERROR_INFO_PDU = 0x2F;

	/**
	 * Sent once each after the synchronize PDU, cooperate first and request control second.
	 */
	private static final int CTRLACTION_REQUEST_CONTROL = 1;
	private static final int CTRLACTION_COOPERATE = 4;

	private static final int UPDATETYPE_ORDERS = 0;
	private static final int UPDATETYPE_BITMAP = 1;
	private static final int UPDATETYPE_PALETTE = 2;
	private static final int UPDATETYPE_SYNCHRONIZE = 3;

	/**
	 * A compressed bitmap carries an 8-byte compression header unless NO_BITMAP_COMPRESSION_HDR is
	 * also set.
	 */
	private static final int BITMAP_COMPRESSION = 0x0001;
	private static final int NO_BITMAP_COMPRESSION_HDR = 0x0400;

	private static final int TS_PTRMSGTYPE_SYSTEM = 0x0001;
	private static final int TS_PTRMSGTYPE_POSITION = 0x0003;
	private static final int TS_PTRMSGTYPE_COLOR = 0x0006;
	private static final int TS_PTRMSGTYPE_CACHED = 0x0007;
	/**
	 * Unlike TS_PTRMSGTYPE_COLOR, whose XOR data is fixed at 24 bpp, this message carries its own
	 * XOR bpp ahead of the colour pointer fields.
	 */
	private static final int TS_PTRMSGTYPE_POINTER = 0x0008;
	private static final int SYSPTR_NULL = 0;

	/**
	 * Control flags with low bits 0x03 equal to 0x02 mark an alternate secondary order, whose type
	 * is in the upper six bits; a window order therefore has control flags 0x2E.
	 */
	private static final int TS_SECONDARY = 0x02;
	private static final int TS_ALTSEC_WINDOW = 0x0B;

	/** The server's MCS channel, the target of the synchronize PDU. */
	private static final int SERVER_CHANNEL_ID = 0x03EA;
	/** Keyboard layout of the en-gb keymap. */
	private static final int KEYBOARD_LAYOUT = 0x0809;
	/**
	 * Announced as both the colour and the large pointer cache size; a pointer with a cache index
	 * at or above it is shown but not stored.
	 */
	private static final int POINTER_CACHE_SIZE = 20;
	/**
	 * Share control header (6) plus share data header fields shareId 4, pad 1, streamId 1,
	 * uncompressedLength 2, pduType2 1, compressedType 1, compressedLength 2, which sums to 18.
	 */
	private static final int SHARE_DATA_HEADER = 18;

	protected Common common;
	private Secure secure;
	private OrderExt orderExt = null;
	private MPPC mppc;

	/**
	 * Zero until the first demand active PDU; a later demand active replaces it.
	 */
	private int shareId = 0;
	private Cursor[] pointerCache = new Cursor[POINTER_CACHE_SIZE];

	/** Creates the session's connection layers (common.secure, common.mcs). */
	public Rdp5(Common common) {
		this.common = common;
		common.mcs = new MCS(common);
		common.secure = new Secure(common);
		secure = common.secure;
		// One MPPC per Rdp5, so the decompression history spans every PDU of this session.
		mppc = new MPPC(common);
	}

	/** Registers a channel; only before connect. */
	public void registerChannel(VChannel channel) {
		common.mcs.registerChannel(channel);
	}

	/** The orders update hands alternate secondary orders to this one. */
	public void registerOrderExt(OrderExt orderExt) {
		this.orderExt = orderExt;
	}

	/** Connects to options.server:options.port and logs on. */
	public void connect() throws ConnectionException, RdesktopException, IOException, CryptoException {
		secure.connect();
	}

	/** Processes the server's PDUs until the session ends. */
	public void mainLoop() throws RdesktopException, IOException, CryptoException {
		RdpPacket_Localised data;
		// secure.receive() returning null ends the loop and the session.
		while ((data = secure.receive()) != null) {
			// One security PDU may carry several share control PDUs.
			while (data.getPosition() + 6 <= data.getEnd()) {
				int start = data.getPosition();
				int length = data.getLittleEndian16();
				// The value 0x8000 marks a flow control PDU, which is a fixed 8 bytes long instead
				// of carrying a length.
				if (length == 0x8000) {
					// A flow control PDU: 8 bytes, nothing to do.
					data.setPosition(start + 8);
					continue;
				}
				int type = data.getLittleEndian16() & 0xf;
				data.incrementPosition(2); // pduSource
				int next = start + length;
				// Checked before any handler runs: a length under 6 would leave next at or before
				// start, so the loop would never advance, and a length past the end would let
				// handlers read another PDU's bytes.
				if (length < 6 || next > data.getEnd())
					throw new RdesktopException("share control PDU of length " + length + " at " + start + " outside the data");
				switch (type) {
				case PDUTYPE_DEMANDACTIVEPDU:
					processDemandActive(data);
					break;
				case PDUTYPE_DEACTIVATEALLPDU:
					logger.info("deactivate all");
					break;
				case PDUTYPE_DATAPDU:
					processData(data, next);
					break;
				default:
					logger.warn("unknown share control PDU type " + type);
				}
				// Moves to the next PDU however much the handler consumed, so skipped or partly
				// read PDUs do not break the framing.
				data.setPosition(next);
			}
		}
	}

	private void processDemandActive(RdpPacket_Localised data) throws RdesktopException, IOException, CryptoException {
		shareId = data.getLittleEndian32();
		int lenSource = data.getLittleEndian16();
		data.incrementPosition(2); // lengthCombinedCapabilities
		// Skips the source descriptor; lengthCombinedCapabilities goes unused because each
		// capability set is walked by its own length.
		data.incrementPosition(lenSource);
		int n = data.getLittleEndian16();
		data.incrementPosition(2);
		for (int i = 0; i < n; i++) {
			// Each set is resynchronised at at + capLen, so only the bitmap set's fields need
			// parsing; they are read just for the log line.
			int at = data.getPosition();
			int capType = data.getLittleEndian16();
			int capLen = data.getLittleEndian16();
			if (capType == 2) { // bitmap
				int bpp = data.getLittleEndian16();
				data.incrementPosition(6);
				logger.info("server bitmap capability: " + data.getLittleEndian16() + "x" + data.getLittleEndian16() + " at " + bpp + " bpp");
			}
			data.setPosition(at + capLen);
		}
		logger.debug("demand active, share id 0x" + Integer.toHexString(shareId));

		// Confirm active, then synchronize, control cooperate, control request control and font
		// list, all carrying the shareId just read.
		sendConfirmActive();
		sendSynchronize();
		sendControl(CTRLACTION_COOPERATE);
		sendControl(CTRLACTION_REQUEST_CONTROL);
		sendFontList();
		// A repeated demand active, such as after a deactivate all, sends the whole sequence again
		// but leaves an already connected state alone.
		if (common.getConnectionState() != Common.CONNECTED)
			common.setConnectionState(Common.CONNECTED);
	}

	private void sendConfirmActive() throws RdesktopException, IOException, CryptoException {
		Options o = common.options;
		// Capabilities go into their own packet first so their total length is known before the
		// real PDU is sized; without RemoteApp the sets total 410 bytes, or 429 with it, under the
		// 512 allocated.
		RdpPacket_Localised caps = new RdpPacket_Localised(512);
		// Counts the sets written; it becomes numberCapabilities, so it must grow with every
		// capHeader call.
		int n = 0;

		// General: no fast-path output, so the server sends slow-path updates.
		capHeader(caps, 1, 24);
		caps.setLittleEndian16(1); // OSMAJORTYPE_WINDOWS
		caps.setLittleEndian16(3); // OSMINORTYPE_WINDOWS_NT
		// Each capHeader length must equal the bytes written after it, because the server walks
		// the sets by these lengths.
		caps.setLittleEndian16(0x0200);
		caps.setLittleEndian16(0);
		caps.setLittleEndian16(0); // generalCompressionTypes
		caps.setLittleEndian16(0); // extraFlags
		caps.setLittleEndian16(0);
		caps.setLittleEndian16(0);
		caps.setLittleEndian16(0);
		caps.set8(0);
		caps.set8(0);
		n++;

		// Bitmap
		capHeader(caps, 2, 28);
		caps.setLittleEndian16(o.server_bpp);
		caps.setLittleEndian16(1);
		caps.setLittleEndian16(1);
		caps.setLittleEndian16(1);
		caps.setLittleEndian16(o.width);
		caps.setLittleEndian16(o.height);
		caps.setLittleEndian16(0);
		caps.setLittleEndian16(1); // desktopResizeFlag
		caps.setLittleEndian16(1); // bitmapCompressionFlag
		caps.set8(0);
		caps.set8(0);
		caps.setLittleEndian16(1); // multipleRectangleSupport
		caps.setLittleEndian16(0);
		n++;

		// Order: no primary order supported, so the server draws with bitmap updates.
		capHeader(caps, 3, 88);
		zeros(caps, 16 + 4);
		caps.setLittleEndian16(1);
		caps.setLittleEndian16(20);
		caps.setLittleEndian16(0);
		caps.setLittleEndian16(1); // maximumOrderLevel
		caps.setLittleEndian16(0); // numberFonts
		// NEGOTIATEORDERSUPPORT | ZEROBOUNDSDELTASSUPPORT, ORDERFLAGS_EXTRA_FLAGS with RemoteApp
		caps.setLittleEndian16(0x0002 | 0x0008 | (o.seamless2008 ? 0x0080 : 0));
		zeros(caps, 32); // orderSupport
		caps.setLittleEndian16(0); // textFlags
		// orderSupportExFlags: ORDERFLAGS_EX_ALTSEC_FRAME_MARKER_SUPPORT
		caps.setLittleEndian16(o.seamless2008 ? 0x0004 : 0);
		caps.setLittleEndian32(0);
		caps.setLittleEndian32(480 * 480); // desktopSaveSize
		zeros(caps, 8);
		n++;

		// Bitmap cache, revision 1, no cache
		capHeader(caps, 4, 40);
		zeros(caps, 36);
		n++;

		// Colour table cache
		capHeader(caps, 10, 8);
		caps.setLittleEndian16(6);
		caps.setLittleEndian16(0);
		n++;

		// Activation
		capHeader(caps, 7, 12);
		zeros(caps, 8);
		n++;

		// Control
		capHeader(caps, 5, 12);
		caps.setLittleEndian16(0);
		caps.setLittleEndian16(0);
		caps.setLittleEndian16(2); // CONTROLPRIORITY_NEVER
		caps.setLittleEndian16(2);
		n++;

		// Pointer: colour pointers, with a cache
		capHeader(caps, 8, 10);
		caps.setLittleEndian16(1);
		caps.setLittleEndian16(POINTER_CACHE_SIZE);
		caps.setLittleEndian16(POINTER_CACHE_SIZE);
		n++;

		// Share
		capHeader(caps, 9, 8);
		caps.setLittleEndian32(0);
		n++;

		// Input: scancodes
		capHeader(caps, 13, 88);
		caps.setLittleEndian16(0x0001); // INPUT_FLAG_SCANCODES
		caps.setLittleEndian16(0);
		caps.setLittleEndian32(KEYBOARD_LAYOUT);
		caps.setLittleEndian32(4); // IBM enhanced keyboard
		caps.setLittleEndian32(0);
		caps.setLittleEndian32(12);
		zeros(caps, 64);
		n++;

		// Sound: beeps
		capHeader(caps, 12, 8);
		caps.setLittleEndian16(1);
		caps.setLittleEndian16(0);
		n++;

		// Font
		capHeader(caps, 14, 8);
		caps.setLittleEndian16(1);
		caps.setLittleEndian16(0);
		n++;

		// Glyph cache: no glyph support
		capHeader(caps, 16, 52);
		zeros(caps, 48);
		n++;

		// Offscreen bitmap cache: none
		capHeader(caps, 17, 12);
		zeros(caps, 8);
		n++;

		// Virtual channel: no compression, chunks of 1600
		capHeader(caps, 20, 12);
		caps.setLittleEndian32(0);
		caps.setLittleEndian32(VChannel.CHANNEL_CHUNK_LENGTH);
		n++;

		if (o.seamless2008) {
			// Remote programs: RAIL_LEVEL_SUPPORTED | RAIL_LEVEL_DOCKED_LANGBAR_SUPPORTED
			capHeader(caps, 0x17, 8);
			caps.setLittleEndian32(0x1 | 0x2);
			n++;
			// Window list: WINDOW_LEVEL_SUPPORTED_EX, 3 icon caches of 12 entries
			capHeader(caps, 0x18, 11);
			caps.setLittleEndian32(0x2);
			caps.set8(3);
			caps.setLittleEndian16(12);
			n++;
		}
		// The bytes written so far are exactly the capability sets, since caps started at position
		// 0.
		int capsLen = caps.getPosition();

		byte[] source = { 'R', 'D', 'P', 0 };
		// Share control header 6, shareId 4, originatorId 2, two length fields 2 + 2, the source
		// descriptor, numberCapabilities plus pad 4, then the sets; without RemoteApp this gives
		// 6+4+2+2+2+4+4+410 = 434.
		int length = 6 + 4 + 2 + 2 + 2 + source.length + 4 + capsLen;
		// Locks the same monitor as the synchronized send methods, so an input event cannot be
		// sent between parts of this PDU.
		synchronized (this) {
			RdpPacket_Localised s = secure.init(Secure.SEC_ENCRYPT, length);
			s.setLittleEndian16(length);
			s.setLittleEndian16(PDU_VERSION | PDUTYPE_CONFIRMACTIVEPDU);
			s.setLittleEndian16(common.mcs.getUserID());
			s.setLittleEndian32(shareId);
			s.setLittleEndian16(SERVER_CHANNEL_ID); // originatorId
			s.setLittleEndian16(source.length);
			// The combined length also counts the numberCapabilities and pad fields that precede
			// the sets.
			s.setLittleEndian16(capsLen + 4);
			s.copyFromByteArray(source, 0, s.getPosition(), source.length);
			s.incrementPosition(source.length);
			s.setLittleEndian16(n);
			s.setLittleEndian16(0);
			s.copyFromPacket(caps, 0, s.getPosition(), capsLen);
			s.incrementPosition(capsLen);
			s.markEnd();
			secure.send(s, Secure.SEC_ENCRYPT);
		}
	}

	private static void capHeader(RdpPacket_Localised caps, int type, int length) {
		caps.setLittleEndian16(type);
		caps.setLittleEndian16(length);
	}

	private static void zeros(RdpPacket_Localised p, int n) {
		for (int i = 0; i < n; i++)
			p.set8(0);
	}

	/** A packet for a share data PDU of size bytes, positioned after its header. */
	private RdpPacket_Localised initData(int size) throws RdesktopException {
		// Reserves the 18 header bytes in front of the body; sendData gets their offset back with
		// getHeader and fills them in last.
		RdpPacket_Localised s = secure.init(Secure.SEC_ENCRYPT, SHARE_DATA_HEADER + size);
		s.setHeader(RdpPacket.RDP5_HEADER, SHARE_DATA_HEADER);
		return s;
	}

	/** Writes the share data header in front of the data and sends the PDU. */
	private void sendData(RdpPacket_Localised s, int pduType2) throws RdesktopException, IOException, CryptoException {
		s.markEnd();
		int end = s.getEnd();
		int start = s.getHeader(RdpPacket.RDP5_HEADER);
		// The length runs from the header start to the end of the body, so a 4-byte synchronize
		// body gives 22.
		int length = end - start;
		s.setPosition(start);
		s.setLittleEndian16(length);
		s.setLittleEndian16(PDU_VERSION | PDUTYPE_DATAPDU);
		s.setLittleEndian16(common.mcs.getUserID());
		s.setLittleEndian32(shareId);
		s.set8(0);
		s.set8(1); // STREAM_LOW
		// The length minus the 14 bytes up to and including uncompressedLength; for the 22-byte
		// synchronize PDU this is 8.
		s.setLittleEndian16(length - 14); // uncompressedLength
		s.set8(pduType2);
		s.set8(0); // not compressed
		s.setLittleEndian16(0);
		// Restores the position to the end after the header was back-filled, before the packet
		// goes to the security layer.
		s.setPosition(end);
		secure.send(s, Secure.SEC_ENCRYPT);
	}

	private synchronized void sendSynchronize() throws RdesktopException, IOException, CryptoException {
		RdpPacket_Localised s = initData(4);
		s.setLittleEndian16(1); // SYNCMSGTYPE_SYNC
		s.setLittleEndian16(SERVER_CHANNEL_ID);
		sendData(s, PDUTYPE2_SYNCHRONIZE);
	}

	private synchronized void sendControl(int action) throws RdesktopException, IOException, CryptoException {
		RdpPacket_Localised s = initData(8);
		s.setLittleEndian16(action);
		s.setLittleEndian16(0); // grantId
		s.setLittleEndian32(0); // controlId
		sendData(s, PDUTYPE2_CONTROL);
	}

	private synchronized void sendFontList() throws RdesktopException, IOException, CryptoException {
		RdpPacket_Localised s = initData(8);
		s.setLittleEndian16(0);
		s.setLittleEndian16(0);
		s.setLittleEndian16(0x0003); // FONTLIST_FIRST | FONTLIST_LAST
		s.setLittleEndian16(0x0032);
		sendData(s, PDUTYPE2_FONTLIST);
	}

	/** Sends an input event. */
	public synchronized void sendInput(int time, int message_type, int device_flags, int param1, int param2) {
		// Input is silently dropped until processDemandActive has finished the finalization
		// sequence.
		if (common.getConnectionState() != Common.CONNECTED)
			return;
		try {
			// numEvents 2 and pad 2, then one 12-byte event: time 4 followed by four 16-bit
			// fields.
			RdpPacket_Localised s = initData(16);
			s.setLittleEndian16(1); // numEvents
			s.setLittleEndian16(0);
			s.setLittleEndian32(time);
			s.setLittleEndian16(message_type);
			s.setLittleEndian16(device_flags);
			s.setLittleEndian16(param1);
			s.setLittleEndian16(param2);
			sendData(s, PDUTYPE2_INPUT);
		} catch (Exception e) {
			logger.warn("input event not sent: " + e);
		}
	}

	private void processData(RdpPacket_Localised data, int next) throws RdesktopException {
		// Leaves the position at pduType2; the header's first 6 bytes were already read by
		// mainLoop.
		data.incrementPosition(4 + 1 + 1 + 2); // shareId, pad, streamId, uncompressedLength
		int pduType2 = data.get8();
		int ctype = data.get8();
		int clen = data.getLittleEndian16();
		if ((ctype & MPPC.PACKET_COMPRESSED) != 0) {
			// compressedLength counts the 18 header bytes too, so clen 118 means 100 compressed
			// bytes, which must end within this share control PDU.
			int n = clen - SHARE_DATA_HEADER;
			if (n < 0 || data.getPosition() + n > next)
				throw new RdesktopException("compressed length " + clen + " does not fit the PDU");
			// From here on data is the expanded packet at position 0, so the handlers read
			// compressed and plain PDUs alike.
			data = mppc.expand(data, n, ctype);
		}

		switch (pduType2) {
		case PDUTYPE2_UPDATE:
			processUpdate(data);
			break;
		case PDUTYPE2_POINTER:
			processPointer(data);
			break;
		case PDUTYPE2_CONTROL:
		case PDUTYPE2_SYNCHRONIZE:
		case PDUTYPE2_FONTMAP:
		case PDUTYPE2_SET_KEYBOARD_INDICATORS:
		case PDUTYPE2_PLAY_SOUND:
			break;
		case PDUTYPE2_SAVE_SESSION_INFO:
			logger.info("save session info, type " + data.getLittleEndian32());
			break;
		case PDUTYPE2_SET_ERROR_INFO_PDU:
			int code = data.getLittleEndian32();
			// A code of 0 means no error and is not logged.
			if (code != 0)
				logger.info("server error info 0x" + Integer.toHexString(code) + ": " + errorText(code));
			break;
		case PDUTYPE2_SHUTDOWN_DENIED:
			logger.info("shutdown denied by the server");
			break;
		default:
			logger.warn("unknown data PDU type 0x" + Integer.toHexString(pduType2));
		}
	}

	private static String errorText(int code) {
		switch (code) {
		case 0x1: return "disconnected by an administrative tool";
		case 0x2: return "logged off by an administrative tool";
		case 0x3: return "idle timeout";
		case 0x4: return "logon timeout";
		case 0x5: return "disconnected by another connection";
		case 0x6: return "server out of memory";
		case 0x7: return "server denied the connection";
		case 0x9: return "insufficient privileges";
		case 0xA: return "fresh credentials required";
		case 0xB: return "disconnected by the user";
		case 0xC: return "logged off by the user";
		}
		// Whole ranges map to one text: 0x100 to 0x10A as licensing, and 0x10C9 up to 0x1FFF as
		// protocol errors.
		if (code >= 0x100 && code <= 0x10A)
			return "licensing error";
		if (code >= 0x10C9 && code < 0x2000)
			return "protocol error";
		return "unknown";
	}

	private void processUpdate(RdpPacket_Localised data) throws RdesktopException {
		int type = data.getLittleEndian16();
		// Orders are handled before the canvas check, so the registered OrderExt gets them even
		// with no frame.
		if (type == UPDATETYPE_ORDERS) {
			processOrders(data);
			return;
		}
		RdesktopCanvas canvas = common.frame == null ? null : common.frame.canvas;
		// With no canvas the update is dropped; mainLoop still resynchronises on the PDU's length.
		if (canvas == null)
			return;
		switch (type) {
		case UPDATETYPE_BITMAP:
			int n = data.getLittleEndian16();
			for (int i = 0; i < n; i++) {
				int left = data.getLittleEndian16();
				int top = data.getLittleEndian16();
				int right = data.getLittleEndian16();
				int bottom = data.getLittleEndian16();
				int width = data.getLittleEndian16();
				int height = data.getLittleEndian16();
				int bpp = data.getLittleEndian16();
				int flags = data.getLittleEndian16();
				int len = data.getLittleEndian16();
				boolean compressed = (flags & BITMAP_COMPRESSION) != 0;
				// With the compression header present, len becomes cbCompMainBodySize, and the
				// header's last four bytes are skipped.
				if (compressed && (flags & NO_BITMAP_COMPRESSION_HDR) == 0) {
					data.incrementPosition(2); // cbCompFirstRowSize
					len = data.getLittleEndian16(); // cbCompMainBodySize
					data.incrementPosition(4);
				}
				byte[] bits = new byte[len];
				data.copyToByteArray(bits, 0, data.getPosition(), len);
				data.incrementPosition(len);
				// right and bottom are inclusive, so left 0 and right 63 give a width of 64.
				canvas.displayBitmap(left, top, right - left + 1, bottom - top + 1, width, height, bpp, compressed, bits);
			}
			break;
		case UPDATETYPE_PALETTE:
			// Skips the pad, then reads count entries of 3 bytes each, red, green and blue in that
			// order.
			data.incrementPosition(2);
			int count = data.getLittleEndian32();
			byte[] r = new byte[count], g = new byte[count], b = new byte[count];
			for (int i = 0; i < count; i++) {
				r[i] = (byte) data.get8();
				g[i] = (byte) data.get8();
				b[i] = (byte) data.get8();
			}
			canvas.registerPalette(new IndexColorModel(8, count, r, g, b));
			break;
		case UPDATETYPE_SYNCHRONIZE:
			break;
		default:
			logger.warn("unknown update type " + type);
		}
	}

	/**
	 * Primary and secondary orders are not supported (the client announced none); alternate
	 * secondary orders go to the registered OrderExt.
	 */
	private void processOrders(RdpPacket_Localised data) throws RdesktopException {
		// Skips pad, reads numberOrders, skips the second pad.
		data.incrementPosition(2);
		int n = data.getLittleEndian16();
		data.incrementPosition(2);
		for (int i = 0; i < n; i++) {
			int at = data.getPosition();
			int controlFlags = data.get8();
			if ((controlFlags & 0x03) != TS_SECONDARY) {
				logger.warn("unsupported drawing order, control flags 0x" + Integer.toHexString(controlFlags));
				// An order of any other class has no length field here, so the rest cannot be
				// located and the remaining orders of this update are dropped.
				return;
			}
			int type = controlFlags >> 2;
			// A window order starts with its size, counted from the control flags byte.
			int size = type == TS_ALTSEC_WINDOW ? data.getLittleEndian16(data.getPosition()) : 0;
			boolean done = false;
			if (orderExt != null) {
				try {
					done = orderExt.process(data, controlFlags);
				} catch (OrderException e) {
					logger.warn("order 0x" + Integer.toHexString(type) + ": " + e.getMessage());
				}
			}
			if (!done) {
				logger.warn("unsupported alternate secondary order 0x" + Integer.toHexString(type));
				// An unhandled order also ends the loop, for the same reason as an unsupported
				// order class.
				return;
			}
			// Other alternate secondary orders are left wherever OrderExt stopped reading.
			if (size > 0)
				data.setPosition(at + size);
		}
	}

	private void processPointer(RdpPacket_Localised data) {
		RdesktopCanvas canvas = common.frame == null ? null : common.frame.canvas;
		if (canvas == null)
			return;
		int type = data.getLittleEndian16();
		// Skips the pad after messageType.
		data.incrementPosition(2);
		switch (type) {
		case TS_PTRMSGTYPE_SYSTEM:
			if (data.getLittleEndian32() == SYSPTR_NULL) {
				// 32 rows of 4 mask bytes, all ones, with an all-black XOR image leave the screen
				// unchanged, giving an invisible 32x32 cursor.
				byte[] and = new byte[32 * 4];
				java.util.Arrays.fill(and, (byte) 0xff);
				canvas.setCursor(canvas.createCursor(0, 0, 32, 32, and, new byte[32 * 32 * 3], 24));
			} else {
				// Any system pointer other than the null one becomes the platform default cursor.
				canvas.setCursor(Cursor.getDefaultCursor());
			}
			break;
		case TS_PTRMSGTYPE_POSITION:
			break;
		case TS_PTRMSGTYPE_COLOR:
			newPointer(canvas, data, 24);
			break;
		case TS_PTRMSGTYPE_POINTER:
			newPointer(canvas, data, data.getLittleEndian16());
			break;
		case TS_PTRMSGTYPE_CACHED:
			int index = data.getLittleEndian16();
			// An index out of range or never filled is ignored and the current cursor stays.
			if (index < pointerCache.length && pointerCache[index] != null)
				canvas.setCursor(pointerCache[index]);
			break;
		default:
			logger.warn("unknown pointer message type " + type);
		}
	}

	private void newPointer(RdesktopCanvas canvas, RdpPacket_Localised data, int xorBpp) {
		int index = data.getLittleEndian16();
		int x = data.getLittleEndian16();
		int y = data.getLittleEndian16();
		int w = data.getLittleEndian16();
		int h = data.getLittleEndian16();
		int andLen = data.getLittleEndian16();
		int xorLen = data.getLittleEndian16();
		// The lengths come AND first, but the XOR data precedes the AND mask in the packet.
		byte[] xor = new byte[xorLen];
		data.copyToByteArray(xor, 0, data.getPosition(), xorLen);
		data.incrementPosition(xorLen);
		byte[] and = new byte[andLen];
		data.copyToByteArray(and, 0, data.getPosition(), andLen);
		data.incrementPosition(andLen);
		Cursor c = canvas.createCursor(x, y, w, h, and, xor, xorBpp);
		// Pointers with indexes beyond the cache are still shown, just not kept.
		if (index < pointerCache.length)
			pointerCache[index] = c;
		canvas.setCursor(c);
	}

	/** Closes the connection. */
	public void dispose() {
		if (secure != null)
			secure.disconnect();
		orderExt = null;
		// A fresh array discards every cached cursor, so a later session starts empty.
		pointerCache = new Cursor[POINTER_CACHE_SIZE];
	}
}
