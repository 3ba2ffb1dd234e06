/*
 * Runs a full client session against a server process started by standIn with its drive scenario.
 * The temporary folder home is redirected as drive Home, and the results the server writes as
 * lines to the file out are checked. The drive is then swapped for a second folder through
 * Rdesktop while the session runs. A second test captures the device list PDU that send_available
 * builds when two drives are enumerated.
 */
package net.calvero.rdp.rdp5.drives;

import static net.calvero.rdp.SessionTests.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.calvero.rdp.Common;
import net.calvero.rdp.Options;
import net.calvero.rdp.Rdesktop;
import net.calvero.rdp.RdpPacket_Localised;

import org.junit.After;
import org.junit.Test;

/** The drive "Home" worked on by the stand-in's drive scenario, then swapped for another folder. */
public class DrivesSessionTest {

	/**
	 * Can be set through the rdp.test.port.drives system property; 13355 otherwise.
	 */
	private static final int PORT = Integer.getInteger("rdp.test.port.drives", 13355);

	private File out;
	private Process standIn;

	@After
	public void stopStandIn() throws Exception {
		stop(standIn);
	}

	@Test(timeout = 90000)
	public void driveSession() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		Files.write(new File(home, "a.txt").toPath(), "hallo".getBytes());
		new File(home, "b").mkdir();
		File other = Files.createTempDirectory("other").toFile();
		new File(other, "other.txt").createNewFile();

		out = File.createTempFile("drives", ".txt");
		out.deleteOnExit();
		// The server process writes its results as lines to out, which every assertion below
		// reads.
		standIn = standIn(out, PORT, "--drives");
		Rdesktop rd = new Rdesktop();
		Common common = rd.common;
		Exception[] failure = new Exception[1];
		Thread session = session(rd, failure, "-u", "tester", "-g", "640x480", "-o", "16",
				"--redirectDrives", "Home=" + home, "127.0.0.1", "-t", "" + PORT);

		// The other lines are checked only after this one appears, because lines are added as the
		// server works through its scenario.
		waitForLine("DRIVE done Home", 30000);
		assertLine("DRIVE device announce Home id 0 disk");
		assertLine("DRIVE list Home: a.txt b STATUS_NO_MORE_FILES OK");
		assertLine("DRIVE read /standin/test.txt 3000 bytes STATUS_SUCCESS OK");
		assertLine("DRIVE rename /standin/test.txt -> /standin/renamed.txt STATUS_SUCCESS OK");
		assertLine("DRIVE notify /standin STATUS_NOTIFY_ENUM_DIR OK");
		assertLine("DRIVE open /standin/renamed.txt STATUS_NO_SUCH_FILE OK");
		// This line ends in FAIL by design, which is why the loop at the end exempts it.
		assertLine("DRIVE done Home 0 FAIL");
		// what the stand-in made is gone again, the folder's own files are untouched
		assertFalse(new File(home, "standin").exists());
		assertEquals("hallo", new String(Files.readAllBytes(new File(home, "a.txt").toPath())));

		// the applet's swap of the folder during the session
		rd.removeLastRDrive();
		// The drive is removed before the new folder is set under the same name; the server then
		// reports the removal and lists only other.txt.
		rd.setNewRDrive("Home", other.getPath());
		waitForLine("DRIVE list Home: other.txt", 20000);
		assertLine("DRIVE device remove Home id 0");
		assertLine("DRIVE list Home: other.txt STATUS_NO_MORE_FILES OK");

		common.exit("test end");
		session.join(10000);
		assertFalse(session.isAlive());
		assertNull(failure[0]);
		// Any other line that contains FAIL, or starts with ERROR or DRIVE ERROR, fails the test
		// with that line as the message.
		for (String l : lines(out))
			assertFalse(l, l.contains("FAIL") && !l.equals("DRIVE done Home 0 FAIL") || l.startsWith("ERROR") || l.startsWith("DRIVE ERROR"));
	}

	/** A drive announced on its own, beside another, is counted as the one device the PDU holds. */
	@Test(timeout = 10000)
	public void announcesOneDriveOfTwo() throws Exception {
		List<RdpPacket_Localised> sent = new ArrayList<>();
		Common common = new Common();
		common.options = new Options();
		// send_packet is overridden so the PDU is captured in sent rather than sent out.
		DrivesChannel channel = new DrivesChannel(common) {
			@Override
			public void send_packet(RdpPacket_Localised data) {
				sent.add(data);
			}
		};
		try {
			channel.enumDiskDevices("Home=" + Files.createTempDirectory("home") + ",Other=" + Files.createTempDirectory("other"));
			// Both drives were enumerated, but the PDU checked below holds a single device, the
			// one with id 1.
			channel.send_available(1);
			RdpPacket_Localised p = sent.get(0);
			// Skips the first 4 bytes; the device count, the device type and the id follow.
			p.setPosition(4);
			assertEquals(1, p.getLittleEndian32());
			assertEquals(8, p.getLittleEndian32()); // a disk
			assertEquals(1, p.getLittleEndian32()); // its id
			// 8 bytes of header and count plus one 20-byte device entry, so no second device is in
			// the PDU.
			assertEquals(8 + 20, p.getEnd());
		} finally {
			channel.asyncIORequests.dispose();
		}
	}

	private void assertLine(String line) {
		assertTrue("no line \"" + line + "\" in " + lines(out), lines(out).contains(line));
	}

	private void waitForLine(String prefix, long millis) throws InterruptedException {
		waitFor("a line " + prefix, millis, () -> line(out, prefix, 1) != null);
	}
}
