/*
 * Implements the client side of the rdpdr virtual channel, offering local directories to the
 * server as disk devices. process reads each packet's four-byte tag and either answers a handshake
 * step with the connect, name, capability and device-list packets or passes a device I/O request
 * to process_irp. process_irp checks the device, decodes the major function and calls into a
 * shared Disk object, then replies with a completion packet unless the status is pending. The
 * AsyncIORequests worker thread finishes pending reads and writes later. Pending notify requests
 * wait until a rename in their directory completes them. Handles given to the server index the
 * fileinfos table.
 */
package net.calvero.rdp.rdp5.drives;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import net.calvero.rdp.Common;
import net.calvero.rdp.HexDump;
import net.calvero.rdp.RdesktopException;
import net.calvero.rdp.RdpPacket;
import net.calvero.rdp.RdpPacket_Localised;
import net.calvero.rdp.crypto.CryptoException;
import net.calvero.rdp.rdp5.VChannel;

/*
 * Virtual channel "rdpdr": redirects local directories as disk devices
 * to the server.
 */
public class DrivesChannel extends VChannel {
	/**
	 * Capacity of rdpDevices: addDiskDevice refuses a seventeenth device, and process_irp drops
	 * any IRP whose device id falls outside 0 to 15.
	 */
	private static final int RDPDR_MAX_DEVICES = 0x10;
	/**
	 * Size of the fileinfos table; a file handle is an index into it, so addFileinfo returns -1
	 * when no slot can be reused and 256 slots already exist.
	 */
	public static final int MAX_OPEN_FILES = 0x100;
	/**
	 * addFileinfo fills slots 0 to 6 with placeholder entries whose isClosed is false, so the scan
	 * for closed slots skips them and the first real handle is 7.
	 */
	public static final int OFFSET_HANDLES = 7; //handles below this value are never handed out
	
	/**
	 * Device type codes; the value is written into the device announce packet and selects the
	 * handling in process_irp and deviceHandleOk.
	 */
	public static final int DEVICE_TYPE_SERIAL   = 0x1;
	public static final int DEVICE_TYPE_PARALLEL = 0x2;
	public static final int DEVICE_TYPE_PRINTER  = 0x4;
	public static final int DEVICE_TYPE_DISK     = 0x8;
	public static final int DEVICE_TYPE_SCARD    = 0x20;
	
	/**
	 * Status codes returned to the server in completion packets; process_irp sends no completion
	 * when a request ends with STATUS_PENDING, leaving the reply to the async code.
	 */
	public static final int STATUS_SUCCESS			= 0x00000000; 
	public static final int STATUS_NOT_IMPLEMENTED  = 0x00000001; 
	public static final int STATUS_INVALID_PARAMETER		= 0xC000000D;
	public static final int STATUS_INVALID_DEVICE_REQUEST	= 0xc0000010;
	public static final int STATUS_ACCESS_DENIED			= 0xC0000022;
	public static final int STATUS_NOT_SUPPORTED			= 0xC00000BB;
	public static final int STATUS_INVALID_HANDLE			= 0xC0000008;
	public static final int STATUS_CANCELLED				= 0xC0000120;
	public static final int STATUS_PENDING					= 0x00000103;
	public static final int STATUS_FILE_IS_A_DIRECTORY		= 0xC00000BA;
	public static final int STATUS_NO_SUCH_FILE				= 0xC000000F;
	public static final int STATUS_NO_MORE_FILES			= 0x80000006;
	public static final int STATUS_NOTIFY_ENUM_DIR			= 0xC000010C;
	public static final int STATUS_DISK_FULL				= 0xC000007F;
	public static final int STATUS_OBJECT_NAME_COLLISION	= 0xC0000035;
	public static final int STATUS_DEVICE_OFF_LINE			= 0x80000010;
	
	/**
	 * Major function codes from the IRP header; pending requests with DIRECTORY_CONTROL or
	 * DEVICE_CONTROL are parked as notify requests, the others go to the worker queue.
	 */
	private static final int IRP_MJ_CREATE				= 0x00; 
	private static final int IRP_MJ_CLOSE				= 0x02;
	private static final int IRP_MJ_READ				= 0x03;
	private static final int IRP_MJ_WRITE				= 0x04;
	private static final int IRP_MJ_QUERY_INFORMATION	= 0x05;
	private static final int IRP_MJ_SET_INFORMATION		= 0x06;
	private static final int IRP_MJ_QUERY_VOLUME_INFORMATION	= 0x0A;
	private static final int IRP_MJ_DIRECTORY_CONTROL	= 0x0C;
	private static final int IRP_MJ_DEVICE_CONTROL		= 0x0E;
	private static final int IRP_MJ_LOCK_CONTROL		= 0x11;

	
	/**
	 * Minor codes, examined only for IRP_MJ_DIRECTORY_CONTROL.
	 */
	private static final int IRP_MN_QUERY_DIRECTORY				= 0x01;
	private static final int IRP_MN_NOTIFY_CHANGE_DIRECTORY		= 0x02;

	/**
	 * Becomes true once the server has confirmed the client ID and the full device list has been
	 * sent; until then annonceOneDrive and removeLastDrive only change the local list and send
	 * nothing.
	 */
	private boolean canSetRDrives = false;
	
	/**
	 * Set from each device announce response, so it holds the result for the most recently
	 * answered device; read through getServerConnectionStateError.
	 */
	private int serverConnectState=0; //from server (STATUS_SUCCESS for success)

	/**
	 * Shared backend that every RdpdrDevice forwards to; created by enumDiskDevices on the first
	 * accepted drive or lazily by annonceOneDrive, and cleared by dispose. process_irp also calls
	 * it directly for the query, set, directory and device-control functions.
	 */
	Disk disk = null;
	/**
	 * Created in the constructor, which starts its worker thread at once, so the thread exists
	 * before the first IRP is processed.
	 */
	public AsyncIORequests asyncIORequests;

	/**
	 * Number of announced devices and the index the next added device takes, so device ids run
	 * from 0 to numDevices-1.
	 */
	public int numDevices = 0;
	/**
	 * Indexed by device id, which send_available sends as the array index itself; entries removed
	 * by removeDiskDevice stay in the array with info set to null.
	 */
	Device[]  	rdpDevices = new Device[RDPDR_MAX_DEVICES];	    // Drives/Printers/Serial/Parallel specific Infos (size of devices: numDevices)
	/**
	 * Name sent by send_name; when null it is taken from the hostname option on first use.
	 */
	String clientname = null;
	
	/**
	 * Open-file table indexed by handle; slots are created on demand by addFileinfo and reused
	 * after closeFileinfo marks them closed.
	 */
	Fileinfo[] fileinfos = new Fileinfo[MAX_OPEN_FILES];
	/**
	 * Number of slots created so far, which is also the index the next appended slot gets.
	 */
	int nnFileinfos = 0;
	/**
	 * Slot released by the most recent closeFileinfo, or -1; addFileinfo tries it first and then
	 * resets it to -1.
	 */
	int nnLastClosedFileInfo = -1;
	
	private HexDump hexdump=null;
	
	/**
	 * dump RDP-packet: if option debug_hexdump_drives is set
	 * @param pack packet to dump
	 * @param title title of the dump
	 * @param isInPack true for incoming packets
	 */
	private void dumpRdpPack(RdpPacket pack, String title, boolean isInPack) {
		if (common.options.debug_hexdump_drives) {
			// The whole buffer up to its capacity is copied for the dump, so the position is saved
			// and restored afterwards and callers keep reading or writing where they were.
			int oldPos=pack.getPosition();
			byte[] b=new byte[pack.capacity()];
			pack.copyToByteArray(b, 0, 0, pack.capacity());
			pack.setPosition(oldPos);
			logger.info("---- " + title+" ------------------------------------------------");
			if (isInPack)
				hexdump.encode(b, "RDP DRIVE Channel IN-comming data (pos/capacity: " + oldPos +"/" + pack.capacity() + " )" + title + ":");
			else
				hexdump.encode(b, "RDP DRIVE Channel OUT-going  data (pos/capacity: " + oldPos +"/" + pack.capacity() + " )" + title + ":");
			logger.info("--------------------------------------------------------------");
		}
	}

