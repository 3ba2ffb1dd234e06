package net.calvero.rdp.rdp6.seamlessRAIL;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JWindow;

import net.calvero.rdp.Common;
import net.calvero.rdp.RepaintAreaChecker;
import net.calvero.rdp.UpdateCursorListener;
import net.calvero.rdp.WrappedImage;
import net.calvero.rdp.keymapping.KeyCode_FileBased;
import net.calvero.rdp.rdp5.cliprdr.ClipChannel;

import org.apache.log4j.Logger;

public class SeamlessRAILSurface implements RepaintAreaChecker, UpdateCursorListener  {
	static final int SHOW_HIDDEN = 0x0;		// show states of a window as sent by the TS (see [MS-RDPRAIL] Window Orders)
	static final int SHOW_MINIMIZED = 0x2;
	static final int SHOW_MAXIMIZED = 0x3;
	static final int SHOW_NORMAL = 0x5;
	
	private Image[][] iconcache= new Image[3][13];
	
	protected static Logger logger = Logger.getLogger(SeamlessRAILSurface.class);
	protected WrappedImage backstore = null;
	protected Common common = null;
	protected KeyCode_FileBased keyMap = null;
	protected boolean screenBoundsForMaximiseCanChange = false;      // to look if screenbounds for maximize can change
	
	Frame dummyFrame = null; 	       // this is the dummyFrame to be used for the Owner of the main-windows 

	public boolean inDesktopInitialization = false;	//  JRDP desktop construct is once more started / continued
	int mumoOffX = 0;	 	       // multi-monitor offset x -- set when all windows are created
	int mumoOffY = 0;	 	       // multi-monitor offset y

	int activeWin = 0;	               // the active windows window-ID
	boolean activeWinStillNotSet = false;  // Flag if the active Win could not be set from the Server yet
	boolean activeWinSetByTS = false;      // Flag to memorize if the ts-app has set the active window
	public int activeWinSendToTS = -1;
	
	int nZOrders = 0;	             // the number of windows in the WINDOW_ORDER_TYPE_FIELD_ZORDER
	
	private int winInTSMove = 0;						// the window currently moved/sized by the TS
	
	private static final int DEFAULT_ZORDER_WINS = 10;	// default zOrder-Windows - value - so grow  by this value!
	private int  nArrEntries = DEFAULT_ZORDER_WINS;		// the number of entries made for zOrderWnds
	public int getNumZOrderWins() {return nArrEntries;};	// gets the number of entries made for zOrderWnds
	
	int[] zOrderWnds = new int[DEFAULT_ZORDER_WINS];	// the windows ID in WINDOW_ORDER_TYPE_FIELD_ZORDER
	
	private HashMap<Integer, SeamlessRAILWin> windows = new HashMap<Integer, SeamlessRAILWin>(); // storage for allWindows to be able to find by winID

	// for ClipBoard-Handling
	public ClipChannel clipChannel;

	
// ----------------------------------------------------------------------------------------------------
// ----------------------------------------------------------------------------------------------------

	public SeamlessRAILSurface(ClipChannel clipChannel) {
	    super();
	    this.clipChannel = clipChannel;
	    
	    dummyFrame = new Frame();
	    dummyFrame.setVisible(false);
	}
	
	public void setBackstore(WrappedImage backstore) {
		this.backstore = backstore;
	}
		
	public void setCommon(Common common) {
		this.common = common;

		common.frame.canvas.addUpdateCursorListener(this); // so we can set the Cursor on all remaining java windows when a new Cursor is set

		// screen bounds for maximize can only change with multi-monitor support and more than one screen
		screenBoundsForMaximiseCanChange = (common.options.muMoSupported && common.options.nScreens > 1);
	}
	
	public void setKeyMap(KeyCode_FileBased keyMap) {
	    this.keyMap = keyMap;
	}
	
	/**
	 * Disposes only windows that were created. The map itself is not cleared, so the entries stay
	 * after disposal.
	 */
	public void dispose() {
		if (dummyFrame != null) {
			dummyFrame.dispose();	
			dummyFrame = null;
		}
		
		Iterator<SeamlessRAILWin> it = windows.values().iterator();
		while (it.hasNext()) {
			SeamlessRAILWin ww = it.next();
			logger.debug("dispose win: 0x" + Integer.toHexString(ww.winTS.winID) + " -- " + ww.winTS.title);
			if (ww != null && ww.created) {
				ww.dispose();		
			}
		}

		// discard all icons
		for (int ii = 0; ii < 3; ii++) {
			for (int jj = 0; jj < 13; jj++) {
				Image img = iconcache[ii][jj];
				if (img != null) {
					img.flush();		
					iconcache[ii][jj] = null;
				}
			}
		}
    }

