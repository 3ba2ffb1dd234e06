/*
 * Mirrors one TS application window as a local AWT window and keeps the two in step. createJWin
 * builds one of three windows: a JFrame for a top-level window, an undecorated JDialog for an
 * owned window with a caption, or a JWindow for other owned windows. It then adds a WinCanvas that
 * paints this window's region of a shared backstore image, and attaches listeners. Local
 * activation, focus, iconify, close, state, move and resize events become calls on the
 * SeamlessRAILChannel. TS updates reach the window through winTS and are applied by rePaintWin,
 * checkSetSizeAndLocation and the setXxxByTS methods, which set flags such as stateChangedByTS and
 * iconifiedByTS so the listeners do not echo them back. Positions in winTS are virtual-screen
 * coordinates; local screen positions differ from them by surface.mumoOffX/mumoOffY.
 */
package net.calvero.rdp.rdp6.seamlessRAIL;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.RasterFormatException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JWindow;

import net.calvero.rdp.Common;
import net.calvero.rdp.Input;
import net.calvero.rdp.InputGetXYOff;
import net.calvero.rdp.Input_Localised;
import net.calvero.rdp.WrappedImage;
import net.calvero.rdp.keymapping.KeyCode_FileBased;

import org.apache.log4j.Logger;

public class SeamlessRAILWin {

	/**
	 * When true, createJWin builds a JFrame even for owned windows, so every window gets the frame
	 * listeners.
	 */
	static final boolean DEBUG_ALLWINSASFRAMES = false;

	protected static Logger logger = Logger.getLogger(SeamlessRAILWin.class);

	/**
	 * Registered on frames only, as both window listener and window state listener, so iconify,
	 * restore and maximize transitions of the JFrame reach windowStateChanged as well as the
	 * deiconify handler.
	 */
	class AppWindowAdapter extends WindowAdapter {

		int winID = 0;

		public AppWindowAdapter(int winID) {
			this.winID = winID;
		}

		@Override
		public void windowActivated(WindowEvent e) {

			logger.info("********** AppWindowAdapter 0x"
					+ Integer.toHexString(winID) + "/" + winTS.title
					+ "  activated(gained Focus): "
					+ " -- created: " + created + " active Window ID"
					+ "/set by TS: 0x"
					+ Integer.toHexString(surface.activeWin)
					+ "/" + surface.activeWinSetByTS);

			// Sends topMostTitledWinID rather than winID, so once a dialog-like sub window exists
			// for this frame, activating the frame activates that dialog on the TS.
			sendActivationToTS(topMostTitledWinID);
		}

		@Override
		public void windowDeactivated(WindowEvent e) {
			logger.info("********** AppWindowAdapter 0x" + Integer.toHexString(winID)
					+ "/" + winTS.title 
					+ "  deactivated(lost Focus): "
					+ "  active Window ID: 0x" + Integer.toHexString(surface.activeWin)
					+ " setByTS: " + surface.activeWinSetByTS);

			if (surface.activeWinSetByTS) {
				// the active window was set by the TS - don't send it back
				logger.info(" --- don't send active win set by TS");
			} else {
				sendDeactivationToTS();
			}

		}

		@Override
		public void windowIconified(WindowEvent e) {
			logger.info("********** AppWindowAdapter 0x" + Integer.toHexString(winID) + "  windowIconified");
		}

		@Override
		public void windowDeiconified(WindowEvent e) {

			// A restore from the taskbar arrives with state NORMAL; any other new state, such as
			// MAXIMIZED_BOTH, is reported as a maximise.
			if (e.getNewState() == Frame.NORMAL) {
				railChannel.sendSysCommand(winID, SeamlessRAILChannel.SC_RESTORE);
			} else {
				railChannel.sendSysCommand(winID, SeamlessRAILChannel.SC_MAXIMISE);
			}

			logger.info("********** AppWindowAdapter 0x" + Integer.toHexString(winID) + "  windowDeiconified");
			
			if (iconifiedByTS) {
				// restore the bounds the window had before it was iconified by the TS, once
				iconifiedByTS = false;
				jWIN.setBounds(restoreBounds);
			} 
		}

		@Override
		public void windowClosing(WindowEvent e) {
			logger.info("********** AppWindowAdapter 0x" + Integer.toHexString(winID) + "  windowClosing");
			// The frame uses DO_NOTHING_ON_CLOSE, so it stays open here; only the SC_CLOSE command
			// goes to the TS.
			railChannel.sendSysCommand(winID, SeamlessRAILChannel.SC_CLOSE);
		}

		@Override
		public void windowStateChanged(WindowEvent e) {
			logger.info("********** AppWindowAdapter 0x" + Integer.toHexString(winID) + "  windowStateChanged");

			int newState = e.getNewState();

			logger.info("...windowsStateChanged " + "old:" + e.getOldState() + " new:" + e.getNewState());

			int command = 0;

			// send new state to TS
			switch (newState) {
			case Frame.NORMAL:
				command = SeamlessRAILChannel.SC_RESTORE;
				break;
			case Frame.ICONIFIED:
				command = SeamlessRAILChannel.SC_MINIMIZE;
				break;
			case Frame.MAXIMIZED_BOTH:
				command = SeamlessRAILChannel.SC_MAXIMISE;
				break;
			default:
				// don't send
				break;
			}

			// Combined states such as ICONIFIED together with MAXIMIZED_BOTH, and MAXIMIZED_HORIZ
			// or MAXIMIZED_VERT, fall to the default branch and leave command at 0, so nothing is
			// sent for them.
			if (command != 0) {
				railChannel.sendSysCommand(winID, command);
			}

		}
	}

	/**
	 * Added to every jWIN in createJWin; it moves keyboard handling of the Input along with the
	 * local window focus.
	 */
	class WinFocusListener implements WindowFocusListener {

		SeamlessRAILChannel railChannel = null;

		public WinFocusListener(SeamlessRAILChannel rch) {
			this.railChannel = rch;

		}