	/**
	 * get free handle and save fileinformations
	 * @return handle or -1 if no handle is free
	 */
	public int addFileinfo(int id, File file, File[] dirs, RandomAccessFile fd, int flags_and_attributes, int accessmask) {
		
		// A slot is picked in three steps: the slot remembered by closeFileinfo if it is still
		// closed, otherwise the highest-numbered closed slot found by scanning down, otherwise a
		// new slot appended at nnFileinfos.
		int handle = -1;
		if ( (nnLastClosedFileInfo >= 0) && (fileinfos[nnLastClosedFileInfo].isClosed) ){
			handle = nnLastClosedFileInfo;
			nnLastClosedFileInfo = -1;
		}else {
			// The scan runs only when no slot is remembered; if a remembered slot is no longer
			// closed the code goes straight to appending. The loop leaves handle at -1 when no
			// slot below nnFileinfos is closed.
			if (nnLastClosedFileInfo == -1) 
				for (handle=nnFileinfos-1; (handle>=0) && (!fileinfos[handle].isClosed); handle--);
		}
		if (handle == -1){
			// Example: on the first call nnFileinfos is 0, so slots 0 to 6 become placeholders,
			// slot 7 is created, nnFileinfos becomes 8 and handle 7 is returned; the next call
			// scans slots 7 down to 0, finds none closed and appends slot 8.
			while (nnFileinfos < OFFSET_HANDLES) {
				fileinfos[nnFileinfos] = new Fileinfo();
				nnFileinfos++;
			}
			handle = nnFileinfos;
			// When 256 slots already exist, handle equals MAX_OPEN_FILES, no slot is created and
			// the branch below logs and returns -1.
			if (handle < MAX_OPEN_FILES) {
				fileinfos[handle] = new Fileinfo();
				nnFileinfos++;
			}
		}
		if (handle < MAX_OPEN_FILES) {
			//clear old values
			fileinfos[handle].subDirs = null;
			fileinfos[handle].raFile  = null;
			fileinfos[handle].fileObj = null;
			//set new values
			fileinfos[handle].fileObj = file;
			if (dirs != null){
				fileinfos[handle].subDirs = dirs; 
			}
			if (fd != null){
				fileinfos[handle].raFile = fd;
			}
			
			fileinfos[handle].device_id = id;
			fileinfos[handle].flags_and_attributes = flags_and_attributes;
			fileinfos[handle].accessmask = accessmask;
			
			// A reused slot still holds the previous file's values, so the delete flag is reset
			// and the slot is marked open again here.
			fileinfos[handle].delete_on_close = false;
			fileinfos[handle].isClosed=false;
		} else {
			logger.info("Maximum number of open files ("+ handle + ") reached. Increase MAX_OPEN_FILES!");
			handle = -1;
		}
		return handle;
	}//addFileinfo
	
	/**
	 * Only marks the slot closed and remembers it; the slot keeps its File and RandomAccessFile
	 * references until addFileinfo reuses it. When several handles are closed in a row only the
	 * last is remembered, and the others are found later by the scan in addFileinfo.
	 */
	public void closeFileinfo(int handle){
		fileinfos[handle].isClosed=true;
		nnLastClosedFileInfo=handle;
	}
	
	
	
	/**
	 * the local drives may be dynamically assigned to a disk-device 
	 * remove disk device
	 * @param num num of device
	 */
	public void removeDiskDevice(int num){

		// Out-of-range numbers are ignored. The entry object stays in rdpDevices with info set to
		// null, which makes process_irp reject IRPs for it, and after the decrement the next
		// addDiskDevice writes to index numDevices.
		if (num >=0 &&  num <numDevices){
			
			Device diskDev = rdpDevices[num];
			String name = diskDev.info.name;
			String path = diskDev.info.localPath;
			logger.info("**************************removeDiskDevice " + name + "=" + path + " num: " + num );
			diskDev.info = null;
			numDevices--;
		}
	}
	
	/**
	 * the local drives may be dynamically assigned to a disk-device
	 * add disk dive
	 * @param name name of device
	 * @param path local path
	 */
	public boolean addDiskDevice(String name, String path){
		boolean bOk=false;
		logger.info("**************************addDiskDevice " + name + "=" + path + " num: " + numDevices );
		// Returns false once 16 devices exist; the new device takes index numDevices, which is
		// also the id send_available announces for it.
		if (numDevices < RDPDR_MAX_DEVICES) {
			int num = numDevices;
			// RdpdrDevice forwards its file operations to the shared disk, so disk must be set
			// before IRPs arrive for this device.
			RdpdrDevice diskDev = new RdpdrDevice(this);
			diskDev.info = new DeviceInfo();
			diskDev.info.device_type = DEVICE_TYPE_DISK;
			diskDev.info.name = name;
			diskDev.info.localPath = path;
			rdpDevices[num] = diskDev;
			numDevices++;
			bOk=true;
		}
		return bOk;
	}

	
	/**
	 * Starting the async worker here means it exists before any IRP can be processed; the
	 * remaining assignments repeat the field initialisers.
	 */
	public DrivesChannel(Common common) {
		super(common);
		
		hexdump = new HexDump();
			
		asyncIORequests = new AsyncIORequests();

		numDevices=0;
		clientname = null;

		nnFileinfos=0;
		nnLastClosedFileInfo=-1;
		
		serverConnectState=0;
		
	}

	@Override
	public int flags() {
		return 0x80800000;
	}

	@Override
	public String name() {
		return "rdpdr";
	}

	/**
	 * @param data The packet received by the VChannelManager
	 * @throws IOException 
	 * @throws RdesktopException 
	 * @throws CryptoException 
	 */
	@Override
	public void process(RdpPacket data) throws RdesktopException, IOException,
			CryptoException {
		// Filled only by the device announce response branch, where it is used for logging.
		int deviceId=0;
		logger.debug("------------------------- rdpdr_process ---");
		
		dumpRdpPack(data, "--rdpdr_process--", true);
		

		// The first four bytes are the packet tag; the position is advanced past them so the
		// handlers read the body that follows.
		byte[] magic = new byte[4];
		data.copyToByteArray(magic, 0, data.getPosition(), 4);
		data.incrementPosition(4);
		
		String smagic="";
		for (int ii=0;ii<4;ii++){
			smagic+=(char) magic[ii];
		}
		logger.debug(" capacity: " + data.capacity()+ " Start: " + data.getStart()+ " magic: " + smagic);
		
		// The first two bytes select the component and the last two the packet type, as labelled
		// per branch; an unmatched type within a known component is ignored without a log entry.
		if (magic[0] == 0x72 && magic[1] == 0x44) {
			
					if(magic[2] == 0x52 && magic[3] == 0x49){  //device I/O request
						logger.debug("***********RDP DRIVE: PROCCESS IRP:");
						process_irp(data);
					}else if(magic[2] == 0x6e && magic[3] == 0x49 ){ //server announce
						    // The server announce is answered with the connect packet first and
						    // the name packet second.
						    this.send_connect();
							this.send_name();
					}else if(magic[2] == 0x43 && magic[3] == 0x43 ) { //client ID confirm
							// After the client ID confirm the capabilities go out first, then the
							// full device list; only from then on are drives added or removed at
							// runtime announced to the server.
							this.send_clientcapability();
							this.send_available(-1);
							canSetRDrives = true;
					}else if(magic[2] == 0x72 && magic[3] == 0x64 ){ //device announce response
							// The response carries the device id and the server's result for it;
							// the result is kept for getServerConnectionStateError.
							deviceId = data.getLittleEndian32();
							serverConnectState = (data.getLittleEndian32());
							logger.debug("***********RDP DRIVE: Server connected to resource " + deviceId + " - errState: " + serverConnectState);
					}else if(magic[2] == 0x50 && magic[3] == 0x53 ) { //server capability
							logger.debug("***********RDP DRIVE: server capability -- ignored");
					}
			
		} else if (magic[0] == 'R' && magic[1] == 'P') {
					// Printer cache packets are recognised but only logged.
					if(magic[2] == 'C' && magic[3] == 'P' ) { //RDPDR_PRINTERCACHE_CHANNEL
						logger.debug("***********RDP DRIVE: printercache_process zZ ignored -- not implemented") ;
					}
		} else {
			logger.warn("RDPDR packet type "+smagic+"not implemented");
		}
	}//process
	

	/**
	 * test if handle relates to device
	 * @param device device number
	 * @param handle file or device handle
	 * @return true if the handle belongs to the device
	 */
	public boolean deviceHandleOk(int device, int handle){
		// For serial, parallel, printer and smartcard devices the handle must equal the device's
		// own handle; for disks it must be a created fileinfos slot that records this device id.
		// Any other type is accepted.
		switch (rdpDevices[device].info.device_type) {
        case  DEVICE_TYPE_SERIAL:
        case  DEVICE_TYPE_PARALLEL:
        case  DEVICE_TYPE_PRINTER:
        case  DEVICE_TYPE_SCARD:
			if (rdpDevices[device].info.handle != handle)
				return false;
			break;
        case  DEVICE_TYPE_DISK:
			if (!isFileHandleInRange(handle) || fileinfos[handle].device_id != device)
				return false;
			break;
		}
        return true;
	}

	/**
	 * A handle is in range when it indexes a slot addFileinfo has created; whether the slot is
	 * closed is not checked.
	 */
	private boolean isFileHandleInRange(int handle) {
		return handle >= 0 && handle < MAX_OPEN_FILES && fileinfos[handle] != null;
	}
	