	public void checkRepaintArea(Rectangle rec) {
		boolean totalIn = false;
		
		logger.debug("checkRepaintArea for x/y/w/h: " + rec.x + "/" + rec.y + "/" + rec.width + "/" + rec.height);
		
		dumpZOrder();
		// Walks the z-order front to back and stops at the first window that fully contains the
		// area. Windows behind a covering window are not repainted.
		for (int jj = 0; jj < nZOrders && !totalIn; jj++) {
			SeamlessRAILWin ww = windows.get(getZOrderWin(jj));
			if (ww != null && ww.created) {
				// Skips windows being moved by the TS and windows hidden or minimized; only show
				// states above SHOW_MINIMIZED (maximized or normal) are treated as on screen.
				if (!ww.inTSMove && ww.winTS.showState > SHOW_MINIMIZED ) {
					Rectangle wRec = new Rectangle(ww.winTS.xOff, ww.winTS.yOff, ww.winTS.width, ww.winTS.height);
					if (wRec.intersects(rec)) {	
						totalIn = wRec.contains(rec);
						logger.debug("updated in win: 0x" + Integer.toHexString(ww.winTS.winID) + " -- " + ww.winTS.title + "-- totalin: " + (totalIn ? "YES" : "NO")  + "   inTSMove: " + ww.inTSMove + " --- " + wRec);
						ww.canvas.repaint();
						ww.checkLocalMoveEnd();						// repaint done -> check if a local move has ended
					} 
				} 
			} else { 
				logger.debug("!!!!!!ERROR win NOT in Windows!! winID: 0x" + Integer.toHexString(getZOrderWin(jj)));								
			}
		}

	}	

	public void setNewCursor(Cursor cc) {
		Iterator<SeamlessRAILWin> it = windows.values().iterator();
		while (it.hasNext()) {
			SeamlessRAILWin ww = it.next();
			if (ww != null && ww.created) {
				ww.canvas.setCursor(cc);		
			}
		}
	}

	/**
	 * Returns the first window whose Java window has focus. Every stored window must have a jWIN
	 * here, which does not hold during desktop initialisation.
	 */
	public SeamlessRAILWin getLocalFocusHolder() {
		Iterator<SeamlessRAILWin> it = windows.values().iterator();
		while (it.hasNext()) {
			SeamlessRAILWin ww = it.next();
			if (ww.jWIN.hasFocus())
				return ww;		
		}
		return null;
	}
	
	/**
	 * Scans by winTS.winID instead of the map key, so it finds a window even if it was stored
	 * under another key.
	 */
	public SeamlessRAILWin getJWIN(int winID) { 
		Iterator<SeamlessRAILWin> it = windows.values().iterator();
		while (it.hasNext()) {
			SeamlessRAILWin ww = it.next();
			if (ww.winTS.winID == winID)
				return ww;		
		}
		return null;
	}

// ----------------------------------------------------------------------------------------------------
// Set the new MaximizeBounds for the window if anything changed with virtualScreen-Bounds

// (screenBoundsForMaximize may be null)
// (changed is a one-element boolean-array where returns  true if maximize-bounds changed )

	public Rectangle getScreenBoundsForMaximize(Point midFrame, Rectangle oldBounds, boolean[] changed) {
		// When the bounds cannot change, oldBounds is returned as it is and changed stays false.
		Rectangle newBounds = oldBounds;	// keep the old bounds

		changed[0] = false;
		if (screenBoundsForMaximiseCanChange) {
			// we have muMo and more than one screen
			newBounds = common.getScreenBoundsWithoutIns(midFrame);
			if (newBounds != null) {
				logger.debug("new maximizedBounds: " + newBounds.toString());
				changed[0] = !newBounds.equals(oldBounds);							
			} else {
				logger.debug("new maximizedBounds: null");
				// A null result counts as a change only if there were bounds before.
				changed[0] = oldBounds != null;
			}
		}

		return newBounds;
	}

// ----------------------------------------------------------------------------------------------------
// returns the window owner of the given window
	
	private Window findJWinOwner(SeamlessRAILWin win) {
		Window owner = null;
		
		// An owner ID of 0 means no owner. A nonzero owner without a known window gets no owner,
		// unless the style test below applies.
		if (win.winTS.owner != 0) {
			SeamlessRAILWin jOwner = getWin(win.winTS.owner);
			if (jOwner != null) {
				owner = jOwner.jWIN;
			}
			else {
				logger.info("!!!!!TS-Win with owner -- BUT JWin NOT!!!");
			}
		}
		
		// windows with popup style or with both extended bits 0x80 and 0x08 set get the dummyFrame as owner
		if (owner == null && ((win.winTS.style & SeamlessRAILWinTS.WS_POPUP) == SeamlessRAILWinTS.WS_POPUP ||
				(win.winTS.styleEx & SeamlessRAILWinTS.WS_TOOLTIPTOP) == SeamlessRAILWinTS.WS_TOOLTIPTOP))
		{
			owner = dummyFrame;	            // make the dummyFrame their owner!!
		}
		
		return owner;
		
	}

// ----------------------------------------------------------------------------------------------------
// checks if newRec is still in the new virtual frame (common.option.width / common.option.height) 
// and if not it clips the Rec to it

