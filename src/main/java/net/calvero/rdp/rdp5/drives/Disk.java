/*
 * Maps the server's file requests on a redirected drive onto java.io calls in the device's local
 * folder, and returns NT status codes. create checks the disposition against whether the target
 * exists, opens a RandomAccessFile for regular files and none for directories, and registers it
 * through addFileinfo. Later calls find their slot through fileinfo, which rejects handles that
 * are out of range, empty or closed; read and write also go through ioStatus. Query methods write
 * their information class into the caller's packet in little-endian order, with 64-bit values as
 * two halves and times as FILETIME. queryDirectory keeps a sorted listing, a regex and a cursor in
 * the Fileinfo between calls, and close deletes files that were marked for deletion.
 */
package net.calvero.rdp.rdp5.drives;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import net.calvero.rdp.RdpPacket;
import net.calvero.rdp.RdpPacket_Localised;
import net.calvero.rdp.rdp5.drives.DrivesChannel.BuffAndStatus;
import net.calvero.rdp.rdp5.drives.DrivesChannel.Fileinfo;

import org.apache.log4j.Logger;

/**
 * File operations on a redirected drive: the device's local folder plus the server's path
 * ([MS-RDPEFS] 2.2.3.3, the information classes of [MS-FSCC]). Open files live in the channel's
 * Fileinfo table (addFileinfo/closeFileinfo); the handle is the table index.
 */
public class Disk {

	static Logger logger = Logger.getLogger(Disk.class);

	/* CreateDisposition */
	static final int FILE_SUPERSEDE = 0;
	static final int FILE_OPEN = 1;
	static final int FILE_CREATE = 2;
	static final int FILE_OPEN_IF = 3;
	static final int FILE_OVERWRITE = 4;
	static final int FILE_OVERWRITE_IF = 5;

	/* CreateOptions */
	static final int FILE_DIRECTORY_FILE = 0x00000001;
	static final int FILE_NON_DIRECTORY_FILE = 0x00000040;
	static final int FILE_DELETE_ON_CLOSE = 0x00001000;

	/* DesiredAccess bits that need the file opened for writing */
	static final int WRITE_ACCESS = 0x00000002 | 0x00000004 | 0x10000000 | 0x40000000;

	static final int FILE_ATTRIBUTE_READONLY = 0x01;
	static final int FILE_ATTRIBUTE_HIDDEN = 0x02;
	static final int FILE_ATTRIBUTE_DIRECTORY = 0x10;
	static final int FILE_ATTRIBUTE_ARCHIVE = 0x20;

	/* FileInformationClass */
	static final int FileDirectoryInformation = 1;
	static final int FileFullDirectoryInformation = 2;
	static final int FileBothDirectoryInformation = 3;
	static final int FileBasicInformation = 4;
	static final int FileStandardInformation = 5;
	static final int FileRenameInformation = 10;
	static final int FileNamesInformation = 12;
	static final int FileDispositionInformation = 13;
	static final int FileAllocationInformation = 19;
	static final int FileEndOfFileInformation = 20;
	static final int FileAttributeTagInformation = 35;

	/* FsInformationClass */
	static final int FileFsVolumeInformation = 1;
	static final int FileFsSizeInformation = 3;
	static final int FileFsAttributeInformation = 5;
	static final int FileFsFullSizeInformation = 7;

	/** No DrivesChannel constant says this one. */
	static final int STATUS_NOT_A_DIRECTORY = 0xC0000103;

	static final int BYTES_PER_SECTOR = 512;
	static final int SECTORS_PER_UNIT = 8;

	DrivesChannel channel;

	public Disk(DrivesChannel channel) {
		this.channel = channel;
	}

