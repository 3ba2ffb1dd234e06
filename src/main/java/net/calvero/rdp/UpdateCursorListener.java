package net.calvero.rdp;

import java.awt.Cursor;

/**
 * Told of every new cursor the server sets.
 */
public interface UpdateCursorListener {
	public void setNewCursor(Cursor cursor);
}
