/*
 * Parses the window orders of the RDP remote-application (RAIL) extension and applies them to a
 * SeamlessRAILSurface. process accepts an order by the type in its header byte, then
 * processAlternateSecondaryOrdersWindow reads the order length and field mask and hands the packet
 * to the window, notification-icon or desktop handler according to the type bit. Each handler
 * reads only the fields whose bits are set, in a fixed sequence, from the packet's shared read
 * position. Icons are decoded into images and cached on the surface so later cached-icon orders
 * can refer to them. Window state lives on the surface; railChannel sends requests back to the
 * server and gives access to the canvas.
 */
package net.calvero.rdp.rdp6.seamlessRAIL;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.IndexColorModel;

import net.calvero.rdp.Options;
import net.calvero.rdp.OrderException;
import net.calvero.rdp.OrderExt;
import net.calvero.rdp.RdesktopException;
import net.calvero.rdp.RdpPacket_Localised;
import net.calvero.rdp.rdp5.cliprdr.ClipChannel;

public class SeamlessRAILOrders extends OrderExt {

    private static final boolean showOrders = true;
    private static final boolean sendClientExeAlways = true;
    
    
    /**
     * Used to send requests to the server (app ID, client execute) and to reach the shared frame,
     * canvas and key map.
     */
    SeamlessRAILChannel railChannel; 
    /**
     * Holds the per-window state, icon cache, active window and z-order that all three order
     * handlers update.
     */
    public  SeamlessRAILSurface surface;
    /**
     * Order type carried in the upper six bits of the header byte, matched in process after
     * shifting out the two low bits.
     */
    private static final int RDP_ORDER_ALTSEC_WINDOW = 0x0B;

    
    /*  Alternate Secondary Orders definitions */
    /* --------------------- NEW & DELETE Flags  ------------------- */
    private static final int WINDOW_ORDER_TYPE_WINDOW      = 0x01000000;  /* Create or delete window.     */
    private static final int WINDOW_ORDER_ICON             = 0x40000000;  /* Create or delete icon.       */
    /**
     * Read together with the icon and cached-icon bits to decide whether the icon fills the large
     * or the small slot of the window.
     */
    private static final int WINDOW_ORDER_FIELD_ICON_BIG   = 0x00002000; /* as OrderFlag only in WINDOWS Order  */
    private static final int WINDOW_ORDER_CACHEDICON       = 0x80000000; /* Indicate it's a CachedIcon order.*/
    private static final int WINDOW_ORDER_STATE_NEW        = 0x10000000; /* new Window or new Icon   */
    private static final int WINDOW_ORDER_FIELD_OWNER      = 0x00000002; /* Owner field follows              */
    private static final int WINDOW_ORDER_FIELD_STYLE      = 0x00000008; /* Style fields follow              */
    //Window Show State
    private static final int WINDOW_ORDER_FIELD_SHOW       = 0x00000010; /* ShowWindow field follows         */
    //Window text title
    private static final int WINDOW_ORDER_FIELD_TITLE      = 0x00000004; /* Title string follows             */

    
    private static final int WINDOW_ORDER_FIELD_CLIENTAREAOFFSET = 0x00004000; /* ClientOffsetX&Y fields follow */  
    private static final int WINDOW_ORDER_FIELD_CLIENTAREASIZE    = 0x00010000; /* ClientWidth & Height fields follow               */     
    private static final int WINDOW_ORDER_FIELD_RPCONTENT           = 0x00020000; /* RP_content: if Window is a taskbar thumbnail    */    
    private static final int WINDOW_ORDER_FIELD_ROOTPARENT           = 0x00040000; /* parent's windowID (e.g. for owned dialog   */    
    
