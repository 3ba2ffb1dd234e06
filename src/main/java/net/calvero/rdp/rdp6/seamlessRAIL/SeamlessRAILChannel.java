/*
 * Runs the client side of the RAIL virtual channel. process reads a 16-bit little-endian order
 * type and length from each packet and dispatches on the type. The send methods build fixed-layout
 * orders, each a 4-byte header of type and total length followed by fields, and pass them to
 * send_packet through sendOut. A server HANDSHAKE starts the client reply sequence: a handshake on
 * the first one only, then client status, then system parameters. LOCALMOVESIZE and GET_APPID_RESP
 * are forwarded to orderEx and its surface, so orderEx must be set before those orders arrive.
 */
package net.calvero.rdp.rdp6.seamlessRAIL;

import java.io.IOException;

import net.calvero.rdp.Common;
import net.calvero.rdp.RdesktopException;
import net.calvero.rdp.RdpPacket;
import net.calvero.rdp.RdpPacket_Localised;
import net.calvero.rdp.crypto.CryptoException;
import net.calvero.rdp.rdp5.VChannel;

public class SeamlessRAILChannel extends VChannel{
	
	
	
	/**
	 * Order type codes, written as or matched against the first 16-bit field of each RAIL order.
	 */
	private final int TS_RAIL_ORDER_EXEC = 1;
	private final int TS_RAIL_ORDER_ACTIVATE =2;
	private final int TS_RAIL_ORDER_SYSPARAM =3;
	private final int TS_RAIL_ORDER_SYSCOMMAND =4;
	private final int TS_RAIL_ORDER_HANDSHAKE =5;
	private final int TS_RAIL_ORDER_NOTIFY_EVENT=6;
	private final int TS_RAIL_ORDER_WINDOWMOVE = 8;
	private final int TS_RAIL_ORDER_LOCALMOVESIZE = 9;
	private final int TS_RAIL_ORDER_MINMAXINFO = 10;
	private final int TS_RAIL_ORDER_CLIENTSTATUS = 11;
	private final int TS_RAIL_ORDER_SYSMENU= 12;
	private final int TS_RAIL_ORDER_LANGBARINFO = 13;
	private final int TS_RAIL_ORDER_EXEC_RESULT = 0x80;
	private final int TS_RAIL_ORDER_GET_APPID_RESP = 0x0f;
	private final int TS_RAIL_ORDER_GET_APPID_REQ = 0x0e;
	

	public SeamlessRAILChannel(Common common) {
		super(common);
	}

	@Override
	public String name() {
		return "RAIL";
	}

	@Override
	public int flags() {
		return 0xC0A00000;
	}

	/**
	 * Set by the first HANDSHAKE, so later HANDSHAKE orders resend status and system parameters
	 * but not the client handshake.
	 */
	private boolean srvHandShakeGot = false;
	private int numSrvParam = 2;
	/**
	 * Last screen saver settings reported by the server; processServerSysParams sets each one to
	 * true only when the value byte equals 1.
	 */
	private boolean srvScreenSaveActive = false;
	private boolean srvDesktopLockOnScreenSave = false;

	// when set, each unicode string is preceded by its byte length
	boolean withUnicodeCb = false;
	
	/**
	 * Null until assigned from outside this class; process dereferences it for LOCALMOVESIZE and
	 * GET_APPID_RESP, so it must be set before either order arrives.
	 */
	SeamlessRAILOrders orderEx = null;