	/**
	 * Opens or creates filename on the device as the disposition says; the handle goes to the
	 * device's result.
	 * @return status
	 */
	public int create(int device, int desired_access, int share_mode, int create_disposition, int flags_and_attributes, String filename) {
		// The result is cleared first, so every failure return leaves 0 in the device's result
		// rather than a handle from an earlier call.
		channel.rdpDevices[device].result = 0;
		// getAbsoluteFile resolves a relative localPath, so getParentFile below is null only for a
		// filesystem root.
		File f = new File(channel.rdpDevices[device].info.localPath + filename).getAbsoluteFile();
		boolean wantDir = (flags_and_attributes & FILE_DIRECTORY_FILE) != 0;
		boolean exists = f.exists();
		// When the target exists, FILE_CREATE is the only disposition that fails outright;
		// mismatches between a directory and a file fail after that.
		if (exists) {
			if (create_disposition == FILE_CREATE)
				return DrivesChannel.STATUS_OBJECT_NAME_COLLISION;
			if (f.isDirectory() && (flags_and_attributes & FILE_NON_DIRECTORY_FILE) != 0)
				return DrivesChannel.STATUS_FILE_IS_A_DIRECTORY;
			if (!f.isDirectory() && wantDir)
				return STATUS_NOT_A_DIRECTORY;
		} else {
			// A missing target is made only under SUPERSEDE, CREATE, OPEN_IF or OVERWRITE_IF, and
			// only when its parent folder exists, since mkdir creates one level; a missing file is
			// created by opening it "rw" below.
			if (create_disposition == FILE_OPEN || create_disposition == FILE_OVERWRITE
					|| f.getParentFile() == null || !f.getParentFile().isDirectory())
				return DrivesChannel.STATUS_NO_SUCH_FILE;
			if (wantDir && !f.mkdir())
				return DrivesChannel.STATUS_ACCESS_DENIED;
		}
		RandomAccessFile raf = null;
		// A directory gets no RandomAccessFile, and that null raFile is how ioStatus and
		// setInformation later recognise a directory handle.
		if (!f.isDirectory()) {
			// Only an existing file under SUPERSEDE, OVERWRITE or OVERWRITE_IF is truncated; OPEN
			// and OPEN_IF keep its contents.
			boolean truncate = exists && (create_disposition == FILE_SUPERSEDE
					|| create_disposition == FILE_OVERWRITE || create_disposition == FILE_OVERWRITE_IF);
			// Mode "rw" is needed to create a file, to truncate one, or when any WRITE_ACCESS bit
			// is asked for; desired_access 0x80000000 shares no bit with WRITE_ACCESS, so an
			// existing file opens "r".
			boolean write = !exists || truncate || (desired_access & WRITE_ACCESS) != 0;
			try {
				raf = new RandomAccessFile(f, write ? "rw" : "r");
				if (truncate)
					raf.setLength(0);
			} catch (IOException e) {
				logger.info("create " + f + ": " + e.getMessage());
				// raf is already open when setLength is what failed, so it is closed before
				// returning.
				closeQuietly(raf);
				return DrivesChannel.STATUS_ACCESS_DENIED;
			}
		}
		// A negative handle means the table had no free slot; no Fileinfo then owns the file, so
		// it is closed here.
		int handle = channel.addFileinfo(device, f, null, raf, flags_and_attributes, desired_access);
		if (handle < 0) {
			closeQuietly(raf);
			return DrivesChannel.STATUS_ACCESS_DENIED;
		}
		channel.fileinfos[handle].delete_on_close = (flags_and_attributes & FILE_DELETE_ON_CLOSE) != 0;
		channel.rdpDevices[device].result = handle;
		return DrivesChannel.STATUS_SUCCESS;
	}

	public int close(int handle) {
		Fileinfo fi = fileinfo(handle);
		if (fi == null)
			return DrivesChannel.STATUS_INVALID_HANDLE;
		closeQuietly(fi.raFile);
		// The file is closed before the delete is tried; a failed delete is only logged, and the
		// close still reports success.
		if (fi.delete_on_close && !fi.fileObj.delete())
			logger.info("delete on close failed: " + fi.fileObj);
		channel.closeFileinfo(handle);
		return DrivesChannel.STATUS_SUCCESS;
	}

