package net.calvero.rdp.rdp5.seamless;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

import net.calvero.rdp.Common;
import net.calvero.rdp.Input;
import net.calvero.rdp.Linsets;
import net.calvero.rdp.Options;
import net.calvero.rdp.RdesktopCanvas;
import net.calvero.rdp.WrappedImage;
import net.calvero.rdp.keymapping.KeyCode_FileBased;
import net.calvero.rdp.rdp5.Rdp5;
import net.calvero.rdp.rdp5.cliprdr.ClipChannel;

import org.apache.log4j.Logger;

/**
 * AWT implementation of a Dialog like Window, wrapping a Canvas
 */
public class SeamlessWindow extends Dialog implements WindowStateListener {

    // Used for log4j logging
    private static Logger logger = Logger.getLogger(SeamlessWindow.class);

    // Canvas and info
    private SeamlessCanvas seamlessCanvas;
    private RdesktopCanvas theCanvas;
    private SWindowInfo sWindowInfo;
    private KeyCode_FileBased keyMap;
    private ClipChannel clipChannel;
    private WrappedImage backstore;
    private Common common;

    /**
     * Frame standing in for the seamless window; its state changes
     * are forwarded to the server window of its owner
     */
    class DummyAppFrame
    extends Frame
    implements WindowStateListener {
        /**
         * Window whose visibility this frame toggles on iconify and restore; the commands
         * themselves use the enclosing window's hWnd, which is the same window because init passes
         * this.
         */
        public SeamlessWindow swOwner;
        /**
         * Shown right away, shifted left and up by the session width and height: with x=100 and a
         * width of 1024 the frame sits at x=-924. setAWTFullscreenOn adds the same amounts back.
         */
        public DummyAppFrame(
                SeamlessWindow owner,
                Rectangle r,
                String title,
                int x,int y){
            swOwner = owner;
            setBounds(r);
            setTitle(title);
            setLocation(
                    x-common.options.width,
                    y-common.options.height);
            setVisible(true);
            addWindowListener(new SWinDummyAppAdapter());
            addWindowStateListener(this);
        }
        /**
         * Same mapping as the dialog's own windowStateChanged, except that iconifying only hides
         * the owner dialog and sends no SC_MINIMIZE command.
         */
        @Override
        public void windowStateChanged(WindowEvent e) {
            logger.info("EW-NEWSEAMLESS-DUMMYAPPSUPPORT"+
                    "...windowsStateChanged old:"+
                    e.getOldState() + " new:"+e.getNewState());
            int newState = e.getNewState();
            int oldState = e.getOldState();
            if (newState != Frame.MAXIMIZED_HORIZ
                    && newState != Frame.MAXIMIZED_VERT
                    && newState != Frame.MAXIMIZED_BOTH){
                if (newState==Frame.NORMAL) {
                    if(oldState==Frame.ICONIFIED){
                        seamlessFrame.getSChannel().sendWM_SYSWinStateCommand(
                                getSWindowInfoHWnd(),
                                "SC_RESTORE",
                                61728);
                        swOwner.setVisible(true);
                        isMinimizedSubWin=false;
                    } else {
                        seamlessFrame.getSChannel().sendWM_SYSWinStateCommand(
                                getSWindowInfoHWnd(),
                                "SC_RESTORE",
                                61728);
                    }
                } else if (newState==Frame.ICONIFIED) {
                    swOwner.setVisible(false);
                }
            } else {
                logger.info("EW-NEWSEAMLESS-DUMMYAPPSUPPORT ..windowsStateChanged to MAXIMIZED");
                seamlessFrame.getSChannel().sendWM_SYSWinStateCommand(
                        getSWindowInfoHWnd(),
                        "SC_MAXIMIZE",
                        61488);
            }
        }

        /**
         * Undoes the constructor's shift before setting the maximized bounds. It changes the
         * caller's Rectangle in place, so bounds (0,0) with a 1024x768 session becomes (1024,768).
         */
        public void setAWTFullscreenOn(Rectangle bounds){
            bounds.x += common.options.width;
            bounds.y += common.options.height;
            setMaximizedBounds(bounds);
            logger.debug("setAWTFullscreenOn DummyApp "+
                    " MAXIMIZE/fullscreen to bounds: "+bounds);
            setExtendedState(MAXIMIZED_BOTH);
        }
    };

