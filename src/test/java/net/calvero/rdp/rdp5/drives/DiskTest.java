/*
 * Drives Disk directly through a DrivesChannel that announces one temporary folder as drive Home.
 * It checks the status codes returned for creates, reads, writes, directory listings and renames
 * against the real files in that folder. Each test gets a fresh folder and channel from setUp, and
 * tearDown disposes the channel's asyncIORequests. The create helper reads the new handle from the
 * first device's result field, so that read belongs right after disk.create. The next and rename
 * helpers build and decode the packets that queryDirectory and setInformation work on.
 */
package net.calvero.rdp.rdp5.drives;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.calvero.rdp.Common;
import net.calvero.rdp.RdpPacket_Localised;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Disk's rules on a temporary folder announced as device 0. */
public class DiskTest {

	static final int OK = DrivesChannel.STATUS_SUCCESS;
	DrivesChannel channel;
	Disk disk;
	File root;

	@Before
	public void setUp() throws Exception {
		// A new empty folder for each test, so files made by one test never show up in another.
		root = Files.createTempDirectory("disk").toFile();
		channel = new DrivesChannel(new Common());
		// The "name=path" form announces the folder as drive Home; the disk field is read from the
		// channel only after this enumeration.
		channel.enumDiskDevices("Home=" + root);
		disk = channel.disk;
	}

	@After
	public void tearDown() {
		// Each setUp builds a new channel with its own asyncIORequests, so each one is disposed
		// here.
		channel.asyncIORequests.dispose();
	}

	/** Status of a create; the handle is in handle[0]. */
	int create(int disposition, int options, String name, int[] handle) {
		// Only disposition, options and name vary between calls; the device, access value and
		// share value stay fixed.
		int status = disk.create(0, 0x12019f, 7, disposition, options, name);
		// The handle is not the return value but the device's result field, so it is read at once,
		// before another call can change it.
		handle[0] = channel.rdpDevices[0].result;
		return status;
	}

	@Test(timeout = 10000)
	public void dispositions() throws Exception {
		int[] h = new int[1];
		Files.write(new File(root, "a.txt").toPath(), "hello".getBytes());
		assertEquals(DrivesChannel.STATUS_OBJECT_NAME_COLLISION, create(Disk.FILE_CREATE, 0, "/a.txt", h));
		assertEquals(DrivesChannel.STATUS_NO_SUCH_FILE, create(Disk.FILE_OPEN, 0, "/none.txt", h));
		assertEquals(DrivesChannel.STATUS_NO_SUCH_FILE, create(Disk.FILE_OVERWRITE, 0, "/none.txt", h));
		// FILE_OPEN_IF may create the file, but its parent folder nodir is missing, so the answer
		// is STATUS_NO_SUCH_FILE.
		assertEquals(DrivesChannel.STATUS_NO_SUCH_FILE, create(Disk.FILE_OPEN_IF, 0, "/nodir/x.txt", h));
		assertFalse(new File(root, "none.txt").exists());
		// The empty name opens the drive's root folder, which FILE_NON_DIRECTORY_FILE refuses.
		assertEquals(DrivesChannel.STATUS_FILE_IS_A_DIRECTORY, create(Disk.FILE_OPEN, Disk.FILE_NON_DIRECTORY_FILE, "", h));

		// open keeps the content; read at an offset
		assertEquals(OK, create(Disk.FILE_OPEN, Disk.FILE_NON_DIRECTORY_FILE, "/a.txt", h));
		// The read starts one byte into "hello", so only the 4 bytes "ello" come back, and
		// bs.result holds that count.
		DrivesChannel.BuffAndStatus bs = disk.read(h[0], 10, 1, null, 0, 10);
		assertEquals("ello", new String(bs.buff, 0, bs.result));
		// overwrite truncates, then a write at an offset
		assertEquals(OK, create(Disk.FILE_OVERWRITE_IF, 0, "/a.txt", h));
		assertEquals(0, new File(root, "a.txt").length());
		bs = channel.new BuffAndStatus();
		bs.buff = "xxabc".getBytes();
		// The three bytes "abc" land at file offset 2 of the truncated file, so the two bytes
		// before them read back as zeros.
		disk.write(h[0], 3, 2, bs, 2);
		assertEquals(OK, bs.status);
		assertEquals(0, disk.close(h[0]));
		assertArrayEquals(new byte[] { 0, 0, 'a', 'b', 'c' }, Files.readAllBytes(new File(root, "a.txt").toPath()));

		// directories as the options say, delete on close
		assertEquals(OK, create(Disk.FILE_CREATE, Disk.FILE_DIRECTORY_FILE, "/d", h));
		assertTrue(new File(root, "d").isDirectory());
		// An existing plain file opened with FILE_DIRECTORY_FILE is refused.
		assertEquals(Disk.STATUS_NOT_A_DIRECTORY, create(Disk.FILE_OPEN, Disk.FILE_DIRECTORY_FILE, "/a.txt", h));
		assertEquals(OK, create(Disk.FILE_SUPERSEDE, Disk.FILE_DELETE_ON_CLOSE, "/d/t.txt", h));
		assertTrue(new File(root, "d/t.txt").exists());
		// The file exists until its handle is closed; a second close of the same handle then gives
		// STATUS_INVALID_HANDLE.
		disk.close(h[0]);
		assertFalse(new File(root, "d/t.txt").exists());
		assertEquals(DrivesChannel.STATUS_INVALID_HANDLE, disk.close(h[0]));
	}