	/**
	 * Reads length bytes at offset of the file into bs.buff at offsetInBuf (a buffer of tot_len bytes
	 * is made when bs is null); result is the count read, 0 at the end of the file.
	 */
	BuffAndStatus read(int handle, int length, int offset, BuffAndStatus bs, int offsetInBuf, int tot_len) {
		// When bs is null a new buffer of tot_len bytes is made; the caller must keep offsetInBuf
		// + length within tot_len.
		if (bs == null) {
			bs = channel.new BuffAndStatus();
			bs.buff = new byte[tot_len];
		}
		bs.result = 0;
		bs.status = ioStatus(handle);
		if (bs.status == DrivesChannel.STATUS_SUCCESS) {
			try {
				RandomAccessFile raf = channel.fileinfos[handle].raFile;
				// The offset is read as unsigned 32-bit, so an int of -1 seeks to 4294967295
				// instead of throwing.
				raf.seek(offset & 0xffffffffL);
				// RandomAccessFile.read returns -1 at the end of the file; max turns that into 0
				// bytes read.
				bs.result = Math.max(0, raf.read(bs.buff, offsetInBuf, length));
			} catch (IOException e) {
				bs.status = DrivesChannel.STATUS_ACCESS_DENIED;
			}
		}
		return bs;
	}

	/** Writes length bytes of bb.buff from offsetInBuf into the file at offset. */
	BuffAndStatus write(int handle, int length, long offset, BuffAndStatus bb, int offsetInBuf) {
		bb.result = 0;
		bb.status = ioStatus(handle);
		if (bb.status == DrivesChannel.STATUS_SUCCESS) {
			try {
				RandomAccessFile raf = channel.fileinfos[handle].raFile;
				// As in read, only the low 32 bits of offset are used, taken as unsigned.
				raf.seek(offset & 0xffffffffL);
				raf.write(bb.buff, offsetInBuf, length);
				// The full length is reported because RandomAccessFile.write either writes every
				// byte or throws.
				bb.result = length;
			} catch (IOException e) {
				bb.status = DrivesChannel.STATUS_ACCESS_DENIED;
			}
		}
		return bb;
	}

	public int queryInformation(int handle, int info_level, RdpPacket_Localised out) {
		Fileinfo fi = fileinfo(handle);
		if (fi == null)
			return DrivesChannel.STATUS_INVALID_HANDLE;
		File f = fi.fileObj;
		// A file that was deleted or renamed away behind an open handle answers NO_SUCH_FILE.
		if (!f.exists())
			return DrivesChannel.STATUS_NO_SUCH_FILE;
		switch (info_level) {
		case FileBasicInformation:
			// Java gives only the modification time, so it fills all four time fields: creation,
			// last access, last write and change.
			long t = filetime(f.lastModified());
			for (int i = 0; i < 4; i++)
				set64(out, t);
			out.setLittleEndian32(attributes(f));
			break;
		case FileStandardInformation:
			// Directories report size 0; a 5000-byte file reports allocation 8192, which is two
			// units of 4096.
			long size = f.isDirectory() ? 0 : f.length();
			set64(out, allocation(size));
			set64(out, size);
			out.setLittleEndian32(1); //NumberOfLinks
			out.set8(fi.delete_on_close ? 1 : 0);
			out.set8(f.isDirectory() ? 1 : 0);
			break;
		case FileAttributeTagInformation:
			out.setLittleEndian32(attributes(f));
			out.setLittleEndian32(0); //ReparseTag
			break;
		default:
			logger.info("queryInformation: level " + info_level + " not supported");
			return DrivesChannel.STATUS_NOT_SUPPORTED;
		}
		return DrivesChannel.STATUS_SUCCESS;
	}