    /**
     * Closing the frame of the main window terminates the application,
     * otherwise a close command is sent for the owner's window
     */
    class SWinDummyAppAdapter extends WindowAdapter{
        /**
         * dummyApp is read from the enclosing window when the event fires, after init has assigned
         * it. The main window's frame ends the whole program with status 0; any other frame only
         * asks the server to close its window.
         */
        @Override
        public void windowClosing(WindowEvent e) {
            logger.info("EW-NEWSEAMLESS-DUMMYAPPSUPPORT ...windowClosing");
            if(dummyApp.swOwner.seamlessFrame.ishWndMain(dummyApp.swOwner)){
                common.rDesktopInst.exit("RdesktopWindowAdapter -- windowClosing", 0,
                        true);
            } else {
                dummyApp.swOwner.seamlessFrame.getSChannel().sendWM_SYSWinStateCommand(
                        dummyApp.swOwner.getSWindowInfoHWnd(),
                        "SC_CLOSE",
                        61536);
            }
        }
    }
    
    /**
     * The clip channel as registered on the canvas, kept so dispose can remove that exact
     * listener.
     */
    private ClipChannel focusListener = null;

    // Reference back to the global frame
    protected SeamlessFrame seamlessFrame;

    // Set when created without an owner frame
    private boolean canOwnerNull = false; 
    
    /** Frame standing in for this window, if any **/
    private DummyAppFrame dummyApp = null;
    public boolean hasDummyApp(){
        if (dummyApp!=null) return true;
        else{
            return false;
        }
    }
    public DummyAppFrame getDummyApp(){
        return dummyApp;
    }
    /**
     * Public flag; init and a restore from ICONIFIED reset it to false.
     */
    public boolean isMinimizedSubWin = false;
    
    /** Ignore non-TS created activation helper var */
    private boolean ignoreActivation = false;
    /**
     * Covers one activation only, because windowActivated clears the flag after each event,
     * whether or not it was ignored.
     */
    public void setIgnoreActivation(){
        ignoreActivation=true;
    }
    
    /**
     * Self reference used by the activation handler
     */
    public SeamlessWindow thisSeamlessWnd = null;

    /**
     * Toggled by each move that acts. While true, the next move runs even for an unchanged
     * rectangle and sizes the canvas to the full width and height.
     */
    private boolean moveTwice = false;

    public void setNewSWindowInfoRect(Rectangle r){
        sWindowInfo.SetNewRect(r);
    }
    public int getState() {
        return sWindowInfo.getState();
    }
    public boolean isNewState(int newState) {
        return sWindowInfo.isNewState(newState);
    }
    /**
     * Any exception becomes null. After dispose, for example, sWindowInfo is null, so the call
     * throws and null is returned.
     */
    public Rectangle getSWindowInfoRec(){
        try {
            return sWindowInfo.Rect();
        }
        catch(Exception e)
        {
            return null;
        }
    }
    public Integer getSWindowInfoHWnd(){
        return sWindowInfo.hWnd();
    }
    /** get current STATE of info */
    public Integer getSWindowInfoState(){
        return sWindowInfo.dwStatus();
    }
    public String getSWindowTitle(){
        return sWindowInfo.szTitle();
    }

    public Input getCanvasInput() {
        return seamlessCanvas.getInput();
    }

    /**
     * Owned dialog; canOwnerNull stays false, so activations send no WM_WINPOSCHANGING.
     */
    public SeamlessWindow(Frame owner) {
        super(owner);
        canOwnerNull = false;
    }
    
    /** Creates a modeless window without owner */
    public SeamlessWindow(String title) {
        super((Frame)null, title, ModalityType.MODELESS);
        canOwnerNull = true;
    }
    