	public Rectangle checkWinInVirtScreen(Rectangle oldRecImg, Point drawAt) {
		Rectangle newRec = new Rectangle(oldRecImg);
	
		// Clips the rectangle to the virtual screen and records in drawAt how far the image was
		// shifted. For example, x=-30 with width 100 gives x=0, width 70 and drawAt.x=30.
		if (newRec.x < 0) {
			drawAt.x = 0 - newRec.x;
			newRec.width += newRec.x;
			if (newRec.width < 0) newRec.width = 0;
			newRec.x = 0;
		}
		if (newRec.y < 0) {
			drawAt.y = 0 - newRec.y;
			newRec.height += newRec.y;
			if (newRec.height < 0) newRec.height = 0;
			newRec.y = 0;
		}
		
		// The right and bottom clips can give a negative width or height when x or y already lies
		// past the screen edge.
		if ((newRec.x + newRec.width) > common.options.width) {
			newRec.width = common.options.width - newRec.x;
		}

		if ((newRec.y + newRec.height) > common.options.height) {
			newRec.height = common.options.height - newRec.y;
		}
		if (!newRec.equals  (oldRecImg))
			logger.info("---- Rec out of Screen: " + oldRecImg.toString() + " -- " + newRec.toString());
		
		return newRec;
	}
	
	private void rePaintWin(SeamlessRAILWin win) {
		// A window larger than the virtual screen in either dimension counts as maximized by the
		// TS. This differs from checkMaximizedToVirtualScreen, which needs both dimensions to be
		// larger.
		boolean isMaximizedByTS = (win.winTS.width > common.options.width) || 
										(win.winTS.height > common.options.height);

		logger.debug(" wBoundsAllOutOfVirtScreen  triggert by TS-maximize?: " + isMaximizedByTS + "/" + win.stateChangedByTS);
		// Skips the repaint only when the window is oversized and its state change came from the
		// TS.
		if (!isMaximizedByTS || !win.stateChangedByTS) {	
			win.rePaintWin();		// this window is OK extra Repaint the window --> otherwise: Window is maximized - its new bounds does not have to correspond with Win-Data from Server
		} else {
			logger.debug(" wBoundsAllOutOfVirtScreen  triggert by TS-maximize -- dont repaint -- handle in sized!!");
		}
	}

// ----------------------------------------------------------------------------------------------------
// this method sets the owner to the window and creates the window
// it is called if Desktop and all its necessary windows are painted and all earlier eventes came from TS!
	
	public void createAllJWins() {
		mumoOffX = common.options.getxOff();
		mumoOffY = common.options.getyOff();
		logger.debug("Desktop_arc initialized -- now create all jWins!! (offMumo: x/y: " + mumoOffX + "/" + mumoOffY);
		// now create all given windows!! so that they have the get-Owner properly set!!
		SeamlessRAILWin win = null;
		// Creates the windows back to front, so an owner is created before the windows listed in
		// front of it and findJWinOwner can find its jWIN.
		for (int jj = nZOrders - 1; jj >= 0 ;jj--) {
			win = windows.get(getZOrderWin(jj));
			if (win != null) {  					
				Window owner = findJWinOwner(win);
				win.createJWin(backstore, owner, keyMap, this, common);
				dumpWin(win);
				// Must follow createJWin, because the repaint works on the created Java window.
				rePaintWin(win);						// need to be after createJWIn  -> handlewinInVirtScreen

				win.setVisible(true);	
				// Only frames get the iconified or maximized state; other window kinds are just
				// made visible.
				if (JFrame.class.isInstance(win.jWIN)) {
					
					if (win.winTS.showState == SHOW_MINIMIZED) 
						((JFrame) win.jWIN).setState(JFrame.ICONIFIED);
					else if (win.winTS.showState == SHOW_MAXIMIZED) 
						((JFrame) win.jWIN).setState(JFrame.MAXIMIZED_BOTH);
				}
			}  
		}
		logger.debug("-- all jWins created!!");
	}

// ----------------------------------------------------------------------------------------------------
// creates the appropriate swing class to the windo
// will be called as soon as a new ts-window comes/has been recived
	
