package net.calvero.rdp.rdp5.seamless;

import java.awt.Rectangle;

import net.calvero.rdp.Options;
import net.calvero.rdp.RdpPacket;

/**
 * One window of the server's window list. TODO(seamless)
 */
public class SWindowInfo {

	private Integer hWnd = Integer.valueOf(0);
	private String szTitle = "";
	private int dwStatus = 0;
	private Rectangle rect = new Rectangle();

	public SWindowInfo(RdpPacket data, Options options) {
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

	public boolean isNewState(int newState) {
		return newState != dwStatus;
	}
}