	/**
	 * Reads the IRP header, dispatches on the major function and sends one completion unless the
	 * outcome is STATUS_PENDING.
	 */
	public void process_irp(RdpPacket data) throws RdesktopException, IOException, CryptoException {

		logger.debug("--- rdpdr_process IRP ---");
		int result = 0;
		int length = 0;
		int desired_access = 0;
		int flags_and_attributes = 0;
		// Only printers complete reads and writes inline; for serial, parallel and disk devices
		// they are queued for the async worker.
		boolean rw_blocking = true;
		// Stays unchanged for an unknown major function, so the server then receives this status.
		int status = STATUS_INVALID_DEVICE_REQUEST;
		
		// Short form is a 20-byte completion with no data, used for close, set information,
		// notify, device control and lock control.
		boolean sendShortform = false; //use short-form completion
		
		// The five header words in order: device id, file handle, completion id, major and minor
		// function.
		int device = data.getLittleEndian32();
		int file = data.getLittleEndian32();
		int id = data.getLittleEndian32();
		int major = data.getLittleEndian32();
		int minor = data.getLittleEndian32();

		// Collects reply data from the Disk query methods; its position after the call is the byte
		// count reported to the server.
		RdpPacket_Localised out = new RdpPacket_Localised(1024);
		// Set to a directory path when a successful rename should wake notify requests waiting on
		// that directory once the completion is sent.
		String notifyDir1="";
		String notifyDir2="";
		
		logger.debug("--- process DRIVE-IRP (major/minor: 0x" + Integer.toHexString(major) +"/" + "0x" + Integer.toHexString(minor) + " - --(dev/handle/ID: " + device + "/" + file + "/" + id +")");

		// IRPs for an unknown or removed device get no completion at all.
		if (device < 0 || device >= RDPDR_MAX_DEVICES || rdpDevices[device] == null || rdpDevices[device].info == null) {
			System.err.println("IRP for bad device " + device);
			return;
		}

		//blocking read/write only for printers
		switch (rdpDevices[device].info.device_type) {
		case DEVICE_TYPE_PRINTER:
			break;
		case DEVICE_TYPE_SERIAL:
			rw_blocking = false;
			break;
		case DEVICE_TYPE_PARALLEL:
			rw_blocking = false;
			break;
		case DEVICE_TYPE_DISK:
			rw_blocking = false;
			break;
		// An unknown device type also ends the request without a completion.
		default:
			System.err.println("IRP for bad device " + device);
			return;
		}

		// Set only by a blocking read; when non-null, sendCompletionTop sends its buffer as the
		// reply data.
		BuffAndStatus bufEtc = null;
		switch (major) {
		
		case IRP_MJ_CREATE:
			logger.debug("--- process DRIVE-IRP - IRP_MJ_CREATE - create--(dev/handle/ID: " + device + "/" + file + "/" + id +")");
			desired_access = data.getLittleEndian32();
			// The allocation size arrives as two 32-bit halves, low first; for example high 1 and
			// low 0 give 4294967296.
			int lLow = data.getLittleEndian32();
			int lHigh = data.getLittleEndian32();
			long allocSize = lHigh;
			allocSize <<= 32;
			allocSize += lLow;
			// The word after the allocation size is read and discarded.
			data.getLittleEndian32();
			
			int share_mode = data.getLittleEndian32();
			int disposition = data.getLittleEndian32();
			flags_and_attributes = data.getLittleEndian32();
			
			length = data.getLittleEndian32();
			String filename = "";
			
			// length is in bytes of UTF-16. The name is read whatever its length, as long as the
			// packet holds it.
			if ( (length !=0) && length <= data.capacity() - data.getPosition()){
				filename = data.inUnicodeString(data, length);
				// convert backSlashes to RSlashes
				filename = filename.replace('\\', '/');			
			}
		    logger.debug("----------------------- create-- *"+ filename + "* (len: "+ length + ")");
		    logger.debug("desiredAccess: 0x" + Integer.toHexString(desired_access) + " shareMOde: 0x" + Integer.toHexString(share_mode) 
		    		+ " disposition: 0x" + Integer.toHexString(disposition) + " FlagsAnd: 0x" + Integer.toHexString(flags_and_attributes) + " allocSize: " + allocSize);
		    
			// Devices without create support are answered with STATUS_NOT_SUPPORTED; otherwise the
			// device's status is returned and the count comes from its result field.
			if (! rdpDevices[device].canCreate){
					status = STATUS_NOT_SUPPORTED;
			}else{
				status =  rdpDevices[device].create(device,desired_access, share_mode, disposition, flags_and_attributes, filename); 
				result = rdpDevices[device].result;
			}
			
			break;
		case IRP_MJ_CLOSE:
			// Short form applies whether or not close is supported.
			sendShortform = true;
			logger.debug("--- process DRIVE-IRP IRP_MJ_CLOSE - close--ID:"+ id);
			if (!rdpDevices[device].canClose)
				status= STATUS_NOT_SUPPORTED;
			else
				status = rdpDevices[device].close(file);
			break;

		case IRP_MJ_READ:
			logger.debug("--- process DRIVE-IRP - IRP_MJ_READ -read--(dev/handle/ID: " + device + "/" + file + "/" + id +")");
			if (!rdpDevices[device].canRead){
				status = STATUS_NOT_SUPPORTED;
			}else {

				// Length and offset are read only when the device supports reads.
				length = data.getLittleEndian32();
				int offset = data.getLittleEndian32();

				logger.debug("RDPDR IRP Read (length: "+ length + " offset: "+ offset);

				// The handle is checked first because the async branch dereferences
				// fileinfos[file].
				if (!deviceHandleOk(device, file)) {
					status = STATUS_INVALID_HANDLE;
				} else {
					if (rw_blocking) {
						logger.debug("IRP READ  -- (rw_blocking)");
						// A null result from the device is reported as STATUS_CANCELLED.
						bufEtc = rdpDevices[device].read(file, length, offset, null, 0, length);
						if (bufEtc == null) {
							status = STATUS_CANCELLED;
						} else {
							result = bufEtc.result;
							status = bufEtc.status;
						}
					} else {
						logger.debug("IRP READ (async)");
						int interval_timeout = 0;
						int total_timeout = 0;

						// The shown addIOReq returns true, so this branch yields STATUS_PENDING
						// and the worker thread later reads the data and sends the completion.
						if (asyncIORequests.addIOReq(device, file, id, major, length, offset, rdpDevices[device], total_timeout, interval_timeout, null, null, fileinfos[file].fileObj.getAbsolutePath())){
							status = STATUS_PENDING;
						} else {
							status = STATUS_CANCELLED;
						}
					}
				}
			}
			break;

		case IRP_MJ_WRITE:
			logger.debug("--- process DRIVE-IRP - IRP_MJ_WRITE - write--(dev/handle/ID: " + device + "/" + file + "/" + id +")");
			if (!rdpDevices[device].canWrite) {
				status = STATUS_NOT_SUPPORTED;
			} else {
				length = data.getLittleEndian32();
				int offset = data.getLittleEndian32();
				// Skips the 24 padding bytes so the position sits on the data to write.
				data.incrementPosition(24); //padding
				logger.debug("RDPDR IRP Write (offset/length: " + offset +"/" + length  + ")\n");
				if (!deviceHandleOk(device, file)) {
					status = STATUS_INVALID_HANDLE;
				} else if (length < 0 || length > data.capacity() - data.getPosition()) {
					status = STATUS_INVALID_PARAMETER;
				} else {
					// The data is copied so the queued request carries its own bytes, independent
					// of the incoming packet.
					BuffAndStatus bb = new BuffAndStatus();
					bb.buff = new byte[length];
					data.copyToByteArray(bb.buff, 0, data.getPosition(), length);

					if (rw_blocking) {
						logger.debug("IRP WRITE  -- (rw_blocking)");
						bb = rdpDevices[device].write(file, length, 0L, bb, 0);
						result = bb.result;
						status = bb.status;
					} else {
						logger.debug("IRP WRITE (async)");
						int interval_timeout = 0;
						int total_timeout = 0;

						// The worker writes bb in chunks and completes the request with the byte
						// count and a single zero byte of data.
						if (asyncIORequests.addIOReq(device, file, id, major, length, offset, rdpDevices[device], total_timeout, interval_timeout, null, bb, fileinfos[file].fileObj.getAbsolutePath())) {
							status = STATUS_PENDING;
						} else {
							status = STATUS_CANCELLED;
						}
					}
				}
			}
			break;
		case IRP_MJ_QUERY_INFORMATION:
			logger.debug("--- process DRIVE-IRP - IRP_MJ_QUERY_INFORMATION query info--(dev/handle/ID: " + device + "/" + file + "/" + id +")");
			// Query, set, volume, directory and lock functions exist only for disk devices; other
			// types get STATUS_INVALID_HANDLE.
			if (rdpDevices[device].info.device_type != DEVICE_TYPE_DISK) {
				status = STATUS_INVALID_HANDLE;
			} else {
				
				int info_level = data.getLittleEndian32();
				// Disk writes the requested information into out; result becomes the number of
				// bytes written, and out is sent as the completion data.
				status = disk.queryInformation(file, info_level, out);
				result = out.getPosition();
				
			}
			break;
		case IRP_MJ_SET_INFORMATION:
			logger.debug("--- process DRIVE-IRP - IRP_MJ_SET_INFORMATION - set info --(dev/handle/ID: " + device + "/" + file + "/" + id +")");
			if (rdpDevices[device].info.device_type != DEVICE_TYPE_DISK) {
				status = STATUS_INVALID_HANDLE;
			} else {
				int info_level = data.getLittleEndian32();
				// Disk reads the set-information parameters straight from the incoming packet.
				status = disk.setInformation(file,  device,  info_level, data);
				result = out.getPosition();
				// The reply is short form, so nothing in out is sent even though result takes its
				// position.
				sendShortform = true;
				//info level 10: notify pending requests on the parent directory
				if (info_level==Disk.FileRenameInformation && status==STATUS_SUCCESS && isFileHandleInRange(file) && fileinfos[file].fileObj != null)
					notifyDir1=fileinfos[file].fileObj.getParent();
			}
			break;
		case IRP_MJ_QUERY_VOLUME_INFORMATION:
			logger.debug("--- process DRIVE-IRP - IRP_MJ_QUERY_VOLUME_INFORMATION - query volume info create--(dev/handle/ID: " + device + "/" + file + "/" + id +")");
			if (rdpDevices[device].info.device_type != DEVICE_TYPE_DISK) {
				status = STATUS_INVALID_HANDLE;
			} else {
				int info_level = data.getLittleEndian32();
				status = disk.queryVolumeInformation(file, info_level, out);
				result = out.getPosition();
			}
			break;
		case IRP_MJ_DIRECTORY_CONTROL:
			logger.debug("--- process DRIVE-IRP - IRP_MJ_DIRECTORY_CONTROL - directory control--");
			if (rdpDevices[device].info.device_type != DEVICE_TYPE_DISK) {
				status = STATUS_INVALID_HANDLE;
			} else {
				switch (minor) {

				case IRP_MN_QUERY_DIRECTORY:
					logger.debug("------ process DRIVE-IRP - IRP_MN_QUERY_DIRECTORY - directory control -- query --(dev/handle/ID: " + device + "/" + file + "/" + id +")");
					
					// One byte is skipped after the info level, then the pattern length is read
					// and 23 padding bytes are skipped before the pattern.
					int info_level = data.getLittleEndian32();

					data.incrementPosition(1); //InitialQuery
					
					length = data.getLittleEndian32();
					data.incrementPosition(23); //padding
					
					filename = "";
					
					// A pattern is read only for lengths from 1 to 509 bytes; otherwise an empty
					// pattern is passed to queryDirectory.
					if (length>0 && length<510) {
						filename = data.inUnicodeString(data, length);
						// replace the backslash in the filter argument
						filename = filename.replace('\\', '/');
					}
					
					status = disk.queryDirectory(file, info_level, filename, out);
					result = out.getPosition();
					break;

				case IRP_MN_NOTIFY_CHANGE_DIRECTORY:
					logger.debug("------ process DRIVE-IRP - IRP_MN_NOTIFY_CHANGE_DIRECTORY - directory control -- change --(dev/handle/ID: " + device + "/" + file + "/" + id +")");
					// A pending notify is answered later: doNotifyIorq sends
					// STATUS_NOTIFY_ENUM_DIR when a rename succeeds in the directory whose
					// absolute path is stored below.
					info_level = data.getLittleEndian32();
					status = disk.createNotify(file, info_level);
					result = 0;
					sendShortform = true;
					if (status == STATUS_PENDING && isFileHandleInRange(file) && fileinfos[file].fileObj != null){
						asyncIORequests.addIOReq(device, file, id, major, length, 0, rdpDevices[device], 0, 0, null, null, fileinfos[file].fileObj.getAbsolutePath());
					}
					break;

				default:
					logger.debug("------ process DRIVE-IRP - directory control -- not supported --");
					status = STATUS_INVALID_PARAMETER;
					logger.info("UNIMPLEMENTED IRP major= " + major + " minor= " + minor);					

				}
			}
			break;
		case IRP_MJ_DEVICE_CONTROL:
			logger.debug("--- process DRIVE-IRP - IRP_MJ_DEVICE_CONTROL - device control --(dev/handle/ID: " + device + "/" + file + "/" + id +")" );
			if (!rdpDevices[device].canDevControl)
				status = STATUS_NOT_SUPPORTED;
			else {

				// Two words after the header are skipped, then the control code is read and 20
				// padding bytes are skipped, leaving the position on the input data Disk reads.
				data.getLittleEndian32();
				data.getLittleEndian32();

				int request = data.getLittleEndian32();
				data.incrementPosition(20); //padding
				status = disk.deviceControl(file, request, data, out);
				
				result = out.getPosition();
				sendShortform = true;

				// A pending device-control request is stored among the notify requests, keyed by
				// the handle's absolute path, and nothing is sent now.
				if (status==STATUS_PENDING && isFileHandleInRange(file) && fileinfos[file].fileObj != null) {
						if(asyncIORequests.addIOReq(device, file, id, major, length, 0, rdpDevices[device], 0, 0, null, null, fileinfos[file].fileObj.getAbsolutePath())){
							status = STATUS_PENDING;
						}
				}
			}	
			break;

		case IRP_MJ_LOCK_CONTROL:
			logger.debug("--- process DRIVE-IRP - IRP_MJ_LOCK_CONTROL - log controle--");
			if (rdpDevices[device].info.device_type != DEVICE_TYPE_DISK) {
				status = STATUS_INVALID_HANDLE;
			} else {
				// Only the first word of the lock parameters is consumed; the request is reported
				// as successful.
				data.getLittleEndian32();
				status = STATUS_SUCCESS;
				sendShortform = true;
				result = out.getPosition();
			} 
			break;
		// Unknown majors keep the initial status and are answered with it.
		default:
			logger.info("UNIMPLEMENTED (not implemented)IRP major= " + major + " minor= " + minor);
		}

		if (status != STATUS_PENDING) {
			
			logger.debug("---------IRP-Answer direct: --(dev/handle/ID: " + device + "/" + file + "/" + id +")");
			
			sendCompletionTop(device, id, status, result, out,  bufEtc, sendShortform);

			// After the completion, notify requests on a renamed file's directory are completed
			// with STATUS_NOTIFY_ENUM_DIR and removed, so the server sees the rename's completion
			// first.
			logger.debug("---------IRP-Answer direct done: --(dev/handle/ID: " + device + "/" + file + "/" + id +")");

			//check notify
				if (notifyDir1 !=""){
					//remove NotifyRequests, if directory
						asyncIORequests.doNotifyIorq(notifyDir1, true);
				}
				if (notifyDir2 !="") {
					//remove NotifyRequests, if directory
						asyncIORequests.doNotifyIorq(notifyDir2, true);
			}
		} else {
			// Nothing is sent here; the worker thread or doNotifyIorq replies later under the same
			// completion id.
			logger.debug("*******PENDING!! sendComplet/ion later!! pending ioreqest: "+ asyncIORequests.ioRequests.size());
		}
	}//process_irp
	