    public void init(SWindowInfo sWindowInfo, KeyCode_FileBased keyMap, ClipChannel clipChannel,
            SeamlessFrame owner, WrappedImage backstore, RdesktopCanvas canvas, Rdp5 rdp, Common common,
            boolean dummyAppSupport) {
        
        // Store global objects
        this.theCanvas = canvas;
        // The undecorated flag below is set before pack() makes the dialog displayable, because
        // AWT rejects that change on a displayable dialog.
        thisSeamlessWnd = this;
        // To be sure, to bring window without border
        setUndecorated(true);
        isMinimizedSubWin=false;
        
        this.sWindowInfo = sWindowInfo;
        this.keyMap = keyMap;
        this.clipChannel = clipChannel;
        this.backstore = backstore;
        this.common = common;
        this.seamlessFrame = owner;

        // Create canvas
        Rectangle r = sWindowInfo.Rect();
        // The canvas takes the server rectangle's size. Its third argument is true for any status
        // other than -1.
        seamlessCanvas = new SeamlessCanvas(r.width, r.height,        
                (sWindowInfo.dwStatus() != -1), keyMap, backstore, rdp, common);
        add(seamlessCanvas);
        
        // Sizes the dialog to the canvas, so the dialog ends up as large as the server window.
        this.pack();
        
        // State 3: take the window offsets from the screen insets
        if (sWindowInfo.dwStatus() == SeamlessFrame.TS_FULLSCREEN) {
            // The insets are written into the shared Common options, so they shift the placement
            // of every window that reads the offsets later, not only this one.
            Insets ins = Linsets.getScreenInsets(common);
            common.options.setxOff(ins.left);
            common.options.setyOff(ins.top);
            logger.debug("screenInsets = "+ins);
            logger.debug("Screen used(width: "+
                    common.options.width+" height: "+
                    common.options.height+
                    " xOff: "+
                    common.options.getxOff()+ " yOff: "+
                    common.options.getyOff());
        }
        int xOff = common.options.getxOff();
        int yOff = common.options.getyOff();
        // With r at (10,20) and insets of left 0 and top 30, the dialog lands at (10,50).
        setLocation(r.x + xOff, r.y + yOff);
        focusListener = clipChannel;
        // Canvas focus changes go to the clip channel.
        seamlessCanvas.addFocusListener(focusListener);
        addComponentListener(new SWinListener());
        addWindowListener(new SWinAdapter());
        addWindowStateListener(this);


        
        logger.debug(">>>>>>Seamless Window created *" + name() + "* window at " + r + " + xOff|yOff: " + xOff + "|" + yOff);
        
        // Goes through the overridden setVisible, which also requests focus for the canvas.
        setVisible(true);
        if(sWindowInfo.dwStatus()>0 && dummyAppSupport){
            // Create frame with null as parent, adding listening,
            // this frames gets the title of us...
            dummyApp = new DummyAppFrame(
                this,
                r,
                sWindowInfo.szTitle(),r.x + xOff, r.y + yOff);
            setTitle(sWindowInfo.szTitle());
        }
    }

    
    @Override
    public void dispose() {
        
        // Logged while sWindowInfo is still set; the references are cleared only after the AWT
        // peer is released.
        logger.debug("Disposing *"+name()+"* window ("+
                Integer.toHexString(getSWindowInfoHWnd())    );
        super.dispose();

        theCanvas = null;
        sWindowInfo = null;
        keyMap = null;
        clipChannel = null;
        backstore = null;
        common = null;
        seamlessFrame = null;
        // The same listener object that init added is removed before the canvas is disposed.
        if (seamlessCanvas != null) {
            seamlessCanvas.removeFocusListener(focusListener);
            seamlessCanvas.dispose();
            seamlessCanvas = null;
        }
        if (dummyApp != null) { 
            dummyApp.dispose();
            dummyApp = null;
        }
        logger.debug("... Disposing *"+name()+"* window done");
    }
    
    /**
     * Gives an empty name once dispose has cleared sWindowInfo, so late log lines don't fail.
     */
    String name() {
        String name = "";
        if (sWindowInfo != null) 
            name = sWindowInfo.szTitle();
        return name;
    }
    
    /**
     * Both guards skip repeat calls, so the canvas is asked for focus only when the dialog
     * actually becomes visible. The canvas must already exist, so init must run first.
     */
    @Override
    public void setVisible(boolean show) {

        // Handle visibility ourselves
        if (show) {
            // If already visible, do nothing
            if (isVisible()) {
                return;
            }
            super.setVisible(true);
            // Asked after showing, because a hidden component can't take focus.
            seamlessCanvas.requestFocus();
        } else {
            if (!isVisible()) { 
                return;
            }
            super.setVisible(false);
        }
    }