	/**
	 * @param in positioned at the Length field that follows FsInformationClass
	 */
	public int setInformation(int handle, int device, int info_level, RdpPacket in) {
		Fileinfo fi = fileinfo(handle);
		if (fi == null)
			return DrivesChannel.STATUS_INVALID_HANDLE;
		// length is the size of the information buffer, which only FileDispositionInformation
		// uses.
		int length = in.getLittleEndian32();
		in.incrementPosition(24); //padding
		File f = fi.fileObj;
		switch (info_level) {
		case FileBasicInformation:
			in.incrementPosition(16); //creation, last access
			long lastWrite = get64(in);
			in.incrementPosition(8); //change
			int attr = in.getLittleEndian32();
			// Converts FILETIME back to Java millis by dividing the 100 ns ticks by 10000 and
			// subtracting the epoch offset, so 116444736000000000 becomes 0; a value of 0 leaves
			// the time unchanged.
			if (lastWrite > 0 && !f.setLastModified(lastWrite / 10000 - 11644473600000L))
				return DrivesChannel.STATUS_ACCESS_DENIED;
			// Of the attributes, only READONLY is applied, and only to files; attr 0 leaves the
			// permissions as they are.
			if (attr != 0 && !f.isDirectory())
				f.setWritable((attr & FILE_ATTRIBUTE_READONLY) == 0);
			return DrivesChannel.STATUS_SUCCESS;
		case FileEndOfFileInformation:
		case FileAllocationInformation:
			long size = get64(in);
			if (fi.raFile == null)
				return DrivesChannel.STATUS_FILE_IS_A_DIRECTORY;
			try {
				// End of file sets the size either way, while an allocation size only cuts a
				// longer file and never grows it.
				if (info_level == FileEndOfFileInformation || size < fi.raFile.length())
					fi.raFile.setLength(size);
			} catch (IOException e) {
				return DrivesChannel.STATUS_ACCESS_DENIED;
			}
			return DrivesChannel.STATUS_SUCCESS;
		case FileDispositionInformation:
			// An empty buffer counts as a delete request; otherwise the DeletePending byte
			// decides, and close does the actual removal.
			fi.delete_on_close = length == 0 || in.get8() != 0;
			return DrivesChannel.STATUS_SUCCESS;
		case FileRenameInformation:
			boolean replace = in.get8() != 0;
			in.incrementPosition(1); //RootDirectory
			int nameLength = in.getLittleEndian32();
			// The server's backslashes are turned into '/' before the name is joined to localPath.
			String name = in.inUnicodeString(in, nameLength).replace('\\', '/');
			File target = new File(channel.rdpDevices[device].info.localPath + name).getAbsoluteFile();
			if (target.getParentFile() == null || !target.getParentFile().isDirectory())
				return DrivesChannel.STATUS_NO_SUCH_FILE;
			// Renaming a file onto itself skips the collision check. An existing other target is
			// removed first only when ReplaceIfExists is set, and a directory target is never
			// removed.
			if (target.exists() && !target.equals(f)) {
				if (!replace)
					return DrivesChannel.STATUS_OBJECT_NAME_COLLISION;
				if (target.isDirectory() || !target.delete())
					return DrivesChannel.STATUS_ACCESS_DENIED;
			}
			if (!f.renameTo(target))
				return DrivesChannel.STATUS_ACCESS_DENIED;
			// DrivesChannel completes the pending notify of this file's (new) parent.
			fi.fileObj = target;
			return DrivesChannel.STATUS_SUCCESS;
		default:
			logger.info("setInformation: level " + info_level + " not supported");
			return DrivesChannel.STATUS_NOT_SUPPORTED;
		}
	}

	public int queryVolumeInformation(int handle, int info_level, RdpPacket_Localised out) {
		Fileinfo fi = fileinfo(handle);
		if (fi == null)
			return DrivesChannel.STATUS_INVALID_HANDLE;
		DrivesChannel.DeviceInfo info = channel.rdpDevices[fi.device_id].info;
		if (info == null)
			return DrivesChannel.STATUS_INVALID_HANDLE;
		// Volume figures come from the device folder, not from the handle's own file.
		File root = new File(info.localPath);
		// Sizes are counted in 4096-byte units; a 100 GiB total gives 26214400 units.
		long unit = BYTES_PER_SECTOR * SECTORS_PER_UNIT;
		switch (info_level) {
		case FileFsVolumeInformation:
			byte[] label = info.name.getBytes(StandardCharsets.UTF_16LE);
			set64(out, filetime(root.lastModified()));
			// String.hashCode is deterministic, so the same folder always reports the same serial
			// number.
			out.setLittleEndian32(info.localPath.hashCode()); //VolumeSerialNumber
			// The label length is in bytes of UTF-16LE, so two per character.
			out.setLittleEndian32(label.length);
			out.set8(0); //SupportsObjects
			out.set8(0);
			out.outUnicodeString(info.name, label.length, false);
			break;
		case FileFsSizeInformation:
		case FileFsFullSizeInformation:
			set64(out, root.getTotalSpace() / unit);
			set64(out, root.getUsableSpace() / unit);
			if (info_level == FileFsFullSizeInformation)
				set64(out, root.getFreeSpace() / unit);
			out.setLittleEndian32(SECTORS_PER_UNIT);
			out.setLittleEndian32(BYTES_PER_SECTOR);
			break;
		case FileFsAttributeInformation:
			byte[] fsName = "FAT32".getBytes(StandardCharsets.UTF_16LE);
			// These attributes and the name are fixed, whatever file system actually holds
			// localPath.
			out.setLittleEndian32(0x3); //case sensitive search, case preserved names
			out.setLittleEndian32(255); //MaximumComponentNameLength
			out.setLittleEndian32(fsName.length);
			out.outUnicodeString("FAT32", fsName.length, false);
			break;
		default:
			logger.info("queryVolumeInformation: level " + info_level + " not supported");
			return DrivesChannel.STATUS_NOT_SUPPORTED;
		}
		return DrivesChannel.STATUS_SUCCESS;
	}