	@Override
	public void process(RdpPacket dataIn) throws RdesktopException, IOException, CryptoException {
		int winID;
		// The cast requires every packet passed in to be an RdpPacket_Localised; any other
		// RdpPacket subclass throws ClassCastException here.
		RdpPacket_Localised data = (RdpPacket_Localised) dataIn;
		data.dumpPacket("RECV RAILPack -- abpos:", data.getPosition(), data.getEnd());
		
		// Both header words are read before the switch, so each case starts reading at the order
		// body; orderLen counts the 4 header bytes too, as the lengths written by the send methods
		// do.
		int orderType = data.getLittleEndian16();
		int orderLen = data.getLittleEndian16();
		
		switch(orderType){
		case TS_RAIL_ORDER_EXEC: 
			logger.debug("RAIL order:  EXEC  got (len: 0x"+Integer.toHexString(orderLen));
			break;
			case TS_RAIL_ORDER_ACTIVATE:
				logger.debug("RAIL order:  ACTIVATE  got (len: 0x"+Integer.toHexString(orderLen));
				break;
			case TS_RAIL_ORDER_SYSPARAM:
				logger.debug("RAIL order:  SYSPARAM  got (len: 0x"+Integer.toHexString(orderLen));
				processServerSysParams(data);
				numSrvParam--;
				break;
			case TS_RAIL_ORDER_SYSCOMMAND:
				logger.debug("RAIL order:  SYSCOMMAND  got (len: 0x"+Integer.toHexString(orderLen));
				break;
			case TS_RAIL_ORDER_HANDSHAKE:
				logger.debug("RAIL order:  HANDSHAKE  got (len: 0x"+Integer.toHexString(orderLen));
				// Only the first HANDSHAKE is answered with a client handshake, but every
				// HANDSHAKE resends client status and the system parameters.
				if ( ! srvHandShakeGot){
					sendHandshake();
				}
				srvHandShakeGot = true;
				sendOrderStatus();
				sendSysParams();
				break;
			case TS_RAIL_ORDER_NOTIFY_EVENT:
				logger.debug("RAIL order:  NOTIFY_EVENT  got (len: 0x"+Integer.toHexString(orderLen));
				break;
			case TS_RAIL_ORDER_WINDOWMOVE:
				logger.debug("RAIL order:  WINDOWMOVE  got (len: 0x"+Integer.toHexString(orderLen));
				break;
			case TS_RAIL_ORDER_LOCALMOVESIZE:{
				// Body layout: a 32-bit window id, then four 16-bit fields (start flag, move/size
				// type, x, y).
				winID = data.getLittleEndian32();
				int moveSizeStart = data.getLittleEndian16();
				int moveSizeType = data.getLittleEndian16();
				int xpos = data.getLittleEndian16();
				int ypos = data.getLittleEndian16();
				logger.info("RAIL order:  LOCALMOVESIZE  got (win/x/y/Start/Type: 0x"+Integer.toHexString(winID)+"/"+xpos+"/"+ypos+"/0x"+Integer.toHexString(moveSizeStart)+"/0x"+Integer.toHexString(moveSizeType));

				// For move types, a nonzero start flag raises the window and marks it as moving; a
				// zero start flag clears the mark by passing id 0.
				if ((moveSizeType == RAIL_WMSZ_MOVE) || (moveSizeType == RAIL_WMSZ_KEYMOVE)){
					logger.debug("RAIL order:  LOCALMOVESIZE  got -- it's a move for winID 0x"+Integer.toHexString(winID));
					if ( moveSizeStart != 0){
						orderEx.surface.toFrontJWin(winID);
						orderEx.surface.setInTSMove(winID);
					}else{
						orderEx.surface.setInTSMove(0);
					}
				}else{
					logger.debug("RAIL order:  LOCALMOVESIZE  got -- it's a resize for winID 0x"+Integer.toHexString(winID)+" xOff/yOff: "+xpos+"/"+ypos);
				}
				// A zero start flag ends the operation on the surface for both moves and resizes.
				if (moveSizeStart == 0){
					orderEx.surface.moveSizeEndTS(winID);	
				}
			}
			break;
			case TS_RAIL_ORDER_MINMAXINFO:
				logger.debug("RAIL order:  MINMAXINFO  got (len: 0x"+Integer.toHexString(orderLen));
				break;
			case TS_RAIL_ORDER_CLIENTSTATUS:
				logger.debug("RAIL order:  CLIENTSTATUS  got (len: 0x"+Integer.toHexString(orderLen));
				break;
			case TS_RAIL_ORDER_SYSMENU:
				logger.debug("RAIL order:  SYSMENU  got (len: 0x"+Integer.toHexString(orderLen));
				break;
			case TS_RAIL_ORDER_LANGBARINFO:
				logger.debug("RAIL order:  LANGBARINFO  got (len: 0x"+Integer.toHexString(orderLen));
				break;
			case TS_RAIL_ORDER_EXEC_RESULT:
				logger.debug("RAIL order:  EXEC_RESULT  (sendClientExecute - answer) got (len: 0x"+Integer.toHexString(orderLen));
				processClientExecuteResult(data);
				break;
			case TS_RAIL_ORDER_GET_APPID_RESP:
				winID = data.getLittleEndian32();
				// orderLen - 8 is the name's byte count after the header and the window id; for
				// example orderLen 0x30 gives 40 bytes, and if only 20 bytes remain, boundedLength
				// cuts the read to 20.
				String appID = data.inUnicodeStringToEnd(data, boundedLength(data, orderLen - 8));
				logger.debug("RAIL order:  AppID  got 0x"+Integer.toHexString(winID)+":"+appID);
				orderEx.setAppID(winID, appID);
				break;
			default:
				logger.info("unimplemented RAIL order got!!:  EXEC_RESULT  got (type: 0x"+Integer.toHexString(orderType));
				break;
		}
		
	}

