/*
 * Shows the status of one remote desktop session in a small panel and runs that session on a
 * background RdpThread. init loads the icons, reads the reDrives parameter, registers the mouse
 * handlers and can send System.out/err to a TextArea. start turns applet parameters into an
 * argument array, creates Rdesktop and starts the thread. stop asks the session to exit and
 * notifies a waiter on the applet's monitor. rmouseHome is set during painting and read by the
 * mouse handlers, which open the settings dialog. An observer registered in start passes changes
 * to the redirected drive in userPrefs on to the running session.
 */
package net.calvero.rdp.applet;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.AccessControlException;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import net.calvero.rdp.Common;
import net.calvero.rdp.Rdesktop;
import net.calvero.rdp.RdesktopException;

import org.apache.log4j.Logger;

/**
 * The browser calls init, start, stop and destroy in that order. Painting needs offscreenImage
 * from init and reads the session state from rDesktop, which start creates.
 */
public class RdpApplet extends Applet {

    /**
     * Static, so it is shared by every instance of this class in the same class loader. While it
     * is true, paintBackGraphic replaces any connection-state text with the failure message.
     */
    public static boolean cannotStart=true;  //Ablauf endgültig abbrechen...
    TextArea aTextArea = null;
    PrintStream aPrintStream = null;
    boolean redirectOutput = false;
    
    String optstr;
    int posOptstrAb=0;
    static Logger logger		= null;
    Rdesktop rDesktop = null;
    
    Image imgUserHomeDisabled;
    Image imgUserHome;
    Image imgNoUserHome;
    Image imgKBIn;
    Image imgKBOut;
    boolean canChooseRDir = true;
    
    /**
     * Hit area of the home icon. setHomeButton writes it on each repaint and both mouse adapters
     * read it. Until the first paint it is zero-sized and contains no point.
     */
    Rectangle rmouseHome = new Rectangle();
    
    String dispUser;

    
	/**
	 * Registered on userPrefs in start and removed by deleteObservers in stop.
	 */
	class ObserverRDriveChanged implements Observer{

		/**
		 * Replaces the last redirected drive with the one now stored in userPrefs. Once the new
		 * drive is set it also updates rDriveAppSession, so the home icon shows whether a drive is
		 * set.
		 */
		public void update(Observable o, Object args){
			
			// A change that arrives while rDesktop is still null reaches no session.
			if (rDesktop != null){
				try {
					// If either call throws, rDriveAppSession keeps its old value, so the icon
					// keeps showing the previous state.
					rDesktop.removeLastRDrive();
					rDesktop.setNewRDrive(userPrefs.getRDriveName(), userPrefs.getRDriveDir());
					rDriveAppSession = userPrefs.getRDriveDir();
				} catch (RdesktopException e) {
					e.printStackTrace();
				}
				// Redraws the panel so the icon can switch between the home-yes and home-no
				// images.
				repaint();
			}
		}
		
	}
    
	
	class MyMouseMotionAdapter extends MouseMotionAdapter{

