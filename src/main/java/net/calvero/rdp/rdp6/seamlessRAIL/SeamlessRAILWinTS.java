/*
 * Holds the state of one remote window in package-visible fields: id, title, owner, style words,
 * offsets and sizes, rectangle arrays, icon cache references and an app id. Its only method,
 * setIconCache, records one icon reference and raises hasNewIcon.
 */
package net.calvero.rdp.rdp6.seamlessRAIL;

import java.awt.Rectangle;

public class SeamlessRAILWinTS {

	static final int WS_POPUP = 0x80000000;
	
	static final int WS_TOOLTIPTOP = 0x00000088;
	static final int WS_MAXIMIZEBOX = 0x00010000;
	static final int WS_MINIMIZEBOX = 0x00020000;
	static final int WS_SIZEBOX     = 0x00040000;
	static final int WS_CAPTION     = 0x00c00000;

	
	
	int winID;
	String title;
	int owner;
	int style;
	int styleEx;
	byte showState;
	int xOff;
	int yOff;
	int xOffClient;
	int yOffClient;
	int xClientDelta;
	int yClientDelta;
	int widthClient;
	int heightClient;
	int width;
	int height;
	int xVisOff;
	int yVisOff;
	byte rpCont;
	int rootParent;
	
	Rectangle[] rects = null;
	Rectangle[] visRects = null;
	
	
	int iconBigCache;
	int iconBigCacheEntry;
	int iconSmallCache;
	int iconSmallCacheEntry;
	/**
	 * Set by setIconCache; nothing in this class clears it.
	 */
	boolean hasNewIcon = false;
	
	String appID;
	
	/*
	 * Stores the icon cache id and cache entry for the big (big == true)
	 * or small icon and marks the icon as new.
	 */
	public void setIconCache(int cache, int cacheEntry, boolean big){
		if (big){
			this.iconBigCache = cache;
			this.iconBigCacheEntry = cacheEntry;
		}else{
			this.iconSmallCache = cache;
			this.iconSmallCacheEntry = cacheEntry;
		}
		hasNewIcon = true;
	}
	
}