		@Override
		public void windowLostFocus(WindowEvent e) {
			logger.info("Window lostFocus: 0x" + Integer.toHexString(winTS.winID) + "  Canvas owner 0x" + Integer.toHexString(canvas.ownerID));
			input.lostFocus();
		}

		@Override
		public void windowGainedFocus(WindowEvent e) {
			logger.info("Window gainedFocus: 0x" + Integer.toHexString(winTS.winID));
			
			input.gainedFocus();

			if (isDlgLikeSubWin) {
				// send activation to TS for dialog-like sub window
				logger.info(" send activation for dlg-like active win: 0x" + Integer.toHexString(winTS.winID));
				sendActivationToTS(winTS.winID);
			}

			// Any local focus gain clears activeWinSetByTS, so a later local deactivation is
			// reported to the TS again.
			surface.activeWinSetByTS = false;

		}
	}

	/**
	 * Same handling as WinFocusListener, for component-level focus events.
	 */
	class CompFocusListener implements FocusListener {

		SeamlessRAILChannel railChannel = null;

		public CompFocusListener(SeamlessRAILChannel rch) {
			this.railChannel = rch;

		}

		@Override
		public void focusLost(FocusEvent e) {
			logger.info("component lostFocus: 0x" + Integer.toHexString(winTS.winID) + " Canvas owner 0x" + Integer.toHexString(canvas.ownerID));
			input.lostFocus();

		}

		@Override
		public void focusGained(FocusEvent e) {
			logger.info("component gainedFocus: 0x" + Integer.toHexString(winTS.winID));
			input.gainedFocus();
			
			if (isDlgLikeSubWin) {
				// send activation to TS for dialog-like sub window
				logger.info(" send activation for dlg-like active win: 0x" + Integer.toHexString(winTS.winID));
				sendActivationToTS(winTS.winID);
			}

			surface.activeWinSetByTS = false;

		}
	}

	/**
	 * Added to frames and dialog-like windows. It turns local moves and resizes into calls to
	 * sendMoveOrSizeToTS, and skips events caused by the TS itself or by AWT state changes.
	 */
	class AppWinMoveSizeListener extends ComponentAdapter {
		
		SeamlessRAILChannel railChannel = null;
		int winID = 0;

		public AppWinMoveSizeListener(SeamlessRAILChannel railChannel, int winID) {
			this.railChannel = railChannel;
			this.winID = winID;
		}

		@Override
		public void componentMoved(ComponentEvent e) {

			logger.info(e);

			logger.info("!!!!moved by TS: 0x" + Integer.toHexString(winTS.winID) + "   "
					+ inTSMove + "/" + stateChangedByTS
					+ " jWinState: " + jWinState 
					+ "!!!!!!!!!-- TS: "
					+ winTS.xOff + "/" + winTS.yOff + "/" + winTS.width + "/" + winTS.height);

			JFrame jWINFrame = null;
			// Dialogs have no extended state, so the state check below applies to frames only.
			if (JFrame.class.isInstance(jWIN)) {
				jWINFrame = (JFrame) jWIN;
			}

			if (jWINFrame != null) {

				Rectangle rr = jWINFrame.getMaximizedBounds();
				logger.info(" --- system maximizedBounds: " + (rr == null ? "null" : rr.toString()));

				int state = jWINFrame.getExtendedState();
				if (state != jWinState) {
					// the state changed - it is handled in componentResized
					logger.info("!!!! no Move it's an AWT stateChange (" + jWinState + " -> " + state + " -- handle it in resize!!");
					return;
				}
			}

			logger.info(" --- jWIN: " + jWIN.getBounds().toString());


			// Moves made by the TS, whether flagged by inTSMove or stateChangedByTS, are not sent
			// back.
			if (!inTSMove && !stateChangedByTS) {

				Component win = e.getComponent();

				logger.info("!!!! no TSMove oldLocation: " + winTS.xOff + "/" + winTS.yOff + " -- dispRec: "
						+ (dispRec == null ? "null" : dispRec.toString()));

				if (movedToShowPartOfWin) {
					logger.info("!!!! ignore move it's movedToShowPartOfWin");
					movedToShowPartOfWin = false;
					// ignore it
					return;
				}

				int xx = win.getLocation().x;
				int yy = win.getLocation().y;

				// to virtualScreen
				xx -= surface.mumoOffX;
				yy -= surface.mumoOffY;

				logger.info("!!!! jWIN x/y: " + xx + "/" + yy + "   dispRec: " + (dispRec == null ? "null" : dispRec.toString()));

				// window shown cut at the screen border: map the local position back to the TS position
				if (handleMoveOutOfScreen && dispRec != null) {
					// Example: with a dispRec width of 500 and a winTS.width of 800, a cut window
					// moved to local x -20 maps to TS x = -20 + 500 - 800 = -320, which keeps the
					// hidden 300 pixels left of the screen.
					if (xx <= 0 || yy <= 0) {
						if (xx <= 0) {
							xx = xx + dispRec.width - winTS.width;
						}
						if (yy <= 0) {
							yy = yy + dispRec.height - winTS.height;
						}
					}
				}

				logger.info("!!!! jWIN x/y (vScreen): " + xx + "/" + yy +  " -- TS: " + winTS.xOff + "/" + winTS.yOff);

				// Recorded so checkLocalMoveEnd can see when winTS reaches this position.
				lastLocalMovePos = new Point(xx, yy);

				// Only a real change in position is sent; width and height are kept from winTS
				// because a move leaves the size unchanged.
				if (xx != winTS.xOff || yy != winTS.yOff) {
					sendMoveOrSizeToTS(xx, yy, winTS.width, winTS.height);
				}
			}
		}