	/**
	 * One entry a call. A non-empty pattern (the first query) lists the directory anew and keeps
	 * the pattern; an empty one goes on with the kept listing.
	 * @param pattern server path whose last part is the pattern (wildcards * and ?)
	 */
	public int queryDirectory(int handle, int info_level, String pattern, RdpPacket_Localised out) {
		Fileinfo fi = fileinfo(handle);
		if (fi == null)
			return DrivesChannel.STATUS_INVALID_HANDLE;
		if (!fi.fileObj.isDirectory())
			return DrivesChannel.STATUS_INVALID_PARAMETER;
		if (info_level != FileDirectoryInformation && info_level != FileFullDirectoryInformation
				&& info_level != FileBothDirectoryInformation && info_level != FileNamesInformation) {
			logger.info("queryDirectory: level " + info_level + " not supported");
			return DrivesChannel.STATUS_NOT_SUPPORTED;
		}
		// An empty pattern continues the listing kept by the last non-empty query.
		boolean first = pattern.length() > 0;
		if (first) {
			fi.pattern = toRegex(pattern.substring(pattern.lastIndexOf('/') + 1));
			fi.subDirs = fi.fileObj.listFiles();
			if (fi.subDirs == null)
				return DrivesChannel.STATUS_ACCESS_DENIED;
			// Sorting gives a fixed order, so the cursor lastPatternSearch resumes at the right
			// entry on the next call.
			Arrays.sort(fi.subDirs);
			fi.lastPatternSearch = 0;
		} else if (fi.subDirs == null) {
			return DrivesChannel.STATUS_NO_MORE_FILES;
		}
		File f = null;
		// The cursor skips names that do not match and is left just after the entry returned.
		while (fi.lastPatternSearch < fi.subDirs.length && f == null) {
			File c = fi.subDirs[fi.lastPatternSearch++];
			if (fi.pattern.matcher(c.getName()).matches())
				f = c;
		}
		if (f == null)
			return first ? DrivesChannel.STATUS_NO_SUCH_FILE : DrivesChannel.STATUS_NO_MORE_FILES;

		byte[] name = f.getName().getBytes(StandardCharsets.UTF_16LE);
		long t = filetime(f.lastModified());
		long size = f.isDirectory() ? 0 : f.length();
		// NextEntryOffset is 0 because each reply carries exactly one entry.
		out.setLittleEndian32(0); //NextEntryOffset
		out.setLittleEndian32(0); //FileIndex
		switch (info_level) {
		case FileDirectoryInformation:
		case FileFullDirectoryInformation:
		case FileBothDirectoryInformation:
			for (int i = 0; i < 4; i++)
				set64(out, t);
			set64(out, size);
			set64(out, allocation(size));
			out.setLittleEndian32(attributes(f));
			out.setLittleEndian32(name.length);
			// The Full and Both classes add EaSize; Both also adds a short-name length, a reserved
			// byte and a 24-byte ShortName that is skipped, not written.
			if (info_level != FileDirectoryInformation)
				out.setLittleEndian32(0); //EaSize
			if (info_level == FileBothDirectoryInformation) {
				out.set8(0); //ShortNameLength
				out.set8(0);
				out.incrementPosition(24); //ShortName
			}
			break;
		default: // FileNamesInformation
			out.setLittleEndian32(name.length);
		}
		out.outUnicodeString(f.getName(), name.length, false);
		return DrivesChannel.STATUS_SUCCESS;
	}

