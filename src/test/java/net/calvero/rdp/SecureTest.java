/*
 * Rebuilds the security layer's key schedule independently with MessageDigest and a local RC4,
 * then compares it with Secure's static methods. It also checks virtual channel chunking and the
 * RDP4 client info PDU by overriding Secure's send path so that packets are captured instead of
 * sent. Each test builds its own Common, so the tests share no state.
 */
package net.calvero.rdp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.calvero.rdp.rdp5.VChannel;

import org.junit.Test;

/** Rules of the security layer: session keys, MAC and key update ([MS-RDPBCGR] 5.3), and channel chunking. */
public class SecureTest {

	/**
	 * Hashes the parts in order. Strings go in as default-charset bytes, which is enough for the
	 * ASCII labels used here.
	 */
	static byte[] h(String alg, Object... parts) throws Exception {
		MessageDigest d = MessageDigest.getInstance(alg);
		for (Object o : parts)
			d.update(o instanceof String ? ((String) o).getBytes() : (byte[]) o);
		return d.digest();
	}

	static byte[] fill(int n, int v) {
		byte[] b = new byte[n];
		Arrays.fill(b, (byte) v);
		return b;
	}

	/** Plain RC4, written here from its definition. */
	static byte[] rc4(byte[] key, byte[] data) {
		// Key bytes repeat via i % key.length over all 256 steps, so a key of any length works.
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
			s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		byte[] r = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			r[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return r;
	}

	@Test
	public void sessionKeysMacAndKeyUpdate() throws Exception {
		// Fixed byte patterns keep the expected values reproducible. Only the first 24 bytes of
		// each form the pre-master secret.
		byte[] cr = new byte[32], sr = new byte[32];
		for (int i = 0; i < 32; i++) {
			cr[i] = (byte) (i * 7 + 1);
			sr[i] = (byte) (200 - i * 3);
		}
		ByteArrayOutputStream pre = new ByteArrayOutputStream();
		pre.write(cr, 0, 24);
		pre.write(sr, 0, 24);
		ByteArrayOutputStream master = new ByteArrayOutputStream(), blob = new ByteArrayOutputStream();
		// Each label (A, BB, CCC) adds one 16-byte MD5 output, giving a 48-byte master secret.
		// Labels X, YY and ZZZ then derive the 48-byte key blob from it in the same way.
		for (String i : new String[] { "A", "BB", "CCC" })
			master.write(h("MD5", pre.toByteArray(), h("SHA-1", i, pre.toByteArray(), cr, sr)));
		for (String i : new String[] { "X", "YY", "ZZZ" })
			blob.write(h("MD5", master.toByteArray(), h("SHA-1", i, master.toByteArray(), cr, sr)));
		byte[] b = blob.toByteArray();
		// Blob bytes 0..15 are the MAC key. Bytes 16..31 and 32..47, each hashed with both
		// randoms, become the decrypt and encrypt keys, which is the order sessionKeys returns.
		byte[] macKey = Arrays.copyOf(b, 16);
		byte[] dec = h("MD5", Arrays.copyOfRange(b, 16, 32), cr, sr);
		byte[] enc = h("MD5", Arrays.copyOfRange(b, 32, 48), cr, sr);

		byte[][] k = Secure.sessionKeys(cr, sr, 2);
		assertArrayEquals(macKey, k[0]);
		assertArrayEquals(dec, k[1]);
		assertArrayEquals(enc, k[2]);
		byte[][] k40 = Secure.sessionKeys(cr, sr, 1);
		// With method 1 the keys are cut to 8 bytes and the first three bytes are set to fixed
		// values. With method 8 only the first byte is set, which is checked here on the MAC key.
		byte[] e40 = Arrays.copyOf(enc, 8);
		e40[0] = (byte) 0xd1; e40[1] = 0x26; e40[2] = (byte) 0x9e;
		assertArrayEquals(e40, k40[2]);
		byte[] m56 = Arrays.copyOf(macKey, 8);
		m56[0] = (byte) 0xd1;
		assertArrayEquals(m56, Secure.sessionKeys(cr, sr, 8)[0]);

		byte[] data = "some PDU data".getBytes();
		// The length goes in as 4 little-endian bytes. The data is 13 bytes long, so only the
		// first byte is nonzero.
		byte[] len = { (byte) data.length, 0, 0, 0 };
		// The MAC is the first 8 bytes of MD5(key, 48 × 0x5c, SHA-1(key, 40 × 0x36, length,
		// data)).
		byte[] mac = Arrays.copyOf(h("MD5", macKey, fill(48, 0x5c), h("SHA-1", macKey, fill(40, 0x36), len, data)), 8);
		assertArrayEquals(mac, Secure.mac(macKey, data));

		// updateKey(initial, current, method) hashes the initial key with the current one and then
		// RC4-encrypts that hash with itself as the key. The second call passes the first result
		// back in as current.
		byte[] cur = Secure.updateKey(enc, enc, 2);
		byte[] t = h("MD5", enc, fill(48, 0x5c), h("SHA-1", enc, fill(40, 0x36), enc));
		assertArrayEquals(rc4(t, t), cur);
		byte[] t2 = h("MD5", enc, fill(48, 0x5c), h("SHA-1", enc, fill(40, 0x36), cur));
		assertArrayEquals(rc4(t2, t2), Secure.updateKey(enc, cur, 2));
		// For method 1 the hash is cut to 8 bytes before RC4, and the same three fixed bytes are
		// set afterwards.
		byte[] t40 = Arrays.copyOf(h("MD5", e40, fill(48, 0x5c), h("SHA-1", e40, fill(40, 0x36), e40)), 8);
		byte[] u40 = rc4(t40, t40);
		u40[0] = (byte) 0xd1; u40[1] = 0x26; u40[2] = (byte) 0x9e;
		assertArrayEquals(u40, Secure.updateKey(e40, e40, 1));
	}

	@Test
	public void channelChunksAndJoins() throws Exception {
		final List<RdpPacket_Localised> sent = new ArrayList<RdpPacket_Localised>();
		final List<byte[]> got = new ArrayList<byte[]>();
		Common common = new Common();
		// init and send_to_channel are overridden so that every chunk lands in sent, and each
		// chunk must go to MCS channel 1005.
		common.secure = new Secure(common) {
			public RdpPacket_Localised init(int flags, int length) {
				return new RdpPacket_Localised(length);
			}
			public void send_to_channel(RdpPacket_Localised data, int flags, int channelId) {
				assertEquals(1005, channelId);
				sent.add(data);
			}
		};
		VChannel c = new VChannel(common) {
			public String name() { return "RAIL"; }
			public int flags() { return 0xc0a00000; }
			public void process(RdpPacket d) {
				byte[] b = new byte[((RdpPacket_Localised) d).getEnd() - d.getPosition()];
				d.copyToByteArray(b, 0, d.getPosition(), b.length);
				got.add(b);
			}
		};
		c.set_mcs_id(1005);
		RdpPacket_Localised data = new RdpPacket_Localised(4000);
		for (int i = 0; i < 4000; i++)
			data.set8(i, i * 31);
		data.markEnd(4000);
		c.send_packet(data);

		// With 1600-byte chunks, 4000 bytes split into 1600, 1600 and 800. Each chunk starts with
		// 8 header bytes: the total length, then flags. 0x10 is set on all three, 1 is added on
		// the first chunk and 2 on the last.
		int[] lengths = { 1600, 1600, 800 }, flags = { 0x11, 0x10, 0x12 };
		assertEquals(3, sent.size());
		for (int i = 0; i < 3; i++) {
			RdpPacket_Localised p = sent.get(i);
			assertEquals(8 + lengths[i], p.getEnd());
			p.setPosition(0);
			assertEquals(4000, p.getLittleEndian32());
			assertEquals(flags[i], p.getLittleEndian32());
			p.setPosition(0);
			// The chunks are fed back in order, and process runs only after the last one, with all
			// 4000 bytes joined.
			c.channel_process(p);
			assertEquals(i == 2 ? 1 : 0, got.size());
		}
		byte[] whole = new byte[4000];
		data.copyToByteArray(whole, 0, 0, 4000);
		assertArrayEquals(whole, got.get(0));
	}

	@Test
	public void rdp4Logon() throws Exception {
		final List<RdpPacket_Localised> sent = new ArrayList<RdpPacket_Localised>();
		Common common = new Common();
		common.options = new Options();
		// RDP4 mode is forced so that clientData and sendClientInfo take the layout the checks
		// below expect.
		common.options.use_rdp5 = false;
		common.options.username = "anna";
		common.mcs = new MCS(common) {
			public String getLocalAddress() { return "127.0.0.1"; }
		};
		common.secure = new Secure(common) {
			public RdpPacket_Localised init(int flags, int length) {
				return new RdpPacket_Localised(length);
			}
			public void send(RdpPacket_Localised data, int flags) {
				assertEquals(SEC_INFO_PKT, flags);
				sent.add(data);
			}
		};
		RdpPacket_Localised core = common.secure.clientData();
		core.setPosition(4);
		assertEquals(0x00080001, core.getLittleEndian32());

		// With a 4-character user name and the other four strings empty, the expected end is 18 +
		// 8 + 10 = 36 bytes.
		common.secure.sendClientInfo();
		// code page, flags, five lengths, then the five terminated strings and nothing more
		assertEquals(18 + 4 * 2 + 2 * "anna".length() + 2, sent.get(0).getEnd());
	}
}