	/*
	 * --- rdpdr send_connect ---
	 */
	public void send_connect() throws RdesktopException, IOException,
		CryptoException {
		logger.debug("--- rdpdr send_connect ---");
		String magic="rDCC";
		// Capacity 12 = four tag bytes, two 16-bit version fields and a 32-bit client id.
		RdpPacket_Localised out = new RdpPacket_Localised(12);
		
		logger.debug("new pack: (pos/start/capacity: "+out.getPosition()+"/"+out.getStart()+"/"+out.capacity()+" )");
		
		out.copyFromByteArray(magic.getBytes(), 0, 0, 4);
		out.incrementPosition(4);
		
		out.setLittleEndian16(1); //major
		out.setLittleEndian16(5); //minor
		out.setBigEndian32(0x815ed39d); // client ID
		out.markEnd();
		dumpRdpPack(out, "--send_connect--", false);
		
		send_packet(out);
	}

	/*
	 * --- rdpdr send_name ---
	 * 72 44 4e 43 | rDNC Announcing client computer name
	 */
	public void send_name() throws RdesktopException, IOException,
			CryptoException {
		logger.debug("--- rdpdr send_name ---");
		String magic="rDNC";

		if (clientname ==null)
				clientname=common.options.hostname;
		// Byte length of the name as UTF-16 plus a two-byte terminator: a four-character name
		// gives (4 + 1) * 2 = 10.
		int hostlen = ((clientname.length()+ 1 ) * 2 );
		
		// The 16 bytes cover the tag, two 16-bit fields and two 32-bit fields written before the
		// name.
		RdpPacket_Localised out = new RdpPacket_Localised(16 + (hostlen + 0));
		logger.debug("new pack: (pos/start/capacity: "+out.getPosition()+"/"+out.getStart()+"/"+out.capacity()+" )");

		out.copyFromByteArray(magic.getBytes(), 0, 0, 4);
		out.incrementPosition(4);

		out.setLittleEndian16(0x0063);
		out.setLittleEndian16(0x0072);
		out.setLittleEndian32(0x00000000);
		out.setLittleEndian32(hostlen);
		out.outUnicodeString(clientname, (hostlen-2));
		out.markEnd();
		dumpRdpPack(out, "--send_name--", false);
		
		send_packet(out);
	}