		/**
		 * Takes over the local frame's bounds as the TS bounds. The position is shifted into
		 * virtual-screen coordinates, and a negative value is clamped: y becomes 0, and x becomes
		 * the left edge of screenBoundsForMaximize when that is known, else 0. Example: a frame at
		 * local x -8 with mumoOffX 0 and screenBoundsForMaximize.x 0 gives x 0. dispRec is cleared
		 * and lastLocalMovePos is set before the bounds are sent.
		 */
		private void correctSizeOnMaximised(Component win) {
			// correct size
			int x = win.getX() - surface.mumoOffX;
			int y = win.getY() - surface.mumoOffY;
			if (x < 0) {
				if (screenBoundsForMaximize != null) {
					x = screenBoundsForMaximize.x - surface.mumoOffX;
				} else {
					x = 0;
				}
			}
			if (y < 0) {
				y = 0;
			}
			// Send move or resize to TS
			winTS.xOff = x;
			winTS.yOff = y;
			winTS.width = win.getWidth();
			winTS.height = win.getHeight();

			lastLocalMovePos = new Point(x, y);
			dispRec = null;

			logger.debug("--- correctSizeOnMaximised: x/y/w/h: " + winTS.xOff + "/" + winTS.yOff + "/" + winTS.width + "/" + winTS.height 
					+ " --> x/y: " + x + "/" + y 
					+ "  -- sendClientWindowMoveOrSize based on Java-maximize, done in update with setExtendedState");

			sendMoveOrSizeToTS(winTS.xOff, winTS.yOff, winTS.width, winTS.height);

		}

		@Override
		public void componentResized(ComponentEvent e) {

			logger.info(e);

			logger.debug("!!!!sized: 0x" + Integer.toHexString(winTS.winID) + "   " + e);

			Component win = e.getComponent();

			logger.info("!!!! Resized?: " + winTS.width + "/" + winTS.height + " ---> " + win.getWidth() + "/" + win.getHeight()
					+ " -- stateChangedByTS: " + stateChangedByTS);

			JFrame jWINFrame = null;
			if (JFrame.class.isInstance(jWIN)) {
				jWINFrame = (JFrame) jWIN;
			}

			if (jWINFrame == null) {
				// dialog-like windows are only sized by code
				return;
			}

			// Stored so that componentMoved can compare against it and tell a move caused by a
			// state change from a plain move.
			jWinState = jWINFrame.getExtendedState();

			// a resize not flagged as changed by the TS was triggered locally (e.g. by the taskbar)
			boolean triggertByTaskbar = !stateChangedByTS;
			// stateChangedByTS covers only one resize event; it is consumed here and set again
			// only by setStateChangedByTS.
			stateChangedByTS = false;
			logger.debug(" set stateChangedByTS = false");

			if (dispRec != null && jWinState == JFrame.NORMAL) {
				// window is shown cut at the screen border - this is handled in repaint
				logger.info("!!!! Resized: do nothing -- out of Screen -- done in repaint! dispRec: "+ dispRec.toString());
				return;
			}

			boolean maxedByTS = surface.checkMaximizedToVirtualScreen(winTS.width, winTS.height);
			// If the TS window is not maximized to the virtual screen and its size already equals
			// the local size, there is nothing to sync.
			if (!maxedByTS && winTS.width == win.getWidth() && winTS.height == win.getHeight()) {
				// do nothing it's all done -- or no frame
				logger.debug("!!!! Resizeed: do nothing it's all done -- or no frame");
				return;
			}

			boolean maximizedOnTS = surface.checkMaximizedToVirtualScreen(winTS.width, winTS.height);
			// A maximize driven by the TS: the frame was already set to MAXIMIZED_BOTH, so its
			// local bounds are taken as the TS bounds and also kept in xywhCorrectedToJWIN.
			if (maximizedOnTS && !triggertByTaskbar) {

				logger.debug("!!!! Resizeed:  it's maximize triggert by TS (java JFrame.MAXIMIZED_BOTH already set)");
				logger.debug("!!!! Resizeed local and TS  -- sendClientWindowMoveOrSize based on Java-maximize, done in update with setExtendedState");
				
				correctSizeOnMaximised(win);

				xywhCorrectedToJWIN = new Rectangle(winTS.xOff, winTS.yOff, winTS.width, winTS.height);
				return;

			} else if (triggertByTaskbar && jWinState == JFrame.MAXIMIZED_BOTH) {

				logger.debug("!!!! Resized by taskbar -- set TS Max/restore icons --> send SC_MAXIMISE (-8/-8)");

				// A local maximize is first sent as SC_MAXIMISE, then the frame's bounds are sent
				// as the TS bounds.
				railChannel.sendSysCommand(winID, SeamlessRAILChannel.SC_MAXIMISE);

				correctSizeOnMaximised(win);
				return;

			} else if ((winTS.width != win.getWidth() || winTS.height != win.getHeight())) {

				logger.debug("!!!! Resized by taskbar frames sysmenue!!");

				// The size differs and the local state disagrees with the TS showState, so the TS
				// maximize or restore state is aligned with the frame.
				if ((jWinState == JFrame.MAXIMIZED_BOTH) && winTS.showState != SeamlessRAILSurface.SHOW_MAXIMIZED) {
					logger.debug("!!!! Resized by taskbar -- set TS Max/restore icons --> send SC_MAXIMISE (-8/-8)");
					railChannel.sendSysCommand(winID, SeamlessRAILChannel.SC_MAXIMISE);

					correctSizeOnMaximised(win);
				} else if (jWinState == JFrame.NORMAL &&  winTS.showState != SeamlessRAILSurface.SHOW_NORMAL)  {
					logger.debug("!!!! Resizeed by taskbar -- set TS Max/restore icons --> send SC_RESTORE");
					// On restore only the command is sent; no bounds go out from this branch.
					railChannel.sendSysCommand(winID, SeamlessRAILChannel.SC_RESTORE);
				}
			}
		}
	}

	/**
	 * Window data of the TS window: ID, owner, style, title, show state, and position and client
	 * size in virtual-screen coordinates. It is read by every handler here and is written locally
	 * by the constructor and correctSizeOnMaximised.
	 */
	SeamlessRAILWinTS winTS = null;

	/**
	 * The JFrame, JDialog or JWindow built by createJWin; null until then.
	 */
	Window jWIN = null;

	/**
	 * ID sent to the TS on activation: this window's own ID, or the ID of its
	 * latest dialog-like sub window
	 */
	int topMostTitledWinID = 0;