	final static int SPI_SCREENSAVE_ACTIVE = 17;
	final static int SPI_SCREENSAVE_SECURITY = 119;
	
	/**
	 * Reads a 32-bit parameter id and a one-byte value; only the two screen saver ids change
	 * state, and any other id is read and dropped.
	 */
	private void processServerSysParams(RdpPacket data){
		int sysParam = data.getLittleEndian32();
		int val = data.get8() & 0xff;
		
		switch(sysParam){
			// the value is 1 for ON and 0 for OFF
			case SPI_SCREENSAVE_ACTIVE:
				srvScreenSaveActive = val == 1;
				logger.debug("--- RAIL SYSParam SPI_SETSCREENSAVEACTIVE got value: "+srvScreenSaveActive);
				break;
			case SPI_SCREENSAVE_SECURITY:
				srvDesktopLockOnScreenSave = val == 1;
				logger.debug("--- RAIL SYSParam SPI_SETSCREENSAVESECURE got value: "+srvDesktopLockOnScreenSave);
				break;
		}
	}
	
	/**
	 * An 8-byte HANDSHAKE order: the header followed by a 32-bit build number.
	 */
	public void sendHandshake()throws RdesktopException, IOException, CryptoException  {
		logger.debug("--- RAIL sendHandshake ---");

		int myBuild = 6001;
		
		int len = 8;
		RdpPacket_Localised out = new RdpPacket_Localised(len);
		out.setLittleEndian16(TS_RAIL_ORDER_HANDSHAKE);
		out.setLittleEndian16(len);
		out.setLittleEndian32(myBuild);
		out.markEnd();
		sendOut(out);
	}

	/**
	 * An 8-byte CLIENTSTATUS order that carries the flag word 3.
	 */
	public void sendOrderStatus()throws RdesktopException, IOException, CryptoException  {
		logger.debug("--- RAIL sendOrderStatus ---");
		int flags = 3;

		int len = 8;
		RdpPacket_Localised out = new RdpPacket_Localised(len);
		out.setLittleEndian16(TS_RAIL_ORDER_CLIENTSTATUS);
		out.setLittleEndian16(len);
		out.setLittleEndian32(flags);
		out.markEnd();
		sendOut(out);
	}
	
	
	/**
	 * Removes a leading quote, and a trailing quote only when a leading one was found: "'a b'" and
	 * "'a b" both give "a b", while "a b'" is returned unchanged.
	 */
	private String trimHochkommata(String in){
		int fromPos = 0;
		
		if (in.length() == 0)
			return "";
		
		int toPos = in.length();
		if (in.startsWith(HOCHKOMMA,0)){
			fromPos = 1;
			if (in.endsWith(HOCHKOMMA))
				toPos --;
		}
		
		return in.substring(fromPos, toPos);
				
	}
	

