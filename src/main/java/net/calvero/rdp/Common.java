/*
 * Shared per-session hub that holds the protocol layers, frames, channels and options, tracks the
 * connection state and byte counters, and measures the local screen. getScreenSize must run before
 * getVirtScreenInsets or getScreenBoundsWithoutIns can give results, because it fills
 * virtScreenInsets and the per-screen arrays in options. setBsSend and setBsRecv feed both the
 * rate trackers and the ISO counters, and the ISO counters in turn feed the RDP counters. State
 * changes notify rDesktopInst and, when an applet is set, trigger a throttled repaint. dispose
 * releases frames and channels, then drops every reference.
 */
package net.calvero.rdp;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import net.calvero.rdp.keymapping.KeyCode_FileBased;
import net.calvero.rdp.rdp5.Rdp5;
import net.calvero.rdp.rdp5.drives.DrivesChannel;
import net.calvero.rdp.rdp5.rdpsnd.RdpsndChannel;
import net.calvero.rdp.rdp5.seamless.SeamlessFrame;
import net.calvero.rdp.rdp6.seamlessRAIL.SeamlessRAILChannel;
import net.calvero.rdp.rdp6.seamlessRAIL.SeamlessRAILOrders;
import net.calvero.rdp.tools.InOutBytesCounter;
import net.calvero.rdp.tools.SendEvent;

/**
 * Common values used by classes related to the RDP protocol.
 */
public class Common {
    /** Keymap file name */
    public String mapFile = "en-gb";
    public String keyMapLocation = "";
    public SendEvent toolFrame = null;
    
    /** Receives incoming audio data and uses these to play sound appropriately */
    public RdpsndChannel rdpsndChannel = null;
    

    public DrivesChannel rdpDrivesChannel = null;

    public Rdesktop rDesktopInst;

    // Options settings
    public Options options;

    public SeamlessRAILChannel railChannel = null;

    //for RAIL windows orders packed to windows objects
    public SeamlessRAILOrders railOrders = null;
    
    /** Relative path to file based keymaps */
     static final String keyMapPath = "keymaps/";

    public boolean underApplet = false;
    public Applet applet = null;
    

    
    public boolean loggedon;
    public boolean readytosend;
    public boolean showTools;

    public Rdp5 rdp;

    public Secure secure;

    public MCS mcs;

    public RdesktopFrame frame;
    
    public KeyCode_FileBased keyMap;

    /** Window used to display remote seamless windows. */
    public SeamlessFrame seamlessFrame;



    /** Connection States */
    public static final int CONNECTING = 1;
    /**
     * The values are not in lifecycle order: STILLCONNECTED is 7, so the range 3 to 6 that
     * setConnectionState treats as disconnecting leaves out both connected states.
     */
    public static final int CONNECTED = 2;
    public static final int STILLCONNECTED = 7;
    public static final int DISCONNECTING = 3;
    public static final int DISCONNECTED = 4;
    public static final int SESSIONCLOSING = 5;    
    public static final int SESSIONCLOSED = 6;
    
    /**
     * Starts as CONNECTING and changes only through setConnectionState, which also fires the
     * matching callbacks.
     */
    private int connectionState = CONNECTING;
    
    public String localAddress = null;
    public String localName = null;

    /**
     * Per-second rate trackers for sent and received bytes; a true result from setBs is taken as
     * the cue to repaint the applet.
     */
    private KBData sendedKBs = new KBData();
    private KBData recvedKBs = new KBData();

    public Common() {
        
    }
    
    /**
     * Minimum gap in milliseconds between two repaints issued by repaintWithTimeout.
     */
    public static final int HHPaintTimeout = 500; 
    
    /**
     * Time of the last throttled repaint in milliseconds; 0 means none yet, which lets the first
     * call repaint at once.
     */
    long lastRepaint;
    
    
    /**
     * Prefix that marks a string as paint-robot settings in checkPaintRobot; the text after it is
     * split into tokens on 'x'.
     */
    final String sPaintRobot = "xRobotx";
    /**
     * Defaults in milliseconds, replaced only by positive values from the d and s tokens.
     */
    int robotTimeDelay = 0; //ms
    int robotTimeStartAt = 2000; //ms 2000=0x07D0
    
    boolean bPaintRobot = false;
    boolean bDirectTS = false;
    
    private InOutBytesCounter sumBytesISO = new InOutBytesCounter();    
    private InOutBytesCounter sumBytesRdp = new InOutBytesCounter();  
    private InOutBytesCounter sumBytesMPPCComp = new InOutBytesCounter();
    private InOutBytesCounter sumBytesMPPCDeComp = new InOutBytesCounter();
    