	/*
	 * --- rdpdr send_clientcapability ---
	 */
	public void send_clientcapability() throws RdesktopException, IOException, CryptoException {
		logger.debug("--- rdpdr send_clientcapability ---");
		// Capacity 80 = 4 tag bytes + 4 for the count + 40 for the general block + four blocks of
		// 8 bytes.
		RdpPacket_Localised out = new RdpPacket_Localised(80);

		// Must match the capability blocks written below: one general block and four short ones.
		final int NUM_CAP = 0x05;
		
		String magic="rDPC";
		out.copyFromByteArray(magic.getBytes(), 0, 0, 4);
		out.incrementPosition(4);

		out.setLittleEndian32(NUM_CAP); //number of capabilities
		
		final int CAP_GENERAL_TYPE = 1;
		out.setLittleEndian16(CAP_GENERAL_TYPE); //general capability
		// Length of the general block including its 4-byte header: 40 bytes, matching the fields
		// written up to the printer block.
		out.setLittleEndian16(0x0028);
		out.setLittleEndian32(0x01); //version
		
		out.setLittleEndian32(0x02); //OS type
				
		out.setLittleEndian16(0x0002); //OS version
		out.setLittleEndian16(0x0005);

		out.setLittleEndian16(0x0001); //protocol major version
		out.setLittleEndian16(0x0005); //protocol minor version
		out.setLittleEndian16(0xffff); //I/O code 1
		out.setLittleEndian16(0x0000);

		out.setLittleEndian32(0x00000000); //I/O code 2
		out.setLittleEndian32(0x00000003); //extended PDU
		out.setLittleEndian32(0x00000000); //extra flags 1
		out.setLittleEndian32(0x00000000); //extra flags 2

		// The remaining blocks are 8 bytes each: type, length and a 32-bit value.
		out.setLittleEndian16(0x0002); //printer capability
		out.setLittleEndian16(0x0008);
		out.setLittleEndian32(0x00000001);

		out.setLittleEndian16(0x0003); //port capability
		out.setLittleEndian16(0x0008);
		out.setLittleEndian32(0x00000001);

		out.setLittleEndian16(0x0004); //drive capability
		out.setLittleEndian16(0x0008);
		out.setLittleEndian32(0x00000001);

		out.setLittleEndian16(0x0005); //smartcard capability
		out.setLittleEndian16(0x0008);
		out.setLittleEndian32(0x00000001);
		
		out.markEnd();
		
		dumpRdpPack(out, "--send_clientcapability--", false);
		
		send_packet(out);
	}

    /**
     * Computes the capacity send_available allocates: 8 bytes for tag and count, 20 per device
     * (type, id, 8 name bytes, data length), plus printer data. Two disks give 8 + 40 = 48.
     */
    public int announcedata_size() {
			int size = 8; //header + device count
			
			size += numDevices * 20;
			for (int ii = 0; ii < numDevices; ii++) {
				if (rdpDevices[ii].info.device_type == DEVICE_TYPE_PRINTER) {
					PrinterDevice printer = (PrinterDevice) rdpDevices[ii];
					PrinterInfo pi = (PrinterInfo) printer.info;
					// Side effect: reloads each printer's cache blob and stores its length, which
					// send_available then writes.
					pi.bloblen = printer.printercache_load_blob(pi.printer, pi.blob);
					size += 24;
					size += 2 * pi.driver.length() + 2;
					size += 2 * pi.printer.length() + 2;
					size += pi.bloblen;
				}
			}
			return size;
		}
    
    public int getServerConnectionStateError	(	){
    	return serverConnectState;
    }
    
    /**
     * Adds a drive at runtime; name and path are taken as given, without the truncation
     * enumDiskDevices applies. When the device table is full the call returns without sending.
     */
    public void annonceOneDrive(String name, String path){
    	//create disk if necessary
		if (disk==null)		
			disk = new Disk(this);
		if (!addDiskDevice(name, path))
			return;
		
	    try {
			// Announces only the newly added device, whose id is its array index. Before the
			// server's client ID confirm it is only listed: that confirm announces all devices.
			// A device that could not be announced is removed again.
			if (canSetRDrives)
				send_available(numDevices-1);
		} catch (RdesktopException e1) {			
			// The failed device is the last one added, so removing index numDevices-1 drops
			// exactly it from the local list.
			removeDiskDevice(numDevices-1);
			e1.printStackTrace();
		} catch (CryptoException e2) {
			removeDiskDevice(numDevices-1);
			e2.printStackTrace();
		} catch (IOException e3) {			
			removeDiskDevice(numDevices-1);
			e3.printStackTrace();
		}
    }
    
	/**
	 * Removes the highest-numbered device only; with no devices it does nothing. Send failures are
	 * printed, not rethrown, so the local removal stays.
	 */
	public void removeLastDrive() {
		int num = numDevices - 1;
		if (num >=0 ) {
			try {
				// The local entry is removed first, then the server, once it has confirmed the
				// client ID, is told which device id went away.
				removeDiskDevice(num);
				if (canSetRDrives)
					send_removeDrive(num);
			} catch (RdesktopException e1) {
				e1.printStackTrace();
			} catch (CryptoException e2) {
				e2.printStackTrace();
			} catch (IOException e3) {
				e3.printStackTrace();
			}
		}
	}

    
	/**
	 * --- rdpdr send_removeDrive ---
	 * 
	 */
	public void send_removeDrive(int idVector) throws RdesktopException, IOException,
			CryptoException {
		logger.debug("--- rdpdr send_removeDrive ");
		String magic = "rDMD";

		final int OFFS = 0;
		// 12 bytes: tag, removal count and one device id.
		int size =  OFFS + 8 + 4;
		int nIds = 1; //only one
		
		// removeLastDrive calls this after removeDiskDevice has decremented numDevices, so the id
		// equals numDevices then; the upper bound admits that case. Ids outside 0 to numDevices
		// send nothing.
		if (idVector >= 0 && idVector <= numDevices){
			RdpPacket_Localised out = new RdpPacket_Localised(size);
			logger.debug("new pack: (pos/start/capacity: "+out.getPosition()+"/"+out.getStart()+"/"+out.capacity()+" )");
			out.copyFromByteArray(magic.getBytes(), 0, 0, 4);
			out.incrementPosition(4);
			out.setLittleEndian32(nIds); //Number of Removes
			out.setLittleEndian32(idVector);		
			out.markEnd();
			dumpRdpPack(out, "--send_removeDrive--", false);
			send_packet(out);
		}
	}

	
	/**
	 * --- rdpdr send_available ---
	 * 
	 * call with -1 to send all devices
	 * 
	 */
	public void send_available(int idVector) throws RdesktopException, IOException,
			CryptoException {
		// With -1 every device from 0 to numDevices-1 is announced, otherwise only the one at
		// idVector, though the buffer is sized for all of them.
		logger.debug("--- rdpdr send_available ---");
		String magic = "rDAD";

		RdpPacket_Localised out = new RdpPacket_Localised(announcedata_size());
		logger.debug("new pack: (pos/start/capacity: "+out.getPosition()+"/"+out.getStart()+"/"+out.capacity()+" )");
		out.copyFromByteArray(magic.getBytes(), 0, 0, 4);
		out.incrementPosition(4);

		out.setLittleEndian32(idVector == -1 ? numDevices : 1); //device count

		int iFrom = 0;
		int iTo = numDevices-1;
		
		if (idVector != -1) {
			iTo = idVector;
			iFrom = idVector;
		}

		for (int ii = iFrom; ii <= iTo; ii++) {

			out.setLittleEndian32(rdpDevices[ii].info.device_type);
			out.setLittleEndian32(ii); //device id

			logger.debug( "current pos rtc: "+out.getPosition());
			// Name bytes are copied in the platform charset into a fixed 8-byte slot; the position
			// moves by 8 whatever the name's length.
			out.copyFromByteArray(rdpDevices[ii].info.name.getBytes(), 0, out.getPosition(), rdpDevices[ii].info.name.length());
			out.incrementPosition(8); //8 bytes reserved for the name 	

			switch (rdpDevices[ii].info.device_type) {
			case DEVICE_TYPE_PRINTER:
				PrinterInfo pi = (PrinterInfo) rdpDevices[ii].info;
				int driverlen = 2 * pi.driver.length() + 2;
				int printerlen = 2 * pi.printer.length() + 2;
				int bloblen = pi.bloblen;

				// Printer data length: 24 fixed bytes plus the UTF-16 driver and printer names
				// with terminators and the blob.
				out.setLittleEndian32(24 + driverlen + printerlen + bloblen);				
				out.setLittleEndian32(pi.isDefaultPrinter ? 2 : 0);
				out.incrementPosition(8);
				
				out.setLittleEndian32(driverlen);
				out.setLittleEndian32(printerlen);
				out.setLittleEndian32(bloblen);
				out.outUnicodeString(pi.driver, driverlen - 2);
				out.outUnicodeString(pi.printer, printerlen - 2);
				out.copyFromByteArray(pi.blob, 0, out.getPosition(), bloblen);
				out.incrementPosition(bloblen);

				break;
			default:
				// Non-printer devices carry a zero data length.
				out.setBigEndian32(0); //no device data 	

			}
		}
		out.markEnd();
		
		dumpRdpPack(out, "--send_available--", false);
		
		send_packet(out);
		logger.debug("--- rdpdr send_available done ---");
	}

	
	/**
	 * send_completion combines the call to send_completion_short
	 * and send_completion_long with filedata.
	 */
	public void sendCompletionTop(int deviceId, int ioRequestId, int ioStatus, int length, RdpPacket_Localised from, BuffAndStatus bufEtc,  
			boolean shortform) throws RdesktopException, CryptoException, IOException {

		// Chooses the reply form: data from a BuffAndStatus (its first result bytes), else a
		// 20-byte short form, else the contents of the from packet.
		if (bufEtc != null) {
			sendCompletion(deviceId, ioRequestId, ioStatus, length, bufEtc.buff, bufEtc.result);
		} else {
			if (shortform)
				sendCompletion_short(deviceId, ioRequestId, ioStatus, length);
			else {
				sendCompletion(deviceId, ioRequestId, ioStatus, length, from);
			}
		}
	}
	/**
	 * send_completion_short constructs the special completion
	 * for simple functions like close. deviceID ioReqID
	 * status and value of return must be set.
	 */
	public void sendCompletion_short(int deviceId, int ioRequestId, int ioStatus, int resByte) 
			throws RdesktopException, CryptoException, IOException {
		logger.debug("--- rdpdr send_Completion_notify ---(device/id/status/result: " 
				+ deviceId + "/" + ioRequestId + "/" + Integer.toHexString(ioStatus) + "/" + resByte);
		// 20 bytes: tag and four 32-bit words.
		RdpPacket_Localised out = new RdpPacket_Localised(20);
		
		String magic = "rDCI";

		out.copyFromByteArray(magic.getBytes(), 0, 0, 4);
		out.incrementPosition(4);

		out.setLittleEndian32(deviceId); //device
		out.setLittleEndian32(ioRequestId); //completion id
		out.setLittleEndian32(ioStatus);
		out.setLittleEndian32(resByte); //result
			
			out.markEnd();
		dumpRdpPack(out, "--send__Completion--", false);
	
		send_packet(out);
	}