	/**
	 * Flag bits for the EXEC order's flags word; sendClientExecute sends only
	 * TS_RAIL_EXEC_FLAG_FILE.
	 */
	final private int TS_RAIL_EXEC_FLAG_EXPAND_WORKINGDIRECTORY = 0x0001;
	final private int TS_RAIL_EXEC_FLAG_TRANSLATE_FILES = 0x0002;
	final private int TS_RAIL_EXEC_FLAG_FILE = 0x0004;
	final private int TS_RAIL_EXEC_FLAG_EXPAND_ARGUMENTS = 0x0008;
	
	
	/**
	 * Builds and sends one EXEC order from the command and directory options, and returns at once
	 * if the command is empty. Send errors are printed by sendOutCatch, not thrown.
	 */
	public void sendClientExecute()throws RdesktopException
	{

		if (common.options.command.length() < 1)
			return;

		// When withUnicodeCb is set, each non-empty string costs 2 more bytes for its length
		// prefix.
		int cbLen = 0;
		if (withUnicodeCb)
			cbLen = 2;

		logger.info("--- RAIL sendClientExecute --- "+common.options.command+" -- "+common.options.directory);
		
		String cmdAndArgs = common.options.command;
		String args = "";
		String cmd = "";
		
		
		// With no quote, the string is split at the first space: "notepad a.txt" gives cmd
		// "notepad" and args "a.txt". With a quote after index 1, cmd ends at the quote and args
		// start with it; trimHochkommata trims that quote. With a quote at index 0, a second quote must
		// follow it. Args start two characters after that second quote, which skips the quote and
		// one separator.
		int iArgs = cmdAndArgs.indexOf(HOCHKOMMA);
		if (iArgs < 0){
			iArgs = cmdAndArgs.indexOf(" "); 
			if (iArgs < 0){
				cmd = cmdAndArgs;
			}else{
				if (iArgs+1 < cmdAndArgs.length())
					args = cmdAndArgs.substring(iArgs+1);
				cmd = cmdAndArgs.substring(0, iArgs);
			}
		}else if (iArgs > 1){
			args = cmdAndArgs.substring(iArgs);
			cmd = cmdAndArgs.substring(0, iArgs);
		}else if (iArgs == 0) {
			iArgs = cmdAndArgs.indexOf(HOCHKOMMA, iArgs + 1);
			cmd = cmdAndArgs.substring(1, iArgs);
			if (iArgs + 2 < cmdAndArgs.length()){
				args = cmdAndArgs.substring(iArgs+2);
			}
		}

		
		// Trims the leading quote that the iArgs > 1 branch keeps at the start of args, along with
		// a matching closing quote.
		args = trimHochkommata(args);
		
		
		// The "||" prefix is added once; processClientExecuteResult removes it again when it
		// quotes the app name in an error.
		if (!cmd.startsWith("||")){
			cmd = "||" + cmd;
		}
		
		String dir = trimHochkommata(common.options.directory);
		
		logger.info("--- RAIL sendClientExecute cmd/args/dir: "+cmd+"/"+args+"/"+dir);
		
		int flags = TS_RAIL_EXEC_FLAG_FILE;

		// Lengths are UTF-16 byte counts, two per char. An empty dir or args is sent as length 0
		// with no prefix, while cmd holds at least "||" and so is at least 4 bytes.
		int lenExeOrFile = cmd.length() * 2 + cbLen;
		int lenWorkdir = dir.length() * 2;
		if (lenWorkdir > 0)
			lenWorkdir += cbLen;
		int lenArgs = args.length() * 2;
		if (lenArgs > 0)
			lenArgs += cbLen;
		
		// 12 is the 4-byte header plus the flags word and three length words; for example cmd
		// "||notepad" and args "a.txt" with no dir give 12 + 18 + 0 + 10 = 40.
		int len = 12 + lenExeOrFile + lenWorkdir + lenArgs;
		RdpPacket_Localised out = new RdpPacket_Localised(len);
		out.setLittleEndian16(TS_RAIL_ORDER_EXEC);
		out.setLittleEndian16(len);
		out.setLittleEndian16(flags);
		out.setLittleEndian16(lenExeOrFile);
		out.setLittleEndian16(lenWorkdir);
		out.setLittleEndian16(lenArgs);
		
		// The header lengths include the prefix, but the strings are written with their character
		// bytes only, so cbLen is taken off again before each write.
		lenExeOrFile -= cbLen;
		
		if (withUnicodeCb)
			out.setLittleEndian16(lenExeOrFile);
		if (lenExeOrFile > 0){
			out.outUnicodeString(cmd, lenExeOrFile, false);
		}

		if (lenWorkdir > 0){
			lenWorkdir -= cbLen;
			if (withUnicodeCb)
				out.setLittleEndian16(lenWorkdir);
			out.outUnicodeString(dir, lenWorkdir, false);
		}
		
		if (lenArgs > 0){
			lenArgs -= cbLen;
			if (withUnicodeCb)
				out.setLittleEndian16(lenArgs);
			out.outUnicodeString(args, lenArgs, false);
		}
		out.markEnd();
		sendOutCatch(out);
	}

