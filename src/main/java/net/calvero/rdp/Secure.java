package net.calvero.rdp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.calvero.rdp.crypto.CryptoException;
import net.calvero.rdp.rdp5.MPPC;
import net.calvero.rdp.rdp5.VChannel;

import org.apache.log4j.Logger;

/**
 * The security layer of standard RDP security ([MS-RDPBCGR] 5.3): the GCC client and server data,
 * the RSA security exchange, session keys, RC4 encryption with MAC and key update, the client info
 * PDU and the licence exchange. With encryption level NONE only the client info and licence PDUs
 * carry a (plain) security header.
 */
public class Secure {

	static Logger logger = Logger.getLogger(Secure.class);

	/** Security header flags. */
	public static final int SEC_EXCHANGE_PKT = 0x0001;
	public static final int SEC_ENCRYPT = 0x0008;
	public static final int SEC_INFO_PKT = 0x0040;
	public static final int SEC_LICENCE_NEG = 0x0080;
	public static final int SEC_REDIRECTION_PKT = 0x0400;
	public static final int SEC_SECURE_CHECKSUM = 0x0800;

	/** Client info flags. */
	static final int INFO_MOUSE = 0x0001, INFO_DISABLECTRLALTDEL = 0x0002, INFO_AUTOLOGON = 0x0008,
			INFO_UNICODE = 0x0010, INFO_MAXIMIZESHELL = 0x0020, INFO_LOGONNOTIFY = 0x0040,
			INFO_COMPRESSION = 0x0080, INFO_ENABLEWINDOWSKEY = 0x0100, INFO_RAIL = 0x8000;

	/** Encryption methods. */
	static final int ENCRYPTION_40BIT = 0x01, ENCRYPTION_128BIT = 0x02, ENCRYPTION_56BIT = 0x08;

	/**
	 * The MAC and the key update hash the key, then PAD1 (40 bytes of 0x36), then PAD2 (48 bytes
	 * of 0x5c).
	 */
	private static final byte[] PAD1 = new byte[40], PAD2 = new byte[48];
	static {
		Arrays.fill(PAD1, (byte) 0x36);
		Arrays.fill(PAD2, (byte) 0x5c);
	}

	/** What receiveOne returns for a PDU it handled itself. */
	private static final RdpPacket_Localised HANDLED = new RdpPacket_Localised(0);

	private Common common;

	private int encryptionMethod = 0;
	private byte[] serverRandom = null;
	private BigInteger modulus = null, exponent = null;
	private int modulusLength = 0;

	private boolean encryption = false;
	private boolean licenceDone = false;
	/**
	 * The first I/O PDU that arrived while connect waited for the licence; the next receive
	 * returns it before reading the socket.
	 */
	private RdpPacket_Localised pending = null;

	private byte[] macKey;
	private byte[] encryptKey, encryptInitialKey, decryptKey, decryptInitialKey;
	private Cipher encryptCipher, decryptCipher;
	/**
	 * encryptCount counts PDUs sent with the current encrypt key. decryptTotal counts every PDU
	 * decrypted so far and serves both the key update and the salted MAC.
	 */
	private int encryptCount = 0, decryptTotal = 0;
	/**
	 * The MAC, the key update and the RC4 key stream must advance in the same order the packets
	 * leave, so senders on several threads must not interleave.
	 */
	private final Object sendLock = new Object();

	/** Creates the layer of one session; Rdp5 sets it as common.secure next to common.mcs. */
	public Secure(Common common) {
		this.common = common;
	}