	/**
	 * TS ID of the app frame that a dialog-like window belongs to; it stays 0 for frames,
	 * JWindows, and dialogs with no parent found.
	 */
	int parentAppFrameID = 0;

	/**
	 * True for owned windows whose style has all WS_CAPTION bits set, and forced to false for
	 * frames. When such a window gains focus, its own ID is sent as the activation.
	 */
	public boolean isDlgLikeSubWin = false;
	
	WinCanvas canvas;

	SeamlessRAILSurface surface = null;

	SeamlessRAILChannel railChannel = null;

	/**
	 * Set as the last step of createJWin; checkWinBoundsOutOfSync and getFocusOnMAC do nothing
	 * until it is true.
	 */
	boolean created = false;

	/**
	 * Insets of jWIN read at creation, used to convert between TS client bounds and local window
	 * bounds. It is null before createJWin, so rePaintWin and checkSetSizeAndLocation need
	 * createJWin to have run first.
	 */
	Insets ins = null;

	private Input input;

	/**
	 * Set from outside while the TS moves this window, so componentMoved does not send the move
	 * back.
	 */
	public boolean inTSMove = false;

	public boolean stateChangedByTS = false;

	private boolean iconifiedByTS = false;

	/**
	 * Bounds given to setIconifiedByTS, applied once on the next deiconify.
	 */
	Rectangle restoreBounds = new Rectangle();
	// screenBoundsForMaximize is re-calculated after local moves because the window may end up on another screen
	public Rectangle screenBoundsForMaximize = null;
	/**
	 * True only when multi-monitor support is on and there is more than one screen; only then is
	 * screenBoundsForMaximize recomputed in checkLocalMoveEnd.
	 */
	boolean screenBoundsForMaximizeCanChange = false;
	// whether screenBoundsForMaximize is set as maximized bounds of the frame
	boolean handleSetBoundsForMaximize = false; 

	
	/**
	 * Virtual-screen position last set by a local move or by correctSizeOnMaximised; null when no
	 * local move is waiting for winTS to match it.
	 */
	Point lastLocalMovePos = null;

	/**
	 * Last known extended state of the frame; -1 until createJWin sets it for a frame.
	 */
	int jWinState = -1;

	/**
	 * Local bounds, insets included, of a window shown cut at the virtual-screen border; null
	 * while the whole window is shown.
	 */
	public Rectangle dispRec = null;

	boolean handleMoveOutOfScreen = false;

	/**
	 * TS bounds taken over from the frame after a TS-driven maximize; set in componentResized.
	 */
	Rectangle xywhCorrectedToJWIN = null;

	// if set, the next local move event is ignored
	boolean movedToShowPartOfWin = false;   


	/**
	 * When this window is already surface.activeWin, only activeWinSetByTS is cleared. Otherwise
	 * activeWndID is sent as active, and this window's own ID, not activeWndID, is recorded on the
	 * surface. Example: frame 0x10 with dialog 0x20 sends activation for 0x20 but sets activeWin
	 * to 0x10.
	 */
	public void sendActivationToTS(int activeWndID) {

		// send the activation only if this window is not already the active one
		boolean send = winTS.winID != surface.activeWin;

		// Cleared even when nothing is sent, because this activation comes from the local side.
		surface.activeWinSetByTS = false;

		if (!send) {
			logger.info("  -- don't send it's already the active Window ID /" + surface.activeWinSetByTS);
			return;
		}

		railChannel.sendActivate(activeWndID, true);

		surface.activeWinSendToTS = winTS.winID;

		surface.activeWin = winTS.winID;
	}

	public void sendDeactivationToTS() {

		logger.info("  deactivate 0x" + Integer.toHexString(winTS.winID) 
				+ " -- current active 0x" + Integer.toHexString(surface.activeWin));

		railChannel.sendActivate(winTS.winID, false);

		// activeWin is cleared only when the TS did not set it, so an active window chosen by the
		// TS survives a local deactivation.
		if (!surface.activeWinSetByTS) {
			surface.activeWin = -1;
		}
	}

	/**
	 * Takes the TS window ID together with a position in virtual-screen coordinates and a client
	 * size.
	 */
	public void sendMoveOrSizeToTS(int xx, int yy, int ww, int hh) {

			railChannel.sendClientWindowMoveOrSize(winTS.winID, xx, yy, ww, hh);

	}

 	/**
 	 * Compares the shown window with winTS and sends corrected bounds when they differ; the result
 	 * is true only when bounds were sent. It returns false before createJWin, and also when the
 	 * window is not showing.
 	 */
 	public boolean checkWinBoundsOutOfSync() {

		if (created && jWIN != null && winTS != null) {

			boolean wasOutOfSync = false;

			int newW = winTS.width;
			int newH = winTS.height;
			int newX = winTS.xOff;
			int newY = winTS.yOff;

			// check reLocated 
			Point p1 = new Point(winTS.xOff, winTS.yOff);
			Point p2 = null;

			// getLocationOnScreen throws while the window is not showing on screen, so no
			// comparison is possible then.
			try {
				p2 = jWIN.getLocationOnScreen();
			} catch (IllegalComponentStateException e) {
				// window is not showing on screen
				return false;
			}

			// to VirtScreen
			p2.x = p2.x - surface.mumoOffX;
			p2.y = p2.y - surface.mumoOffY;
			boolean reLocated = !p1.equals(p2);
			logger.info(" ?? WinBoundsOutOfSync ?? jWIN p1/p2: " + p1 + "/" + p2);

			int ww = jWIN.getWidth();
			int hh = jWIN.getHeight();

			boolean reSized = false;

			// While the window is shown cut, its local size is the visible part only, so any
			// change is added to the full TS size as a delta. Example: a dispRec width of 500, a
			// local width of 540 and a TS width of 800 give newW = 840.
			if (handleMoveOutOfScreen && dispRec != null) {
				int diffW = ww - dispRec.width;
				int diffH = hh - dispRec.height;
				reSized = (diffW != 0 || diffH != 0);

				logger.info(" !! WinBoundsOutOfSync  jWIN new x/y: " + newX + "/" + newY + "   dispRec: "
						+ (dispRec == null ? "null" : dispRec.toString()));

				if (reSized) {
					if (diffW != 0) {
						newW = winTS.width + diffW;
					}
					if (diffH != 0) {
						newH = winTS.height + diffH;
					}
				}
			} else {
				// A window that is not cut takes the local size directly as the new TS size.
				reSized = ww != winTS.width || hh != winTS.height;
				if (reSized) {
					newW = ww;
					newH = hh;
				}
			}

			// correct it check reLocated 
			if (reLocated) {
				newX = p2.x;
				newY = p2.y;

				logger.info(" !! WinBoundsOutOfSync  jWIN new x/y: " + newX + "/" + newY + "   dispRec: "
						+ (dispRec == null ? "null" : dispRec.toString()));

				// Uses the same cut-window mapping as componentMoved, turning the visible local
				// position back into the TS position.
				if (handleMoveOutOfScreen && dispRec != null) {
					// window shown cut at the screen border: map the local position back to the TS position
					if (newX <= 0 || newY <= 0) {
						if (newX <= 0) {
							newX = newX + dispRec.width - winTS.width;
						}
						if (newY <= 0) {
							newY = newY + dispRec.height - winTS.height;
						}
					}					
				}
			}
			
			if (reLocated || reSized) {
				wasOutOfSync = true;

				logger.info(" !! WinBoundsOutOfSync  jWIN new x/y: " + newX + "/" + newY + "/" + newW  + "/" + newH);

				sendMoveOrSizeToTS(newX, newY, newW, newH);
			}

			return wasOutOfSync;

		} else {
			return false;
		}

	}

