package net.calvero.rdp;

/**
 * A packet of the RDP protocol: a buffer with a read/write position, the start of the current
 * layer's data, an end mark and the places of the layers' headers.
 */
public abstract class RdpPacket {

	/** Header places, one a layer, for the layers that write their header in front of the data. */
	public static final int MCS_HEADER = 1;
	public static final int SECURE_HEADER = 2;
	public static final int RDP5_HEADER = 3;

	/**
	 * Indexed by the header constants 1 to 3; index 0 is not used.
	 */
	protected int[] headers = new int[4];
	protected int position = 0;
	protected int start = 0;
	protected int end = 0;
	protected int size = 0;

	public abstract int get8();
	public abstract int get8(int where);
	public abstract void set8(int what);
	public abstract void set8(int where, int what);
	public abstract int getLittleEndian16();
	public abstract int getLittleEndian16(int where);
	public abstract void setLittleEndian16(int what);
	public abstract void setLittleEndian16(int where, int what);
	public abstract int getBigEndian16();
	public abstract void setBigEndian16(int what);
	public abstract void setBigEndian16(int where, int what);
	public abstract int getLittleEndian32();
	public abstract void setLittleEndian32(int what);
	public abstract int getBigEndian32();
	public abstract void setBigEndian32(int what);
	public abstract void copyToByteArray(byte[] array, int arrayOffset, int memOffset, int len);
	public abstract void copyFromByteArray(byte[] array, int arrayOffset, int memOffset, int len);
	public abstract void copyToPacket(RdpPacket_Localised dst, int srcOffset, int dstOffset, int len);
	public abstract void copyFromPacket(RdpPacket_Localised src, int srcOffset, int dstOffset, int len);

	public int capacity() {
		return size;
	}

	public int size() {
		return size;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		// The position may equal size, just past the last byte. Reads from there fail in the
		// accessors.
		if (position > size || position < 0)
			throw new ArrayIndexOutOfBoundsException("position " + position + " outside 0.." + size);
		this.position = position;
	}

	public void incrementPosition(int length) {
		setPosition(position + length);
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	/**
	 * end is not checked against size.
	 */
	public void markEnd() {
		end = position;
	}

	public void markEnd(int position) {
		end = position;
	}

	public int getHeader(int header) {
		return headers[header];
	}

	/** Remembers the position as the place of a header and moves past its increment bytes. */
	public void setHeader(int header, int increment) {
		// The place is remembered before the skip, so the layer can write its header there later
		// through getHeader.
		headers[header] = position;
		incrementPosition(increment);
	}

	/** Reads len bytes of UTF-16LE text, up to the first 0 character. */
	public String inUnicodeString(RdpPacket data, int len) {
		String s = inUnicodeStringToEnd(data, len);
		// Text after the first 0 is dropped: "ab\0cd" gives "ab".
		int nul = s.indexOf('\0');
		return nul < 0 ? s : s.substring(0, nul);
	}

	/** Reads len bytes of UTF-16LE text, trailing 0 characters dropped. */
	public String inUnicodeStringToEnd(RdpPacket data, int len) {
		byte[] b = new byte[len];
		data.copyToByteArray(b, 0, data.getPosition(), len);
		// The position moves by len, whatever the text holds.
		data.incrementPosition(len);
		String s = new String(b, java.nio.charset.StandardCharsets.UTF_16LE);
		int e = s.length();
		while (e > 0 && s.charAt(e - 1) == '\0')
			e--;
		return s.substring(0, e);
	}

	/** Writes str as UTF-16LE in len bytes, then a 0 character. */
	public void outUnicodeString(String str, int len) {
		outUnicodeString(str, len, true);
	}

	/** Writes str as UTF-16LE in len bytes, padded with 0, and a 0 character when terminate. */
	public void outUnicodeString(String str, int len, boolean terminate) {
		byte[] b = str.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
		// A longer str is cut to len bytes: "abc" with len 4 writes only "ab".
		int n = Math.min(len, b.length);
		copyFromByteArray(b, 0, position, n);
		incrementPosition(n);
		for (int i = n; i < len; i++)
			set8(0);
		// The terminator comes after the len bytes, so ("ab", 4) writes 6 bytes.
		if (terminate)
			setLittleEndian16(0);
	}
}