	/**
	 * Connects and logs on: TCP, X.224, MCS connect with the GCC data, domain, user and channel
	 * joins, the security exchange when the server chose encryption, the client info PDU and the
	 * licence exchange. Returns when the licence exchange is done (or the server sent another PDU,
	 * which the next receive returns).
	 * @throws ConnectionException when the server cannot be reached or ends the connection early
	 */
	public void connect() throws ConnectionException, RdesktopException, IOException, CryptoException {
		MCS mcs = common.mcs;
		RdpPacket_Localised server = mcs.connect(clientData());
		processServerData(server);
		mcs.joinChannels();
		// The exchange PDU must go out before any encrypted PDU. The keys need the server random
		// and the key read from the server data.
		if (encryptionMethod != 0) {
			byte[] clientRandom = new byte[32];
			new SecureRandom().nextBytes(clientRandom);
			sendSecurityExchange(clientRandom);
			byte[][] keys = sessionKeys(clientRandom, serverRandom, encryptionMethod);
			macKey = keys[0];
			// What the client decrypts with is the server's encrypt key, hence blob part two here
			// and part three below.
			decryptInitialKey = decryptKey = keys[1];
			encryptInitialKey = encryptKey = keys[2];
			decryptCipher = rc4(decryptKey);
			encryptCipher = rc4(encryptKey);
			// From here on, headerLength gives 12 bytes, so the client info PDU below is already
			// encrypted.
			encryption = true;
		}
		sendClientInfo();
		// Any I/O PDU before the licence is done is kept in pending and ends the wait. A licence
		// error other than "valid client" keeps the loop running.
		while (!licenceDone) {
			RdpPacket_Localised p = receiveOne();
			if (p == null)
				throw new ConnectionException("Server hat die Verbindung beendet");
			if (p != HANDLED) {
				pending = p;
				break;
			}
		}
	}

	/**
	 * A packet with room for all lower headers; its position (and start) is where the caller
	 * writes its length bytes of data. Pass the same flags to send. SEC_ENCRYPT may be given or
	 * not: it is used exactly when the server chose encryption (level NONE: no header at all).
	 */
	public RdpPacket_Localised init(int flags, int length) {
		// send computes this length again from its flags, so init and send must get the same
		// flags.
		int h = headerLength(flags);
		RdpPacket_Localised p = common.mcs.init(length + h);
		p.setHeader(RdpPacket.SECURE_HEADER, h);
		// The start is set after the headers, so the caller's data begins past all lower headers.
		p.setStart(p.getPosition());
		return p;
	}

	/** Sends a packet from init (data.markEnd() done) on the I/O channel; SEC_ENCRYPT is added when encrypting. */
	public void send(RdpPacket_Localised data, int flags) throws RdesktopException, IOException, CryptoException {
		send_to_channel(data, flags, common.mcs.getIOChannel());
	}

	/** Sends a packet from init (data.markEnd() done) on the given MCS channel. */
	public void send_to_channel(RdpPacket_Localised data, int flags, int channelId)
			throws RdesktopException, IOException, CryptoException {
		synchronized (sendLock) {
			int h = headerLength(flags);
			int at = data.getHeader(RdpPacket.SECURE_HEADER);
			data.setPosition(at);
			// The 12-byte header is 4 bytes of flags and an 8-byte MAC. The MAC covers the
			// plaintext, which is then encrypted in place.
			if (h == 12) {
				int len = data.getEnd() - at - 12;
				byte[] b = new byte[len];
				data.copyToByteArray(b, 0, at + 12, len);
				data.setLittleEndian32(flags | SEC_ENCRYPT);
				data.copyFromByteArray(mac(macKey, b), 0, at + 4, 8);
				// The key changes before the 4097th PDU sent with a key, and then after every
				// further 4096.
				if (encryptCount == 4096) {
					encryptKey = updateKey(encryptInitialKey, encryptKey, encryptionMethod);
					encryptCipher = rc4(encryptKey);
					encryptCount = 0;
				}
				// Cipher.update returns null for an empty array, so an empty body is left as it
				// is.
				if (len > 0)
					data.copyFromByteArray(encryptCipher.update(b), 0, at + 12, len);
				// Empty PDUs count too, so the key update stays on every 4096th PDU.
				encryptCount++;
			} else if (h == 4) {
				// With a plain header the body goes out unencrypted, so SEC_ENCRYPT must not be
				// set in it.
				data.setLittleEndian32(flags & ~SEC_ENCRYPT);
			}
			common.mcs.send_to_channel(data, channelId);
		}
	}

	/**
	 * The next PDU of the I/O channel, decrypted and MAC-checked, position at the share control
	 * header, end at the end of the MCS data (a packet may hold several share control PDUs).
	 * Channel PDUs go to their VChannel and licence PDUs are handled on the way.
	 * @return null when the server ends the connection or the socket is closed
	 */
	public RdpPacket_Localised receive() throws RdesktopException, IOException, CryptoException {
		if (pending != null) {
			RdpPacket_Localised p = pending;
			pending = null;
			return p;
		}
		RdpPacket_Localised p;
		do
			p = receiveOne();
		while (p == HANDLED);
		return p;
	}