    public void addRdpIn(int bytes){
        sumBytesRdp.incInBytes(bytes);       
    }
    public void addRdpOut(int bytes){
        sumBytesRdp.incOutBytes(bytes);       
    }
    
    /**
     * ISO traffic is also counted as RDP traffic, so the RDP totals hold every byte passed here
     * plus any bytes added directly through addRdpIn.
     */
    public void addISOIn(int bytes){
        sumBytesISO.incInBytes(bytes);
        addRdpIn(bytes);
    }
    public void addISOOut(int bytes){
        sumBytesISO.incOutBytes(bytes);
        addRdpOut(bytes);
    }
    
    
    /**
     * Compressed and expanded MPPC byte counts are kept separately, so the two sums can be
     * compared.
     */
    public void addMPPCIn(int bytes){
        sumBytesMPPCComp.incInBytes(bytes);       
    }
    
    public void addMPPCDeIn(int bytes){
        sumBytesMPPCDeComp.incInBytes(bytes);       
    }
    
    public String getSumRDP(){
        return sumBytesRdp.getSumsForm("RDP-Daten:");
    }
    
    public String getSumMPPC(){
        return sumBytesMPPCComp.getSumsForm("with MPPC-Daten:");
    }
    
    public String getSumMPPCDe(){
        return sumBytesMPPCDeComp.getSumsForm("expanded to RDP-Daten:");
    }
    
    public String getSumISO(){
        return sumBytesISO.getSumsForm("ISO-Daten:");
    }
    
    /**
     * Cached after the first successful call to getScreenSize and never recomputed.
     */
    private Dimension screenSize = null;
    private Insets virtScreenInsets = null; //left, right, top, bottom inset is relevant
     
    /**
     * Gives zero insets when the server supplies insets, multi-monitor is supported and the
     * session is seamless; otherwise gives the value built by getScreenSize, which stays null
     * unless that method took the multi-monitor branch.
     */
    public Insets getVirtScreenInsets(){               
       if( options.muMoInsetsByServer && options.muMoSupported && options.seamless ){
            //all seamless sessions in one frame
            return new Insets(0,0,0,0);
       } else {
            return virtScreenInsets;                
       }
    }   
    
    
    ReConnectToServer reConnectToServerData = null;
    AutoReconnectData arcData = new AutoReconnectData();    
            