	/**
	 * send_completion with the data of the given packet
	 * (a single zero byte if there is none).
	 */
	public void sendCompletion(int deviceId, int ioRequestId, int ioStatus, int resByte, RdpPacket_Localised from) 
			throws RdesktopException, CryptoException, IOException {
		// Reply data is the bytes written to from, up to its position; with no data one zero byte
		// is sent, so the payload is never empty. A query that wrote 36 bytes gives a 56-byte
		// packet, a null from gives 21.
		int length=0;
		if (from!=null)
			length=from.getPosition();
		if (length==0) 
			length++;
		
		logger.debug("--- rdpdr send_Completion_1 ---(device/id/status/result/bufLength: " 
				+ deviceId + "/" + ioRequestId + "/" + Integer.toHexString(ioStatus) + "/" + resByte + "/" +length);
		RdpPacket_Localised out = new RdpPacket_Localised(20+length);
		
		String magic = "rDCI";

		out.copyFromByteArray(magic.getBytes(), 0, 0, 4);
		out.incrementPosition(4);

		out.setLittleEndian32(deviceId); //device
		out.setLittleEndian32(ioRequestId); //completion id
		out.setLittleEndian32(ioStatus);
		out.setLittleEndian32(resByte); //result
	
		if (from == null) {
			out.set8(0x00);
			logger.info("--- rdpdr send_Completion_1 --- *******for a WRITE*******status/result: 0x" + Integer.toHexString(ioStatus)
					 + "/" + resByte);
		}else{
			out.copyFromPacket(from, 0, out.getPosition(), length);
			out.incrementPosition(length);
		}
		out.markEnd();
	
		dumpRdpPack(out, "--send__Completion--", false);
		
		send_packet(out);
	}

	
	/**
	 * send_completion constructs the special completion
	 * with filedata.
	 */
	public void sendCompletion(int deviceId, int ioRequestId, int ioStatus, int resByte, byte[] buffer, int length) 
		throws RdesktopException, CryptoException, IOException {
		logger.debug("--- rdpdr send_Completion_2 ---(device/id/status/result/bufLength: " 
				+ deviceId + "/" + ioRequestId + "/" + Integer.toHexString(ioStatus) + "/" + resByte + "/" +length);
		// Payload is the first length bytes of buffer, so a 4096-byte read produces a 4116-byte
		// packet.
		RdpPacket_Localised out = new RdpPacket_Localised(20+length);
		
		String magic = "rDCI";

		out.copyFromByteArray(magic.getBytes(), 0, 0, 4);
		out.incrementPosition(4);

		out.setLittleEndian32(deviceId); //device
		out.setLittleEndian32(ioRequestId); //completion id
		out.setLittleEndian32(ioStatus);
		out.setLittleEndian32(resByte); //result
			
		out.copyFromByteArray(buffer, 0, out.getPosition(), length);
		out.incrementPosition(length);
		out.markEnd();
		
		// Replies of 1024 bytes or more are not hex-dumped.
		if (length < 1024)
			dumpRdpPack(out, "--send__Completion--", false);
		else
			logger.debug("--send__Completion-- (BLOCKlength: "+ length +"!!) not printed");
		
		send_packet(out);
	}

	/**
	 * Delegates to the worker; AsyncIORequests.abortIo does the matching and sends the
	 * completions.
	 */
	public boolean abortIo(boolean all, int fd, int major, int status) throws RdesktopException, CryptoException, IOException {
		return asyncIORequests.abortIo(all, fd, major, status);
	}

	/**
	 * Device entry for redirected drives: the capability flags are switched on and create, close,
	 * read and write are forwarded to the outer channel's shared disk.
	 */
	public class RdpdrDevice extends Device {
		byte[] deviceData;

		
		public RdpdrDevice( DrivesChannel driveChannel){
			super();
			canCreate = true;
			canClose = true;
			canRead = true;
			canWrite = true;
			canDevControl = true;
		}
		
		@Override
		public int create(int device, int desired_access, int share_mode, int create_disposition, int flags_and_attributes, String filename){
			return disk.create(device, desired_access, share_mode, create_disposition, flags_and_attributes, filename);
		}
		
		@Override
		int  close(int handle) throws RdesktopException, CryptoException, IOException {
			return disk.close( handle);
		}
		
		@Override
		BuffAndStatus read(int handle, int length, int offset, BuffAndStatus buffandStat, int offsetInBuf, int tot_len){
			return 	disk.read( handle,  length,  offset,  buffandStat,   offsetInBuf,  tot_len);
		}
		
		@Override
		BuffAndStatus write(int handle, int length, long offset, BuffAndStatus bb, int offsetInBuf){		
			return disk.write(handle, length,  offset, bb, offsetInBuf);
		}
		
		@Override
		int device_control(int handle, int request, InputStream in, OutputStream out){
			// Ignores its arguments and reports 0; process_irp sends device control to Disk
			// directly rather than through this method.
			canDevControl = true;
			return 0;
		}
	}	//class RdpdrDevice
	