    private static final int WINDOW_ORDER_FIELD_WINOFFSET   = 0x00000800; /* Window Offset x&y fields follow. */
    private static final int WINDOW_ORDER_FIELD_WINCLIENTDELTA   = 0x00008000; /* Window Client Delta x&y fields follow.       */
    private static final int WINDOW_ORDER_FIELD_WINSIZE      = 0x00000400; /* Window Width and Height fields follow.           */
    private static final int WINDOW_ORDER_FIELD_WINRECTS     = 0x00000100;  /* Window Rects follow.         */
    private static final int WINDOW_ORDER_VISOFFSET = 0x00001000;  /* Visibility Offset x&y fields follow.             */
    private static final int WINDOW_ORDER_VISIBILITY = 0x00000200; /* Visibility Rects (TS_RECT16) structures follow   */
    //================================================================================= 
    /* Notification Icon Order Defines */
    private static final int WINDOW_ORDER_TYPE_NOTIFY       = 0x02000000; /* Notification Icon                                */
    /**
     * Notification field bits reuse the values of window field bits (0x08 is also the style bit);
     * which meaning applies depends only on the type bit checked first.
     */
    private static final int WINDOW_ORDER_FIELD_NOTIFY_VERSION   = 0x00000008; /* NotifyIconInfoTip Version field follows          */
    private static final int WINDOW_ORDER_FIELD_NOTIFY_TIP       = 0x00000001; /* NotifyIcontToolTip string follows                */
    private static final int WINDOW_ORDER_FIELD_NOTIFY_INFO_TIP  = 0x00000002; /* NotifyIconInfoTip structure follows              */
    private static final int WINDOW_ORDER_FIELD_NOTIFY_STATE     = 0x00000004; /* NotifyIconState field follows                    */
    /**
     * Checked before any other field in both the window and the notification handler, which return
     * at once when it is set.
     */
    private static final int WINDOW_ORDER_STATE_DELETED     = 0x20000000;  /* Window or Notification Icon deleted        */
    
    
    /*  Desktop Order Defines */
    private static final int WINDOW_ORDER_TYPE_DESKTOP      = 0x04000000;  /* Desktop message order.                */
    /**
     * Desktop field bits also overlap the low window field bits and are read only after the
     * desktop type bit has been matched.
     */
    private static final int WINDOW_ORDER_FIELD_DESKTOP_HOOKED = 0x00000002; /* Desktop hooked field follows Bit 1 */
    private static final int WINDOW_ORDER_FIELD_DESKTOP_ARC_BEGAN = 0x00000008;/* Desktop arc begin field follows Bit 3 */
    private static final int WINDOW_ORDER_FIELD_DESKTOP_ARC_COMPLETED = 0x00000004; /* Desktop arc completed field follows Bit 2 */
    private static final int WINDOW_ORDER_FIELD_DESKTOP_ACTIVEWND  = 0x00000020; /* Active Window field follows Bit 5 */    
    private static final int WINDOW_ORDER_FIELD_DESKTOP_ZORDER  = 0x00000010; /* Z Order field follows Bit 4*/    
    private static final int WINDOW_ORDER_FIELD_DESKTOP_NONE   = 0x00000001; /* No desktop data Bit 0 */


    /**
     * Example: a header byte of 0x2E gives 0x2E >> 2 = 0x0B, so the order is parsed here and true
     * is returned; any other type returns false and leaves the packet position unchanged.
     */
    @Override
    public boolean process(RdpPacket_Localised data, int flags) throws OrderException, RdesktopException {
        if (flags >> 2 == RDP_ORDER_ALTSEC_WINDOW)
        {
        	 this.processAlternateSecondaryOrdersWindow(data, showOrders);
        	 return true;
        }     
        return false;
    }
    
    
    /**
     * Links the channel back to this instance through orderEx, so the channel can reach it, and
     * builds a fresh surface around the clipboard channel.
     */
    public SeamlessRAILOrders(Options options, SeamlessRAILChannel railChannel, ClipChannel clipChannel) {
        super(options);
        this.railChannel = railChannel;
        this.surface = new SeamlessRAILSurface(clipChannel);
        railChannel.orderEx = this;
    }
    