    public Dimension getScreenSize() {
        // muMoSupported is reset on every call, even when the cached size is returned; it is true
        // only on Windows or Mac hosts.
        String osname = System.getProperty("os.name");
        options.muMoSupported =
            osname.startsWith("Windows") || osname.startsWith("Mac");

        if (screenSize == null) {

            if (options.muMoSupported) {
                //Multi-monitor possible
                System.out.println(" get Screen(s) bounds: ");
                // Each inset is grown step by step below, so it starts at zero.
                virtScreenInsets = new Insets(0,0,0,0);
                Rectangle virtualBounds = new Rectangle();
                GraphicsEnvironment ge =
                    GraphicsEnvironment.getLocalGraphicsEnvironment();

                options.gd = ge.getScreenDevices();
                // Rightmost edge seen so far; the configuration that extends it supplies the right
                // inset.
                int maxX=0;
                options.nScreens = options.gd.length;
                options.muMoBounds = new Rectangle[options.nScreens];
                options.muMoInsets = new Insets[options.nScreens];
                options.muMoScreenBoundsWithoutIns = new Rectangle[options.nScreens];

                for (int j = 0; j < options.nScreens; j++) {
                    GraphicsDevice gd = options.gd[j];
                    options.gc = gd.getConfigurations();
                    Rectangle screenBounds = new Rectangle();
                    Insets screenInsets = new Insets(0,0,0,0);

                    for (int i = 0; i < options.gc.length; i++) {
                        Insets insets = Linsets.getDefaultInsetsFor( options.gc[i] );                                              
                        Rectangle bounds = options.gc[i].getBounds();
                        int x = bounds.x;
                        int y = bounds.y;
                        
                        // For screens at x=0 width 1920 and at x=1920 width 1280, maxX ends at
                        // 3200 and the right inset comes from the second screen.
                        if( x+bounds.width > maxX){
                            maxX = x+bounds.width;
                            virtScreenInsets.right = insets.right;
                        }
                        
                        // The left offset and left inset follow the leftmost configuration,
                        // compared against the start value of options.xOffMuMo.
                        if ( x < options.xOffMuMo ){
                            options.xOffMuMo = x;
                            virtScreenInsets.left = insets.left;
                        }
                        
                        if ( y < options.yOffMuMo ){
                            options.yOffMuMo = y;
                        }
                        
                        // Top and bottom take the largest inset of any configuration, so a taskbar
                        // on one screen reserves space across the whole virtual screen.
                        if ( insets.bottom > virtScreenInsets.bottom ){
                            virtScreenInsets.bottom = insets.bottom;
                        }
                    
                        if ( insets.top > virtScreenInsets.top){
                            virtScreenInsets.top = insets.top;
                        }

                        // The union is the bounding box of all screens, so gaps between unevenly
                        // placed screens count towards the size.
                        virtualBounds = virtualBounds.union(bounds);
                          // build a list of minimal bounds by screen
                        if (i == 0) {       
                            screenBounds = bounds;
                        } else {
                            screenBounds = screenBounds.union(bounds);
                        }
                        // A configuration with non-zero insets replaces the screen's insets, so
                        // the last such configuration wins; a screen with none keeps zero insets.
                        if ( ! insets.equals( new Insets(0,0,0,0) )){
                            screenInsets = insets; 
                        }
                        System.out.println("   - gc bounds: " + bounds.toString());
                        System.out.println("   - gc insets: " + insets.toString());
                        System.out.println("   - gc VirtScreenInsets: " + virtScreenInsets.toString());
                    }
                    options.muMoBounds[j] = screenBounds;
                    options.muMoInsets[j] = screenInsets;
             
                    // Usable area of the screen; bounds 0,0,1920,1080 with a bottom inset of 40
                    // give 0,0,1920,1040.
                    int x = screenBounds.x + screenInsets.left;
                    int y = screenBounds.y + screenInsets.top;
                    int w = screenBounds.width - screenInsets.left - screenInsets.right;
                    int h = screenBounds.height - screenInsets.top - screenInsets.bottom;
                    options.muMoScreenBoundsWithoutIns[j] = new Rectangle(x, y, w, h);
                
                    System.out.println("==> Screen bounds:     " + j + screenBounds.toString());
                    System.out.println("==> Screen insets:     " + j + screenInsets.toString());	
                    System.out.println("==> Screen withoutIns: " + j + options.muMoScreenBoundsWithoutIns[j].toString());
                  }
                                    
                // Two 1920x1080 screens side by side give 3840x1080; this branch returns here and
                // skips the final print below.
                screenSize = virtualBounds.getSize();
                System.out.println("==> VirtScreen size: " + screenSize.toString());
                System.out.println("==> VirtScreenInsets: " + virtScreenInsets.toString());    
                System.out.println("==> xoffMumo: " + options.xOffMuMo);
                System.out.println("==> yoffMumo: " + options.yOffMuMo);
                    
                return screenSize;	
            } else {
                // Without a display there is nothing to query, so the size is 0x0.
                if( java.awt.GraphicsEnvironment.isHeadless()){
                    screenSize = new Dimension(0, 0);
                } else {
                    GraphicsEnvironment ge =
                        GraphicsEnvironment.getLocalGraphicsEnvironment();
                    options.gd = ge.getScreenDevices();
                    // Only the first device and its first configuration are used in this branch.
                    options.gc = options.gd[0].getConfigurations();
                    Rectangle bounds = options.gc[0].getBounds();

                    // Bounds at the origin are used as they are; if the first screen is placed
                    // elsewhere, the toolkit's screen size is used instead.
                    if( bounds.x == 0 && bounds.y == 0){
                        screenSize = new Dimension(bounds.width, bounds.height);
                        System.out.println("Get ScreenSize from GraphicsEnvironment: " + screenSize );
                    } else {
                        screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                        System.out.println("Get ScreenSize from TOOLKIT: " + screenSize );
                    }
                }
            }
        }   

        System.out.println("==> screen size: " + screenSize.toString());
        return screenSize;
    }
    
    /**
     * Returns a copy of the usable area of the first screen whose full bounds contain the point,
     * or null if no screen contains it or getScreenSize has not filled the arrays.
     */
    public Rectangle getScreenBoundsWithoutIns( Point midFrame){
        Rectangle scBounds = null;
        if( options.muMoBounds != null){
            for( int ii=0; ii < options.muMoBounds.length && scBounds == null; ii++){
                if ( options.muMoBounds[ii].contains(midFrame)){
                    scBounds = new Rectangle(options.muMoScreenBoundsWithoutIns[ii]);
                }
            }
        }
        return scBounds; //or null
    }
    