	/** Sends the disconnect provider ultimatum and closes the socket; safe to call twice and from any thread. */
	public void disconnect() {
		common.mcs.disconnect();
	}

	private int headerLength(int flags) {
		// Exchange and licence PDUs always have a plain 4-byte header, even while encrypting.
		if ((flags & (SEC_EXCHANGE_PKT | SEC_LICENCE_NEG)) != 0)
			return 4;
		if (encryption)
			return 12;
		// Without encryption, only flags other than SEC_ENCRYPT need a header. SEC_INFO_PKT gives
		// 4 bytes; 0 or SEC_ENCRYPT alone gives no header.
		return (flags & ~SEC_ENCRYPT) != 0 ? 4 : 0;
	}

	/** One MCS PDU: null at the end, HANDLED when it was for a channel or the licence, else the I/O PDU. */
	private RdpPacket_Localised receiveOne() throws RdesktopException, IOException, CryptoException {
		int[] channel = new int[1];
		RdpPacket_Localised p = common.mcs.receive(channel);
		if (p == null)
			return null;
		// A security header is present only while encrypting or before the licence is done. After
		// that, with level NONE, the PDU starts at its data.
		if (encryptionMethod != 0 || !licenceDone) {
			// Only the low 16 bits hold flags; the high 16 bits are skipped.
			int flags = p.getLittleEndian32() & 0xffff;
			if ((flags & SEC_ENCRYPT) != 0) {
				if (!encryption)
					throw new CryptoException("encrypted PDU without session keys");
				byte[] sig = new byte[8];
				p.copyToByteArray(sig, 0, p.getPosition(), 8);
				p.incrementPosition(8);
				int len = p.getEnd() - p.getPosition();
				byte[] b = new byte[len];
				p.copyToByteArray(b, 0, p.getPosition(), len);
				// The key changes when decryptTotal is a nonzero multiple of 4096, i.e. before the
				// 4097th, 8193rd, ... PDU.
				if (decryptTotal > 0 && decryptTotal % 4096 == 0) {
					decryptKey = updateKey(decryptInitialKey, decryptKey, encryptionMethod);
					decryptCipher = rc4(decryptKey);
				}
				if (len > 0)
					b = decryptCipher.update(b);
				// The salted MAC takes the count of PDUs before this one, so decryptTotal is
				// raised only after it.
				byte[] m = (flags & SEC_SECURE_CHECKSUM) != 0 ? mac(macKey, b, decryptTotal) : mac(macKey, b);
				decryptTotal++;
				// The MAC is computed over the decrypted data.
				if (!Arrays.equals(sig, m))
					throw new CryptoException("MAC of a received PDU is wrong");
				// The plaintext replaces the ciphertext at the same position, so the caller reads
				// on from there.
				p.copyFromByteArray(b, 0, p.getPosition(), len);
			}
			if ((flags & SEC_LICENCE_NEG) != 0) {
				processLicence(p);
				return HANDLED;
			}
			if ((flags & SEC_REDIRECTION_PKT) != 0) {
				logger.warn("server redirection PDU ignored");
				return HANDLED;
			}
		}
		// Channel PDUs were decrypted above before they reach their VChannel.
		if (channel[0] != common.mcs.getIOChannel()) {
			for (VChannel c : common.mcs.getChannels())
				if (c.mcs_id() == channel[0]) {
					c.channel_process(p);
					return HANDLED;
				}
			logger.warn("PDU on unknown channel " + channel[0] + " dropped");
			return HANDLED;
		}
		return p;
	}