    private int processWinOrderWindow(RdpPacket_Localised data, int flags, int len, int flagProcessed) throws RdesktopException
    {
        logger.debug("processWinOrderWindow (flags: 0x" + Integer.toHexString(flags));
        int sLen;
        // Steps back over the 4-byte field mask, the 2-byte length and the one header byte before
        // them, so sPos + len is where the order ends when the length counts from that header
        // byte.
        int sPos = data.getPosition()-7;
 
        // The window ID is the first field after the mask and is read before the delete check, so
        // a delete order consumes only these 4 bytes.
        int winID = data.getLittleEndian32(); 
        
        sLen = 0;
        SeamlessRAILWinTS win = null;
        boolean reDraw = false;
        
        boolean newShowState = false;
        java.awt.Rectangle oldSize = null;
        int oldShowState = SeamlessRAILSurface.SHOW_NORMAL;
        
        if ((flags & WINDOW_ORDER_STATE_DELETED) != 0) { // DELETE Window !!
        	flagProcessed &= WINDOW_ORDER_STATE_DELETED;
        	logger.info("   DELETE Window!!   0x" +Integer.toHexString(winID));
            if (! surface.deleteWin(winID))
                logger.debug("   cannot DELETE Window  0x" +Integer.toHexString(winID));
            return flagProcessed;
        }
        
        
        boolean newWin = ((flags & WINDOW_ORDER_STATE_NEW) != 0);
        if (newWin) {
            logger.info("processWinOrderWindow --- get data for the NEW ID: 0x"+ Integer.toHexString(winID));
        	flagProcessed &= WINDOW_ORDER_STATE_NEW;
        	win = new SeamlessRAILWinTS();
        } else {
        	// An update for an unknown ID cannot be applied, so the whole order is skipped by
        	// moving to its end and the raw flags are returned.
        	win = surface.getWinTS(winID);
        	if (win == null) {
            	logger.info("RAILWindow does not exist!! 0x"+Integer.toHexString(winID));
            	data.setPosition(sPos+len);
        		return flags;
        	}
            logger.info("processWinOrderWindow --- get data for the EXISTING ID: 0x"+ Integer.toHexString(winID) + " --- " + win.title + " x/y/w/h: " + win.xOff + "/" + win.yOff + "/" + win.width + "/" + win.height);
        }
        // Captures the geometry before any field below overwrites xOff, yOff, width or height;
        // updateJWin receives it to compare old and new placement.
        oldSize = new java.awt.Rectangle(win.xOff,win.yOff,win.width,win.height);

        // Each field block consumes bytes only when its bit is set, so these blocks must stay in
        // the order the fields appear in the packet; moving one would misalign every later read.
        if ((flags & WINDOW_ORDER_ICON) != 0) { 
        	boolean largeIcon = (flags & WINDOW_ORDER_FIELD_ICON_BIG) != 0;
        	int[] cacheID = new int[1];
        	int[] cachePos = new int[1];
        	// The one-element arrays serve as output parameters: parseIconData fills them with the
        	// cache entry and cache ID, and also stores the decoded image when the cache ID is not
        	// 255.
        	parseIconData(data, cacheID, cachePos, win.winID);
            
            logger.info("    WINDOW order    get Icon "+(largeIcon ? "(big)" : "(small)")+" for window -- put to cache: "+cacheID[0]+"/"+cachePos[0]);
            win.setIconCache(cacheID[0], cachePos[0], largeIcon);
            reDraw = true;
        }
        
        if ((flags & WINDOW_ORDER_CACHEDICON) != 0) { 
        	boolean largeIcon = (flags & WINDOW_ORDER_FIELD_ICON_BIG) != 0;
        	int[] cacheID = new int[1];
        	int[] cachePos = new int[1];
        	// A cached icon carries only its cache entry and ID; setIconCache records which stored
        	// image the window should show.
        	parseCachedIconData(data, cacheID, cachePos);
            
            logger.info("      WINDOW order    get cached Icon "+(largeIcon ? "(big)" : "(small)")+ " for window from cache id/pos:  "+cacheID[0]+"/"+cachePos[0]);
          
            win.setIconCache(cacheID[0], cachePos[0], largeIcon);
            reDraw = true;
        }
        
           
        
        if ((flags & WINDOW_ORDER_FIELD_OWNER) != 0) {
        	flagProcessed &= WINDOW_ORDER_FIELD_OWNER;                 
            win.owner = data.getLittleEndian32();
            logger.debug("   owner: 0x"+Integer.toHexString(win.owner));
        }
        
        if ((flags & WINDOW_ORDER_FIELD_STYLE) != 0) {
        	flagProcessed &= WINDOW_ORDER_FIELD_STYLE;
            win.style = data.getLittleEndian32();
            win.styleEx = data.getLittleEndian32();
            logger.debug("   style/styleEx: 0x"+ Integer.toHexString(win.style ) +"/0x"+ Integer.toHexString(win.styleEx ));
        }
        
        if ((flags & WINDOW_ORDER_FIELD_SHOW) != 0) {
        	flagProcessed &= WINDOW_ORDER_FIELD_SHOW;
        	// newShowState is true only when the received state differs from the stored one, e.g.
        	// stored 5 and received 3 gives true.
        	byte ss = (byte) (data.get8() & 0xFF);
        	newShowState = ss != win.showState;
        	oldShowState = win.showState;
        	// Recaptured here, just before this order's offset and size fields are read, so
        	// oldSize still holds the placement from before the state change.
        	oldSize = new java.awt.Rectangle(win.xOff,win.yOff,win.width,win.height);
            win.showState = ss ; // 3 == SHOW_WINDOW_MAXIMIZED, 2==SHOW_WINDOW_MINIMIZED, 5==SHOW_WINDOW_SHOWNORMAL
            reDraw = true; // not a true reDraw ... just inc. state/size change....
            logger.info("   showstate: 0x"+ Integer.toHexString(win.showState));
        }
        
        if ((flags & WINDOW_ORDER_FIELD_TITLE) != 0) {
        	flagProcessed &= WINDOW_ORDER_FIELD_TITLE;
        	sLen = data.getLittleEndian16();
        	// The 16-bit length read just before is passed to inUnicodeString, which decodes the
        	// title and moves the read position past it.
        	win.title = data.inUnicodeString(data, sLen); 
            logger.debug("   title: "+ win.title);
        }
        
        if ((flags & WINDOW_ORDER_FIELD_CLIENTAREAOFFSET) != 0) {
        	flagProcessed &= WINDOW_ORDER_FIELD_CLIENTAREAOFFSET;
            win.xOffClient = data.getLittleEndian32();
            win.yOffClient = data.getLittleEndian32();
            logger.debug("   Client Offset x/y: " + win.xOffClient + "/" + win.yOffClient);
        }

        if ((flags & WINDOW_ORDER_FIELD_CLIENTAREASIZE) != 0) {
        	flagProcessed &= WINDOW_ORDER_FIELD_CLIENTAREASIZE;
            win.widthClient = data.getLittleEndian32();
            win.heightClient = data.getLittleEndian32();
            logger.debug("   XXXX Client area width/height: " + win.widthClient + "/" + win.heightClient );
        }

        
        if ((flags & WINDOW_ORDER_FIELD_RPCONTENT) != 0) {
        	flagProcessed &= WINDOW_ORDER_FIELD_RPCONTENT;
            win.rpCont = (byte) (data.get8() & 0xFF);  //1 if the window is the taskbar thumbnail      
            logger.debug("   XXXX RPContent: 0x"+ Integer.toHexString(win.rpCont));
        }

        
        if ((flags & WINDOW_ORDER_FIELD_ROOTPARENT) != 0) {
        	flagProcessed &= WINDOW_ORDER_FIELD_ROOTPARENT;
            win.rootParent = data.getLittleEndian32();
            logger.debug("   XXXX root parent: 0x"+ Integer.toHexString(win.rootParent));
        }
        
        
        // Only the icon, show-state, offset and size blocks set reDraw; client area, delta,
        // visibility and style changes are stored but do not trigger updateJWin on their own.
        if ((flags & WINDOW_ORDER_FIELD_WINOFFSET) != 0) {
        	flagProcessed &= WINDOW_ORDER_FIELD_WINOFFSET;
            win.xOff = data.getLittleEndian32();
            win.yOff = data.getLittleEndian32();
            reDraw = true;
            logger.info("   Window Offset x/y: " + win.xOff + "/" + win.yOff );
        }

        if ((flags & WINDOW_ORDER_FIELD_WINCLIENTDELTA) != 0) {
        	flagProcessed &= WINDOW_ORDER_FIELD_WINCLIENTDELTA;
            win.xClientDelta = data.getLittleEndian32();
            win.yClientDelta = data.getLittleEndian32();
            logger.debug("   ClientDelta x/y: " + win.xClientDelta + "/" + win.yClientDelta );
        }

        if ((flags & WINDOW_ORDER_FIELD_WINSIZE) != 0) {
        	flagProcessed &= WINDOW_ORDER_FIELD_WINSIZE;
            win.width = data.getLittleEndian32();
            win.height = data.getLittleEndian32();
            reDraw = true;
            logger.info("   Window width/height: " + win.width + "/" + win.height);
        }
        
        if ((flags & WINDOW_ORDER_FIELD_WINRECTS) != 0) { // Window Rects found....
        	flagProcessed &= WINDOW_ORDER_FIELD_WINRECTS;
            int nWinRects = data.getLittleEndian16();
            if (nWinRects > 0) {
            	logger.debug("   Window rects num: " + nWinRects );
            	Rectangle[] winRects = new java.awt.Rectangle[nWinRects];
                for (int ii = 0; ii < nWinRects; ii++ ) {
                    int left = data.getLittleEndian16();
                    int top = data.getLittleEndian16();
                    int right = data.getLittleEndian16();
                    int bottom = data.getLittleEndian16();
                    // Rectangles arrive as left/top/right/bottom and are converted to
                    // x/y/width/height, e.g. 10/20/110/70 becomes 10/20/100/50.
                    winRects[ii] = new java.awt.Rectangle(left,top,right-left,bottom-top);
                    logger.debug("   Window rect (nr: "+ii+" l/t/r/b: "+ left + "/" + top + "/" + right + "/" + bottom + 
                    		"    x/y/w/h:" + left + "/" + top + "/" + (right-left) + "/" + (bottom-top));
                }
                // With a count of zero no rectangles are read and the window keeps its earlier
                // rects array.
                win.rects = winRects;
            }
        }

        if ((flags & WINDOW_ORDER_VISOFFSET) != 0) {
        	flagProcessed &= WINDOW_ORDER_VISOFFSET;
            win.xVisOff = data.getLittleEndian32();
            win.yVisOff = data.getLittleEndian32();
            logger.debug("   Window visible Offset x/y: " + win.xVisOff + "/" + win.yVisOff );
        }

        if ((flags & WINDOW_ORDER_VISIBILITY) != 0) { // Visibility Rects found....
        	flagProcessed &= WINDOW_ORDER_VISIBILITY;
            int nWinVisRects = data.getLittleEndian16();
            if (nWinVisRects > 0) {
            	logger.debug("   Window visible rects num: " + nWinVisRects );
            	Rectangle[] winVisRects = new java.awt.Rectangle[nWinVisRects];
                for (int ii = 0; ii < nWinVisRects; ii++ ) {
                    int left = data.getLittleEndian16();
                    int top = data.getLittleEndian16();
                    int right = data.getLittleEndian16();
                    int bottom = data.getLittleEndian16();
                    winVisRects[ii] = new java.awt.Rectangle(left,top,right-left,bottom-top);
                    logger.debug("   Window visible rect (nr: "+ii+" l/t/r/b: "+ left + "/" + top + "/" + right + "/" + bottom + 
                    		"    x/y/w/h:" + left + "/" + top + "/" + (right-left) + "/" + (bottom-top));
                }
                // As with window rects, a zero count leaves the earlier visibility rectangles in
                // place.
                win.visRects = winVisRects;
            }
        }

        if (newWin) {
        	logger.debug("  SEND request AppID for Window 0x"+Integer.toHexString(winID));
            // A new window gets an app ID request and a new Java window; the reply is applied
            // later through setAppID.
            railChannel.sendGetAppID(winID);
            
            surface.createNewJWin(winID, win);
            
            // A desktop order may name this window active before it exists, in which case
            // setActiveWinByTS fails and activeWinStillNotSet stays true; the activation is
            // retried here once the window is created.
            if (surface.activeWin == winID && surface.activeWinStillNotSet)
                surface.activeWinStillNotSet = !surface.setActiveWinByTS(winID);
        } else {
        	// Stores the updated record back on the surface before updateJWin runs, which it does
        	// only when reDraw was set.
        	surface.putWinTS(winID, win);
        	if (reDraw) surface.updateJWin(winID, win, newShowState, oldSize, oldShowState);
        }
    	return flagProcessed;
    }
    