	public void createNewJWin(int winID, SeamlessRAILWinTS winTS) {
		Window jOwner = null;
		SeamlessRAILWin win = new SeamlessRAILWin(winID, winTS, common.options.handleMoveOutOfScreen, common.options.handleSetBoundsForMaximize);
		// While the desktop is still initialising, only the data is stored. createAllJWins later
		// builds the Java window once the owners exist.
		if (!inDesktopInitialization) {							// if not all windows are created- wait until all created then create each JWin with correct owner
			jOwner = findJWinOwner(win);
			win.createJWin(backstore, jOwner, keyMap, this, common);
			win.setVisible(true);
		}
		putWin(winID, win);
	}
	
	public void moveSizeEndTS(int winID) {
		SeamlessRAILWin win = windows.get(winID);
		// The window is looked up without a null check, so winID must be a known window.
		if (JFrame.class.isInstance(win.jWIN) && screenBoundsForMaximiseCanChange) {
			/*a move/size operation has stopped*/
			// we have a Frame and can Move to other screen -> look if new screen bounds has changed
			boolean[] changed = new boolean[1];
			win.screenBoundsForMaximize = getScreenBoundsForMaximize(win.getMidFramePoint(), win.screenBoundsForMaximize, changed);
			// Setting the maximized bounds also depends on a per-window option, while the stored
			// bounds are always updated.
			if (changed[0] && win.handleSetBoundsForMaximize) {        // set the Bounds for the maximize-window  
				logger.debug("******NEW MaximizedBounds set!! (TS MoveSizeEnd) " + win.screenBoundsForMaximize);
				((JFrame) win.jWIN).setMaximizedBounds(win.screenBoundsForMaximize);	
			}

		}
	}
	
	public void setInTSMove(int winID) {
		int id = winID;
		// A winID of 0 ends the current TS move. The flag is then cleared on the window remembered
		// in winInTSMove, and that field is reset to 0.
		if (winID == 0) id = winInTSMove;
		
		SeamlessRAILWin win = windows.get(id);
		if (win != null) {
			win.inTSMove = (winID != 0);
			windows.put(id, win);
		}
		winInTSMove = winID;
		logger.debug("setInMove: " + (win != null && win.inTSMove) + " (" + Integer.toHexString(winID)+ ")  for 0x" + Integer.toHexString(id));
		
	}


// Z- ORDER
//	
// ----------------------------------------------------------------------------------------------------
	public int getZOrderWin(int ii) {
		// Indices at or beyond nZOrders return 0, the same value deleteZOrderWin writes, so 0
		// means "no window" here.
		if (ii < nZOrders)
			return zOrderWnds[ii];
		return 0;
	}
	
	/**
	 * Zeroes every slot holding winID instead of compacting the list, so nZOrders stays the same
	 * and later scans meet 0 entries that match no window.
	 */
	public void deleteZOrderWin(int winID) {
		for (int ii = 0; ii < nZOrders; ii++) {
			if (zOrderWnds[ii] == winID) {
				zOrderWnds[ii] = 0;
			}
		}
	}

// ----------------------------------------------------------------------------------------------------
// this method is called every time if a new zorder list is send by the TS
// it copies the list into zOrderWnds and grows that array if needed

	public void setZOrderWin(int[] wins) {
		// Grows capacity in steps of DEFAULT_ZORDER_WINS: with 10 entries and a list of 23, it
		// becomes 30. Growing drops the old array first, so nZOrders is 0 until the copy below
		// sets it again.
		if (wins.length > nArrEntries) {
			disposeZOrder();
			while (wins.length > nArrEntries) nArrEntries += DEFAULT_ZORDER_WINS; 
			zOrderWnds = new int[nArrEntries];
			logger.info("NEW zOrder created!! " + nArrEntries);
			dumpZOrder();
		}

		nZOrders = wins.length;
		int ii = 0;
		
		for (ii = 0; ii < nZOrders; ii++) {                                          
			zOrderWnds[ii] = wins[ii];
		}
		while (ii < nArrEntries) zOrderWnds[ii++] = 0;
	}

	/**
	 * Sets zOrderWnds to null and nZOrders to 0. Callers outside setZOrderWin must give a new list
	 * through setZOrderWin before anything indexes zOrderWnds again.
	 */
	public void disposeZOrder() {
		zOrderWnds = null;				// so create a new list
		nZOrders = 0;
	}
	
// ----------------------------------------------------------------------------------------------------
// returns the WindowStructure to the given winID which is used t store
// all necessary SeamlessAttributes

	public SeamlessRAILWinTS getWinTS(int winID) {
		
		// The window is looked up without a null check, so winID must be known; the same holds for
		// putWinTS, isParentOfActiveWin and updateJWin.
		SeamlessRAILWin win = windows.get(winID);
		return win.winTS;
	}
	
// ----------------------------------------------------------------------------------------------------
// stores the new SeamlessRAILWinTS structure in the windows-hash
	
