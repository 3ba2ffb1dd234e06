package net.calvero.rdp.rdp5.drives;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.calvero.rdp.Common;
import net.calvero.rdp.Rdesktop;

import org.junit.After;
import org.junit.Test;

/** Job 3: the drive "Home" worked on by the stand-in's drive scenario, then swapped for another folder. */
public class DrivesSessionTest {

	private static final int PORT = Integer.getInteger("rdp.test.port.drives", 13355);

	private final List<String> lines = new ArrayList<String>();
	private Process standIn;

	@After
	public void stop() throws Exception {
		if (standIn != null) {
			standIn.destroy();
			standIn.waitFor();
		}
	}

	@Test(timeout = 90000)
	public void driveSession() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		Files.write(new File(home, "a.txt").toPath(), "hallo".getBytes());
		new File(home, "b").mkdir();
		File other = Files.createTempDirectory("other").toFile();
		new File(other, "other.txt").createNewFile();

		String java = ProcessHandle.current().info().command().orElse("java");
		standIn = new ProcessBuilder(java, "stubs/StandInServer.java", "--port", "" + PORT, "--drives")
				.redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(standIn.getInputStream()))) {
				for (String l; (l = r.readLine()) != null;)
					synchronized (lines) {
						lines.add(l);
					}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		waitFor("LISTENING", 30000);

		Rdesktop rd = new Rdesktop();
		Common common = rd.common;
		common.underApplet = true;
		Exception[] failure = new Exception[1];
		Thread session = new Thread(() -> {
			try {
				rd.runSession(new String[] { "-u", "tester", "-g", "640x480", "-o", "16",
						"--redirectDrives", "Home=" + home, "127.0.0.1", "-t", "" + PORT });
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		session.start();

		waitFor("DRIVE done Home", 30000);
		assertLine("DRIVE device announce Home id 0 disk");
		assertLine("DRIVE list Home: a.txt b STATUS_NO_MORE_FILES OK");
		assertLine("DRIVE read /standin/test.txt 3000 bytes STATUS_SUCCESS OK");
		assertLine("DRIVE rename /standin/test.txt -> /standin/renamed.txt STATUS_SUCCESS OK");
		assertLine("DRIVE notify /standin STATUS_NOTIFY_ENUM_DIR OK");
		assertLine("DRIVE open /standin/renamed.txt STATUS_NO_SUCH_FILE OK");
		assertLine("DRIVE done Home 0 FAIL");
		// what the stand-in made is gone again, the folder's own files are untouched
		assertFalse(new File(home, "standin").exists());
		assertEquals("hallo", new String(Files.readAllBytes(new File(home, "a.txt").toPath())));

		// the applet's swap of the folder during the session
		rd.removeLastRDrive();
		rd.setNewRDrive("Home", other.getPath());
		waitFor("DRIVE list Home: other.txt", 20000);
		assertLine("DRIVE device remove Home id 0");
		assertLine("DRIVE list Home: other.txt STATUS_NO_MORE_FILES OK");

		common.exit("test end");
		session.join(10000);
		assertFalse(session.isAlive());
		assertNull(failure[0]);
		synchronized (lines) {
			for (String l : lines)
				assertFalse(l, l.contains("FAIL") && !l.equals("DRIVE done Home 0 FAIL") || l.startsWith("ERROR") || l.startsWith("DRIVE ERROR"));
		}
	}

	private void assertLine(String line) {
		synchronized (lines) {
			assertTrue("no line \"" + line + "\" in " + lines, lines.contains(line));
		}
	}

	private void waitFor(String prefix, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			synchronized (lines) {
				for (String l : lines)
					if (l.startsWith(prefix))
						return;
			}
			Thread.sleep(50);
		}
		synchronized (lines) {
			fail("no line " + prefix + " in " + lines);
		}
	}
}