    /**
     * Reads the 3-byte cached-icon reference: a 16-bit cache entry, then an 8-bit cache ID,
     * returned through the two one-element arrays.
     */
    private void parseCachedIconData(RdpPacket_Localised data, int[] cacheID, int[] cacheEntry) {
    	//cache entry (2bytes) & Cache ID (1byte)
        cacheEntry[0] = data.getLittleEndian16(); 
        cacheID[0] = data.get8();
    }
    
    /**
     * Reads an icon record (cache entry, cache ID, bits per pixel, width, height, optional color
     * table length, mask and color lengths), then the mask, table and color bytes, builds an image
     * and caches it.
     */
    private void parseIconData(RdpPacket_Localised data, int[] cacheID, int[] cacheEntry, int winID) {
    	
        cacheEntry[0] = data.getLittleEndian16(); 
        cacheID[0] = data.get8();
        int bpp = data.get8();
        int ww = data.getLittleEndian16();
        int hh = data.getLittleEndian16();
        int cbColorTable = 0;
        // A color table length field is present only for palette depths of 1, 4 or 8 bits per
        // pixel; at other depths cbColorTable stays 0.
        if (bpp == 1 || bpp == 4 || bpp == 8)
            cbColorTable = data.getLittleEndian16();

        logger.debug("   Icon got cache: (cacheID/entry/bpp/ww/hh: "+ cacheID[0] +"/" + cacheEntry[0] + "/" + bpp + "/"+ww + "/"+hh);
        
        /* AND bitmask length */
        int cbBitsMask = data.getLittleEndian16();
        /* XOR bitmask length */
        int cbBitsColor = data.getLittleEndian16();

        // The three lengths are added in long, and the sum is compared with the bytes left in the
        // packet before any array is allocated.
        long cbIconData = (long) cbBitsMask + cbColorTable + cbBitsColor;
        long remaining = (long) data.getEnd() - data.getPosition();
        if (cbIconData > remaining) {
            logger.warn("   Icon data length exceeds order data (needed/remaining: " + cbIconData + "/" + remaining + ")");
            // Moving to the end of the packet abandons the icon; the cache ID and entry are
            // already filled in, and no image is stored.
            data.setPosition(data.getEnd());
            return;
        }
        // The color bytes must hold at least width × height × bpp bits; a 32×32 icon at 8 bpp
        // needs 8192 bits, so cbBitsColor must be at least 1024.
        if ((long) cbBitsColor * 8 < (long) ww * hh * bpp) {
            logger.warn("   Icon color data too short for dimensions (ww/hh/bpp/len: " + ww + "/" + hh + "/" + bpp + "/" + cbBitsColor + ")");
            // The icon is skipped by jumping over all its data bytes, which keeps the position
            // correct for any fields after the icon.
            data.incrementPosition((int) cbIconData);
            return;
        }
        
        /* AND bitmask data */
        byte[] bitsMask = null;
        if (cbBitsMask > 0) {
            bitsMask = new byte[cbBitsMask];
            data.copyToByteArray(bitsMask,0,data.getPosition(),cbBitsMask);
            data.incrementPosition(cbBitsMask);
        }

        byte[] colorTable = null;
        IndexColorModel cm = null;

        if (cbColorTable > 0) {
        	colorTable = new byte[cbColorTable];
        	data.dumpPacket("          Icon colTable: ", data.getPosition(), data.getPosition()+cbColorTable);
            data.copyToByteArray(colorTable,0,data.getPosition(),cbColorTable);
            data.incrementPosition(cbColorTable);
            // Each palette entry takes 4 bytes, so a 1024-byte table yields a 256-entry color
            // model.
            cm = railChannel.common.frame.getCanvas().createPalette(colorTable,(colorTable.length/4));
        }
            
        byte[] bitsColor = null;
        if (cbBitsColor > 0) {
        	bitsColor = new byte[cbBitsColor];
            data.copyToByteArray(bitsColor,0,data.getPosition(),cbBitsColor);
            data.incrementPosition(cbBitsColor);
        }
        // bitsMask, bitsColor or cm may be null here when their lengths were zero or no color
        // table was sent.
        Image img = railChannel.common.frame.getCanvas().createMemImg24(ww, hh, bitsMask, bitsColor, bpp, cm);

        // cache ID 255 means the icon is not cached
        if (cacheID[0] != 255) {
        	surface.putIconToCache(img, cacheID[0], cacheEntry[0]);
        }
    }
    
