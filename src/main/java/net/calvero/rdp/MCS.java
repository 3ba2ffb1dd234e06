package net.calvero.rdp;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.calvero.rdp.rdp5.VChannel;

import org.apache.log4j.Logger;

/**
 * The MCS layer (T.125) with the transport below it: TCP, TPKT (RFC 1006) and X.224 class 0.
 * It opens the socket, negotiates plain RDP, sends the MCS Connect-Initial around the GCC data the
 * security layer builds, erects the domain, attaches the user, joins the channels, and frames the
 * data of the layers above as Send-Data-Request / Send-Data-Indication PDUs.
 */
public class MCS {

	static Logger logger = Logger.getLogger(MCS.class);

	/** Bytes in front of the MCS data: TPKT (4), X.224 data (3), Send-Data-Request (8). */
	static final int HEADER_LENGTH = 15;

	/** The I/O channel's id until the server names its own in its network data. */
	public static final int MCS_GLOBAL_CHANNEL = 1003;
	/** Channel ids are sent relative to this one (T.125 UserId). */
	static final int MCS_USERCHANNEL_BASE = 1001;

	/**
	 * DomainMCSPDU choice numbers. They are sent in the top 6 bits of the first byte (x << 2).
	 */
	private static final int EDRQ = 1, DPUM = 8, AURQ = 10, AUCF = 11, CJRQ = 14, CJCF = 15, SDRQ = 25, SDIN = 26;

	private Common common;
	private Socket socket = null;
	private DataInputStream in = null;
	private OutputStream out = null;
	/**
	 * This is read without a lock in write and receiveTpkt.
	 */
	private volatile boolean closed = false;
	private boolean closing = false;

	private List<VChannel> channels = new ArrayList<VChannel>();
	private int userId = 0;
	private int ioChannel = MCS_GLOBAL_CHANNEL;

	/** Creates the layer of one session; the socket is opened by connect. */
	public MCS(Common common) {
		this.common = common;
	}

	/** Registers a static virtual channel; only before connect. Its id comes from the server. */
	public void registerChannel(VChannel c) {
		channels.add(c);
	}

	/** The registered channels, in the order they are listed in the client network data. */
	public List<VChannel> getChannels() {
		return channels;
	}

	/** The user channel id the server gave at attach user (e.g. 1007); 0 before. */
	public int getUserID() {
		return userId;
	}

	/** The I/O channel id (from the server network data, normally 1003). */
	public int getIOChannel() {
		return ioChannel;
	}

	/** This end's IP address, as text (for the client info). */
	public String getLocalAddress() {
		// This is valid only after connect opened the socket.
		return socket.getLocalAddress().getHostAddress();
	}

	/** Sets the I/O channel id read from the server network data. */
	void setIOChannel(int id) {
		ioChannel = id;
	}