	public void putWinTS(int winID, SeamlessRAILWinTS winTS) {
		SeamlessRAILWin win = windows.get(winID);
		win.winTS = winTS;
		windows.put(winID, win);
	}

	public SeamlessRAILWin getWin(int winID) {
		return windows.get(winID);
	}

	public void putWin(int winID, SeamlessRAILWin win) {
		windows.put(winID, win);
	}
	
	public boolean deleteWin(int winID) {
		boolean done = false;
		logger.debug("   DELETE Window!!   0x" + Integer.toHexString(winID));
		if (windows.containsKey(winID)) {
			SeamlessRAILWin win = windows.get(winID);
			logger.debug("   DELETE Window  0x" + Integer.toHexString(winID) + "  --  " + win.winTS.title);
			
			// Must run before dispose and removal, because it reads the parent app frame of the
			// window through getWin.
			findNextTopMostWindow(win);
			// A plain sub-window that is not dialog-like and has an owner hands focus back to its
			// owner's canvas. The owner is assumed to still be present.
			if (!win.isDlgLikeSubWin && !JFrame.class.isInstance(win.jWIN) && win.winTS.owner != 0) {
				SeamlessRAILWin jw = getJWIN(win.winTS.owner);
				jw.canvas.requestFocus();
			}

			
			win.dispose();
			windows.remove(winID);
			deleteZOrderWin(winID);
			done = true;
		}
		return done;
	}
	public void setTSAppID(int winID, String appID) {
		SeamlessRAILWin win = getWin(winID);
		if (win != null) {
			win.winTS.appID = appID;
			putWin(winID, win);
			logger.debug(" WINDOWs 0x" + Integer.toHexString(winID) + " AppID set to: " + appID);
			// The window is refreshed only when no bounds correction took place.
			if (!checkWinBoundsOutOfSync(winID)) updateJWin(winID, win.winTS, false, null, 0);
		}

	}

	public boolean isParentOfActiveWin(int winID) {
		SeamlessRAILWin win = getWin(activeWin);
		if (win.winTS.owner == winID) return true;
		else return false;
		
	}
	
// ----------------------------------------------------------------------------------------------------
// walks up the owner chain to find the ID of the application frame of the window
//

	public int findParentAppFrameID(int winID) { 
		int parentAppFrameID = winID;
		SeamlessRAILWin parentAppFrame = getWin(winID);
		boolean found = (parentAppFrame == null);
		
		// Follows owner IDs upward until it reaches a frame, a missing window, or an owner of 0.
		// It returns the last ID reached, which can be the ID of a window that is not stored.
		while (!found	&&   parentAppFrame.winTS.owner > 0) {
			parentAppFrameID = parentAppFrame.winTS.owner;
			parentAppFrame = getWin(parentAppFrameID);
			found = (parentAppFrame == null  ||  JFrame.class.isInstance(parentAppFrame.jWIN));
		} ;

		if (parentAppFrame != null) {
			logger.debug("found ParentAppFrameID: 0x" + Integer.toHexString(parentAppFrame.winTS.winID) + " -- " + parentAppFrame.winTS.title);
		}

		return parentAppFrameID;
	}
	
	public SeamlessRAILWin findParentAppFrame(SeamlessRAILWin win) {
		SeamlessRAILWin parentAppFrame = win;
		boolean found = false;
		
		// Stops when the owner lookup gives null or a frame. The result is null when the chain
		// ends without a frame, and the given window itself is never returned.
		while (!found) {
			parentAppFrame = getWin(parentAppFrame.winTS.owner);
			found = (parentAppFrame == null  || JFrame.class.isInstance(parentAppFrame.jWIN));
		} ;

		if (parentAppFrame != null) {
			logger.debug("found ParentAppFrame: 0x" + Integer.toHexString(parentAppFrame.winTS.winID) + " -- " + parentAppFrame.winTS.title);
		}

		return parentAppFrame;
	}
	