	/**
	 * True only when winID equals this window's own TS ID.
	 */
	public boolean isSubWinOf(int winID) {
		return winID == winTS.winID;
	}

	/**
	 * True only for a WinCanvas whose ownerID equals this window's TS ID. Any other component,
	 * null included, gives false and is logged.
	 */
	public boolean isSubWinOfMe(java.awt.Component win) {

		boolean isSubWin = false;
		if (WinCanvas.class.isInstance(win)) {
			isSubWin = ((WinCanvas) win).ownerID == winTS.winID;
		} else {
			logger.info(" the component "
					+ (win == null ? "null" : win.getClass().getName())
					+ "  is not a subwin of !! win 0x"
					+ Integer.toHexString(winTS.winID));
		} 

		return isSubWin;
	}

	/**
	 * Panel inside jWIN that draws this window's part of the shared backstore. It also supplies
	 * the x/y offsets used by the Input created on it.
	 */
	class WinCanvas extends JPanel implements InputGetXYOff {
		WrappedImage backstore = null;
		int ownerID = 0;
		boolean setSizeAndLocationCalled = false;

		public int getXOff() {
			// With out-of-screen handling, a negative TS x is reported as 0; for example, xOff
			// -320 gives 0. This matches the visible part being drawn at 0/0.
			if (handleMoveOutOfScreen) {
				int xx = winTS.xOff;
				if (winTS.xOff < 0) {
					xx = 0;
				}
				return xx;
			} else {
				return winTS.xOff;
			}
		}

		public int getYOff() {
			if (handleMoveOutOfScreen) {
				int yy = winTS.yOff;
				if (winTS.yOff < 0) {
					yy = 0;
				}
				return yy;
			} else {
				return winTS.yOff;
			}

		}

		public WinCanvas(WrappedImage backstore, int ownerID) {
			this.ownerID = ownerID;
			this.backstore = backstore;
		}

		/**
		 * Sets the flag so that the next paintComponent skips the cut-at-border handling once.
		 */
		public void setSizeAndOffset(int width, int height) {
			logger.debug("!!!!Seamless RAIl Window canvas setSizeAndOffset: (width,height: " 
					+ width + "," + height + "----------------------");
			setSize(width, height);
			setSizeAndLocationCalled = true;
		}

		public void paintComponent(Graphics g) {

			logger.debug(
					"!!!!Seamless RAIl Window canvas updated/paint from back!!!!! (winTS x,y,width,height: " 
					+ winTS.xOff + "," + winTS.yOff + "," + winTS.width + "," + winTS.height 
					+ " called after setSizeAndLocation: "
					+ setSizeAndLocationCalled + " ----------------------");

			// One-shot flag: it is read and then cleared on every paint.
			boolean justSetSize = setSizeAndLocationCalled;
			setSizeAndLocationCalled = false;

			if (backstore == null) {
				return;
			}

			if (surface.checkMaximizedToVirtualScreen(winTS.width, winTS.height)) {
				// it's drawn maximized in JFrame / TS 			
				return;
			}

			Rectangle wRec = null;

			try {
				Rectangle oTSRec = new Rectangle(winTS.xOff, winTS.yOff, winTS.width, winTS.height);

				Point at = new Point(0,0);

				logger.info(" paintComponent -- check redraw image 0x" + Integer.toHexString(winTS.winID)
						+ " : " + oTSRec.toString()
						+ " inWinPos; " + at.toString());

				logger.info(" paintComponent -- component: " + getX() 
					+ "/"+ getY()
					+ "/" + getWidth() 
					+ "/" + getHeight());
				logger.info(" paintComponent -- jWIN     : " + jWIN.getX()	
					+ "/"+ jWIN.getY()
					+ "/" + jWIN.getWidth() 
					+ "/" + jWIN.getHeight());

				logger.info(" paintComponent -- jWIN POS on screen: " + jWIN.getLocationOnScreen().toString());

				// wRec, from surface.checkWinInVirtScreen, is the region cut from the backstore
				// and drawn at position 'at'.
				wRec = surface.checkWinInVirtScreen(oTSRec, at);

				if (handleMoveOutOfScreen) {
					if (!justSetSize && !wRec.equals(oTSRec)) {
						// window lies partly out of the virtual screen - draw the visible part at 0/0
						if (surface.checkMaximizedToVirtualScreen(winTS.width, winTS.height)) {
							dispRec = null;
						}
						at.x = 0;
						at.y = 0;       
					} else {
						// The whole window is shown, or its size was just set, so dispRec is
						// dropped.
						dispRec = null;
					}
				}

				logger.debug(" paintComponent -- redraw image:     " + wRec.toString()
					+ " atPos; " + at.toString());

				// drawImage returns false while the image is not yet complete; this case is only
				// logged.
				if (!g.drawImage(backstore.getSubimage(wRec.x, wRec.y, wRec.width, wRec.height), at.x, at.y, null)) {
					logger.debug("###### IMAGE not finished!!########################");
				}
			} catch (RasterFormatException e) {
				// A failed sub-image cut is logged and the paint ends without drawing.
				logger.info("Raster exception in SeamlessCanvas.update:");
				logger.info("get region form back: " + (wRec != null ? wRec.toString() : "null"));
				logger.info("    back (width/hight): " + backstore.getWidth() + "/" + backstore.getHeight()); 
				
				e.printStackTrace();
			}

			logger.debug("!!!! jWIN: " + jWIN.getBounds().toString());
			
			logger.debug("!!!!Seamless RAIl Window canvas updated ... done!!!!!");
		}
	}

