/*
 * Mirrors the windows reported by a remote session as separate local seamless windows, all owned
 * and tracked by one undecorated frame. The central path is processSWindowInfo, which reads window
 * records from a packet and creates, retitles, moves or disposes SeamlessWindow objects held in a
 * map keyed by window handle. Other methods fan a single action out over that map: bringing to
 * front, cursor changes, repaints and focus. The frame also records a main window and an active
 * window, and tracks which handle should get focus after each update. dispose tears the children
 * down and releases shared references, after which the frame is not reused.
 */
package net.calvero.rdp.rdp5.seamless;

import java.awt.AWTException;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.calvero.rdp.Common;
import net.calvero.rdp.Input;
import net.calvero.rdp.Linsets;
import net.calvero.rdp.RdesktopCanvas;
import net.calvero.rdp.RdpPacket;
import net.calvero.rdp.WrappedImage;
import net.calvero.rdp.keymapping.KeyCode_FileBased;
import net.calvero.rdp.rdp5.cliprdr.ClipChannel;

import org.apache.log4j.Logger;

public class SeamlessFrame extends Frame implements WindowStateListener
{
	
	private static Logger logger = Logger.getLogger(SeamlessFrame.class);

	/**
	 * Window states as they appear in each record's dwStatus; processSWindowInfo compares them
	 * against the state stored in each window.
	 */
	static final int TS_FULLSCREEN=3;
	private static final int TS_MINIMIZED=2;
	private static final int TS_NORMALIZED=1;
	private KeyCode_FileBased keyMap;

	
	private SeamlessChannel sChannel = null;
	public SeamlessChannel getSChannel(){
		return sChannel;
	}
	/**
	 * Maps Integer window handles to SeamlessWindow; compound operations on it are done under the
	 * frame's monitor, and dispose sets it to null.
	 */
	private Map windows = new HashMap();
	
	private SeamlessWindow sWndMain = null;
	 private ClipChannel clipChannel; 
	
	private Robot robot;
	private RdesktopCanvas canvas;

	private WrappedImage backstore;
	private Common common;
	
	public void sethWndMain(SeamlessWindow sWnd){
		logger.debug("******** SET new FrameWndMain !! 0x"+Integer.toHexString(sWnd.getSWindowInfoHWnd().intValue()) + " - "+sWnd.getTitle());
		sWndMain=sWnd;
	}
	public boolean ishWndMain(SeamlessWindow sWnd){
		if(sWndMain!=null && sWndMain==sWnd)
			return true;
		return false;
	}
	
	private SeamlessWindow activeWin=null;
	/**
	 * Only windows with a non-empty title are recorded, so an untitled window never replaces the
	 * current active one.
	 */
	public void setActiveWin(SeamlessWindow sw){
		if(sw.getSWindowTitle().length()>0)
			activeWin=sw;
	}
	public SeamlessWindow getActiveWnd(){
		return activeWin;
	}
	
    /**
     * Handle of a window the user asked to focus; processSWindowInfo compares it with the first
     * reported window and clears it once it is handled.
     */
    public Integer focusAppWndByMsg = null;
    /**
     * Handle of the first window in the latest window-info packet, which is taken to be the
     * focused one.
     */
    public Integer curFocusedAppWin = null; 