	/**
	 * Walks the owner chain of the active window. It returns true if thisWinID is any owner on
	 * that chain, but not if thisWinID is the active window itself.
	 */
	public boolean isActiveWinSubDlgOf(int thisWinID) {
		boolean found = false;
		int wID = activeWin;
		SeamlessRAILWin ww = getWin(wID);
				
		while (!found && ww != null) {
			wID = ww.winTS.owner;
			found = (wID == thisWinID);
			ww = getWin(wID);
		}				
		return found;
	}
	
// ----------------------------------------------------------------------------------------------------
// finds the next Top-Titled-Window from  (win.winID - i.e.: parentAppFrame.topMostTitledWinID)
// 
// !!!: this handles never setActiveWin/focus etc... - it only sets the topMostField for subDlgs of AppFrame!!
// 
	protected void findNextTopMostWindow(SeamlessRAILWin win) {
		// Only applies when the removed dialog is the current top-most titled window of its app
		// frame. The new top-most becomes the direct child of the app frame on the removed
		// window's owner chain, or else the app frame itself.
		if (win.isDlgLikeSubWin && win.parentAppFrameID != 0) {
			SeamlessRAILWin parentApp = getWin(win.parentAppFrameID);
			if (parentApp != null && parentApp.topMostTitledWinID == win.winTS.winID) {  // win is actual topWin -> next
				SeamlessRAILWin ww = win;
				while (ww.winTS.owner != 0 && ww.winTS.owner != win.parentAppFrameID) ww = getWin(ww.winTS.owner);						
			
				if (ww.winTS.owner != 0)		 // we've found a subDlg
					parentApp.topMostTitledWinID = ww.winTS.owner;
				else	// the owner is mainDlg of ParentAppFrame
					parentApp.topMostTitledWinID = win.parentAppFrameID;     // owner of dlg must be the topMostTitled window
			}
		}
	}
	
	protected void setParentTopMostTo(SeamlessRAILWin win) {

		if (win.isDlgLikeSubWin) {
			SeamlessRAILWin parent = getWin(win.parentAppFrameID);
			if (parent != null) {
				parent.topMostTitledWinID = win.winTS.winID;
				logger.debug("setParentTopMostTo of: 0x" + Integer.toHexString(win.parentAppFrameID) + " to: 0x" + Integer.toHexString(win.winTS.winID));
			}
		}
	}

// ----------------------------------------------------------------------------------------------------
// 
	public void toFrontJWin(int winID) {
	    SeamlessRAILWin ww = getWin(winID);
		if (ww != null) {
				// refresh the canvas for refreshing
				ww.canvas.repaint();
		    	ww.toFront();
		    	
				setParentTopMostTo(ww);
				logger.debug("toFront: ");
				dumpWin(ww);
	    } 					
	}

	
// ----------------------------------------------------------------------------------------------------
//		sets the given winID as active win by the TS and calls toFront() through SeamlessRAILWin 
		
	public boolean setActiveWinByTS(int winID) {
		boolean done = false;
		SeamlessRAILWin ww = getWin(winID);
		if (ww != null) {
		    	
		    // A TS activation that echoes the ID this client just sent is not counted as set by
		    // the TS. The pending ID is cleared in both cases.
		    if (winID != activeWinSendToTS)
		    	activeWinSetByTS = true;		// we've set the activeWin by TS
		    activeWinSendToTS = -1;
	    	ww.toFront();
			ww.getFocusOnMAC();
			
			setParentTopMostTo(ww);
						
			done = true;
			logger.info(" -- set active win by TS 0x" + Integer.toHexString(winID) + "/" +activeWinSetByTS); 
	    } else
			logger.debug("!!!!!!ERROR win == null in setActiveWinByTS: 0x" + Integer.toHexString(winID));	    
	    
		return done;
	}

// ----------------------------------------------------------------------------------------------------
// 
	
	public void toFrontJWinAndSubs(int winID, String msg) {
	    SeamlessRAILWin ww = getWin(winID);
	    
		if (ww != null) {
	    	ww.toFront();
	    } else { 
			logger.debug("!!!!!!ERROR win == null in toFrontJWinAndSubs (" + msg + "): 0x" + Integer.toHexString(winID));
	    }
	}
	
// ----------------------------------------------------------------------------------------------------
//	 returns true if an out-of-sync has occured and was corrected
	
	public boolean checkWinBoundsOutOfSync(int winID) {
		boolean wasOutOfSync = false;	
		SeamlessRAILWin win = getWin(winID);
		
		if (win != null) {
			wasOutOfSync = win.checkWinBoundsOutOfSync();
		}		
		return wasOutOfSync;
	}
	

// ----------------------------------------------------------------------------------------------------
// updates icon and show state of the window from the TS data and repaints it
//