	/**
	 * Parses a comma-separated list of name=path entries, e.g. "C=/home/data,D=/tmp" gives two
	 * devices named C and D, and returns how many were added.
	 */
	public int enumDiskDevices(String optarg) {
		int pos = 0;
		String sDisk;
		String name = "";
		String path = "";
		int count = 0;

		StringTokenizer tok = new StringTokenizer(optarg,",");
		int numDisks = tok.countTokens();

		try {
			for (int ii=0; ii < numDisks; ii++){
				sDisk = tok.nextToken();
				name = ""; path="";
				// An entry without '=' or starting with '=' leaves name empty and is skipped.
				if ( (pos = sDisk.indexOf('=')) > 0) {
					name = sDisk.substring(0, pos);
					// A name longer than eight characters keeps its first seven, so "DOCUMENTS1"
					// becomes "DOCUMEN".
					if (name.length() > 8)
						name = name.substring(0, 7);
					if (pos + 1 < sDisk.length())
						path = sDisk.substring(pos + 1);
				}
				// Entries with an empty path, or whose path common.checkPaintRobot returns true
				// for, are skipped.
				if (name != "" &&  path != "" && ! common.checkPaintRobot(path)) {
					// A new Disk replaces any existing one when the first entry is accepted.
					if (count == 0) //create the disk on the first drive
						disk = new Disk(this);
					if (addDiskDevice(name, path))
						count++;
				}
			}
		}catch (NoSuchElementException e){
			;
		}
		return count;
	} //enumDiskDevices
	
	/**
	 * Drops the shared Disk; the async worker is not stopped here.
	 */
	public void dispose() {
		disk = null;
	}
	
	
	//-------------------------InnerClasses -------------
	public abstract class Device {
		/**
		 * Type, name and local path; set to null by removeDiskDevice, which process_irp treats as
		 * a removed device.
		 */
		DeviceInfo info;

		/**
		 * Capability flags checked by process_irp before create, close, read, write and device
		 * control; they default to off.
		 */
		boolean canCreate = false;
		boolean canClose = false;
		boolean canRead = false;
		boolean canWrite = false;
		boolean canDevControl = false;
		/**
		 * Read by process_irp after create as the byte count for the reply.
		 */
		int result;

		abstract int create(int device, int desired_access, int share_mode, int create_disposition, int flags_and_attributes, String filename);
		abstract int close(int handle) throws RdesktopException, CryptoException, IOException;
		
		abstract BuffAndStatus read(int handle, int length, int offsetInFile, BuffAndStatus bb, int offsetInBuf, int tot_len);
		abstract BuffAndStatus write(int handle, int length, long offsetInFile, BuffAndStatus bb, int offsetInBuf);
		
		abstract int device_control(int handle, int request, InputStream in, OutputStream out);
		

	} //class Device
	

	/**
	 * Printer entry with placeholder operations: create and close succeed, read and write return
	 * null. Its capability flags stay off, so process_irp answers those requests with
	 * STATUS_NOT_SUPPORTED.
	 */
	public class PrinterDevice extends Device {
		byte[] deviceData;

		public PrinterDevice() {
			super();
		}
		
		
		@Override
		int create(int device, int desired_access, int share_mode, int create_disposition, int flags_and_attributes, String filename){
			return STATUS_SUCCESS;
		}

		@Override
		int close(int handle) {
			return STATUS_SUCCESS;
		}
		
		@Override
		BuffAndStatus read(int handle, int length, int offsetInFile, BuffAndStatus buffandStat, int offsetInBuf, int totBufLen){
			return null;
		}
		
		@Override
		BuffAndStatus write(int handle, int length, long offset, BuffAndStatus bb, int offsetInBuf){		
			return null;
		}
		
		@Override
		int device_control(int handle, int request, InputStream in, OutputStream out){
			return 0;
		}
		
		/**
		 * Reports an empty blob, so bloblen is 0 in the announce data.
		 */
		int printercache_load_blob(String printername, byte[] blob) {
			return 0;
		}

	} //class PrinterDevice
	

	
	//---------------------------------------------
	public class DeviceInfo {
		int device_type;
		String name;
		String localPath;
		/**
		 * Compared with the IRP file handle for non-disk devices in deviceHandleOk.
		 */
		int handle;
	}

	public class PrinterInfo extends DeviceInfo {
		
		DataOutputStream printerOut;
		String driver;
		String printer;
		/**
		 * Set by announcedata_size before send_available writes it.
		 */
		int bloblen; 
		byte[] blob;
		boolean isDefaultPrinter; 

		public PrinterInfo() {
			super();
		}
	} //class PrinterInfo	
	
	/**
	 * Worker thread with two lists guarded by lock: ioRequests, taken one at a time by run, and
	 * notifyRequests, completed only by doNotifyIorq. The constructor starts the thread.
	 */
	public class AsyncIORequests extends Thread {
		
		private List ioRequests, notifyRequests;
		/**
		 * Monitor for both lists and for the wait/notify handshake between addIOReq, run and
		 * dispose.
		 */
		private Object lock = new Object();
		 
		public AsyncIORequests (){
			ioRequests = Collections.synchronizedList(new LinkedList());
			notifyRequests = Collections.synchronizedList(new LinkedList());
			start();
		}

		/**
		 * major: 			IRP_MJ_READ, IRP_MJ_WRITE: queued for the worker thread
		 * 					IRP_MJ_DIRECTORY_CONTROL 0x0000000c, IRP_MJ_DEVICE_CONTROL 0x0000000e:
		 * 					kept as notify requests
		 * @return always true
		 */
		public boolean addIOReq (int device, int file, int id, int major, int length, int offset, Device rdpDevice, int total_timeout, int interval_timeout, RdpPacket_Localised out, BuffAndStatus buffer, String name){
			// Builds the request record with partial_len at 0 and status STATUS_PENDING; out and
			// buffer are stored as given.
			AsyncIorequest iorq = new AsyncIorequest();
			iorq.device = device;
			iorq.fd = file;
			iorq.id = id;
			iorq.major = major;
			iorq.length = length;
			iorq.offset = offset;
			iorq.partial_len = 0;
			iorq.rdpDevice = rdpDevice;
			iorq.timeout = total_timeout;
			iorq.itv_timeout = interval_timeout;
			iorq.timedOut = false;
			iorq.out=out;
			iorq.buffer = buffer;
			iorq.finished = false;
			iorq.status = STATUS_PENDING;
			iorq.name=name;
			
			logger.debug("add async IORequest");
			
			synchronized (lock) {				
				// Directory-control and device-control requests are parked; other majors are
				// queued for the worker.
				if ( (major == IRP_MJ_DIRECTORY_CONTROL) || (major == IRP_MJ_DEVICE_CONTROL) ) {
					notifyRequests.add(iorq);
					logger.debug("async checkNotify Request added for: " + name 
							+ " (handle/id:" + file +"/"+ id +") -- number: " + notifyRequests.size() );
				} else{
					ioRequests.add(iorq);
					logger.debug("async IORequest added for: " + name 
							+ " (handle/id:" + file +"/"+ id +") -- number: " + ioRequests.size() );
				}
				// Wakes run if it is waiting on an empty queue.
				lock.notify();				
			}
			return true;
		}

		
		/**
		 * if all = true ignore fd , major and status
		 */
		public boolean abortIo(boolean all, int fd, int major, int status) throws RdesktopException, CryptoException, IOException  {
			// Completions are sent while lock is held, so the worker cannot take a request
			// meanwhile. A buffered request has its data emptied first, so its completion carries
			// no data bytes.
			logger.debug("abortIo:  .....");
			AsyncIorequest iorq;
			boolean found = false;

			synchronized (lock) {
				for (Iterator it = ioRequests.iterator(); it.hasNext();) {
					iorq = (AsyncIorequest) it.next();
					// With all false, a request matches on fd, and on major unless major is 0, and
					// only the first match is completed, with the given status, and removed; with
					// all true every request is. Only ioRequests are searched.
					if (all || ((iorq.fd == fd) && (major == 0 || iorq.major == major))) {
						if (iorq.buffer != null) {
							iorq.buffer.result = 0;
							iorq.buffer.buff = "".getBytes();
							// With all true the buffer's own status is used, otherwise the
							// caller's.
							sendCompletionTop(iorq.device, iorq.id, all ? iorq.buffer.status : status, iorq.buffer.result, iorq.out, iorq.buffer, false);
						} else {
							sendCompletionTop(iorq.device, iorq.id, all ? STATUS_PENDING : status, 0, iorq.out, iorq.buffer, false);
						}
						// Removal through the iterator keeps the traversal valid.
						it.remove();
						found = true;
						if (!all)
							break;
					}
				}
			}

			return found;
		}
		