	/**
	 * Opens the TCP connection to options.server:options.port, asks for plain RDP in the X.224
	 * connection request and sends the MCS Connect-Initial with the GCC conference create request
	 * around the client data blocks.
	 * @param clientData the client data blocks, bytes 0..getEnd()
	 * @return the server's data blocks of the connect response, position at the first block
	 */
	public RdpPacket_Localised connect(RdpPacket_Localised clientData)
			throws ConnectionException, RdesktopException, IOException {
		Options o = common.options;
		try {
			socket = new Socket();
			// A server that does not answer within 20 s fails the connection.
			socket.connect(new InetSocketAddress(o.server, o.port), 20000);
		} catch (UnknownHostException e) {
			throw new ConnectionException("Unbekannter Server: " + o.server);
		} catch (IOException e) {
			throw new ConnectionException("Keine Verbindung zu " + o.server + ":" + o.port + ": " + e.getMessage());
		}
		// Without this, small input PDUs may wait for Nagle buffering.
		socket.setTcpNoDelay(true);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = socket.getOutputStream();

		// X.224 connection request with RDP_NEG_REQ, requestedProtocols 0 (standard RDP security)
		RdpPacket_Localised cr = new RdpPacket_Localised(19);
		// 19 bytes: TPKT 4, X.224 header 7, RDP_NEG_REQ 8. The length indicator 14 counts the
		// bytes after itself (6 + 8).
		tpktHeader(cr, 19);
		cr.set8(14); // length indicator
		cr.set8(0xe0); // CR
		cr.setBigEndian16(0); // dst-ref
		cr.setBigEndian16(0); // src-ref
		cr.set8(0); // class 0
		cr.set8(1); // TYPE_RDP_NEG_REQ
		cr.set8(0);
		// The negotiation length and value are little-endian, unlike the big-endian X.224 fields.
		cr.setLittleEndian16(8);
		cr.setLittleEndian32(0);
		cr.markEnd();
		write(cr);

		RdpPacket_Localised cc = receiveTpkt();
		if (cc == null)
			throw new ConnectionException("Server hat die Verbindung geschlossen");
		// The position is past the TPKT header. The first byte is the length indicator, the second
		// the TPDU code.
		int li = cc.get8();
		if (cc.get8() != 0xd0)
			throw new RdesktopException("X.224: expected connection confirm");
		// An indicator of 14 means a negotiation block follows the header. After skipping the 5
		// remaining header bytes comes the type, then 3 bytes of flags and length, then the value.
		// Type 3 is a failure.
		if (li >= 14) {
			cc.incrementPosition(5);
			int type = cc.get8();
			cc.incrementPosition(3);
			int v = cc.getLittleEndian32();
			if (type == 3)
				throw new ConnectionException("Server lehnt einfaches RDP ab (Code " + v + ")");
			logger.debug("X.224 negotiation type " + type + " value " + v);
		}

		// MCS Connect-Initial
		int gccLen = clientData.getEnd() + 23;
		// The extra 200 bytes leave room for the BER headers and the three sets of domain
		// parameters.
		RdpPacket_Localised ci = new RdpPacket_Localised(gccLen + 200);
		// The first 7 bytes are left for the TPKT and X.224 headers, which sendTpdu writes.
		ci.setPosition(7);
		ci.setBigEndian16(0x7f65);
		// 0x82 announces a two-byte BER length, patched once the end is known.
		ci.set8(0x82);
		int lenAt = ci.getPosition();
		ci.setBigEndian16(0);
		berOctets(ci, 4, new byte[] { 1 }); // callingDomainSelector
		berOctets(ci, 4, new byte[] { 1 }); // calledDomainSelector
		berOctets(ci, 1, new byte[] { (byte) 0xff }); // upwardFlag
		// Target, minimum and maximum parameters. Values above 0xff take two bytes: 0xffff is 02
		// 02 ff ff.
		domainParams(ci, 34, 2, 0, 1, 0, 1, 0xffff, 2);
		domainParams(ci, 1, 1, 1, 1, 0, 1, 0x420, 2);
		domainParams(ci, 0xffff, 0xfc17, 0xffff, 1, 0, 1, 0xffff, 2);
		// The userData octet string, with a two-byte BER length.
		ci.set8(4);
		ci.set8(0x82);
		ci.setBigEndian16(gccLen);
		// GCC ConferenceCreateRequest (T.124 PER), key 0.0.20.124.0.1
		ci.setBigEndian16(5);
		ci.setBigEndian16(0x14);
		ci.set8(0x7c);
		ci.setBigEndian16(1);
		// This is the two-byte PER length form (0x8000 set). It counts the client data plus the 14
		// bytes written before it.
		ci.setBigEndian16(0x8000 | (clientData.getEnd() + 14));
		ci.setBigEndian16(8);
		ci.setBigEndian16(16);
		ci.set8(0);
		ci.setLittleEndian16(0xc001);
		ci.set8(0);
		ci.setLittleEndian32(0x61637544); // "Duca"
		ci.setBigEndian16(0x8000 | clientData.getEnd());
		// The client data is copied raw after its own PER length.
		clientData.copyToPacket(ci, 0, ci.getPosition(), clientData.getEnd());
		ci.incrementPosition(clientData.getEnd());
		ci.markEnd();
		// The Connect-Initial length counts everything after its two length bytes.
		ci.setBigEndian16(lenAt, ci.getEnd() - lenAt - 2);
		sendTpdu(ci);

		// MCS Connect-Response
		RdpPacket_Localised r = receiveData();
		if (r == null)
			throw new ConnectionException("Server hat die Verbindung geschlossen");
		// The second byte is read only when the first matched.
		if (r.get8() != 0x7f || r.get8() != 0x66)
			throw new RdesktopException("MCS: expected connect response");
		berLength(r);
		berExpect(r, 0x0a);
		// berExpect left just the last byte of the enumerated value: the result.
		int result = r.get8();
		if (result != 0)
			throw new RdesktopException("MCS connect failed, result " + result);
		// calledConnectId and domainParameters are skipped whole.
		berExpect(r, 0x02);
		r.incrementPosition(berLength(r));
		berExpect(r, 0x30);
		r.incrementPosition(berLength(r));
		berExpect(r, 0x04);
		int udLen = berLength(r);
		int udEnd = r.getPosition() + udLen;
		// GCC ConferenceCreateResponse: the data blocks follow "McDn" and a PER length
		int p = r.getPosition();
		// The marker is searched for rather than parsing the PER header. Each step reads 4 bytes
		// within the user data.
		while (p + 4 <= udEnd && !(r.getLittleEndian16(p) == 0x634d && r.getLittleEndian16(p + 2) == 0x6e44))
			p++;
		if (p + 4 > udEnd)
			throw new RdesktopException("GCC: no server data");
		r.setPosition(p + 4);
		int len = r.get8();
		// With the high bit set, the length takes 15 bits over two bytes: 0x81 0x2c gives 300.
		if ((len & 0x80) != 0)
			len = ((len & 0x7f) << 8) | r.get8();
		// The end is clipped to the user data, so a larger length cannot reach past it.
		r.markEnd(Math.min(udEnd, r.getPosition() + len));
		return r;
	}