	private final static boolean jnlpAppSupport = false;
	public final static boolean dummyAppSupport = false;
	public SeamlessFrame(SeamlessChannel channel, ClipChannel clipChannel, KeyCode_FileBased keyMap, Common common)
	{
		this.keyMap = keyMap;
		        this.clipChannel = clipChannel;

		sChannel = channel;
		this.backstore = common.frame.getCanvas().getBackstore();
		this.canvas = common.frame.getCanvas();
		this.common = common;
		// If the Robot cannot be created, the error is printed and robot stays null.
		try {
			robot = new Robot();
		} catch (AWTException e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
		sWndMain=null;
		setUndecorated(true);
		setTitle(common.options.windowsTitleConst + " - " + common.options.windowTitle );
		if(!common.underApplet){
			setVisible(true);
		}
	}
	/**
	 * The windows != null guard makes a second call a no-op; the frame is disposed first, then
	 * each child window, then all shared references are released.
	 */
	public void dispose(){
		if(windows!=null){
			super.dispose();
			if(windows!=null){
				// Iterates over a copy of the key set so the entries can be removed from the map
				// inside the loop.
				Set swSet = new HashSet(windows.keySet());
				Iterator iter = swSet.iterator();
				while(iter.hasNext()) {
					Integer key = (Integer) iter.next();
					SeamlessWindow w = (SeamlessWindow)windows.get(key);
					w.dispose();
					windows.remove(key); 
				}
			}
			windows=null;
			keyMap=null;
			clipChannel=null;
			backstore=null;
			canvas=null;
			common=null;
			robot=null;
			sChannel=null;
			logger.info("SeamlessFrame disposed");
		}
	}
	/**
	 * Makes all Seamless windows of this frame visible and brings them
	 * to the front.
	 */
	public synchronized void toFront()
	{
		for(Iterator it = windows.values().iterator(); it.hasNext();){
			SeamlessWindow w = (SeamlessWindow)it.next();
			w.setVisible(true);
			w.toFront();
		}
	}

	/**
	 * Returns the input of the last active window met in map iteration order, or null when none is
	 * active.
	 */
	public Input getInputofActiveWindow()
	{
		SeamlessWindow w;
		Input inp= null;
		for(Iterator it = windows.values().iterator(); it.hasNext();){
			w = (SeamlessWindow)it.next();
			if (w.isActive())
				inp = w.getCanvasInput(); 
		}
		return(inp);
	}
	/**
	 * Asks whether any of the Seamless windows of this frame is currently
	 * active.
	 * 
	 * @return True if one of the windows is currently active, otherwise false.
	 */
	public synchronized boolean isActiveWindow()
	{
		for(Iterator it = windows.values().iterator(); it.hasNext();)
			if(((SeamlessWindow)it.next()).isActive())
				return true;
		return false;
	}
	
	/**
	 * Every window whose handle does not match the given one is told to ignore its next activation
	 * before being raised, so raising it does not count as a user activation.
	 */
	public synchronized void activateOthers(Integer hWnd)
	{
		logger.info("...activate others: ");
		for(Iterator it = windows.values().iterator(); it.hasNext();){
			SeamlessWindow w = (SeamlessWindow)it.next();
			if(hWnd != w.getSWindowInfoHWnd()){
				w.setIgnoreActivation();
				w.toFront();
				logger.info("...windowActivated to front...(all others) "+w.getSWindowTitle());
			}
		}
	}

	/**
	 * Calls setCursor() on every Seamless window of this frame.
	 */
	public synchronized void setCursor(Cursor cursor)
	{
		for(Iterator it = windows.values().iterator(); it.hasNext();)
			((SeamlessWindow)it.next()).setCursor(cursor);
	}
	/**
	 * Calls triggerReadyToSend() on every Seamless window of this frame.
	 */
	public synchronized void triggerReadyToSend()
	{
		for(Iterator it = windows.values().iterator(); it.hasNext();)
			((SeamlessWindow)it.next()).triggerReadyToSend();
	}

	/**
	 * Joins the titles of windows whose state is above zero with " ; "; for example, windows
	 * titled A and B give "A ; B", and no such windows give an empty string.
	 */
	public synchronized String getAppWinTitles()
	{
		String appTitles="";
		for(Iterator it = windows.values().iterator(); it.hasNext();){
			SeamlessWindow sw = (SeamlessWindow)it.next();
			if(sw.getState()>0){
				if(appTitles.length()>0) appTitles += " ; ";
				appTitles += sw.getSWindowTitle(); 
			}
		}
		logger.debug("getAppWinTitles: "+ appTitles); 
		return(appTitles);
	}

	/**
	 * Repaints a region on every visible Seamless window it intersects,
	 * then makes all windows visible.
	 * 
	 * @param r Rectangle denoting the screen region to be repainted, or null for all.
	 */
	public synchronized void repaintWindows(Rectangle r)
	{
		// A null region repaints every visible window; otherwise only the visible windows whose
		// server-side rectangle intersects it are repainted.
		logger.debug("SeamlessFrame repaint which of the ("+windows.size()+") windows"+"region: "+ r);
		boolean winFound=false;
		for(Iterator it = windows.values().iterator(); it.hasNext();)
		{
			SeamlessWindow w = (SeamlessWindow)it.next();
			if(!w.isVisible()) continue;
			if(r == null || w.getSWindowInfoRec().intersects(r))
			{
				logger.debug("SeamlessFrame repaint windows: "+ r);
				winFound=true;
				w.repaintCanvas(r);
			}
		}
		if(!winFound && windows.size()>0) logger.info("!!!!!!!!!!SeamlessFrame no window found for region: "+ r);
		
		// Runs after the repaint loop, so hidden windows become visible without having been
		// repainted in this call.
		for(Iterator it = windows.values().iterator(); it.hasNext();)
			((SeamlessWindow)it.next()).setVisible(true);
	}

	
	/**
	 * Moves all seamless windows except the given one to their server-side
	 * position plus the screen offset.
	 * 
	 * @param notThisHWnd handle of the window that is not moved
	 */
	public void AWTMoveOtherWins(Integer notThisHWnd)
	{
		// Screen location equals the server-side position plus the offset; for example, x 100 with
		// an xOff of 20 places the window at 120.
		int xOff=common.options.getxOff();
		int yOff=common.options.getyOff();
		for(Iterator it = windows.values().iterator(); it.hasNext();)
		{
			SeamlessWindow w = (SeamlessWindow)it.next();
			if(w.getSWindowInfoHWnd() != notThisHWnd){
				int x = w.getSWindowInfoRec().x + xOff;		
       		    int y = w.getSWindowInfoRec().y + yOff;
    		    logger.debug("SubWindow *"+w.name()+"* "+ "move from "+w.getLocationOnScreen()+" x/y-Offs: "+xOff+"/"+yOff);
				// The flag is set before setLocation so the move can be recognised as coming from
				// the server rather than from the user.
				w.movedByTS=true;
    			w.setLocation(x,y);
			}
		}
	}
	
	/**
	 * Only the size is compared, so any move of a region exactly as large as the active window's
	 * rectangle is applied to that window; for example, a 400x300 region moving to (50, 80) puts
	 * the window at (50 + xOff, 80 + yOff).
	 */
	public void checkWindowMove(int width, int height, int xFrom, int yFrom, int xTo, int yTo){
		// a screen move of the active window's size is taken as a move of that window
		Rectangle oRec = new Rectangle(xFrom, yFrom, width, height);
		Rectangle nRec = new Rectangle(xTo, yTo, width, height);
		logger.debug("check WindowMove: oldRec: "+oRec);
		logger.debug("                  newRec: "+nRec);
		SeamlessWindow sw = activeWin;
		if(sw==null) return;
		Rectangle wRec = sw.getSWindowInfoRec();
		if(wRec==null) return;
		logger.debug("activeWnd: "+ sw.getSWindowTitle() + " - "+wRec);
			if(wRec.width==oRec.width && wRec.height==oRec.height){
			// Updates the rectangle object returned by getSWindowInfoRec, then passes it back
			// through setNewSWindowInfoRect.
			wRec.x=xTo;
			wRec.y=yTo;
			sw.movedByTS=true;
			sw.setNewSWindowInfoRect(wRec);
			sw.setLocation(xTo+common.options.getxOff(), yTo+common.options.getyOff());
			logger.debug("WinMove "+sw.getSWindowTitle()+ " location set to: "+ sw.getSWindowInfoRec() );
		}
	}
	public void movePointer(int x, int y){
		robot.mouseMove(x, y);
		logger.debug("Moved mouse pointer to this point ("+x+", "+ y + ")");
	}
	/**
	 * Gives focus to the window with the passed handle.
	 * 
	 * @param hWnd	The handle of the Seamless window to be focused
	 */
	public synchronized void focusWindow(Integer hWnd)
	{
		// Only the first window with a matching handle is focused; if none matches, nothing
		// happens.
		for(Iterator it = windows.values().iterator(); it.hasNext();)
		{
			SeamlessWindow w = (SeamlessWindow)it.next();
			if(w.getSWindowInfoHWnd() == hWnd)
			{
				w.setIgnoreActivation();
				w.focus();
				return;
			}
		}
	}

	/**
	 * The maximized bounds are set before the extended state so that maximizing uses those bounds.
	 */
	private void setAWTFullscreenOn(Rectangle bounds){
		setMaximizedBounds(bounds);
		logger.debug("setAWTFullscreenOn MAXIMIZE/fullscreen to bounds: "+bounds);
		setExtendedState(MAXIMIZED_BOTH);
	}

	
	/**
	 * Reads new window information and updates the corresponding windows:
	 * creates new ones, updates titles and positions of existing ones and
	 * disposes those no longer reported.
	 * 
	 * @param data RdpPacket containing the window information
	 * @param nWindows number of window infos in the packet
	 */
	public void processSWindowInfo(RdpPacket data, int nWindows)
	{
		// After the loop, this holds the last handle read; it stays null only when nWindows is
		// zero or less.
		Integer hWnd = null; 
		boolean appFocusChangedByMsg=false;
		
		Set actWindows = new HashSet();
		logger.info("****** Process seamless Windows ----- " + nWindows);
		logger.info("******** focused by Msg: "+((focusAppWndByMsg!=null)?Integer.toHexString(focusAppWndByMsg.intValue()):null));

		SWindowInfo swi;
		SeamlessWindow sWnd;
		
		synchronized (this)
		{
			// Each SWindowInfo constructor reads the next record from the packet, so the loop
			// count must match the number of records it contains.
			for(int i = 0; i < nWindows; i++)
			{
				swi = new SWindowInfo(data, common.options);

					logger.info("   NEW SeamlessWindow-Info: *" + swi.szTitle() + "* state: " + swi.dwStatus() + " 0x"+Integer.toHexString(swi.hWnd().intValue()) + " (x/y/cx/cy: "+swi.Rect().x+"/"+swi.Rect().y+"/"+swi.Rect().width+"/"+swi.Rect().height+")");
				hWnd = swi.hWnd();

				//remember the first window given as the focused one
				if(i==0) {
					curFocusedAppWin=hWnd;				
					// True when the first reported window is the one a message asked to focus;
					// this later triggers raising the other windows.
					appFocusChangedByMsg=curFocusedAppWin.equals(focusAppWndByMsg);
				}
				
				
				actWindows.add(hWnd);
				if (!windows.containsKey(hWnd))
				{
					// With canOwnerNull and a non-zero status, the window is created without an
					// owner and given its title directly; otherwise it is owned by this frame.
					if(common.options.canOwnerNull && swi.dwStatus()>0){	
								sWnd= new SeamlessWindow(swi.szTitle());
								// Activation is suppressed before init and the first display, so
								// showing a new window does not count as a user activation.
								sWnd.setIgnoreActivation();
					}
					else{
							// standard way of creation: with this frame as owner
							sWnd= new SeamlessWindow(this);
							sWnd.setTitle(swi.szTitle());
							sWnd.setIgnoreActivation();
					}
					sWnd.init(swi, keyMap, clipChannel, this, backstore, canvas, common.rdp, common, dummyAppSupport);
					logger.info("###Create new Seamless Window (" + Integer.toHexString(hWnd) + ") *" + swi.szTitle()+ "* state: "+swi.dwStatus()+"(x/y/cx/cy: "+swi.Rect().x+"/"+swi.Rect().y+"/"+swi.Rect().width+"/"+swi.Rect().height+")");
					setActiveWin(sWnd);
					windows.put(hWnd, sWnd);
				}
				else {
					sWnd = ((SeamlessWindow)windows.get(hWnd));
					if(!swi.szTitle().equals(sWnd.getSWindowTitle()))
						sWnd.setTitle(swi.szTitle());
					
					int newState=swi.dwStatus();
					int oldState=sWnd.getState();
					boolean withDummyApp = false;
					if (newState != oldState)
					{
						// Entering fullscreen resets the global screen offsets to the screen
						// insets, which affects every later offset-based placement.
						if(newState==TS_FULLSCREEN){
							logger.info("****** Window (" + Integer.toHexString(hWnd) + ") *" + sWnd.getSWindowTitle()+ "* fullscreened to: "+swi.Rect());
							Insets ins = Linsets.getScreenInsets(common);	
							common.options.setxOff(ins.left);
							common.options.setyOff(ins.top);
							logger.info("screenInsets = " + ins);
							Rectangle bounds = new Rectangle(common.options.getxOff(), common.options.getyOff(), common.options.width, common.options.height);
							logger.debug("Screen used(width: "+ common.options.width+" height: "+ common.options.height+" xOff: "+ common.options.getxOff() + " yOff: "+ common.options.getyOff()); 

							if(withDummyApp) sWnd.getDummyApp().setAWTFullscreenOn(bounds);
						}
						else{
							if(withDummyApp)
							{
								if(oldState==TS_MINIMIZED) sWnd.setVisible(true);
								if(newState==TS_MINIMIZED)
								{
									logger.debug("******* TS-SET DummyAppWin ICONIFIED/MINIMIZED!");
									sWnd.getDummyApp().setExtendedState(Frame.ICONIFIED);
									sWnd.setVisible(false);	//not visible anymore while iconified
								}
								else if(newState==TS_NORMALIZED)
								{
									logger.debug("******* TS-SET DummyAppWin RESTORE/NORMALIZED!");
									sWnd.getDummyApp().setExtendedState(Frame.NORMAL);
								}
							}
						}
						if(newState==TS_MINIMIZED){
							logger.info("****** Window (" + Integer.toHexString(hWnd) + ") *" + sWnd.getSWindowTitle()+ "* minimized to: "+swi.Rect());
						}
						
					}

					((SeamlessWindow)windows.get(hWnd)).move(swi);
				}
			}  // end of for(i..all windows of RdpPacket)
		}
		// end synchronize

		// dispose and delete windows that no longer exist
		Set swSet;
		// A snapshot of the keys is taken under the lock, so the removal loop can call dispose
		// outside the lock for each stale window.
		synchronized(this){
			swSet = new HashSet(windows.keySet());
		}

		Iterator iter;
        SeamlessWindow closedWnd;
		int firstActiveKey=0;
		Integer key;
		int deleted=0;
		for (iter = swSet.iterator(); iter.hasNext();)
		{
			key = (Integer) iter.next();
			if (!actWindows.contains(key))
			{
				synchronized(this){
					closedWnd=(SeamlessWindow) windows.get(key);
					windows.remove(key); // remove the non-existing window from list
					closedWnd.setVisible(false); // force invisible
					deleted++;
				}
				if(ishWndMain(closedWnd)){
					sWndMain=null; //a new sWndMain is set below if necessary
				}
				logger.info("###Dispose/Delete inactive Seamless Window (" + Integer.toHexString(closedWnd.getSWindowInfoHWnd()) + ") *" + closedWnd.getTitle()+ "* " + "(x/y/cx/cy: "+closedWnd.getX()+"/"+closedWnd.getY()+"/"+closedWnd.getWidth()+"/"+closedWnd.getHeight()+")");
					closedWnd.dispose();
			}
			else
			{
				// Records the first surviving handle in set iteration order, to serve as a
				// fallback main window.
				if(firstActiveKey==0) firstActiveKey=key;
			}
		}
		// Focus is reapplied only when windows were removed or a requested focus arrived, and only
		// when at least one record set curFocusedAppWin.
		if((deleted>0 || appFocusChangedByMsg) && curFocusedAppWin != null){
			if(appFocusChangedByMsg){
				activateOthers(curFocusedAppWin);
				focusAppWndByMsg=null;
			}
			logger.info(" processed -- focus: "+ Integer.toHexString(curFocusedAppWin));
			focusWindow(curFocusedAppWin);
		}
		// A new main window is chosen only if the old one was closed or none was set, and only
		// when this packet contained at least one record.
		if(sWndMain==null && hWnd !=null) sethWndMain((SeamlessWindow)windows.get(firstActiveKey));
	}

	/**
	 * Only logs the transition; no state is changed here.
	 */
	public void windowStateChanged(WindowEvent e){
		logger.info(" ...windowsStateChanged old:"+ e.getOldState()+ " new:"+ e.getNewState());
	}

	
	/**
	 * A listener for the jnlp-window
	 */
	class SWinJNLPAdapter extends WindowAdapter
	{
		/**
		 * Closing this window removes focus from the canvas and then exits the desktop client with
		 * status 0.
		 */
		public void windowClosing(WindowEvent e)
		{
			logger.info("EW-JNLPNEWSEAMWINS ...windowClosing");
			canvas.lostFocus();
			common.rDesktopInst.exit("RdesktopWindowAdapter -- windowClosing", 0,
					true);
		}
	}
	
}