    public void focus(){
        seamlessCanvas.requestFocus();
    }
    /**
     * trigger sending current repaint event to canvas
     */    
    public void triggerReadyToSend() {
        seamlessCanvas.triggerReadyToSend();        
    }

    /**
     * Set before move calls setLocation, so the componentMoved event that follows isn't taken for
     * a user move. Each componentMoved clears it.
     */
    public boolean movedByTS = false;

    /**
     * Synchronized like repaintCanvas and componentMoved, since they replace or read sWindowInfo,
     * movedByTS and the offsets; on infoLock, not on the window, which AWT locks under its tree
     * lock (deadlock with setSize).
     */
    private final Object infoLock = new Object();
    /**
     * Without PERF_DISABLE_FULLWINDOWDRAG, moveTwice is reset on each call, so each changed
     * rectangle sizes the canvas one pixel short; a 200x100 window gets a 199x99 canvas. With the
     * flag set, a 200x100 move first gives 199x99, and the next call, even with the same
     * rectangle, gives 200x100.
     */
    public void move(SWindowInfo newInfo){ synchronized (infoLock) {
        Rectangle oldR = sWindowInfo.Rect();
        sWindowInfo = newInfo;
        Rectangle newR = sWindowInfo.Rect();

        // Without flag 2 in the performance flags every move is handled once
        if ((common.options.rdp5_performanceflags & Options.PERF_DISABLE_FULLWINDOWDRAG) ==0){
            moveTwice = false;
        }

        // No change - no action
        if (newR.equals(oldR) && !moveTwice)
            return;

        movedByTS = true;
        logger.info(">>>>>SeamlessWindow moving/resize *"+
                sWindowInfo.szTitle()+"* State: "+newInfo.dwStatus()+" to "+newR);

        if (moveTwice)
            seamlessCanvas.setSize(newR.width, newR.height);
        else {
            seamlessCanvas.setSize(newR.width-1, newR.height-1);

            logger.debug(">>>>>move canvas repaint :"+
                    (newR.x + common.options.getxOff())+"/"+
                    (newR.y + common.options.getyOff())+"/"+
                    newR.width+"/"+
                    newR.height);

        }
        moveTwice = !moveTwice;
        // Resizes the dialog to the canvas's new size before it is placed at the server position
        // plus the offsets.
        pack();
        setLocation(newR.x + common.options.getxOff(), newR.y + common.options.getyOff());
        seamlessCanvas.repaint(0, 0, newR.width, newR.height);
    }}

    /**
     * Offsets seen at the last repaintCanvas. componentMoved compares against them to find out
     * whether adjustWindow changed the offsets.
     */
    int xOff = 0;
    int yOff = 0;

    /**
     * A region that lies fully inside the window bounds is translated into canvas coordinates:
     * with bounds at x=110, xOff=10 and r.x=150, the repaint starts at x=50. A null region, or one
     * reaching outside the bounds, repaints the whole canvas.
     */
    public void repaintCanvas(Rectangle r) { synchronized (infoLock) {
        
        logger.debug(">>>>>>SeamlessWindow repaint requested by "+
            "*/0x"+       Integer.toHexString(sWindowInfo.hWnd()) + " " + name() + 
                  "/"+sWindowInfo.szTitle()+
                  "/"+sWindowInfo.Rect()+"* for region:"+r);
        
        logger.debug("--> repaint region: "+r);
        Rectangle wrec = getBounds();
        logger.debug("--> repaint (win bounds): "+wrec);
      
        // Refreshes the snapshot that componentMoved compares against.
        xOff = common.options.getxOff();
        yOff = common.options.getyOff();
        logger.debug("--> repaint (x/y offsets): "+xOff+"/"+yOff);
        
        // Check whether requested region is completely inside our
        // known window area
        if((r != null) && (wrec.contains(r))){
            Rectangle rec = getBounds();
            logger.debug("--> sInfo win rec: "+sWindowInfo.Rect());
            int x = r.x - rec.x + xOff;
            int y = r.y - rec.y + yOff;
            logger.debug("--> Canvas repaint region: ("+x+"/"+y+"/"+r.width+"/"+r.height);
            seamlessCanvas.repaint(x, y, r.width, r.height);
        }else{
            logger.debug("--> Canvas repaint total(winRec/recToPaint): "+wrec+"/"+r);
            seamlessCanvas.repaint();
        }
    }}