	/** Erects the domain, attaches the user and joins the user channel, the I/O channel and each registered channel. */
	public void joinChannels() throws RdesktopException, IOException {
		// Erect-Domain-Request: the opcode, then two PER integers.
		RdpPacket_Localised p = initControl(5);
		p.set8(EDRQ << 2);
		p.setBigEndian16(0x0100); // subHeight: PER integer 0
		p.setBigEndian16(0x0100); // subInterval
		sendControl(p);

		p = initControl(1);
		p.set8(AURQ << 2);
		sendControl(p);
		RdpPacket_Localised r = receiveData();
		if (r == null)
			throw new RdesktopException("server closed the connection at attach user");
		int op = r.get8();
		if ((op >> 2) != AUCF)
			throw new RdesktopException("MCS: expected attach user confirm, got " + (op >> 2));
		int result = r.get8();
		if (result != 0)
			throw new RdesktopException("MCS attach user failed, result " + result);
		// Bit 0x02 of the opcode marks the initiator present. Without it, userId stays 0.
		if ((op & 2) != 0)
			userId = r.getBigEndian16() + MCS_USERCHANNEL_BASE;
		logger.debug("MCS user id " + userId);

		// The user channel is joined first, then the I/O channel, then the registered channels in
		// order.
		join(userId);
		join(ioChannel);
		// Channels with id 0 have none from the server and are not joined.
		for (VChannel c : channels)
			if (c.mcs_id() != 0)
				join(c.mcs_id());
	}

	private void join(int channel) throws RdesktopException, IOException {
		RdpPacket_Localised p = initControl(5);
		p.set8(CJRQ << 2);
		// The user id goes relative to 1001. The channel id goes absolute.
		p.setBigEndian16(userId - MCS_USERCHANNEL_BASE);
		p.setBigEndian16(channel);
		sendControl(p);
		RdpPacket_Localised r = receiveData();
		if (r == null)
			throw new RdesktopException("server closed the connection at channel join");
		int op = r.get8();
		if ((op >> 2) != CJCF)
			throw new RdesktopException("MCS: expected channel join confirm, got " + (op >> 2));
		int result = r.get8();
		if (result != 0)
			throw new RdesktopException("MCS channel join of " + channel + " failed, result " + result);
		logger.debug("MCS joined channel " + channel);
	}

	/**
	 * A packet with room for the TPKT, X.224 and Send-Data-Request headers; its position and
	 * start are where the layer above writes.
	 */
	public RdpPacket_Localised init(int length) {
		// 7 bytes of TPKT and X.224, then 8 for the Send-Data-Request. The latter offset is
		// recorded as MCS_HEADER for send_to_channel.
		RdpPacket_Localised p = new RdpPacket_Localised(length + HEADER_LENGTH);
		p.setPosition(7);
		p.setHeader(RdpPacket.MCS_HEADER, 8);
		p.setStart(p.getPosition());
		return p;
	}