	public void updateJWin(int winID, SeamlessRAILWinTS winTS, boolean newShowState, Rectangle oldSize, int oldShowState) {
		SeamlessRAILWin ww = getWin(winID);
		
		logger.info("updateJWin winID: " + Integer.toHexString(winID) + " -- " + ww.winTS.title + " -- new state " + newShowState + "  -- newIcon: " + ww.winTS.hasNewIcon);

		// Updates arriving before the Java window exists are dropped, hasNewIcon included. The
		// icon flag stays set and is applied on a later update.
		if (!ww.created) { 
			logger.info("cannot updateJWin winID (still not created!): " + Integer.toHexString(winID) + " -- " + ww.winTS.title + " -- new state " + newShowState + "  -- newIcon: " + ww.winTS.hasNewIcon);
			return;
		}

		if (ww.winTS.hasNewIcon) {
			setIconsFromCache(ww);
			ww.winTS.hasNewIcon = false;
		}
		
		if (newShowState) {
			ww.setStateChangedByTS();
			switch (ww.winTS.showState) {
				case (SHOW_HIDDEN) :	

					ww.setVisible(false);
					break;
					
				case (SHOW_MINIMIZED) :
					ww.setIconifiedByTS(oldSize, oldShowState);				
					break;

				case  (SHOW_MAXIMIZED) :
					// Without multi-monitor changes, a maximized window takes over the corrected
					// bounds stored earlier. Those corrected bounds are then used up.
					if (!screenBoundsForMaximiseCanChange && (ww.xywhCorrectedToJWIN != null)) {
						winTS.xOff = ww.xywhCorrectedToJWIN.x;
						winTS.yOff = ww.xywhCorrectedToJWIN.y;
						winTS.width = ww.xywhCorrectedToJWIN.width;
						winTS.height = ww.xywhCorrectedToJWIN.height;
						ww.xywhCorrectedToJWIN = null;
					}
					ww.setMaximizedByTS();
					break;

				case  (SHOW_NORMAL) :
					ww.setVisible(true);
					break;
			}
		} 
		
		rePaintWin(ww);
	}
	
	
	public boolean checkMaximizedToVirtualScreen(int width, int height) {
		boolean itIs = (width > common.options.width) && (height > common.options.height);
		logger.debug(" window is maximizedByTS: " + itIs);
		return itIs;
	}
	
	public void putIconToCache(Image img, int nCache, int nIcon) {
		// Indices outside the 3 x 13 cache are logged and ignored instead of throwing.
		if (nCache < 0 || nCache >= iconcache.length || nIcon < 0 || nIcon >= iconcache[nCache].length) {
			logger.warn("icon cache entry out of range: " + nCache + "/" + nIcon);
			return;
		}
		iconcache[nCache][nIcon] = img;	
		
	}

	private Image getCachedIcon(int nCache, int nIcon) {
		if (nCache < 0 || nCache >= iconcache.length || nIcon < 0 || nIcon >= iconcache[nCache].length) {
			return null;
		}
		return iconcache[nCache][nIcon];
	}
	public void setIconsFromCache(SeamlessRAILWin ww) {
		if (JFrame.class.isInstance(ww.jWIN)) {
			String javaVersion = System.getProperty("java.version");
			System.out.println("Java version is " + javaVersion);
			// versions without the "1." prefix (9 and later) can always set icon lists
			boolean canIconImages = !javaVersion.startsWith("1.") || (javaVersion.length() > 2 && javaVersion.charAt(2) >= '6');
			if (canIconImages) {
				
				logger.info("set Icons form List for win (>=1.6): " + Integer.toHexString(ww.winTS.winID) + " -- " + ww.winTS.title);

				List<Image> icons = new ArrayList<Image>(2);
				Image img = getCachedIcon(ww.winTS.iconBigCache, ww.winTS.iconBigCacheEntry);
				if (img != null) icons.add(img);
				img = getCachedIcon(ww.winTS.iconSmallCache, ww.winTS.iconSmallCacheEntry);
				if (img != null) icons.add(img);				
				// Only a non-empty list is passed to setIconImages.
				if (!icons.isEmpty()) {		// List MUST not be empty
					((JFrame) ww.jWIN).setIconImages(icons);
				}
				
			} else {	// 1.5
				logger.info("set Icon for win (<1.6): " + Integer.toHexString(ww.winTS.winID) + " -- " + ww.winTS.title);
				
				Image img = getCachedIcon(ww.winTS.iconBigCache, ww.winTS.iconBigCacheEntry);
				if (img == null) {
					img = getCachedIcon(ww.winTS.iconSmallCache, ww.winTS.iconSmallCacheEntry);
				}
				if (img != null) {
					((JFrame) ww.jWIN).setIconImage(img);
				}
			}
		}
	}

	
// ----------------------------------------------------------------------------------------------------
// Dump Methods for debugging
	
	public void dumpZOrder() {
		SeamlessRAILWin ww = null;
		logger.info("-----------------zOrder: --------------------");
		for (int ii = 0; ii < nZOrders; ii ++) {
			ww = getWin(getZOrderWin(ii));
			if (ww != null && ww.winTS != null) {
				if (ww.jWIN != null) 
					logger.info("........ ID: 0x" + Integer.toHexString(getZOrderWin(ii)) + " -- " + ww.winTS.title + "   shown: " + ww.winTS.showState + "  parent: 0x" + Integer.toHexString(ww.winTS.owner) + " ---- " + ww.jWIN.getX() + "/" + ww.jWIN.getY() + "/" + ww.jWIN.getWidth() + "/" + ww.jWIN.getHeight());
				else
					logger.info("........ ID: 0x" + Integer.toHexString(getZOrderWin(ii)) + " -- " + ww.winTS.title + "   shown: " + ww.winTS.showState + "  parent: 0x" + Integer.toHexString(ww.winTS.owner)); 
			}
			else  
				logger.info("........ ID: 0x" + Integer.toHexString(getZOrderWin(ii)) + ""); 	
			
		}
		ww = getWin(activeWin);
		logger.info(" -- active Window ID: 0x" + Integer.toHexString(activeWin) + " -- " + ((ww != null) ? ww.winTS.title : "null"));
		logger.info("-----------------zOrder--------------------");

	}
	

	
	