    class SWinListener extends ComponentAdapter {
        @Override
        public void componentMoved(ComponentEvent e) { synchronized (infoLock) {
            logger.debug("!!!!movedByTS: "+ movedByTS + "!!!!!!!!!--"+e);
            if (!movedByTS){
                if (seamlessCanvas.adjustWindow()){
                    if(xOff != common.options.getxOff() ||
                            yOff != common.options.getyOff()) {
                        repaintCanvas(null);

                        // Move all windows derived from the last one moved by user initiated
                        // AWT - to keep relation and avoid zeromapping
                        seamlessFrame.AWTMoveOtherWins(sWindowInfo.hWnd());
                    }
                }
            }
            // Cleared on every event, so one server move suppresses only the next move event.
            movedByTS = false;
        }}
        @Override
        public void componentResized(ComponentEvent e) {
            logger.debug("!!!!!!!!!!!!--"+e);
        }
    }

    /**
     * Windowstatechanged sets the state of the underlying windows
     * @param e 
     */
    @Override
    public void windowStateChanged(WindowEvent e) {
        logger.info("...windowsStateChanged old:"+
                e.getOldState() + " new:"+e.getNewState());
        int newState = e.getNewState();
        int oldState = e.getOldState();
        // A combined state such as ICONIFIED|MAXIMIZED_BOTH (7) matches none of the compared
        // values, so it enters this branch and sends nothing.
        if (newState != Frame.MAXIMIZED_HORIZ
                && newState != Frame.MAXIMIZED_VERT
                && newState != Frame.MAXIMIZED_BOTH){
            if (newState==Frame.NORMAL) {
                // Only a restore from ICONIFIED shows the dialog again, undoing the hide done on
                // minimize.
                if(oldState==Frame.ICONIFIED){
                    seamlessFrame.getSChannel().sendWM_SYSWinStateCommand(
                            getSWindowInfoHWnd(),
                            "SC_RESTORE",
                            61728);
                    setVisible(true);
                    isMinimizedSubWin=false;
                } else {
                    seamlessFrame.getSChannel().sendWM_SYSWinStateCommand(
                            getSWindowInfoHWnd(),
                            "SC_RESTORE",
                            61728);
                }
            } else if (newState==Frame.ICONIFIED) {
                seamlessFrame.getSChannel().sendWM_SYSWinStateCommand(
                        getSWindowInfoHWnd(),
                        "SC_MINIMIZE",
                        61472);
                setVisible(false);
            }

        } else {
            logger.info(" ..windowsStateChanged to MAXIMIZED");
            seamlessFrame.getSChannel().sendWM_SYSWinStateCommand(
                    getSWindowInfoHWnd(),
                    "SC_MAXIMIZE",
                    61488);
        }
    }

    /**
     * Forwards activations of this window to the SeamlessFrame
     */
    class SWinAdapter extends WindowAdapter{
        @Override
        public void windowActivated(WindowEvent e) {
            logger.info("...windowActivated Handler  "+
                    thisSeamlessWnd.getSWindowTitle() +
                    " - "+
                    Integer.toHexString(thisSeamlessWnd.getSWindowInfoHWnd())    );

            // Report the activation unless it is to be ignored
            if (!thisSeamlessWnd.ignoreActivation) {
                seamlessFrame.setActiveWin(thisSeamlessWnd);

                logger.info("...windowActivated send WM_WINPOSCHANGING "+
                        thisSeamlessWnd.getSWindowTitle() +
                        " - "+
                        Integer.toHexString(thisSeamlessWnd.getSWindowInfoHWnd())    );

                // Windows without owner also send WM_WINPOSCHANGING
                if (canOwnerNull)
                    seamlessFrame.getSChannel().sendWM_WINPOSCHANGING(
                        thisSeamlessWnd.getSWindowInfoHWnd());

                // Remember the window focused by this activation
                seamlessFrame.focusAppWndByMsg = thisSeamlessWnd.getSWindowInfoHWnd();
            }
            thisSeamlessWnd.ignoreActivation=false;
        }

    }
}
