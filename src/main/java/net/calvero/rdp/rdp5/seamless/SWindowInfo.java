package net.calvero.rdp.rdp5.seamless;

import java.awt.Rectangle;

import net.calvero.rdp.Options;
import net.calvero.rdp.RdpPacket;

/**
 * One window of the server's window list, read from the packet at its position (layout in
 * SeamlessChannel): handle, status, rectangle, title.
 * Status: -1 hidden, 0 no application window, 1 normal, 2 minimized, 3 fullscreen.
 */
public class SWindowInfo {

	private Integer hWnd;
	private String szTitle;
	private int dwStatus;
	private Rectangle rect;

	public SWindowInfo(RdpPacket data, Options options) {
		// read once: SeamlessFrame compares handles by reference
		hWnd = Integer.valueOf(data.getLittleEndian32());
		// The status values are listed in the class comment.
		dwStatus = data.getLittleEndian32();
		int x = data.getLittleEndian32();
		int y = data.getLittleEndian32();
		int cx = data.getLittleEndian32();
		int cy = data.getLittleEndian32();
		// The third and fourth values are width and height, not corner coordinates.
		rect = new Rectangle(x, y, cx, cy);
		int len = data.getLittleEndian16();
		// The title length comes from the 16-bit field just read.
		szTitle = data.inUnicodeStringToEnd(data, len);
	}

	public Integer hWnd() {
		return hWnd;
	}

	public String szTitle() {
		return szTitle;
	}

	public int dwStatus() {
		return dwStatus;
	}

	public Rectangle Rect() {
		return rect;
	}

	public void SetNewRect(Rectangle r) {
		rect = r;
	}

	public int getState() {
		return dwStatus;
	}

	/**
	 * True when the state differs from the one read; dwStatus itself is not updated.
	 */
	public boolean isNewState(int newState) {
		return newState != dwStatus;
	}
}