    /**
     * Reads the notification-icon order fields in wire order and logs them; apart from
     * parseIconData caching a decoded icon, no state is changed here.
     */
    private int processWinOrderNotifyIcon(RdpPacket_Localised data, int flags, int len, int flagProcessed) 
    {
        int sLen;
        // Same 7-byte step back as in the window handler; here sPos and len are used only for the
        // debug dump.
        int sPos = data.getPosition()-7;
        data.dumpPacket("processWinOrderNotifyIcon (flags: 0x" + Integer.toHexString(flags), sPos, sPos+len);
        String toolTip;
 
        int winID = data.getLittleEndian32();
        // The window ID and the icon ID are both read before the delete check, so a delete order
        // consumes 8 bytes.
        int iconID = data.getLittleEndian32();
        
        int version = 0;
        int state = 0;
        toolTip = "";
        
        if ((flags & WINDOW_ORDER_STATE_DELETED) != 0) { // DELETE ICON !!
        	flagProcessed &= WINDOW_ORDER_STATE_DELETED;
            logger.debug("   DELETE!!");
            return flagProcessed;
        }

        boolean newIcon = ((flags & WINDOW_ORDER_STATE_NEW) != 0);
        logger.debug("processWinOrderNotifyIcon -- get data for the " + (newIcon? " NEW " : " EXISTING ") + "Icon WinID/IconID: 0x" + Integer.toHexString(winID) + "/0x" + Integer.toHexString(iconID));
        if (newIcon) {
        	flagProcessed &= WINDOW_ORDER_STATE_NEW;
        }
                
        if ((flags & WINDOW_ORDER_FIELD_NOTIFY_VERSION) != 0) {
        	flagProcessed &= WINDOW_ORDER_FIELD_NOTIFY_VERSION;
            version = data.getLittleEndian32();
            logger.debug("   version got: " + version);
        }
        
        if ((flags & WINDOW_ORDER_FIELD_NOTIFY_TIP) != 0) {
        	flagProcessed &= WINDOW_ORDER_FIELD_NOTIFY_TIP;
        	sLen = data.getLittleEndian16();
        	// A zero-length tooltip reads no string bytes and leaves toolTip as the empty default.
        	if (sLen > 0)
        	toolTip = data.inUnicodeString(data, sLen);
        	logger.debug("   tooltip got: " + toolTip);
        }        
            
        if ((flags & WINDOW_ORDER_FIELD_NOTIFY_INFO_TIP) != 0) {
        	flagProcessed &= WINDOW_ORDER_FIELD_NOTIFY_INFO_TIP;
            // The info tip consists of a 32-bit timeout, 32-bit flags, then two length-prefixed
            // strings, the text first and the title second; each is left empty when its length is
            // zero.
            int timeout = data.getLittleEndian32();
            int flagsIT = data.getLittleEndian32();
            String info = ""; 
            sLen = data.getLittleEndian16();
            if (sLen > 0)
              info = data.inUnicodeString(data, sLen); 
            String title = "";
            sLen = data.getLittleEndian16();
            if (sLen > 0)
              title = data.inUnicodeString(data, sLen); 

            logger.debug("   Infotip (ballon) got: " + title + " -- " + info);
        }        
            
        if ((flags & WINDOW_ORDER_FIELD_NOTIFY_STATE) != 0) {
        	flagProcessed &= WINDOW_ORDER_FIELD_NOTIFY_STATE;
            state = data.getLittleEndian32();
            logger.debug("   state got: 0x" + Integer.toHexString(state));
        }
        

        if ((flags & WINDOW_ORDER_ICON) != 0) {
        	flagProcessed &= WINDOW_ORDER_ICON;
        	int cachePos[] = new int[1];
        	int cacheID[] = new int[1];
            // Decoding is still needed to move the read position past the icon bytes, and it
            // stores the image in the surface cache unless the cache ID is 255.
            parseIconData(data, cacheID, cachePos, winID);
            logger.debug("   Icon got: (cacheID/entry: "+ cacheID[0] +"/" + cachePos[0]);
        }
        
        if ((flags & WINDOW_ORDER_CACHEDICON) != 0) {
        	flagProcessed &= WINDOW_ORDER_CACHEDICON;
        	int cachePos[] = new int[1];
        	int cacheID[] = new int[1];
            parseCachedIconData(data, cacheID, cachePos);
            logger.debug("   Icon got cached Icon!: (cacheID/entry: "+ cacheID[0] +"/" + cachePos[0]);
        }
        

        
        return flagProcessed;
    }

    
    /**
     * Updates the surface's desktop-wide state: active window, z-order, hook setup and the begin
     * and end of desktop synchronization.
     */
    private int processWinOrderDesktop(RdpPacket_Localised data, int flags, int len, int flagProcessed) throws RdesktopException
    {
        int wndIDs[] = null;
    	int nWndIDs = 0;

        // sPos is used only for the debug dump of the order.
        int sPos = data.getPosition() - 3;
        data.dumpPacket("processWinOrderDesktop (flags: 0x" + Integer.toHexString(flags), sPos, sPos+len);

        // With this bit set no other desktop field is read, and the method returns before any
        // surface change.
        if ((flags & WINDOW_ORDER_FIELD_DESKTOP_NONE) != 0) {  
            flagProcessed &= WINDOW_ORDER_FIELD_DESKTOP_NONE;
            logger.info("DESKTOP_NONE  -- ????? NOT sending data for current input desktop!!");
            return flagProcessed;
            
        } 
        
        if ((flags & WINDOW_ORDER_FIELD_DESKTOP_ACTIVEWND) != 0) {
            flagProcessed &= WINDOW_ORDER_FIELD_DESKTOP_ACTIVEWND;
            surface.activeWin = data.getLittleEndian32();
            logger.info("WinOrderDesktop active Window ID: 0x" + Integer.toHexString(surface.activeWin));
            // If the window is not known yet, activation fails and activeWinStillNotSet stays true
            // so that window creation can retry it.
            surface.activeWinStillNotSet = !surface.setActiveWinByTS(surface.activeWin);
        }
        
        if ((flags & WINDOW_ORDER_FIELD_DESKTOP_ZORDER) != 0) {
            flagProcessed &= WINDOW_ORDER_FIELD_DESKTOP_ZORDER;
            // The count is a single unsigned byte, so at most 255 window IDs follow, each 4 bytes
            // long.
            nWndIDs = data.get8() & 0xFF;
            if (nWndIDs > 0) {
                logger.info("WinOrderDesktop NEW ZORDER num. Windows:" + nWndIDs);
                wndIDs = new int[nWndIDs];
                for (int ii=0; ii<nWndIDs; ii++) {
                    wndIDs[ii] = data.getLittleEndian32();
                }
                surface.setZOrderWin(wndIDs);
            } else {
                logger.warn("WinOrderDesktop nWnds <= 0!! " + nWndIDs);
            }
        }
        
        if ((flags & WINDOW_ORDER_FIELD_DESKTOP_HOOKED) != 0) {
            flagProcessed &= WINDOW_ORDER_FIELD_DESKTOP_HOOKED;
            // Hooking connects the surface to the canvas backstore, the shared common state and
            // the key map, and registers it as a repaint-area checker on the canvas.
            surface.setBackstore(railChannel.common.frame.getCanvas().getBackstore());
            surface.setCommon(railChannel.common);
            surface.setKeyMap(railChannel.common.keyMap);
            railChannel.common.frame.getCanvas().registerRepaintAreaChecker(surface);
            logger.debug("DESKTOP_HOOKED  -- sending data for current input desktop!!");
        }
        
        if ((flags & WINDOW_ORDER_FIELD_DESKTOP_ARC_BEGAN) != 0) {
            flagProcessed &= WINDOW_ORDER_FIELD_DESKTOP_ARC_BEGAN;
            // While this flag is true the surface is collecting the initial desktop state;
            // ARC_COMPLETED clears it again.
            surface.inDesktopInitialization = true;
            logger.debug("////////////////////////////////DESKTOP_ARC_BEGAN  -- syncronize!! //////////////////////////////");
        }
        
        // Checked after ARC_BEGAN, so an order with both bits ends with initialization off and all
        // windows created.
        if ((flags & WINDOW_ORDER_FIELD_DESKTOP_ARC_COMPLETED) != 0) {
            flagProcessed &= WINDOW_ORDER_FIELD_DESKTOP_ARC_COMPLETED;
            logger.debug("////////////////////////////////DESKTOP_ARC_COMPLETED -- completed!! //////////////////////////////");
            surface.inDesktopInitialization = false;
            // Creates the Java windows for everything gathered during synchronization, then asks
            // the channel to send the client execute request.
            surface.createAllJWins();
            railChannel.sendClientExecute();
        }
        
        return flagProcessed;
    }
    