	/** Sends bytes MCS_HEADER+8..getEnd() of a packet from init on the given channel. */
	public void send_to_channel(RdpPacket_Localised data, int channel) throws IOException {
		int h = data.getHeader(RdpPacket.MCS_HEADER);
		data.setPosition(h);
		data.set8(SDRQ << 2);
		data.setBigEndian16(userId - MCS_USERCHANNEL_BASE);
		data.setBigEndian16(channel);
		data.set8(0x70); // priority high, begin and end of segmentation
		// This always uses the two-byte PER form and counts the data after the 8-byte header: 300
		// bytes give 0x812c.
		data.setBigEndian16(0x8000 | (data.getEnd() - h - 8));
		sendTpdu(data);
	}

	/**
	 * Reads the next Send-Data-Indication.
	 * @param channel gets the channel id in its first element
	 * @return the MCS data (position at its start, end at its end), or null when the server sent
	 *         a disconnect provider ultimatum or the connection is closed
	 */
	public RdpPacket_Localised receive(int[] channel) throws RdesktopException, IOException {
		while (true) {
			RdpPacket_Localised p = receiveData();
			if (p == null)
				return null;
			// The PDU type is in the top 6 bits.
			int type = p.get8() >> 2;
			if (type == DPUM) {
				logger.info("MCS: server sent disconnect provider ultimatum");
				return null;
			}
			if (type != SDIN) {
				logger.warn("MCS: ignoring PDU type " + type);
				continue;
			}
			p.incrementPosition(2); // initiator
			channel[0] = p.getBigEndian16();
			p.incrementPosition(1); // data priority, segmentation
			if ((p.get8() & 0x80) != 0) // PER length: the data runs to the end of the TPKT
				p.incrementPosition(1);
			return p;
		}
	}