	private void processLicence(RdpPacket_Localised p) throws RdesktopException, IOException, CryptoException {
		// The preamble is msgType (1 byte), flags (1) and size (2).
		int type = p.get8();
		p.incrementPosition(3); // flags, size
		if (type == 1) { // LICENSE_REQUEST
			p.incrementPosition(32); // server random
			p.incrementPosition(4); // product version
			p.incrementPosition(p.getLittleEndian32()); // company name
			p.incrementPosition(p.getLittleEndian32()); // product id
			p.incrementPosition(2);
			p.incrementPosition(p.getLittleEndian16()); // key exchange list
			p.incrementPosition(2);
			int certLen = p.getLittleEndian16();
			// With no certificate, the key from the server data, if any, stays in use.
			if (certLen > 0)
				readCertificate(p, p.getPosition() + certLen);
			sendNewLicenceRequest();
		} else if (type == 0xff) {
			int error = p.getLittleEndian32();
			int transition = p.getLittleEndian32();
			// Any other error leaves licenceDone false, so connect keeps waiting for a further
			// licence PDU.
			if (error == 7) { // STATUS_VALID_CLIENT
				logger.debug("licence: valid client");
				licenceDone = true;
			} else
				logger.warn("licence error " + error + ", state transition " + transition);
		} else if (type == 3 || type == 4) {
			logger.info("licence issued (type " + type + "), not stored");
			licenceDone = true;
		} else
			logger.warn("licence PDU type " + type + " not handled");
	}

	/**
	 * Answers a licence request with a new licence request (the premaster secret encrypted with
	 * the server's key, user and machine name); the server then sends its licence or error PDU.
	 */
	private void sendNewLicenceRequest() throws RdesktopException, IOException, CryptoException {
		SecureRandom random = new SecureRandom();
		byte[] clientRandom = new byte[32], preMaster = new byte[48];
		random.nextBytes(clientRandom);
		random.nextBytes(preMaster);
		// Without a server key the random blob is empty. Otherwise it is the modulus length plus 8
		// padding bytes.
		byte[] secret = modulus == null ? new byte[0] : rsa(preMaster, modulus, exponent, modulusLength + 8);
		// The names are the platform charset's bytes with a terminating NUL.
		byte[] user = (common.options.username + "\0").getBytes();
		byte[] host = (common.options.hostname + "\0").getBytes();
		// The sum is preamble 4 + algorithm 4 + platform 4 + random 32 + three blobs of 4 header
		// bytes plus data. Example: secret 72 bytes, "bob\0" and "pc1\0" give
		// 4+4+4+32+4+72+4+4+4+4 = 136.
		int len = 4 + 4 + 4 + 32 + 4 + secret.length + 4 + user.length + 4 + host.length;
		RdpPacket_Localised p = init(SEC_LICENCE_NEG, len);
		p.set8(0x13); // NEW_LICENSE_REQUEST
		p.set8(0x03); // PREAMBLE_VERSION_3_0
		// The size includes the preamble itself.
		p.setLittleEndian16(len);
		p.setLittleEndian32(1); // KEY_EXCHANGE_ALG_RSA
		p.setLittleEndian32(0x04010000); // Windows NT post 5.2, Microsoft image
		p.copyFromByteArray(clientRandom, 0, p.getPosition(), 32);
		p.incrementPosition(32);
		blob(p, 0x0002, secret); // BB_RANDOM_BLOB
		blob(p, 0x000f, user); // BB_CLIENT_USER_NAME_BLOB
		blob(p, 0x0010, host); // BB_CLIENT_MACHINE_NAME_BLOB
		p.markEnd();
		send(p, SEC_LICENCE_NEG);
	}

	/** Writes a licensing binary blob: type, length, data. */
	private static void blob(RdpPacket_Localised p, int type, byte[] data) {
		p.setLittleEndian16(type);
		p.setLittleEndian16(data.length);
		p.copyFromByteArray(data, 0, p.getPosition(), data.length);
		p.incrementPosition(data.length);
	}

