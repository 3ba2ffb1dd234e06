package net.calvero.rdp.rdp5.rdpsnd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import net.calvero.rdp.Common;
import net.calvero.rdp.RdesktopException;
import net.calvero.rdp.RdpPacket;
import net.calvero.rdp.RdpPacket_Localised;
import net.calvero.rdp.crypto.CryptoException;
import net.calvero.rdp.rdp5.VChannel;

/**
 * The sound channel ([MS-RDPEA] over the static channel): announces the PCM formats of the
 * server's list, answers training and plays each wave through javax.sound.sampled, confirming it
 * whether or not a line could be opened.
 */
public class RdpsndChannel extends VChannel {

	/**
	 * The sound PDU types handled; any other type is only logged.
	 */
	static final int SNDC_CLOSE = 0x01;
	static final int SNDC_WAVE = 0x02;
	static final int SNDC_WAVECONFIRM = 0x05;
	static final int SNDC_TRAINING = 0x06;
	static final int SNDC_FORMATS = 0x07;

	static final int WAVE_FORMAT_PCM = 1;

	/** The formats announced to the server; a wave's format number indexes this list. */
	private List<AudioFormat> formats = new ArrayList<AudioFormat>();

	/** The wave info waiting for its wave: time stamp, format number, block number, 4 bytes. */
	private int waveTime, waveFormat, waveBlock;
	private byte[] waveFirst = null;

	private SourceDataLine line = null;
	private AudioFormat lineFormat = null;
	private boolean noLineLogged = false;

	public RdpsndChannel(Common common) {
		super(common);
	}

	public String name() {
		return "rdpsnd";
	}

	public int flags() {
		return 0xc0000000;
	}

	public void process(RdpPacket data) throws RdesktopException, IOException, CryptoException {
		// The PDU after a wave info is the wave itself, with no sound header.
		if (waveFirst != null) {
			// the wave PDU: 4 bytes of padding stand for the 4 bytes sent in the wave info
			byte[] pcm = new byte[data.getEnd()];
			System.arraycopy(waveFirst, 0, pcm, 0, 4);
			data.copyToByteArray(pcm, 4, 4, pcm.length - 4);
			waveFirst = null;
			play(pcm);
			// Every wave is confirmed, even when it was dropped or no line opened.
			sendWaveConfirm();
			return;
		}
		int type = data.get8();
		// The pad byte and the body size are not used.
		data.get8();
		data.getLittleEndian16();
		switch (type) {
		case SNDC_FORMATS:
			receiveFormats(data);
			break;
		case SNDC_TRAINING: {
			int time = data.getLittleEndian16();
			int packSize = data.getLittleEndian16();
			// Training is answered with the server's time stamp and pack size unchanged.
			RdpPacket_Localised out = header(SNDC_TRAINING, 4);
			out.setLittleEndian16(time);
			out.setLittleEndian16(packSize);
			send(out);
		} break;
		case SNDC_WAVE:
			waveTime = data.getLittleEndian16();
			waveFormat = data.getLittleEndian16();
			waveBlock = data.get8();
			// After 3 pad bytes come the wave's first 4 bytes, kept until the wave arrives.
			data.incrementPosition(3);
			waveFirst = new byte[4];
			data.copyToByteArray(waveFirst, 0, data.getPosition(), 4);
			break;
		case SNDC_CLOSE:
			if (line != null)
				line.drain();
			break;
		default:
			logger.debug("sound PDU type " + type + " ignored");
		}
	}

	/** Answers the server's formats with the PCM ones that javax.sound.sampled can play. */
	private void receiveFormats(RdpPacket data) throws RdesktopException, IOException, CryptoException {
		data.incrementPosition(14); // flags, volume, pitch, UDP port
		int count = data.getLittleEndian16();
		data.incrementPosition(4); // last block confirmed, version, pad
		formats.clear();
		List<byte[]> announced = new ArrayList<byte[]>();
		int size = 0;
		for (int i = 0; i < count; i++) {
			int at = data.getPosition();
			int tag = data.getLittleEndian16();
			int channels = data.getLittleEndian16();
			int rate = data.getLittleEndian32();
			// Skips the average bytes per second (4) and the block align (2).
			data.incrementPosition(6);
			int bits = data.getLittleEndian16();
			int extra = data.getLittleEndian16();
			// Extra data is skipped so the next format starts at its own offset.
			data.incrementPosition(extra);
			if (tag == WAVE_FORMAT_PCM && (bits == 8 || bits == 16) && (channels == 1 || channels == 2)) {
				// The whole format as received (18 fixed bytes plus extra) is announced back
				// unchanged.
				byte[] f = new byte[18 + extra];
				data.copyToByteArray(f, 0, at, f.length);
				announced.add(f);
				// 16-bit samples are signed and 8-bit ones unsigned, both little endian. The index
				// of each entry matches announced.
				formats.add(new AudioFormat(rate, bits, channels, bits > 8, false));
				size += f.length;
			}
		}
		// The fixed part is 20 bytes, followed by the accepted formats.
		RdpPacket_Localised out = header(SNDC_FORMATS, 20 + size);
		out.setLittleEndian32(1); // TSSNDCAPS_ALIVE
		out.setLittleEndian32(0); // volume
		out.setLittleEndian32(0); // pitch
		out.setLittleEndian16(0); // no UDP port
		out.setLittleEndian16(announced.size());
		out.set8(0); // last block confirmed
		out.setLittleEndian16(5); // version
		out.set8(0);
		for (byte[] f : announced) {
			out.copyFromByteArray(f, 0, out.getPosition(), f.length);
			out.incrementPosition(f.length);
		}
		send(out);
		logger.info("sound: " + formats.size() + " of " + count + " formats announced");
	}

	/** Plays a wave; opens the line for its format when needed, logs once when none opens. */
	private void play(byte[] pcm) {
		// The number indexes the announced list, not the server's list.
		if (waveFormat >= formats.size()) {
			logger.warn("sound: wave in unknown format " + waveFormat);
			return;
		}
		AudioFormat af = formats.get(waveFormat);
		// The line is reopened only when the format changes.
		if (lineFormat == null || !af.matches(lineFormat)) {
			dispose();
			lineFormat = af;
			try {
				line = AudioSystem.getSourceDataLine(af);
				line.open(af);
				line.start();
			} catch (Exception e) {
				line = null;
				// Only the first failure is logged, to keep the log from filling with one line per
				// wave.
				if (!noLineLogged)
					logger.info("sound: no audio line for " + af + ": " + e);
				noLineLogged = true;
			}
		}
		if (line != null)
			line.write(pcm, 0, pcm.length - pcm.length % af.getFrameSize());
	}

	private void sendWaveConfirm() throws RdesktopException, IOException, CryptoException {
		RdpPacket_Localised out = header(SNDC_WAVECONFIRM, 4);
		out.setLittleEndian16(waveTime);
		out.set8(waveBlock);
		out.set8(0);
		send(out);
	}

	private static RdpPacket_Localised header(int type, int bodySize) {
		RdpPacket_Localised out = new RdpPacket_Localised(4 + bodySize);
		out.set8(type);
		out.set8(0);
		out.setLittleEndian16(bodySize);
		return out;
	}

	private void send(RdpPacket_Localised out) throws RdesktopException, IOException, CryptoException {
		out.markEnd();
		send_packet(out);
	}

	public void dispose() {
		if (line != null) {
			line.close();
			line = null;
		}
	}
}