	/**
	 * Reads the EXEC_RESULT body: flags, a 16-bit result, a 32-bit raw error, padding, then a
	 * length word and a UTF-16 app name, with the length capped to the bytes that remain.
	 */
	private void processClientExecuteResult(RdpPacket data){
		
		data.getLittleEndian16(); // flags
		int resultRDP = data.getLittleEndian16();
		int resultMSRaw = data.getLittleEndian32();
		data.getLittleEndian16(); // padding
		int lenApp = data.getLittleEndian16();
		// With the prefix flag set, the length word is read twice and the second value is used.
		if (withUnicodeCb)
			lenApp = data.getLittleEndian16();
		lenApp = boundedLength((RdpPacket_Localised) data, lenApp);
		String app = data.inUnicodeString(data, lenApp);
		String msg[] = new String[2];

		// Result 0 is only logged. Any other value fills both lines for the error dialog; for
		// example app "||calc" with result 5 and raw 2 gives "'calc' cannot be started (5/0x2)"
		// and "reason: the application or file path could not be found."
		if ( resultRDP == 0 )
		{
			logger.debug(" execute App: "+app);
		}else{
			logger.info(" ERROR: cannot execute App: "+app+" (result/msErr: 0x"+Integer.toHexString(resultRDP)+"/0x"+Integer.toHexString(resultMSRaw));
			msg[0] = "'";
			if (app.startsWith("||"))
				msg[0] += app.substring(2);
			else
				msg[0] += app;
			msg[0] += "' cannot be started (";
			msg[0] += resultRDP+"/0x"+Integer.toHexString(resultMSRaw);
			msg[0] += ")";
			
			msg[1] = "reason: ";
			switch(resultRDP){
			case 0x0001:
				msg[1] += "the server is not monitoring the current input desktop.";
				break;
			case 0x0002:
				msg[1] += "the request PDU was malformed.";
				break;
			case 0x0003:
				msg[1] += "the requested application was blocked by policy from being launched on the server.";
				break;
			case 0x0005:
				msg[1] += "the application or file path could not be found.";
				break;
			case 0x0006:
				msg[1] += "an unspecified error occurred on the server.";
				break;
			case 0x0007:
				msg[1] += "the remote session is locked.";
				break;
			default:
				msg[1] += "unknown.";
				break;
			}
			common.frame.showErrorDialog(msg);
			
		}

	}
	