	/** The client data blocks: core (RDP5, or RDP4 with use_rdp4), security, network (registered channels), cluster for the console. */
	RdpPacket_Localised clientData() {
		Options o = common.options;
		List<VChannel> channels = common.mcs.getChannels();
		// Room for core 216, security 12, network 8 + 12 per channel and cluster 12. markEnd cuts
		// off the cluster room when no console session is asked for.
		RdpPacket_Localised p = new RdpPacket_Localised(216 + 12 + 8 + 12 * channels.size() + 12);
		p.setLittleEndian16(0xc001); // CS_CORE
		p.setLittleEndian16(216);
		p.setLittleEndian32(o.use_rdp5 ? 0x00080004 : 0x00080001); // RDP 5 and later, or RDP 4
		p.setLittleEndian16(o.width);
		p.setLittleEndian16(o.height);
		p.setLittleEndian16(0xca01); // RNS_UD_COLOR_8BPP
		p.setLittleEndian16(0xaa03); // RNS_UD_SAS_DEL
		p.setLittleEndian32(0x809); // keyboard layout of the default keymap en-gb
		p.setLittleEndian32(2600); // client build
		// The client name is cut to 15 characters.
		String name = o.hostname.length() > 15 ? o.hostname.substring(0, 15) : o.hostname;
		p.outUnicodeString(name, 30);
		p.setLittleEndian32(4); // keyboard type IBM enhanced
		p.setLittleEndian32(0);
		p.setLittleEndian32(12); // function keys
		p.incrementPosition(64); // imeFileName
		p.setLittleEndian16(0xca01); // postBeta2ColorDepth
		p.setLittleEndian16(1); // clientProductId
		p.setLittleEndian32(0); // serialNumber
		p.setLittleEndian16(o.server_bpp); // highColorDepth
		p.setLittleEndian16(0x07); // supported: 24, 16, 15 bpp
		p.setLittleEndian16(0x0001); // RNS_UD_CS_SUPPORT_ERRINFO_PDU
		p.incrementPosition(64); // clientDigProductId
		p.set8(0); // connectionType
		p.set8(0);
		p.setLittleEndian32(0); // serverSelectedProtocol: standard RDP security

		p.setLittleEndian16(0xc002); // CS_SECURITY
		p.setLittleEndian16(12);
		p.setLittleEndian32(ENCRYPTION_40BIT | ENCRYPTION_128BIT | ENCRYPTION_56BIT);
		p.setLittleEndian32(0);

		p.setLittleEndian16(0xc003); // CS_NET
		// The network block is 4 header bytes plus a 4-byte count, then an 8-byte name and 4-byte
		// options per channel. Two channels give 32.
		p.setLittleEndian16(8 + 12 * channels.size());
		p.setLittleEndian32(channels.size());
		for (VChannel c : channels) {
			byte[] n = c.name().getBytes();
			// At most 7 name bytes are copied, so the eighth byte of the field is never written.
			p.copyFromByteArray(n, 0, p.getPosition(), Math.min(7, n.length));
			p.incrementPosition(8);
			p.setLittleEndian32(c.flags());
		}

		if (o.console_session) {
			p.setLittleEndian16(0xc004); // CS_CLUSTER
			p.setLittleEndian16(12);
			p.setLittleEndian32(0x02 | (3 << 2)); // REDIRECTED_SESSIONID_FIELD_VALID, version 4
			p.setLittleEndian32(0); // session 0: the console
		}
		p.markEnd();
		return p;
	}

	/** Reads the server data blocks: core, security (method, level, random, certificate), network (channel ids). */
	private void processServerData(RdpPacket_Localised p) throws RdesktopException, CryptoException {
		// A block needs at least its 4-byte type and length.
		while (p.getPosition() + 4 <= p.getEnd()) {
			int start = p.getPosition();
			int type = p.getLittleEndian16();
			int len = p.getLittleEndian16();
			// A length below 4 would not move past the block, so reading stops there.
			if (len < 4)
				break;
			switch (type) {
			case 0x0c01: // SC_CORE
				logger.debug("server RDP version " + Integer.toHexString(p.getLittleEndian32()));
				break;
			case 0x0c02: // SC_SECURITY
				encryptionMethod = p.getLittleEndian32();
				int encryptionLevel = p.getLittleEndian32();
				logger.info("encryption method " + encryptionMethod + ", level " + encryptionLevel);
				if (encryptionMethod != 0) {
					if (encryptionMethod != ENCRYPTION_40BIT && encryptionMethod != ENCRYPTION_56BIT
							&& encryptionMethod != ENCRYPTION_128BIT)
						throw new CryptoException("encryption method " + encryptionMethod + " not supported");
					int randomLen = p.getLittleEndian32();
					int certLen = p.getLittleEndian32();
					serverRandom = new byte[randomLen];
					p.copyToByteArray(serverRandom, 0, p.getPosition(), randomLen);
					p.incrementPosition(randomLen);
					readCertificate(p, p.getPosition() + certLen);
				}
				break;
			case 0x0c03: // SC_NET
				common.mcs.setIOChannel(p.getLittleEndian16());
				int n = p.getLittleEndian16();
				List<VChannel> channels = common.mcs.getChannels();
				for (int i = 0; i < n; i++) {
					int id = p.getLittleEndian16();
					// Ids are matched to the registered channels by order. Ids beyond them are
					// skipped.
					if (i < channels.size()) {
						channels.get(i).set_mcs_id(id);
						logger.debug("channel " + channels.get(i).name() + " has id " + id);
					}
				}
				break;
			default:
				logger.debug("server data block " + Integer.toHexString(type) + " ignored");
			}
			// The next block is found from the declared length, which skips fields left unread.
			p.setPosition(start + len);
		}
		// Without a public key the client random cannot be sent.
		if (encryptionMethod != 0 && modulus == null)
			throw new CryptoException("server sent no public key");
	}