	/**
	 * Returns the name of the next entry in FileNamesInformation form, or null with the failing
	 * status left in status[0]. The name's length is the 32-bit value at offset 8, and the name
	 * follows right after it.
	 */
	String next(int handle, String pattern, int[] status) {
		RdpPacket_Localised out = new RdpPacket_Localised(1024);
		status[0] = disk.queryDirectory(handle, Disk.FileNamesInformation, pattern, out);
		if (status[0] != OK)
			return null;
		out.setPosition(8);
		int len = out.getLittleEndian32();
		return out.inUnicodeString(out, len);
	}

	@Test(timeout = 10000)
	public void listingWithPatterns() throws Exception {
		for (String n : new String[] { "b.TXT", "a.txt", "ab.txt", "readme", "c.doc" })
			new File(root, n).createNewFile();
		int[] h = new int[1], st = new int[1];
		assertEquals(OK, create(Disk.FILE_OPEN, Disk.FILE_DIRECTORY_FILE, "/", h));
		StringBuilder seen = new StringBuilder();
		// Only the first call passes a pattern; an empty pattern continues the listing the earlier
		// pattern began.
		for (String p = "/?.txt", n; (n = next(h[0], p, st)) != null; p = "")
			seen.append(n).append(' ');
		// The ? matches one character and case is ignored, so b.TXT is listed while ab.txt is not.
		assertEquals("a.txt b.TXT ", seen.toString());
		assertEquals(DrivesChannel.STATUS_NO_MORE_FILES, st[0]);
		assertNull(next(h[0], "", st));
		assertEquals(DrivesChannel.STATUS_NO_MORE_FILES, st[0]);
		// a new pattern starts again; *.* takes names without a dot too
		int count = 0;
		for (String p = "/*.*"; next(h[0], p, st) != null; p = "")
			count++;
		// All 5 files are counted, including readme, which has no dot.
		assertEquals(5, count);
		assertNull(next(h[0], "/*.pdf", st));
		// A pattern matching nothing fails at the first call with STATUS_NO_SUCH_FILE, not
		// STATUS_NO_MORE_FILES.
		assertEquals(DrivesChannel.STATUS_NO_SUCH_FILE, st[0]);
	}

	/**
	 * Builds the FileRenameInformation input: a 32-bit value of 6 plus the name's byte count, 24
	 * skipped bytes, the replace flag, a zero byte, the name's byte count and the UTF-16LE name.
	 * For "\y.txt" (12 bytes) the first value is 18 and the packet is 46 bytes long.
	 */
	int rename(int handle, String to, boolean replace) {
		byte[] name = to.getBytes(StandardCharsets.UTF_16LE);
		RdpPacket_Localised in = new RdpPacket_Localised(34 + name.length);
		in.setLittleEndian32(6 + name.length);
		in.incrementPosition(24);
		in.set8(replace ? 1 : 0);
		in.set8(0);
		in.setLittleEndian32(name.length);
		in.copyFromByteArray(name, 0, in.getPosition(), name.length);
		// The position is rewound so that setInformation reads from the first byte.
		in.setPosition(0);
		return disk.setInformation(handle, 0, Disk.FileRenameInformation, in);
	}

	@Test(timeout = 10000)
	public void renameCollisions() throws Exception {
		Files.write(new File(root, "x.txt").toPath(), "x".getBytes());
		Files.write(new File(root, "y.txt").toPath(), "yy".getBytes());
		int[] h = new int[1];
		assertEquals(OK, create(Disk.FILE_OPEN, 0, "/x.txt", h));
		// Without replace, an existing target is a collision; a target in a missing folder gives
		// STATUS_NO_SUCH_FILE, and y.txt keeps its content.
		assertEquals(DrivesChannel.STATUS_OBJECT_NAME_COLLISION, rename(h[0], "\\y.txt", false));
		assertEquals(DrivesChannel.STATUS_NO_SUCH_FILE, rename(h[0], "\\no\\y.txt", false));
		assertEquals("yy", new String(Files.readAllBytes(new File(root, "y.txt").toPath())));
		// With replace, the content of x.txt takes the place of y.txt.
		assertEquals(OK, rename(h[0], "\\y.txt", true));
		assertEquals("x", new String(Files.readAllBytes(new File(root, "y.txt").toPath())));
		assertFalse(new File(root, "x.txt").exists());
		// the handle follows the new name: its parent is what DrivesChannel notifies
		assertEquals(new File(root, "y.txt").getAbsoluteFile(), channel.fileinfos[h[0]].fileObj);
	}

	/** A folder swapped before the server's client ID confirm is only listed; the confirm announces it. */
	@Test(timeout = 10000)
	public void swapBeforeClientIdConfirm() {
		// Removing the drive and announcing the same name again leaves one device, now pointing at
		// /tmp.
		channel.removeLastDrive();
		channel.annonceOneDrive("Home", "/tmp");
		assertEquals(1, channel.numDevices);
		assertEquals("/tmp", channel.rdpDevices[0].info.localPath);
	}
}