	/**
	 * A local move counts as ended once winTS holds the position last stored in lastLocalMovePos.
	 * The maximize bounds are then recomputed for the screen under the frame's middle, and are
	 * pushed to the frame only when they changed and handleSetBoundsForMaximize is on.
	 */
	public void checkLocalMoveEnd() {
		// One-element array used as an out parameter by getScreenBoundsForMaximize.
		boolean[] changed = new boolean[1];

		// the local move has ended once the TS reports the position we sent
		if (lastLocalMovePos != null && lastLocalMovePos.equals(new Point(winTS.xOff, winTS.yOff))) {

			if (screenBoundsForMaximizeCanChange) {
				// the window may now be on another monitor
				screenBoundsForMaximize = surface.getScreenBoundsForMaximize(getMidFramePoint(), screenBoundsForMaximize, changed);
				if (changed[0] && JFrame.class.isInstance(jWIN) && handleSetBoundsForMaximize) {
					((JFrame) jWIN).setMaximizedBounds(screenBoundsForMaximize);
					logger.debug("******NEW MaximizedBounds set!! (localMoveEnd) " 
							+ (screenBoundsForMaximize == null ? "null" : screenBoundsForMaximize.toString()));
				}
			}

			lastLocalMovePos = null;
		}
	}

	/**
	 * Works in local screen coordinates. Example: a frame at 100/50 sized 800x600 gives 500/350.
	 */
	public Point getMidFramePoint() {
		// middle point of the frame, (1,1) if it is no frame
		Point midFrame = new Point(1, 1);
		if (JFrame.class.isInstance(jWIN)) {
			Point pp = jWIN.getLocation();
			Dimension ss = jWIN.getSize();
			midFrame.x = pp.x + ss.width / 2;
			midFrame.y = pp.y + ss.height / 2;
		}
		return midFrame;
	}