	/** The server certificate: proprietary (RSA1 public key blob) or an X.509 chain (its last certificate). */
	private void readCertificate(RdpPacket_Localised p, int end) throws CryptoException {
		// The top bit only marks the certificate as temporary, so it is masked off.
		int version = p.getLittleEndian32() & 0x7fffffff;
		if (version == 1) {
			p.incrementPosition(8); // signature and key algorithm
			p.incrementPosition(4); // blob type, blob length
			if (p.getLittleEndian32() != 0x31415352) // "RSA1"
				throw new CryptoException("bad public key magic");
			// keyLen may include trailing zero padding. As high bytes of a little-endian number,
			// these do not change the modulus.
			int keyLen = p.getLittleEndian32();
			p.incrementPosition(8); // bit length, data length
			byte[] e = new byte[4];
			p.copyToByteArray(e, 0, p.getPosition(), 4);
			p.incrementPosition(4);
			byte[] m = new byte[keyLen];
			p.copyToByteArray(m, 0, p.getPosition(), keyLen);
			exponent = littleEndian(e);
			modulus = littleEndian(m);
		} else if (version == 2) {
			int count = p.getLittleEndian32();
			byte[] cert = null;
			// Only the last certificate of the chain is kept. A count of 0 leaves cert null, which
			// fails below as a CryptoException.
			for (int i = 0; i < count; i++) {
				int len = p.getLittleEndian32();
				cert = new byte[len];
				p.copyToByteArray(cert, 0, p.getPosition(), len);
				p.incrementPosition(len);
			}
			try {
				X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(cert));
				RSAPublicKey k = (RSAPublicKey) x.getPublicKey();
				modulus = k.getModulus();
				exponent = k.getPublicExponent();
			} catch (Exception ex) {
				throw new CryptoException("server certificate: " + ex.getMessage());
			}
		} else
			throw new CryptoException("server certificate version " + version + " not supported");
		// The length comes from the value, not from keyLen. A 72-byte blob with 8 zero padding
		// bytes gives 64.
		modulusLength = (modulus.bitLength() + 7) / 8;
	}

	private void sendSecurityExchange(byte[] clientRandom) throws RdesktopException, IOException, CryptoException {
		// The encrypted random is written little-endian in modulusLength bytes. The 8 padding
		// bytes after it are counted in the length field.
		byte[] c = rsa(clientRandom, modulus, exponent, modulusLength);
		RdpPacket_Localised p = init(SEC_EXCHANGE_PKT, 4 + modulusLength + 8);
		p.setLittleEndian32(modulusLength + 8);
		p.copyFromByteArray(c, 0, p.getPosition(), modulusLength);
		p.incrementPosition(modulusLength + 8);
		p.markEnd();
		send(p, SEC_EXCHANGE_PKT);
	}

	/** The client info PDU, with the RDP5 extended part unless the session is RDP 4. */
	void sendClientInfo() throws RdesktopException, IOException, CryptoException {
		Options o = common.options;
		int flags = INFO_MOUSE | INFO_DISABLECTRLALTDEL | INFO_UNICODE | INFO_MAXIMIZESHELL | INFO_LOGONNOTIFY
				| INFO_ENABLEWINDOWSKEY;
		// Autologon is only asked for when a password is given.
		if (o.password.length() > 0)
			flags |= INFO_AUTOLOGON;
		if (o.seamless2008)
			flags |= INFO_RAIL;
		if (o.bulk_compression)
			flags |= INFO_COMPRESSION | (MPPC.PACKET_COMPR_TYPE_64K << 9);
		String[] s = { o.domain, o.username, o.password, o.command, o.directory };
		String address = common.mcs.getLocalAddress();
		String dir = "C:\\Windows\\System32";
		// 18 is code page 4 + flags 4 + five 2-byte lengths. Each string adds UTF-16 plus a 2-byte
		// terminator. The extended part is family 2, length 2, address plus terminator, length 2,
		// directory plus terminator, time zone 172 (4+64+16+4+64+16+4), then session id 4,
		// performance flags 4 and cookie length 2.
		int len = o.use_rdp5 ? 18 + 4 + 2 * address.length() + 2 + 2 + 2 * dir.length() + 2 + 172 + 10 : 18;
		for (String x : s)
			len += 2 * x.length() + 2;
		RdpPacket_Localised p = init(SEC_INFO_PKT, len);
		p.setLittleEndian32(0); // code page
		p.setLittleEndian32(flags);
		for (String x : s)
			p.setLittleEndian16(2 * x.length());
		for (String x : s)
			p.outUnicodeString(x, 2 * x.length());
		if (o.use_rdp5) {
			p.setLittleEndian16(2); // AF_INET
			p.setLittleEndian16(2 * address.length() + 2);
			p.outUnicodeString(address, 2 * address.length());
			p.setLittleEndian16(2 * dir.length() + 2);
			p.outUnicodeString(dir, 2 * dir.length());
			TimeZone tz = TimeZone.getDefault();
			// The bias is in minutes, positive west of UTC. A raw offset of UTC+1 (3600000 ms)
			// gives -60.
			p.setLittleEndian32(-tz.getRawOffset() / 60000); // bias
			String tzName = tz.getDisplayName(false, TimeZone.LONG);
			// The name is cut to 31 characters so that, with its terminator, it fits the 64-byte
			// field.
			p.outUnicodeString(tzName.length() > 31 ? tzName.substring(0, 31) : tzName, 62);
			p.incrementPosition(16 + 4); // standard date, standard bias
			tzName = tz.getDisplayName(true, TimeZone.LONG);
			p.outUnicodeString(tzName.length() > 31 ? tzName.substring(0, 31) : tzName, 62);
			p.incrementPosition(16); // daylight date
			// One hour of daylight saving gives a daylight bias of -60.
			p.setLittleEndian32(-tz.getDSTSavings() / 60000);
			p.setLittleEndian32(0); // session id
			p.setLittleEndian32(o.rdp5_performanceflags);
			p.setLittleEndian16(0); // no auto-reconnect cookie
		}
		p.markEnd();
		send(p, SEC_INFO_PKT);
	}

	/** m (little-endian bytes) to the power e modulo n, as len little-endian bytes. */
	static byte[] rsa(byte[] m, BigInteger n, BigInteger e, int len) {
		// toByteArray is big-endian and may start with a zero sign byte. Reading from its end
		// writes the low bytes first and drops that byte. Unwritten high bytes stay zero.
		byte[] c = littleEndian(m).modPow(e, n).toByteArray();
		byte[] r = new byte[len];
		for (int i = 0; i < c.length && i < len; i++)
			r[i] = c[c.length - 1 - i];
		return r;
	}

	private static BigInteger littleEndian(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = b[b.length - 1 - i];
		// Signum 1 keeps a set top bit from making the number negative.
		return new BigInteger(1, r);
	}

	/**
	 * The session keys of [MS-RDPBCGR] 5.3.5 for an encryption method (1, 2 or 8): the MAC key,
	 * the client's decrypt key and the client's encrypt key (8 bytes for 40/56 bit, 16 for 128).
	 */
	static byte[][] sessionKeys(byte[] clientRandom, byte[] serverRandom, int method) throws CryptoException {
		// Only the first 24 bytes of each random go into the premaster secret.
		byte[] preMaster = concat(Arrays.copyOf(clientRandom, 24), Arrays.copyOf(serverRandom, 24));
		// The master secret is 48 bytes, three MD5 outputs.
		byte[] master = concat(saltedHash(preMaster, "A", clientRandom, serverRandom),
				saltedHash(preMaster, "BB", clientRandom, serverRandom),
				saltedHash(preMaster, "CCC", clientRandom, serverRandom));
		byte[] blob = concat(saltedHash(master, "X", clientRandom, serverRandom),
				saltedHash(master, "YY", clientRandom, serverRandom),
				saltedHash(master, "ZZZ", clientRandom, serverRandom));
		// Blob bytes 0-15 form the MAC key, 16-31 the decrypt key and 32-47 the encrypt key.
		byte[] mac = Arrays.copyOfRange(blob, 0, 16);
		byte[] dec = digest("MD5", Arrays.copyOfRange(blob, 16, 32), clientRandom, serverRandom);
		byte[] enc = digest("MD5", Arrays.copyOfRange(blob, 32, 48), clientRandom, serverRandom);
		return new byte[][] { reduce(mac, method), reduce(dec, method), reduce(enc, method) };
	}

	/** The next key of a direction, [MS-RDPBCGR] 5.3.7. */
	static byte[] updateKey(byte[] initial, byte[] current, int method) throws CryptoException {
		byte[] sha = digest("SHA-1", initial, PAD1, current);
		byte[] temp = digest("MD5", initial, PAD2, sha);
		// MD5 gives 16 bytes; this cuts them to the key's own length, 8 for 40 and 56 bit.
		temp = Arrays.copyOf(temp, initial.length);
		// The new key is the cut hash encrypted by RC4 under itself, salted again for 40 and 56
		// bit.
		return reduce(rc4(temp).update(temp), method);
	}

	/** The MAC signature of [MS-RDPBCGR] 5.3.6.1 over data. */
	static byte[] mac(byte[] macKey, byte[] data) throws CryptoException {
		byte[] sha = digest("SHA-1", macKey, PAD1, le32(data.length), data);
		return Arrays.copyOf(digest("MD5", macKey, PAD2, sha), 8);
	}

	/** The salted MAC signature (5.3.6.1.1) with the count of packets before this one. */
	private static byte[] mac(byte[] macKey, byte[] data, int count) throws CryptoException {
		byte[] sha = digest("SHA-1", macKey, PAD1, le32(data.length), data, le32(count));
		return Arrays.copyOf(digest("MD5", macKey, PAD2, sha), 8);
	}

	/** Cuts a 128-bit key to 40 bits (salt D1 26 9E) or 56 bits (salt D1); 128-bit keys are kept. */
	private static byte[] reduce(byte[] key, int method) {
		if (method == ENCRYPTION_128BIT)
			return key;
		byte[] k = Arrays.copyOf(key, 8);
		k[0] = (byte) 0xd1;
		if (method == ENCRYPTION_40BIT) {
			k[1] = (byte) 0x26;
			k[2] = (byte) 0x9e;
		}
		return k;
	}

	private static byte[] saltedHash(byte[] s, String i, byte[] clientRandom, byte[] serverRandom)
			throws CryptoException {
		// The salt string's platform-charset bytes are hashed.
		return digest("MD5", s, digest("SHA-1", i.getBytes(), s, clientRandom, serverRandom));
	}

	private static byte[] le32(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	private static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] b : parts)
			n += b.length;
		byte[] r = new byte[n];
		n = 0;
		for (byte[] b : parts) {
			System.arraycopy(b, 0, r, n, b.length);
			n += b.length;
		}
		return r;
	}

	private static byte[] digest(String algorithm, byte[]... parts) throws CryptoException {
		try {
			MessageDigest d = MessageDigest.getInstance(algorithm);
			for (byte[] b : parts)
				d.update(b);
			return d.digest();
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e.getMessage());
		}
	}

	private static Cipher rc4(byte[] key) throws CryptoException {
		try {
			// A new Cipher starts its key stream afresh. The stream must run on across PDUs, so
			// ciphers are made only when a key changes.
			Cipher c = Cipher.getInstance("ARCFOUR");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
			return c;
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e.getMessage());
		}
	}
}