    /**
     * Reads the order header (16-bit length, then the 32-bit field mask) and passes the mask, the
     * length and the packet, positioned at the first field, to the handler chosen by the type bit.
     */
    private void processAlternateSecondaryOrdersWindow(RdpPacket_Localised data, boolean showOrders) throws OrderException, RdesktopException
    {
    	int startPos = data.getPosition();
        int len=0;
        int flagProcessed = 0;
    	//length of the order
    	len = data.getLittleEndian16();
    	int fieldsPresent = data.getLittleEndian32();
    	
        logger.info("-------------------- processAlternateSecondaryWindow Orders-  pos/len/flag: 0x" + 
        		Integer.toHexString(startPos)+ 
        		"/" + Integer.toHexString(len)+ 
        		"/" + Integer.toHexString(fieldsPresent));
        
        // The type bit tells a window order from a notify or desktop order; icon and cached icon
        // bits come with window and notify orders alike.
        if ((fieldsPresent & WINDOW_ORDER_TYPE_WINDOW) != 0) {  //WINDOW Order
        	flagProcessed &= processWinOrderWindow(data, fieldsPresent, len, flagProcessed);
        } else if ((fieldsPresent &  WINDOW_ORDER_TYPE_NOTIFY) != 0) { //Notification
        	flagProcessed &= processWinOrderNotifyIcon(data, fieldsPresent, len, flagProcessed);
        } else if ((fieldsPresent &  WINDOW_ORDER_TYPE_DESKTOP) != 0) { // Desktop Order Type
        	flagProcessed &= processWinOrderDesktop(data, fieldsPresent, len, flagProcessed);

        } else {
            // An order with no known type bit is logged and the rest of the packet is dumped; no
            // handler runs.
            logger.info("unimplemented AlternateSecondaryOrdersWindow got 0x" + Integer.toHexString(fieldsPresent));
            data.dumpPacket("unimplmented alternateSecondaryOrdersWindow (Flag/len: 0x" + Integer.toHexString(fieldsPresent)+ "/" + len, data.getPosition(), data.getEnd());
        
        }
  
        
        if (fieldsPresent != fieldsPresent) 
            logger.info("-------------------- processAlternateSecondaryWindow Order: NOT all processed! (flag/processed: 0x" + Integer.toHexString(fieldsPresent)+ "/0x" + Integer.toHexString(flagProcessed));
    }

    /**
     * Called with the application ID that the server returns for a window; the value is stored on
     * the matching surface window record.
     */
    public void setAppID(int winID, String appID) {
    	surface.setTSAppID(winID, appID);       
    }
    
    /**
     * Logs a 1-bit-per-pixel mask row by row, each bit shown as '*' when set and '0' when clear,
     * with the most significant bit first.
     */
    public void dumpIconMask(byte map[], int w, int h) {
        int iPos = 0;
        String line;
        for (int  ii=0; ii < h; ii++) {
            line = "";
            // Each row uses w/8 whole bytes with no padding between rows; for w = 16 the row is
            // two bytes, and a byte of 0xA0 prints as "*0*00000". For w = 12 the division
            // truncates, so only one byte, i.e. 8 pixels, per row is shown.
            for (int jj=0; jj < w/8; jj++) {
                byte bb = map[iPos];
                for (int kk = 7; kk >= 0; kk--) {
                    byte comp = (byte)(1<<kk);
                    if ((bb & comp) != 0) {
                        line = line + "*";
                    } else {
                        line = line + "0";
                    }
                }
                iPos++;
            }
            logger.debug(" ----------  " +  line);
        }
        return;
    }
}