		/**
		 * - check ioRequests for NOTIFY
		 * @param directory
		 * @param notifyAndDel
		 * @return true if a request for the directory was found
		 * @throws RdesktopException
		 * @throws CryptoException
		 * @throws IOException
		 */
		private boolean doNotifyIorq(String directory, boolean notifyAndDel) throws RdesktopException, CryptoException, IOException {
			// Finds the first notify request whose stored absolute path equals directory as a
			// string, removes it and, when notifyAndDel is true, completes it in short form with
			// STATUS_NOTIFY_ENUM_DIR. At most one request is handled per call.
			boolean found=false;


			logger.debug("checkNotify for: "+ directory + "(" + notifyRequests.size() + ")");

			String path;
			for (Iterator it = notifyRequests.iterator(); it.hasNext();) {
				AsyncIorequest iorq = (AsyncIorequest) it.next();
				path = iorq.name;
				if (path.equals(directory)) {
					if (notifyAndDel) {
						logger.info("checkNotify (async):  IRP_MJ_DIRECTORY_CONTROL  send_completion for ID:"
								+ iorq.id + "--" + directory	+ "-- Check notifys -- " );
						sendCompletion_short(iorq.device, iorq.id, STATUS_NOTIFY_ENUM_DIR, 0);
					}
					logger.debug("checkNotify:  IRP_MJ_DIRECTORY_CONTROL  delete request for ID:" + iorq.id + "--" + directory);
					it.remove();
					found = true;
					break;
				}
			}
			return found;
		}
		
		
		/**
		 * IRP-Request to DRIVE
		 * may accept:	IRP_MJ_READ 0x3
		 * 				IRP_MJ_WRITE 0x4
		 * 				IRP_MJ_DEVICE_CONTROL 0xe (not implemented)
		 * 				
		 * @param iorq
		 * @return true if the request was completed
		 * @throws RdesktopException
		 * @throws CryptoException
		 * @throws IOException
		 */
		private boolean doIorq(AsyncIorequest iorq) throws RdesktopException, CryptoException, IOException {
			boolean done = false;
			int reqLen = 0;
			int result = 0;
			// A request on handle 0 gets no completion; run has already removed it from the queue.
			if (iorq.fd!= 0 ) {
				switch (iorq.major) {
				case IRP_MJ_READ:
						logger.debug("async IORequest doIorq: PENNDING  --  IRP_READ");
						boolean allRead = false;
						result = 0;
						iorq.partial_len = 0;
						while ((allRead != true)) {
							// Reads in chunks of at most 8192 bytes: a 20000-byte request asks for
							// 8192, 8192 and then 3616, stopping early when a chunk returns 0
							// bytes.
							reqLen = iorq.length - iorq.partial_len > 8192 ? 8192 : iorq.length	 - iorq.partial_len;
							//do async-read with buffer
							iorq.buffer = iorq.rdpDevice.read(iorq.fd, reqLen, iorq.offset, iorq.buffer, iorq.partial_len, iorq.length);
							result = iorq.buffer.result;
							logger.debug("async IORequest RDPDR: "+result+" bytes of data read"); 
				
							if (result > 0) {
								iorq.partial_len += result;
								iorq.offset	+= result;
							}
							if ((iorq.partial_len == iorq.length) || (result == 0))
								allRead = true;
						} /* read loop */
						// This holds whenever the loop has ended; the reply carries the total
						// bytes read and the buffer's status.
						if ((iorq.partial_len == iorq.length) || (result	== 0)) {
							logger.debug("async IORequest RDPDR: AIO total "	+ iorq.partial_len+" bytes read"	+ " of "	+ iorq.length);
							iorq.buffer.result = iorq.partial_len;
							sendCompletionTop(iorq.device, iorq.id, iorq.buffer.status, iorq.buffer.result, iorq.out, iorq.buffer, false);
							done = true;
						}
						break;

				case IRP_MJ_WRITE:
					logger.debug("async IORequest doIorq:  IRP_MJ_WRITE -- ");
					boolean allWritten = false;
					result = 0;
					iorq.partial_len=0;
					while ( allWritten != true ) {

						// Same chunking as reads, taking the bytes from the buffer starting at
						// partial_len.
						int req_size = (iorq.length - iorq.partial_len > 8192 ? 8192 : iorq.length	- iorq.partial_len);

						//do write
						iorq.buffer = iorq.rdpDevice.write(iorq.fd, req_size,  iorq.offset, iorq.buffer, iorq.partial_len);

						result = iorq.buffer.result;
						
						logger.debug("async IORequest RDPDR: "+result+" bytes of data written"); 

						if (result > 0) {
							iorq.partial_len+=result ;
							iorq.offset += result;
						}
						if ( (iorq.partial_len == iorq.length) || (result == 0) )
							allWritten = true;
					} // write loop

					if ((iorq.partial_len == iorq.length) || (result == 0)) {
						logger.debug("async IORequest RDPDR: AIO total "	+ iorq.partial_len	+ " bytes written"+ " of "	+ iorq.length);
						iorq.buffer.result = iorq.partial_len ;
						// Write completions pass no buffer or packet, so sendCompletion sends one
						// zero byte of data with the byte count as result.
						sendCompletionTop(iorq.device, iorq.id, iorq.buffer.status, iorq.buffer.result, null, null, false);
						done = true;
					}
					break;
					
				case IRP_MJ_DEVICE_CONTROL:
					logger.debug("async IORequest doIorq:  IRP_MJ_DEVICE_CONTROL -- STILL NOT IMPLEMENTED");
					break;
				}
			}
			return done;
		}
		/**
		 * Cleared by dispose or by an interrupt to end run's loop.
		 */
		boolean goOn=true;
		/**
		 * The request taken from the queue, shared between the locked take and the unlocked
		 * processing below.
		 */
		AsyncIorequest iorq=null;
		/**
		 * Waits on lock until a request is queued, takes the head, then processes it outside the
		 * lock so addIOReq and abortIo are not blocked during file I/O.
		 */
		@Override
		public void run() {
			logger.debug("Async IORequests  -- thread started");
			while (goOn) {
				synchronized (lock) {
					while (ioRequests.isEmpty() && goOn) { 
						try {
							lock.wait();
						} catch (InterruptedException e) {
							System.err.println(e.getMessage());
							e.printStackTrace();
							goOn=false;
							logger.warn("Async IORequests  -- thread terminated due to " +e.getClass().getName());
						}
					}
					// Reset so a wakeup with an empty queue, such as the one from dispose,
					// processes nothing.
					iorq = null;
					if (! ioRequests.isEmpty() && goOn ){
						iorq = (AsyncIorequest) ioRequests.get(0);
						logger.debug("Async IORequests  -- thread: do one IORequest");
						ioRequests.remove(0);
					}
				} // end sync block
				try {
						if (iorq != null)
							doIorq(iorq);					
				} catch (Exception e) {
					
					System.err.println(e.getMessage());
					e.printStackTrace();
					// An exception drops only this request; the worker goes on with the next.
					logger.warn("Async IORequests  -- request dropped due to " +e.getClass().getName());
				}
			}
			 
			// The final notify releases dispose, which waits on lock after clearing goOn.
			logger.info("Async IORequests  -- thread finished");
			// wake up dispose()
			synchronized (lock) {
			lock.notify();
			}	
		}////run
		
		/**
		 * Completes every queued read and write through abortIo, resets the outer device count to
		 * 0, then stops the worker and waits for it to exit. Exceptions from aborting are ignored
		 * so the thread is still stopped.
		 */
		public void dispose() {
			
				try {
					abortIo(true, 0,0,0);
				} catch (RdesktopException e) {
				} catch (CryptoException e) {
				} catch (IOException e) {
				} 
			
				synchronized (lock) {
					numDevices=0;
					// If the worker has already ended, goOn is false and there is nothing to wait
					// for.
					if (goOn){
						goOn = false;
						lock.notify();
						try {
							lock.wait();
						} catch (InterruptedException e) {
							System.err.println( e.getClass().getName() + ": " + e.getMessage() );
							e.printStackTrace();
						}	//try 2
					}//if 
				}//sync
		}//dispose

	} //IORequests

	
	/**
	 * One queued or parked request: the ids needed for its completion plus progress, with offset
	 * advanced and partial_len counting the bytes done.
	 */
	class AsyncIorequest {
	    int fd;
	    int major;
	    int minor;
	    int offset;
	    int	device;
	    int id;
	    int length;
	    int partial_len;
	    long timeout;
	    long itv_timeout;
	    int status;
	    int result;
	    boolean timedOut;
	    RdpPacket_Localised out;
	    BuffAndStatus buffer;
	    Device rdpDevice;
	    /**
	     * Absolute path of the handle's file; doNotifyIorq matches parked requests against it.
	     */
	    String name;
	    boolean finished;
	}
	
	/**
	 * Result of a device read or write: status for the completion, result as the byte count, buff
	 * as the data.
	 */
	class BuffAndStatus {
		int status;
		int result;
		byte[] buff;
	}

	
	/**
	 * Per-handle state, filled and reset by addFileinfo.
	 */
	class Fileinfo {
		/**
		 * Device the handle was opened on; deviceHandleOk rejects the handle for any other device.
		 */
		int device_id;
		int flags_and_attributes;
		int accessmask;
		
		File fileObj;
		File[] subDirs; //for directory
		
		RandomAccessFile raFile;
		String sPattern;
		Pattern pattern;
		
		int lastPatternSearch;

		boolean delete_on_close;
		int info_class;
		/**
		 * Set by closeFileinfo; addFileinfo reuses only slots with this flag set.
		 */
		boolean isClosed;
	}


} // Drive channel class