	/**
	 * Must run once, after the constructor and before any method that uses jWIN, canvas, ins,
	 * surface or input. jOwner decides the kind of window: null gives a frame; otherwise the
	 * WS_CAPTION bits choose between a dialog and a JWindow.
	 */
	public void createJWin(WrappedImage backstore, Window jOwner, KeyCode_FileBased keyMap, SeamlessRAILSurface surface, Common common) {

		this.surface = surface;

		railChannel = common.railChannel;

		// The canvas takes winTS.owner as its ownerID, which is what isSubWinOfMe compares.
		canvas = new WinCanvas(backstore, winTS.owner);

		canvas.setSizeAndOffset(winTS.width, winTS.height);

		canvas.setFocusable(true);
		canvas.addFocusListener(surface.clipChannel);

		topMostTitledWinID = winTS.winID;

		boolean topLevel = (jOwner == null);

		// All bits of WS_CAPTION must be set in the style.
		isDlgLikeSubWin = (winTS.style & SeamlessRAILWinTS.WS_CAPTION) == SeamlessRAILWinTS.WS_CAPTION;

		logger.info("NEW Frame OR Window (top-level: " + (topLevel ? "YES" : "NO") 
				+ " caption: " + (isDlgLikeSubWin ? "YES" : "NO") 
				+ " -- 0x" + Integer.toHexString(winTS.style & SeamlessRAILWinTS.WS_CAPTION));

		if (topLevel  || DEBUG_ALLWINSASFRAMES) {

			JFrame jFrame = new JFrame();
			jWIN = jFrame;

			AppWindowAdapter appWindowAdapter = new AppWindowAdapter(winTS.winID);
			jFrame.addWindowListener(appWindowAdapter);
			jFrame.addWindowStateListener(appWindowAdapter);
			jFrame.addComponentListener(new AppWinMoveSizeListener(common.railChannel, winTS.winID));

			jFrame.setTitle(winTS.title);

			jFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

			ins = jFrame.getInsets();

			isDlgLikeSubWin = false;

			// The insets move the frame so its client area lands on the TS position; the mumoOff
			// values then shift that into local screen coordinates. Example: xOff 100, ins.left 0
			// and mumoOffX 1920 give x 2020.
			int x = winTS.xOff - ins.left + surface.mumoOffX;
			int y = winTS.yOff - ins.top + surface.mumoOffY;
			logger.debug("  -- call setLocation to: " + x + "/" + y);
			jFrame.setLocation(x, y);

			int w = winTS.width;
			int h = winTS.height;

			// Read before sizing and showing the frame, which gives the first state that
			// componentMoved compares against.
			jWinState = jFrame.getExtendedState();

			jFrame.setSize(w, h);

			logger.debug("  ---- create at (x/y/w/h: "
				+ x + "/" + y + "/" + w + "/" + h
				+ " -- 0x" + Integer.toHexString(winTS.winID)
				+ " -- " + winTS.title);

			// The frame can be resized only when the TS window has a maximize box.
			boolean isResizeable = (winTS.style & SeamlessRAILWinTS.WS_MAXIMIZEBOX) != 0;
			jFrame.setResizable(isResizeable);

			jFrame.add(canvas);

			// AWT allows setUndecorated only while the frame is not displayable, so this call has
			// to come before the frame is shown.
			jFrame.setUndecorated(true);
			

			lastLocalMovePos = null;

			boolean[] changed = new boolean[1];
			// With several screens the maximize bounds follow the screen under the frame's middle;
			// otherwise the first entry of muMoScreenBoundsWithoutIns is used, if there is one.
			screenBoundsForMaximizeCanChange = common.options.muMoSupported && common.options.nScreens > 1;
			if (screenBoundsForMaximizeCanChange) {
				screenBoundsForMaximize = surface.getScreenBoundsForMaximize(getMidFramePoint(), null, changed);
			} else {
				if (common.options.muMoScreenBoundsWithoutIns != null) {
					screenBoundsForMaximize = common.options.muMoScreenBoundsWithoutIns[0];
				}
			}

			if (handleSetBoundsForMaximize) {
				jFrame.setMaximizedBounds(screenBoundsForMaximize);
			}

			logger.debug("******NEW MaximizedBounds set!! (new Frame) " + (screenBoundsForMaximize == null ? "null" : screenBoundsForMaximize.toString()));

			input = new Input_Localised(canvas, keyMap, common);

			parentAppFrameID = 0;

			logger.debug("NEW Frame (top-level: " + (jOwner == null ? "YES" : "NO") + ") created !! 0x"
					+ Integer.toHexString(winTS.winID) + "/" + winTS.title );
		} else {
			
			if (isDlgLikeSubWin) {

				/**
				 * create an undecorated dialog for windows with caption
				 */
				JDialog jdlg = new JDialog(jOwner);
				jWIN = jdlg;
				jdlg.setUndecorated(true);
				jdlg.setTitle(winTS.title);
				jdlg.add(canvas);
				jdlg.addComponentListener(new AppWinMoveSizeListener(common.railChannel, winTS.winID));

				input = new Input_Localised(canvas, keyMap, common);

				ins = jdlg.getInsets();
					int xx = winTS.xOff - ins.left + surface.mumoOffX;
					int yy = winTS.yOff - ins.top + surface.mumoOffY;
					logger.debug("  -- call setLocation to: " + xx + "/" + yy);
					jdlg.setLocation(winTS.xOff - ins.left + surface.mumoOffX, 
									winTS.yOff - ins.top + surface.mumoOffY);
				// The window size is the TS client size plus the insets on each side.
				jdlg.setSize(winTS.width + ins.right + ins.left, winTS.height + ins.bottom + ins.top);
				

				parentAppFrameID = 0;
				
				// When a parent frame is found, its activation is redirected to this dialog
				// through topMostTitledWinID.
				SeamlessRAILWin parent = surface.findParentAppFrame(this);

				if (parent != null) {
					parentAppFrameID = parent.winTS.winID;
					// the parent's activation now goes to this dialog
					parent.topMostTitledWinID = winTS.winID;
				}

			} else {

				/**
				 * create a window without decoration e.g. popup menu
				 */

				JWindow jWinWithOwner = new JWindow(jOwner);

				// No window or component listeners are added to this window, so its local moves
				// and resizes are not sent to the TS.
				jWinWithOwner.add(canvas);

				input = new Input_Localised(canvas, keyMap, common);

				ins = jWinWithOwner.getInsets();
					int xx = winTS.xOff - ins.left + surface.mumoOffX;
					int yy = winTS.yOff - ins.top + surface.mumoOffY;
					logger.debug("  -- call setLocation to: " + xx + "/" + yy);
				jWinWithOwner.setLocation(winTS.xOff - ins.left + surface.mumoOffX, 
									winTS.yOff - ins.top + surface.mumoOffY);
				jWinWithOwner.setSize(winTS.width + ins.right + ins.left, winTS.height + ins.bottom + ins.top);
				
				jWIN = jWinWithOwner;

				parentAppFrameID = 0;

			}
			
			logger.info("NEW Window created !! top-level " + (jOwner == null ? "YES" : "NO") 
					+ "  caption: " + (isDlgLikeSubWin ? "YES" : "NO") 
					+ " -- Title: " + (winTS.title != null ? winTS.title : "no title"));

			logger.info("                   parentAppFrame is 0x" + Integer.toHexString(parentAppFrameID));

			
		}

		// Every kind of window gets the focus listener, which drives Input focus and dialog
		// activation.
		jWIN.addWindowFocusListener(new WinFocusListener(common.railChannel));

		
		created = true;
	}

	/**
	 * @param winID
	 *            the window ID on the TS
	 * @param wTS
	 *            the window data as sent by the TS
	 * @param handleMoveOutOfScreen
	 *            whether windows partly out of the virtual screen are handled
	 * @param handleSetBoundsForMaximize
	 *            whether maximized bounds are set for frames
	 */
	public SeamlessRAILWin(int winID, SeamlessRAILWinTS wTS, boolean handleMoveOutOfScreen, boolean handleSetBoundsForMaximize) {

		// Only stores flags and data; the local window is built later by createJWin. The TS ID is
		// written into wTS itself, so the caller's object is changed as well.
		this.handleMoveOutOfScreen = handleMoveOutOfScreen;
		this.handleSetBoundsForMaximize = handleSetBoundsForMaximize;
		
		winTS = wTS;	
		winTS.winID = winID;

	}