	public void dumpWin(SeamlessRAILWin win) {	
		if (win == null) return;
		
		int nn = 0;
		
		logger.info("----------------- win ID: 0x" + Integer.toHexString(win.winTS.winID) + " --------------------");
		
		String msg = "";	
		if (win.winTS.owner != 0) {							// if owner is set -- 
			SeamlessRAILWin ww = getWin(win.winTS.owner);
			if (ww != null) msg = " -- " + ww.winTS.title + " -- " + ww.winTS.appID;
		}
		logger.info("     owner            : 0x" +  Integer.toHexString(win.winTS.owner) + msg);
		logger.info("     style/styleEx    : 0x" + Integer.toHexString(win.winTS.style) + "/0x" + Integer.toHexString(win.winTS.styleEx));
		logger.info("     showstate        : 0x" + Integer.toHexString(win.winTS.showState));
		logger.info("     title            : " + win.winTS.title );
		logger.info("     appID            : " + win.winTS.appID );

		if (win.jWIN != null) {
			if (JFrame.class.isInstance(win.jWIN)) {
				logger.info("     what win         : Frame");
				logger.info("     jWin owner null  : " + (win.jWIN.getOwner() == null ? "YES" : "NO"));
				logger.info("     topMost is       : 0x" + Integer.toHexString(win.topMostTitledWinID));				

			} else if (JWindow.class.isInstance(win.jWIN)) {
				logger.info("     what win         : Window which is DlgLike: " + (win.isDlgLikeSubWin? "YES" : "NO"));
				logger.info("     jWin owner null  : " + (win.jWIN.getOwner() == null ? "YES" : "NO"));				
				logger.info("      parentApp is    : 0x" + Integer.toHexString(win.parentAppFrameID));				
				
			}

		} else {
			logger.info("     what win         : NO jWIN - not jet created!!");			
		}

		logger.info("     icon chachID/pos:");		
		logger.info("          big         : " + win.winTS.iconBigCache + "/" + win.winTS.iconBigCacheEntry);
		logger.info("          small       : " + win.winTS.iconSmallCache + "/" + win.winTS.iconSmallCacheEntry);	
		
		logger.info("     window offset x/y: " + win.winTS.xOff + "/" + win.winTS.yOff);
		logger.info("     window offset w/h: " + win.winTS.width + "/" + win.winTS.height);
		logger.info("     client offset x/y: " + win.winTS.xOffClient + "/" + win.winTS.yOffClient);
		logger.info("     client delta  x/y: " + win.winTS.xClientDelta + "/" + win.winTS.yClientDelta);
		logger.info("     visWin offset x/y: " + win.winTS.xVisOff + "/" + win.winTS.yVisOff);
		
		if (win.winTS.rects != null) {
			nn = win.winTS.rects.length;
			logger.info("     window rects : " + nn);
			for (int ii = 0; ii < nn; ii++) {
				logger.info("       window rect(nr " + ii + " x/y/w/h: " + win.winTS.rects[ii].x + "/" + win.winTS.rects[ii].y + "/" + win.winTS.rects[ii].width + "/" + win.winTS.rects[ii].height);
			}
		}

		if (win.winTS.visRects != null) {
			nn = win.winTS.visRects.length;
			logger.info("     window visible rects : " + nn);
			for (int ii = 0; ii < nn; ii++) {
				logger.info("       window visible rect(nr " + ii + " x/y/w/h: " + win.winTS.visRects[ii].x + "/" + win.winTS.visRects[ii].y + "/" + win.winTS.visRects[ii].width + "/" + win.winTS.visRects[ii].height);
			}
		}

		
		logger.info("-------------------------------------");
		
	}
	
	public void dumpAllWins(String msg) {	
		logger.info("------------------Dump windows: " + msg + "-------------------");
		logger.info(" -- active Window ID: 0x" + Integer.toHexString(activeWin));
		
		dumpZOrder();
		Iterator<SeamlessRAILWin> it = windows.values().iterator();
		while (it.hasNext()) {
			SeamlessRAILWin win = it.next();
			dumpWin(win);
		}
		logger.info("------------------Dump windows-------------------");
	}

}
