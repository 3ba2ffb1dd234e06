/*
 * Formats byte arrays as hex dump lines and logs them at debug level; encode builds the text only
 * when debug logging is on.
 */
package net.calvero.rdp;

import org.apache.log4j.Logger;

/**
 * Writes byte arrays to the log as hex lines of 16 bytes with offset and printable characters.
 */
public class HexDump {

	static Logger logger = Logger.getLogger(HexDump.class);

	public HexDump() {
	}

	public void encode(byte[] data, String msg) {
		if (logger.isDebugEnabled())
			logger.debug(msg + "\n" + dump(data, 0, data.length));
	}

	static String dump(byte[] data, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int line = from; line < to; line += 16) {
			StringBuilder chars = new StringBuilder();
			sb.append(String.format("%08x ", line - from));
			for (int i = line; i < line + 16; i++) {
				if (i < to) {
					int b = data[i] & 0xff;
					sb.append(String.format(" %02x", b));
					// Only bytes 0x20..0x7e show as characters; all others show as dots.
					chars.append((b >= 0x20 && b < 0x7f) ? (char) b : '.');
				} else {
					// Pads a short last line so its character column still lines up.
					sb.append("   ");
				}
			}
			sb.append("  ").append(chars).append('\n');
		}
		return sb.toString();
	}
}