	/**
	 * Applies the TS client bounds recIn to the local window after adding the insets and the
	 * mumoOff shift. With setAlways false, nothing changes unless the window is shown cut and its
	 * bounds differ from dispRec. Example: recIn at -300/10 with zero insets and zero mumoOffX
	 * gives local x -300.
	 */
	public void checkSetSizeAndLocation(Rectangle recIn, boolean setAlways, boolean outOfScreen) {

		logger.debug(" -- component: " + canvas.getX() 
				+ "/"+ canvas.getY()
				+ "/" + canvas.getWidth() 
				+ "/" + canvas.getHeight());
		logger.debug(" -- jWIN     : " + jWIN.getX()
				+ "/" + jWIN.getY()
				+ "/" + jWIN.getWidth() 
				+ "/" + jWIN.getHeight());
		logger.debug(" -- recIn    : org. Rec was out of screen:" + (outOfScreen ? "Yes" : "NO") 
				+ " -- show: " + recIn.toString());

		boolean setloc = setAlways;
		boolean setsize = setAlways;

		int xx = recIn.x - ins.left + surface.mumoOffX;
		int yy = recIn.y - ins.top + surface.mumoOffY;
		int ww = recIn.width + ins.right + ins.left;
		int hh = recIn.height + ins.bottom + ins.top;

		if (handleMoveOutOfScreen && outOfScreen) {

			Rectangle rec = new Rectangle(xx, yy, ww, hh);

			logger.info("  -- dispRec (equal: " + (rec.equals(dispRec) ? "yes" : "no") + ") old/new: "
					+ (dispRec == null ? "null" : dispRec.toString()) + "/" + rec.toString());

			// When the window is cut, only the location or size that differs from the previous
			// dispRec is applied; identical bounds leave setAlways in charge.
			if (!rec.equals(dispRec))	{
				setloc = dispRec == null || dispRec.x != xx || dispRec.y != yy ;
				setsize = dispRec == null || dispRec.width != ww || dispRec.height != hh;
				dispRec = rec;
			}
		}

		logger.debug("  -- (out of screen:" + (outOfScreen ? "Yes" : "NO")
			+ ") reset size/location " + setsize + "/" + setloc
			+ " to " + (dispRec == null ? "null" : dispRec.toString()));

		if (setsize) {

				logger.info("  -- call setSize to: " + ww + "/" + hh);
				// The canvas and the window are both given the same size.
				canvas.setSize(ww, hh);
				jWIN.setSize(ww, hh);
		}

		if (setloc) {

			logger.info("  -- call setLocation to: " + xx + "/" + yy);

			jWIN.setLocation(xx, yy);
		}

			logger.debug(" -- component: " + canvas.getX() 
					+ "/"+ canvas.getY()
					+ "/" + canvas.getWidth() 
					+ "/" + canvas.getHeight());
			logger.debug(" -- jWIN     : " + jWIN.getX()
					+ "/" + jWIN.getY()
					+ "/" + jWIN.getWidth() 
					+ "/" + jWIN.getHeight());

			logger.debug("  -- dispRec : " + (dispRec != null ? dispRec.toString(): "null"));
	}

	public void rePaintWin() {
		int xx = winTS.xOff - ins.left + surface.mumoOffX;
		int yy = winTS.yOff - ins.top + surface.mumoOffY;
		int ww = winTS.width + ins.right + ins.left;
		int hh = winTS.height + ins.bottom + ins.top;

		logger.debug("Win -> rePaintWin called for  0x" + Integer.toHexString(winTS.winID) 
				+ "  at x/y/w/h: " + xx + "/" + yy + "/" + ww + "/" + hh);

		// keep winTS as set by the TS; the shown part is clipped to the virtual screen
		Rectangle oTSRec = new Rectangle(winTS.xOff, winTS.yOff, winTS.width, winTS.height);

		Point at = new Point(0,0);

		Rectangle wRec = surface.checkWinInVirtScreen(oTSRec, at);

		if (handleMoveOutOfScreen) {
			// setAlways is true, so the bounds are applied even when they match dispRec; the
			// window counts as cut when the visible region differs from the TS rectangle.
			checkSetSizeAndLocation(wRec, true, !wRec.equals(oTSRec));
		} else {
			canvas.setSizeAndOffset(winTS.width, winTS.height);
			logger.debug("  -- call setLocation/setSize to: " + xx + "/" + yy);
			jWIN.setLocation(xx, yy);
			jWIN.setSize(ww, hh);
		}

		jWIN.repaint();
	}
	
	/**
	 * Does nothing before createJWin.
	 */
	public void dispose() {

		if (jWIN != null) {
			jWIN.dispose();
		}
	}

	public void getFocusOnMAC() {
		// Focus is requested only after createJWin; the log line is written either way.
		if (created) {
			canvas.requestFocus();
		}
		logger.info("show and request focus 0x" + Integer.toHexString(winTS.winID) + "/" + winTS.title);
	}

	public void toFront() {
		if (jWIN != null) {
			jWIN.toFront();
		}
	}

	public void setVisible(boolean visible) {
		logger.debug("show (" + (visible ? "YES" : "NO") + " JWin 0x" + Integer.toHexString(winTS.winID));
		if (jWIN != null) {
			jWIN.setVisible(visible);

			// Showing the window also requests focus for its canvas.
			if (visible) {
				getFocusOnMAC();
			}

		}
	}

	/**
	 * iconifies the frame; if oldSize is not null it is kept as bounds to
	 * restore on deiconify
	 * @param oldSize
	 */
	public void setIconifiedByTS(Rectangle oldSize, int oldState) {

		// restoreBounds keeps its previous value when oldSize is null.
		if (oldSize != null) {
			restoreBounds = oldSize;
		}

		logger.debug("show iconified by TS JWin 0x" + Integer.toHexString(winTS.winID));
		if (JFrame.class.isInstance(jWIN)) {
			// Set before setState so that windowDeiconified restores restoreBounds once; only
			// frames are iconified.
			iconifiedByTS = true;
			((JFrame) jWIN).setState(JFrame.ICONIFIED);
		}		
	}

	public void setStateChangedByTS() {
		logger.debug(" set stateChangedByTS = true");
		// Consumed by the next componentResized, which then treats that resize as coming from the
		// TS.
		stateChangedByTS = true;
	}

	public void setMaximizedByTS() {
		// The frame is maximized locally; the resize that follows is handled in componentResized.
		if (jWIN != null) {
			logger.debug("show maximized by TS -- do it with Java -- set ext.Style maximized for JWin 0x" 
					+ Integer.toHexString(winTS.winID));
			((JFrame) jWIN).setExtendedState(JFrame.MAXIMIZED_BOTH);
		}
	}

}
