package net.calvero.rdp;

import java.awt.Rectangle;

/**
 * Told of every rectangle of the backstore that the session has updated.
 */
public interface RepaintAreaChecker {
	public void checkRepaintArea(Rectangle r);
}