	/** Sends the disconnect provider ultimatum (rn-user-requested) and closes the socket; may be called twice. */
	public void disconnect() {
		// Only the first call goes on. A second call returns at once, even while the first is
		// still sending.
		synchronized (this) {
			if (closing)
				return;
			closing = true;
		}
		try {
			// The ultimatum is sent only once attach user has given an id.
			if (out != null && userId != 0) {
				RdpPacket_Localised p = initControl(2);
				// The reason value 3 spans the low bit of this byte and the top bit of the next.
				p.set8((DPUM << 2) | 1);
				p.set8(0x80);
				sendControl(p);
			}
		} catch (IOException e) {
			logger.debug("disconnect: " + e.getMessage());
		}
		// Set before the socket closes, so a reader blocked in receiveTpkt gets null instead of
		// the exception.
		closed = true;
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			logger.debug("close: " + e.getMessage());
		}
	}

	private RdpPacket_Localised initControl(int length) {
		// The 7 leading bytes are filled by sendTpdu.
		RdpPacket_Localised p = new RdpPacket_Localised(length + 7);
		p.setPosition(7);
		return p;
	}

	private void sendControl(RdpPacket_Localised p) throws IOException {
		p.markEnd();
		sendTpdu(p);
	}

	/** Writes the TPKT and X.224 data headers into bytes 0..6 and sends bytes 0..getEnd(). */
	private void sendTpdu(RdpPacket_Localised p) throws IOException {
		p.setPosition(0);
		// The TPKT length includes its own 4 bytes.
		tpktHeader(p, p.getEnd());
		// X.224 data TPDU: length indicator 2, DT code 0xf0, end-of-TSDU.
		p.set8(2);
		p.set8(0xf0);
		p.set8(0x80);
		write(p);
	}

	private void tpktHeader(RdpPacket_Localised p, int length) {
		p.set8(3);
		p.set8(0);
		p.setBigEndian16(length);
	}

	/** Writes bytes 0..getEnd(); after disconnect nothing is sent. */
	private void write(RdpPacket_Localised p) throws IOException {
		if (closed) {
			logger.debug("connection closed, packet not sent");
			return;
		}
		if (common.options.debug_hexdump)
			p.dumpPacket("PDU out");
		byte[] b = new byte[p.getEnd()];
		p.copyToByteArray(b, 0, 0, b.length);
		// Locking the stream keeps concurrent sends from interleaving bytes.
		synchronized (out) {
			out.write(b);
			out.flush();
		}
		common.setBsSend(b.length);
	}

	/** The next X.224 data TPDU, position after its header; null at end of stream. */
	private RdpPacket_Localised receiveData() throws RdesktopException, IOException {
		RdpPacket_Localised p = receiveTpkt();
		if (p == null)
			return null;
		p.incrementPosition(3);
		return p;
	}

	/** The next TPKT packet, position after the TPKT header; fast-path PDUs are logged and skipped. */
	private RdpPacket_Localised receiveTpkt() throws RdesktopException, IOException {
		try {
			while (true) {
				int b0 = in.readUnsignedByte();
				int b1 = in.readUnsignedByte();
				// A first byte of 3 is TPKT. Anything else is a fast-path header whose length is
				// one byte, or 15 bits over two when its high bit is set.
				if (b0 == 3) {
					int len = in.readUnsignedShort();
					// A length under 4 cannot hold the TPKT header itself.
					if (len < 4)
						throw new RdesktopException("bad TPKT length " + len);
					byte[] buf = new byte[len];
					// The header is rebuilt so that the buffer holds the whole TPKT as received.
					buf[0] = 3;
					buf[1] = (byte) b1;
					buf[2] = (byte) (len >> 8);
					buf[3] = (byte) len;
					in.readFully(buf, 4, len - 4);
					common.setBsRecv(len);
					RdpPacket_Localised p = new RdpPacket_Localised(buf, len);
					if (common.options.debug_hexdump)
						p.dumpPacket("PDU in");
					p.setPosition(4);
					return p;
				}
				int len = b1;
				int hdr = 2;
				if ((b1 & 0x80) != 0) {
					len = ((b1 & 0x7f) << 8) | in.readUnsignedByte();
					hdr = 3;
				}
				if (len < hdr)
					throw new RdesktopException("bad fast-path length " + len);
				// The fast-path payload is read and dropped so the stream stays aligned at a PDU
				// start.
				in.readFully(new byte[len - hdr]);
				common.setBsRecv(len);
				logger.warn("skipping fast-path PDU of " + len + " bytes (action " + (b0 & 3) + ")");
			}
		} catch (EOFException e) {
			return null;
		} catch (IOException e) {
			// A read failing after disconnect closed the socket means end of stream, not an error.
			if (closed)
				return null;
			throw e;
		}
	}

	private static void berOctets(RdpPacket_Localised p, int tag, byte[] v) {
		p.set8(tag);
		p.set8(v.length);
		p.copyFromByteArray(v, 0, p.getPosition(), v.length);
		p.incrementPosition(v.length);
	}

	private static void domainParams(RdpPacket_Localised p, int... v) {
		p.set8(0x30);
		int lenAt = p.getPosition();
		p.set8(0);
		for (int x : v) {
			p.set8(2);
			if (x > 0xff) {
				p.set8(2);
				p.setBigEndian16(x);
			} else {
				p.set8(1);
				p.set8(x);
			}
		}
		// The sequence length is a single byte, so the parameters must stay under 128 bytes. Eight
		// take at most 32.
		p.set8(lenAt, p.getPosition() - lenAt - 1);
	}

	private static void berExpect(RdpPacket_Localised p, int tag) throws RdesktopException {
		int t = p.get8();
		if (t != tag)
			throw new RdesktopException("BER: expected tag " + tag + ", got " + t);
		// For ENUMERATED, all but the last value byte are skipped, so the caller reads that one.
		if (tag == 0x0a) {
			p.incrementPosition(berLength(p) - 1);
		}
	}

	private static int berLength(RdpPacket_Localised p) {
		int l = p.get8();
		// In the long form, the low 7 bits count the length bytes: 0x82 0x01 0x2c gives 300.
		if ((l & 0x80) != 0) {
			int n = l & 0x7f;
			l = 0;
			while (n-- > 0)
				l = (l << 8) | p.get8();
		}
		return l;
	}
}