		public void mouseMoved(MouseEvent e) {
			Point pp = new Point(e.getX(), e.getY());
			// The hand cursor appears only over the icon, and only when the reDrives parameter
			// allows choosing a drive.
			if (canChooseRDir && rmouseHome.contains(pp)){
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			else{
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
		
	}
	
	
	
	//press, release, click(=press+release)
	class MyMouseAdapter extends MouseAdapter{

		@Override
		public void mouseClicked(MouseEvent e) {
			Point pp = new Point(e.getX(), e.getY());
			if (canChooseRDir && rmouseHome.contains(pp)){
				// With doModal true, each click builds a new dialog and closes it once showDlg
				// returns. Otherwise the single dialog made in init is reused and closed only in
				// destroy.
				if (doModal){
					dlg = new DlgSettings(userPrefs, doModal);
				}
				dlg.showDlg();
				if (doModal){
					dlg.close();
					dlg = null;
				}
			}
		}


	}
	

	
    
    /**
     * Drops one trailing character at a time until the width in the current font fits. An empty
     * string has width zero, so for any limit of zero or more the loop stops there at the latest.
     */
    private String cutStrToMaxPixLen(Graphics g, String str, int maxPixWidth){
    	
    	while (g.getFontMetrics().stringWidth(str) > maxPixWidth){
    		str = str.substring(0, str.length()-1);
    	}
    	return str;
    }
    
    
    /**
     * Records where the icon was drawn, so mouse hits match the picture. With a null image nothing
     * is drawn and rmouseHome keeps its earlier bounds.
     */
    private void setHomeButton(Image imgHome, Graphics g, int x, int y){
        if (imgHome!=null){
			g.drawImage(imgHome, x, y, this);
			rmouseHome.width = imgHome.getWidth(this);
			rmouseHome.height = imgHome.getHeight(this);
			rmouseHome.x = x;
			rmouseHome.y = y;
        }
    	
    }
    
    /**
     * Draws the whole panel into offscreenImage, not onto the screen; paint copies it afterwards.
     * Returns at once when init produced no image.
     */
    public void paintBackGraphic(){
    	
    	if (offscreenImage==null) return;
    	
    	Graphics g;
    	g = offscreenImage.getGraphics();

    	//Inhalt bestimmen...
    	int space = 4; 
    	Color colBackground = Color.decode("#4F6373");
    	
        int xControl = 20;
        int yControl = 30;
        int wControl = 300; 	//Breite des der Controls...
        int hControl = 46;    //Höhe des Controls...

        // The vertical line at xMid splits the control: the left cell holds the rate arrows and
        // numbers, the right cell the home icon, user name and state. yMid splits it into a send
        // row on top and a receive row below.
        int xMid = xControl + 90;
        int yMid = yControl + hControl/2;
        
    	g.setColor( colBackground );
        g.fillRect(0,0,oiWidth,oiHeight);
        
        
        Font f1 = new Font("SansSerif", Font.PLAIN, 9);
        g.setFont(f1);
        String str = "Dieses Browserfenster bitte nicht schließen.";
    	int w = g.getFontMetrics().stringWidth(str);
    	// Centres the text over the control; for w = 200, x = 20 + (300 - 200) / 2 = 70.
    	int x = xControl + ((wControl - w) / 2);
    	int y = yControl - 10;
    	g.setColor(Color.decode("#D9D7AC"));
    	
    	g.drawString(str, x, y);
        
        
        g.setColor( Color.BLACK );
        g.fillRect(xControl, yControl, wControl, hControl);
    	
        g.setColor(colBackground);
        g.drawLine(xMid,  yMid, xControl + wControl, yMid);
        g.drawLine(xMid,  yControl, xMid, yControl + hControl);
        
        
        if (imgKBOut!=null){
			g.drawImage(imgKBOut, xControl + space, yControl + space, this);
        }

        if (imgKBIn != null){
			g.drawImage(imgKBIn, xControl + space, yMid + space, this);
        }

        
        

        
        // An empty rDriveAppSession means no drive is set and selects the home-no image. The
        // disabled image is used whenever reDrives has turned choosing off.
        if (canChooseRDir){
            if (rDriveAppSession.equals(""))
                 setHomeButton(imgNoUserHome, g, xMid + space, yControl + space);
            else setHomeButton(imgUserHome, g, xMid + space, yControl + space);
        }
        else setHomeButton(imgUserHomeDisabled, g, xMid + space, yControl + space);
        

        
        
        Font f2 = new Font("SansSerif", Font.PLAIN, 11);
        g.setFont(f2);
        g.setColor(Color.decode("#FFFFFF"));
        
        // Uses the icon width that setHomeButton has just stored. With space 4 and a 36 px icon,
        // strx = 110 + 4 + 36 + 4 = 154.
        int strx = xMid + space + rmouseHome.width + space;
        int stry = yMid - space - 2;
        
        if ((dispUser != null) && !dispUser.equals(""))
        	str = dispUser;
        else
        	str = "unbekannt";
        
        // The limit is wControl minus an absolute x, so in that example the name is cut to 300 -
        // 154 = 146 px.
        str = cutStrToMaxPixLen(g, str, wControl - strx);
        g.drawString(str, strx, stry);
        
        
        boolean show0 = false;  //Verbindung beendet? dann 0 KB/s anzeigen
        str = null;
        if ((rDesktop!=null) && (rDesktop.common!=null)){
            switch (rDesktop.common.getConnectionState()){
                case Common.CONNECTING:{
                	str  = "Verbindung aufbauen...";
                }break;
                case Common.CONNECTED:{
                	str  = "Verbindung aufgebaut";
                }break;
                case Common.DISCONNECTING:{
                	str  = "Verbindung abbauen...";
                }break;
                case Common.DISCONNECTED:{
                	str  = "Verbindung abgebaut";
                	show0 = true;
                }break;
                case Common.SESSIONCLOSING:{
                	str  = "Sitzung schließen";
                }break;
                case Common.SESSIONCLOSED:{
                	str  = "Sitzung geschlossen";
                	show0 = true;
                }break;
                case Common.STILLCONNECTED:{
                	str  = "noch verbunden - bitte warten...";
                	// In this state every repaint resets the received-bytes counter, and show0
                	// forces both rates to zero.
                	rDesktop.common.setBsRecv(0);
                	show0 = true;
                }break;
            }
        }
        
        // Overrides whatever state text the switch chose.
        if( cannotStart ){
            //Verbindungsversuch ist gescheitert 
            str = "Verbindung nicht möglich!";
        }
        
        
        
        // Baseline of the bottom row, in line with the receive rate.
        stry = yControl + hControl - (space + 2);
        str = cutStrToMaxPixLen(g, str, wControl - strx);
        g.drawString(str, strx, stry);

        
        long   lkb;  
        
        if (rDesktop!=null && rDesktop.common!=null)
        	lkb = rDesktop.common.getKBsSend();
        else
        	lkb = 0;
        // Connection states that have ended show 0 KB/s, whatever common reports.
        if (show0) lkb = 0;
        
        str = ""+Long.toString(lkb)+" KB/s"; 
        // Right-aligns the text so it ends 6 px left of the divider; a 40 px string starts at 110
        // - 4 - 2 - 40 = 64.
        strx = xMid - space - 2 - g.getFontMetrics().stringWidth(str);
        g.drawString(str, strx, yMid - (space + 2));


        if (rDesktop!=null && rDesktop.common!=null)
        	lkb = rDesktop.common.getKBsRecv();
        else
        	lkb = 0;
        if (show0) lkb = 0;

        str = ""+Long.toString(lkb)+" KB/s";
        strx = xMid - space - 2 - g.getFontMetrics().stringWidth(str);
        g.drawString(str, strx, yControl + hControl - (space + 2));
        // Releases the graphics context made on each call; the image keeps its pixels.
        g.dispose();
    }

    
    /**
     * Double buffering: the panel is rebuilt off screen and then copied in one step.
     */
    public void paint(Graphics g){
    	
    	if (offscreenImage != null){
    		paintBackGraphic();
    		g.drawImage(offscreenImage,0,0,this);
    	}
    	
    }
    
    /**
     * AWT's default update clears the background before paint. Skipping that avoids flicker,
     * because the image covers its area.
     */
    public void update(Graphics g){
    	paint(g);
    }
    
    /**
     * Always prints desc. Memory figures are printed only when doGc is set, after System.gc(), in
     * kilobytes, with used = total - free.
     */
    public static void showMem(String desc, boolean doGc){
		System.out.println(desc);
    	long tmem, fmem, umem;
		tmem = Runtime.getRuntime().totalMemory();
		fmem = Runtime.getRuntime().freeMemory();
		umem = tmem - fmem;
		
		if (doGc) {
			System.out.println("call System.gc()!!");
			System.gc();
			tmem = Runtime.getRuntime().totalMemory();
			fmem = Runtime.getRuntime().freeMemory();
			umem = tmem - fmem;
			System.out.println(desc + " - TOTAL/FREE/USED memory  after gc(): " 
					+ tmem/1024 +"/"+ fmem/1024 +"/"+ umem/1024 );
		}		
    }
    
    //Bild relativ zur Codebase laden...
    private Image loadImage(String filename) {
    	URL url = null;
    	try {
			// Appends filename straight to the codebase string, so filename must be relative to
			// the codebase directory.
			url = new URL(getCodeBase().toString() + filename);
		} 
    	catch (Exception e) {
			e.printStackTrace();
		}
        return getImage(url);
	}

    //Ressource aus der JAR holen...
    private Image getImageResource(String name) {
        // Looks the name up from the classpath root through the context class loader. It then
        // blocks on a MediaTracker until the image has loaded, so getWidth and getHeight give real
        // sizes when painting. Exceptions are printed, and img is returned as it stands.
        Image img = null;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            java.net.URL url = loader.getResource(name);
            img = getToolkit().getImage(url);
            MediaTracker mt = new MediaTracker(this);
            mt.addImage(img, 0);
            try {
                mt.waitForAll();
            } 
            catch (InterruptedException e) {
            }
        } 
        catch (Exception e) {
        	System.err.println( "Error in getImageResource: " + name );
            e.printStackTrace();
            System.err.println(e.toString()); 
        }
        return img;
    }
	

    Image offscreenImage;
    /**
     * 355x105 is the size paintBackGraphic fills with the background colour.
     */
    final int oiHeight=105;
    final int oiWidth=355;
    
    UserPrefs2 userPrefs = new UserPrefs2("");
    
    /**
     * Directory redirected for this session; empty means none. init sets it, the observer
     * refreshes it, and it decides both the home icon and whether start adds --redirectDrives.
     */
    String rDriveAppSession = "";
    
	public void init() {
		try {
			showMem("Applet Init", false);
			System.out.println("---- init Applet....");

			//Steuerung:
			offscreenImage = createImage(oiWidth, oiHeight);
			
			
			rDriveAppSession = userPrefs.getRDriveDir();
			
        	String reDrives = getParameter("reDrives");
        	canChooseRDir = true;
        	// Any value other than no or false (case-insensitive) keeps choosing enabled, and so
        	// does a missing parameter.
        	if (reDrives!=null)
        		canChooseRDir =  !(reDrives.toLowerCase().equals("no") || (reDrives.toLowerCase().equals("false"))); 
			
			imgUserHome = getImageResource("home-yes.jpg");
			
			imgNoUserHome = getImageResource("home-no.jpg");
			
			imgUserHomeDisabled = getImageResource("home-disable.jpg");
			
			imgKBIn = getImageResource("in-gruen.jpg");
			
        	imgKBOut =  getImageResource("out-rot.jpg");
        	
			
	        // If log4j cannot load or initialise, logger stays null and later messages go to
	        // System.out instead.
	        try{
	        	logger			= Logger.getLogger(RdpApplet.class);
	        }
	        catch (ExceptionInInitializerError eiie) {
	        	eiie.printStackTrace();
	        }
	        catch (AccessControlException ace) {
	        	ace.printStackTrace();
	        }
	        catch (NoClassDefFoundError ncdfe) {
	        	ncdfe.printStackTrace();
	        }
			
			
			if (!doModal)
				dlg = new DlgSettings(userPrefs, doModal);
			
			addMouseListener(new MyMouseAdapter());
			addMouseMotionListener(new MyMouseMotionAdapter());
			
			// Only "yes" (case-insensitive) turns this on; unlike genFlag, "true" is not accepted.
			redirectOutput = isSet("redirectOutput");

			if(redirectOutput) {
				// From here on, text printed to System.out or System.err through the overridden
				// byte-array writes is appended to the TextArea.
				aPrintStream = new PrintStream(new FilteredStream(new ByteArrayOutputStream()));
		        System.setOut(aPrintStream);
		        System.setErr(aPrintStream);
		        
				aTextArea = new TextArea();
				setLayout(new BorderLayout());
		        add("Center",aTextArea);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("...init Applet END");
	}

	RdpThread rThread = null;
	
	boolean doModal = true;
	DlgSettings dlg = null;
	
	public void start() {
		showMem("Applet Start", false);
		System.out.println("---- start Applet (14)....");

		String[] args;
		String argLine = "";
		
		// Each piece is either empty or "option§value". StringTokenizer drops empty tokens, so
		// missing parameters disappear from args. With only keymap=de and username=u set, args
		// becomes {"-m","de","-u","u"}. The shell and command parameters both map to -s.
		argLine += genParam("-m", "keymap");
		argLine += "§" + genParam("-u", "username");
		argLine += "§" + genParam("-p", "password");
		argLine += "§" + genParam("-n", "hostname");
		argLine += "§" + genParam("-t","port");
		argLine += "§" + genParam("-l","debug_level");
		argLine += "§" + genParam("-s","shell");
		argLine += "§" + genParam("-T","title");
		argLine += "§" + genFlag("--redirectSound","reSound");
		argLine += "§" + genFlag("-A","seamless");
		argLine += "§" + genFlag("-f","fullscreen"); 
		argLine += "§" + genParam("-s","command");
		argLine += "§" + genParam("-d","domain");
		argLine += "§" + genParam("-o","bpp");
		argLine += "§" + genParam("-g","geometry");
		argLine += "§" + genParam("-c","directory");
		argLine += "§" + genFlag("--console","console");
		argLine += "§" + genFlag("--use_rdp4","rdp4");
		argLine += "§" + genFlag("--debug_key","debug_key");
		argLine += "§" + genFlag("--debug_hex","debug_hex");
		argLine += "§" + genFlag("--debug_hex_drives","debug_hex_drives");
		argLine += "§" + genFlag("--no_remap_hash","no_remap_hash");
		argLine += "§" + genFlag("--bmcache","bmcache");
		argLine += "§" + genParam("--log4j_config","log4j_config");
		
		argLine += "§" + genFlag("--fontsmoothing","fontsmoothing");
		argLine += "§" + genFlag("--desktopcomposition","desktopcomposition");
		argLine += "§" + genFlag("--theming","theming");
		argLine += "§" + genFlag("--seamless2008","seamless2008");
		argLine += "§" + genFlag("--mppcCompression","mppcCompression");
		
		// Adds "--redirectDrives" followed by "Home=<dir>", but only when choosing is allowed and
		// a directory is stored.
		if (canChooseRDir && !rDriveAppSession.equals(""))
			 argLine += "§"+"--redirectDrives§" + "Home="+userPrefs.getRDriveDir();				
		
		// Registered on each start; stop removes all observers.
		userPrefs.addObserver(new ObserverRDriveChanged());
		
		// An empty option name makes the server value a bare, final positional argument.
		argLine += "§" + genParam("","server");
		
		// Passwort nicht im Klartext ausgeben
		String pwParam = genParam("-p", "password");
		// Only the printed line shows "-p§****"; args still holds the real password.
		System.out.println(pwParam.equals("") ? argLine : argLine.replace(pwParam, "-p§****"));
		
		StringTokenizer tok = new StringTokenizer(argLine, "§");
		args = new String[tok.countTokens()];
		int i = 0;
		while (tok.hasMoreTokens())
			args[i++] = tok.nextToken();

		
		try {
			rDesktop = new Rdesktop();
			// Set before the thread starts, so the session knows from the start that it runs
			// inside this applet.
			rDesktop.common.underApplet = true; 			
			rDesktop.common.applet = this;
			
			
			dispUser = getParameter( "username" );
			System.out.println("user: " + getParameter("username") + " ++ redirect_on_exit: " + getParameter("redirect_on_exit"));
			

			rThread = new RdpThread(rDesktop, args, getParameter("redirect_on_exit"), this);
			String msg = "!!START Thread: " + args + "redirect_on_exit: " + getParameter("redirect_on_exit") + "[" + this + "]";
			if (logger!=null) logger.info(msg);
			else System.out.println(msg);
			
			// Updates only the off-screen panel; the screen shows it on the next paint.
			paintBackGraphic();
			
			rThread.start();
			
		}
		catch (NullPointerException ex) {
			ex.printStackTrace();
		}
		System.out.println("... start Applet END");
	}

	/**
	 * Exits the session, drops the drive observers, then clears rThread and wakes one thread
	 * waiting on this applet's monitor.
	 */
	public void stop() {
		System.out.println ("--- stop Applet 1");
		System.out.println ("... stop Applet 2");
		try {
			System.out.println("... try paint");
			if (logger!=null) logger.debug("!!STOP!!");
			if ((rDesktop!=null) && (rDesktop.common!=null)){
				System.out.println ("... rDesktop exit");
				rDesktop.common.exit("RdpApplet - stop");
			}
			System.out.println ("... stop Applet --- common.exit done");
			
		}
		catch (NoClassDefFoundError ncdfe) {
			ncdfe.printStackTrace();
		}
		catch (NullPointerException npe) {
			npe.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		userPrefs.deleteObservers();
		
		// notify must be called while holding this monitor. Clearing rThread in the same block
		// makes null visible to a waiter once it takes the monitor again.
		synchronized (this){
			rThread = null;
			if (logger!=null) logger.debug("!!STOP Thread notify!!");
			System.out.println("!!STOP Thread notify!");
			notify();
		}
		
		
		showMem("Applet Stop", true);
		System.out.println ("... stopt Applet END");
	}
	
	/**
	 * Frees the image resources, closes any dialog still held, and drops the references to the
	 * session and the thread.
	 */
	public void destroy() {
		System.out.println("--- destroy Applet");
		imgUserHome.flush();
		imgNoUserHome.flush();
		imgUserHomeDisabled.flush();
		imgKBIn.flush();
		imgKBOut.flush();
		if (offscreenImage != null)
			offscreenImage.flush();
		
		if (dlg != null){
			dlg.close();
			dlg = null;
		}
		
		super.destroy();

		rDesktop = null;
		rThread = null;
		showMem("Applet Destroy", true);
		System.out.println("... destroy Applet END");
	}

	private boolean isSet(String parameter) {
		String s = getParameter(parameter);
		// Only "yes", in any case, counts as set; a missing parameter gives false.
		if(s != null && s.equalsIgnoreCase("yes"))
			return true;
		return false;
	}

	private String genFlag(String flag, String parameter) {
		String s = getParameter(parameter);
		// Returns the flag on its own, or an empty string, which the tokenizer in start then
		// drops.
		if(s != null && ((s.equalsIgnoreCase("yes"))||(s.equalsIgnoreCase("true"))))
			return flag;
		return "";
	}	
	
	private String genParam(String name, String parameter) {
		String s = getParameter(parameter);
		// A missing or empty value gives "". An empty name returns just the value, as start does
		// for the server.
		if(s != null && !s.equals("")){
			if(name != "")
				return name + "§" + s;
			else
				return s;
		}
		return "";
	}

	//Ausgabe in großes Fenster (TextArea)
	class FilteredStream extends FilterOutputStream {
	    public FilteredStream(OutputStream aStream) {
	        super(aStream);
	    }

	    public void write(byte b[]) throws IOException {
	        aTextArea.append(new String(b));
	    }

	    public void write(byte b[], int off, int len) throws IOException {
	        aTextArea.append(new String(b , off , len));
	    }
	}
	
	
	
}