	/** Change notifications stay pending (the channel keeps the request) on a directory. */
	public int createNotify(int handle, int info_level) {
		Fileinfo fi = fileinfo(handle);
		if (fi == null)
			return DrivesChannel.STATUS_INVALID_HANDLE;
		// A notify on a plain file is rejected; on a directory it stays pending.
		return fi.fileObj.isDirectory() ? DrivesChannel.STATUS_PENDING : DrivesChannel.STATUS_INVALID_PARAMETER;
	}

	public int deviceControl(int handle, int request, RdpPacket in, RdpPacket_Localised out) {
		logger.debug("deviceControl 0x" + Integer.toHexString(request) + " not supported");
		return DrivesChannel.STATUS_NOT_SUPPORTED;
	}

	/** The open slot of handle, or null. */
	private Fileinfo fileinfo(int handle) {
		// The handle is range-checked before it indexes the table, so a bad handle returns null
		// instead of throwing.
		if (handle < DrivesChannel.OFFSET_HANDLES || handle >= DrivesChannel.MAX_OPEN_FILES)
			return null;
		Fileinfo fi = channel.fileinfos[handle];
		return fi == null || fi.isClosed ? null : fi;
	}

	private int ioStatus(int handle) {
		Fileinfo fi = fileinfo(handle);
		if (fi == null)
			return DrivesChannel.STATUS_INVALID_HANDLE;
		return fi.raFile == null ? DrivesChannel.STATUS_FILE_IS_A_DIRECTORY : DrivesChannel.STATUS_SUCCESS;
	}

	/** Windows wildcards: * any run, ? one character; "*.*" is everything; no case. */
	static Pattern toRegex(String wildcards) {
		// "*.*" maps to "*", so names without a dot, such as README, still match.
		if (wildcards.equals("*.*"))
			wildcards = "*";
		StringBuilder re = new StringBuilder();
		for (char c : wildcards.toCharArray()) {
			if (c == '*')
				re.append(".*");
			else if (c == '?')
				re.append('.');
			else
				re.append(Pattern.quote(String.valueOf(c)));
		}
		// DOTALL lets '*' and '?' match any character; the case flags make "*.TXT" match "a.txt".
		return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
	}

	private static int attributes(File f) {
		int a = f.isDirectory() ? FILE_ATTRIBUTE_DIRECTORY : FILE_ATTRIBUTE_ARCHIVE;
		// Names that begin with a dot are reported as hidden.
		if (f.getName().startsWith("."))
			a |= FILE_ATTRIBUTE_HIDDEN;
		if (!f.isDirectory() && !f.canWrite())
			a |= FILE_ATTRIBUTE_READONLY;
		return a;
	}

	private static long allocation(long size) {
		long unit = BYTES_PER_SECTOR * SECTORS_PER_UNIT;
		// Rounds up to whole 4096-byte units: 0 stays 0, 1 becomes 4096, 4096 stays 4096.
		return (size + unit - 1) / unit * unit;
	}

	/** Java millis as a Windows FILETIME (100 ns since 1601). */
	static long filetime(long millis) {
		// Adds the offset between the two epochs in milliseconds, then scales to 100 ns ticks;
		// millis 0 gives 116444736000000000.
		return (millis + 11644473600000L) * 10000L;
	}

	private static void set64(RdpPacket_Localised out, long v) {
		// Writes the low half first, so the value is little-endian across all 8 bytes.
		out.setLittleEndian32((int) v);
		out.setLittleEndian32((int) (v >>> 32));
	}

	private static long get64(RdpPacket in) {
		// The low word is masked so its sign bit does not fill the high 32 bits.
		long low = in.getLittleEndian32() & 0xffffffffL;
		return low | ((long) in.getLittleEndian32() << 32);
	}

	private static void closeQuietly(RandomAccessFile raf) {
		if (raf != null)
			try {
				raf.close();
			} catch (IOException e) {
				// A failed close is only logged, and the caller carries on.
				logger.debug(e.getMessage());
			}
	}
}