    /**
     * For "xRobotxd50xs1000xtsd" the tokens are robot, d50, s1000 and tsd, which set a delay of
     * 50, a start of 1000 and direct mode.
     */
    public boolean checkPaintRobot(String str){
        if( str.startsWith( sPaintRobot)){
            bPaintRobot = true;
            // The prefix check is case-sensitive, but the tokens are lowercased, so D50 works like
            // d50.
            StringTokenizer tok = new StringTokenizer(str.toLowerCase(), "x");
            try{
                // At most four tokens are read, and the first is always robot, so only three
                // settings count; if there are fewer tokens, the exception ends the loop quietly.
                for( int ii=0; ii<4; ii++){
                  String ss = tok.nextToken();
                  if( ss.charAt( 0 ) == 'd'){
                      int val = Integer.parseInt( ss.substring(1));
                      if( val > 0)
                          robotTimeDelay = val;
                      
                    }
                    if( ss.charAt( 0 ) == 's'){
                      int val = Integer.parseInt( ss.substring(1));
                      if( val > 0)
                          robotTimeStartAt = val;
                      
                    }
                    
                    // Sets direct mode; nothing in this method resets it.
                    if( ss.equals("tsd")){ //$NON-NLS-1$
                        bDirectTS = true;
                    }
                    
                }
            } catch (NoSuchElementException e){
                
            }
                          
        }

        // Once a matching string has been seen, later calls also return true.
        return bPaintRobot;
    }    

    /**
     * CONNECTED calls onConnected, states 3 to 6 call onDisconnecting if an instance exists, and
     * CONNECTING or STILLCONNECTED are only stored.
     */
    public void setConnectionState( int state ){
        connectionState = state;
        
        if( connectionState == CONNECTED ){
            rDesktopInst.onConnected( options );
        } else if (connectionState >=  DISCONNECTING && connectionState < STILLCONNECTED){
            if ( rDesktopInst != null){
                rDesktopInst.onDisconnecting();
            }
        }

        if( applet != null ){
            repaintWithTimeout();
        }    
    }
    
    public void repaintWithTimeout(){
        
        long ct = System.currentTimeMillis();
        // With lastRepaint at 10000, a call at 10400 does nothing and one at 10501 repaints; a
        // skipped call is not queued for later.
        if( lastRepaint == 0 || ct > lastRepaint + HHPaintTimeout){
            lastRepaint = ct;
            applet.repaint();
        }
        
    }   

    
    public int getConnectionState(){
      return this.connectionState;
    }

    public long getKBsSend(){
        return sendedKBs.getKBsPerSec();
    }

    public long getKBsRecv(){
        return recvedKBs.getKBsPerSec();
    }

    /**
     * The count always reaches the ISO and RDP totals, while a repaint happens only when the
     * tracker reports a change and an applet exists.
     */
    public void setBsSend( long bs ){
        if( sendedKBs.setBs( bs ) && applet != null ){
            repaintWithTimeout();

        }
        
        addISOOut( (int) bs);
    }

    public void setBsRecv( long bs ){
         if( this.recvedKBs.setBs( bs ) && applet != null ){
            repaintWithTimeout();
        }
         
        addISOIn( (int) bs);
    }

    /**
     * Exits via the Rdesktop instance.
     * @param reason exit reason, "commonCall" if null or empty
     */    
    public void exit(String reason){
        String dReason = "commonCall"; //$NON-NLS-1$
        
        if( reason != null && ( ! reason.equals(""))){
            dReason = reason;
        }
        // Without an Rdesktop instance the call does nothing; otherwise exit code 0 is passed with
        // the reason.
        if ( rDesktopInst != null){
            rDesktopInst.exit( dReason, 0, true);
        }
        
    }

    public void dispose() {
        // Returns at once when rdp is null, so a second call after a full dispose does nothing.
        if ( rdp == null ) {
            return;
        }
        
        // The tool frame is disposed only while tools are shown, before the protocol layer is
        // released.
        if ( showTools && (toolFrame != null ) ) {
            toolFrame.dispose();
        }

        if (rdp != null) {
            rdp.dispose();
        }
        rdp = null;
        if ( frame != null) {
            frame.setVisible(false);
            frame.dispose();
            frame = null;
        }
        if ( options != null) {
            // Each released feature also has its flag cleared in options.
            if ( options.seamless && seamlessFrame != null ) {
                seamlessFrame.dispose();
                seamlessFrame = null;
                options.seamless = false;
            } //Seamless
            
            if ( options.redirect_sound && rdpsndChannel != null ){
                rdpsndChannel.dispose();                
                options.redirect_sound = false;
                rdpsndChannel = null;
            }//end rdpSound
            
            if ( rdpDrivesChannel != null ){
                // The drive channel's pending async requests are disposed before the channel
                // itself.
                rdpDrivesChannel.asyncIORequests.dispose();
                rdpDrivesChannel.dispose();
                options.redirect_disks = false;
                rdpDrivesChannel = null;
            }
            
        } //options
        // Dropping these references lets the first check in dispose stop any later call.
        rDesktopInst = null;
        options = null;
        rdp = null;
        secure = null;
        mcs = null;
        frame = null;
        seamlessFrame = null;
    } //Dispose

}