	// RAIL system parameters
	final private int SPI_SETDRAGFULLWINDOWS = 0x0025; // 37
	final private int SPI_SETKEYBOARDCUES = 0x100b; // 4107
	final private int SPI_SETKEYBOARDPREF = 0x0045; // 69
	final private int SPI_SETWORKAREA = 0x002f; // 47
	final private int RAIL_SPI_DISPLAYCHANGE = 0xf001; // 61441
	final private int SPI_SETMOUSEBUTTONSWAP = 0x0021; // 33
	final private int RAIL_SPI_TASKBARPOS = 0xf000; // 61440
	final private int SPI_SETHIGHCONTRAST = 0x0043; // 67

	// this string marks the start or end of a quoted string
	static final String HOCHKOMMA = "'";

	/**
	 * moveSizeType values that LOCALMOVESIZE treats as moves; any other value is handled as a
	 * resize.
	 */
	static final int RAIL_WMSZ_MOVE = 0x0009;
	static final int RAIL_WMSZ_KEYMOVE = 0x000A;

	/**
	 * Command codes for the 16-bit command field written by sendSysCommand.
	 */
	static final int SC_SIZE = 0xf000;
	static final int SC_MOVE = 0xf010;
	static final int SC_MINIMIZE = 0xf020;
	static final int SC_MAXIMISE = 0xf030;
	static final int SC_CLOSE = 0xf060;
	static final int SC_RESTORE = 0xf120;
	static final int SC_DEFAULT = 0xf160;
	
	/**
	 * Caps a requested byte count to the bytes between position and end, so a string read stays
	 * inside the packet. A negative request, or a position past the end, gives 0; a request of 12
	 * with 30 bytes left stays 12.
	 */
	private static int boundedLength(RdpPacket_Localised data, int len){
		int available = data.getEnd() - data.getPosition();
		if (len < 0 || available < 0)
			return 0;
		return Math.min(len, available);
	}

	/**
	 * Writes the 8-byte SYSPARAM head (type, total length, 32-bit parameter id) into a buffer of
	 * len bytes; the caller appends the value and calls markEnd.
	 */
	private RdpPacket_Localised initSysParamHead(int len, int param){
		RdpPacket_Localised out = new RdpPacket_Localised(len);
		out.setLittleEndian16(TS_RAIL_ORDER_SYSPARAM);
		out.setLittleEndian16(len);
		out.setLittleEndian32(param);
		return out;
	}

	/**
	 * 18 bytes: the SYSPARAM head, two 32-bit words and a 16-bit zero.
	 */
	private void sendSysParamHiCont() throws RdesktopException, IOException, CryptoException
	{
		int len = 8 + 8 + 2;
		
		RdpPacket_Localised out = initSysParamHead(len,SPI_SETHIGHCONTRAST);
		out.setLittleEndian32(126);
		out.setLittleEndian32(2);
		out.setLittleEndian16(0);
	
		out.markEnd();
		sendOut(out);
	}
	
	/**
	 * 16 bytes: the SYSPARAM head, then left, top, right and bottom as 16-bit values; send errors
	 * are printed, not thrown.
	 */
	public void sendSysParamRect(int param, int left, int top, int right, int bottom){
		int len = 8 + 8;
		RdpPacket_Localised out = initSysParamHead(len, param);
		out.setLittleEndian16(left);
		out.setLittleEndian16(top);
		out.setLittleEndian16(right);
		out.setLittleEndian16(bottom);
		out.markEnd();
		sendOutCatch(out);
	}
	

	/**
	 * 9 bytes: the SYSPARAM head plus one byte, 1 for true and 0 for false.
	 */
	private void sendSysParamBool(int param, boolean enable) throws RdesktopException, IOException, CryptoException{
		int len = 8 + 1;
		RdpPacket_Localised out = initSysParamHead(len, param);
		if (enable)
			out.set8(1);
		else
			out.set8(0);
		out.markEnd();
		sendOut(out);
	}
    
	
	/**
	 * Sent after each server HANDSHAKE: full-window drag switched on first, then the work area
	 * taken from the session size.
	 */
	private void sendSysParams() throws RdesktopException, IOException, CryptoException {
		logger.debug("--- RAIL sendSysPraram  set drag Win:---");
		sendSysParamBool(SPI_SETDRAGFULLWINDOWS, true);
		
		// the work area width is rounded down to a multiple of 4
		int width = common.options.width & (~3);
		// For example width 1023 becomes 1020 after & ~3; height is sent unchanged.
		int height = common.options.height;
		logger.debug("--- RAIL sendSysPraram  set workarea ---: "+width+"x"+height);
		sendSysParamRect(SPI_SETWORKAREA, 0,0,width,height);
	}
	
	/**
	 * An 8-byte GET_APPID_REQ for one window id; the reply comes back as GET_APPID_RESP in process
	 * and is stored through orderEx.setAppID.
	 */
	public void sendGetAppID(int winID){
		int len = 8;
		
		RdpPacket_Localised out = new RdpPacket_Localised(len);
		out.setLittleEndian16(TS_RAIL_ORDER_GET_APPID_REQ);
		out.setLittleEndian16(len);
		out.setLittleEndian32(winID);
		out.markEnd();
		sendOutCatch(out);
		
	}

	/**
	 * 10 bytes: the header, a 32-bit window id and a 16-bit command such as SC_MINIMIZE.
	 */
	public void sendSysCommand(int winID, int command){

		logger.info("--- send ClientSyscommand (0x"+Integer.toHexString(command)+" for winID 0x"+Integer.toHexString(winID));

		int len = 10;
		
		RdpPacket_Localised out = new RdpPacket_Localised(len);
		out.setLittleEndian16(TS_RAIL_ORDER_SYSCOMMAND);
		out.setLittleEndian16(len);
		out.setLittleEndian32(winID);
		out.setLittleEndian16(command);
		out.markEnd();
		sendOutCatch(out);

	}
	
	/**
	 * 9 bytes: the header, a 32-bit window id and one byte, 1 to activate and 0 to deactivate.
	 */
	public void sendActivate(int winID, boolean enable)
	{
		logger.info("--- send ClientActivate ("+enable+") for active Window ID 0x"+Integer.toHexString(winID));

		int len = 9;
		RdpPacket_Localised out = new RdpPacket_Localised(len);
		out.setLittleEndian16(TS_RAIL_ORDER_ACTIVATE);
		out.setLittleEndian16(len);
		out.setLittleEndian32(winID);
		if (enable)
			out.set8(1);
		else 
			out.set8(0);
		out.markEnd();
		sendOutCatch(out);
		
	}
	

	/**
	 * Turns width and height into right and bottom edges; for example left 100, top 50, width 300
	 * and height 200 send 100, 50, 400 and 250 as 16-bit values.
	 */
	public void sendClientWindowMoveOrSize(int winID, int left, int top, int width, int height){

		
		logger.info("--- send ClientWindowMove for winID 0x"+Integer.toHexString(winID)+" -- to: "+left+"/"+top+"  w/h: "+width+"/"+height);
		
		int len = 16;
		RdpPacket_Localised out = new RdpPacket_Localised(len);
		out.setLittleEndian16(TS_RAIL_ORDER_WINDOWMOVE);
		out.setLittleEndian16(len);
		out.setLittleEndian32(winID);
		out.setLittleEndian16(left);
		out.setLittleEndian16(top);
		out.setLittleEndian16(left + width);
		out.setLittleEndian16(top + height);
		out.markEnd();
		sendOutCatch(out);
		
	}
	
	
	/**
	 * Logs a dump of the packet and hands it to the base class send_packet; exceptions pass
	 * through to the caller.
	 */
	private void sendOut(RdpPacket_Localised out) throws RdesktopException, IOException, CryptoException
	{
		out.dumpPacket("SEND RAILPack:");
		send_packet(out);
		
	}


	/**
	 * Lets the public senders that declare no exceptions send anyway: each of the three checked
	 * exceptions is printed and the caller carries on.
	 */
	private void sendOutCatch(RdpPacket_Localised out)
	{
		try {
			sendOut(out);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (CryptoException ce) {
			ce.printStackTrace();
		} catch (RdesktopException ex){
			ex.printStackTrace();
		}
	}
	
}
