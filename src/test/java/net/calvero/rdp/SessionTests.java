package net.calvero.rdp;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the end-to-end tests share: the stand-in, a session as RdpThread runs it, waiting, reading. */
public class SessionTests {

	/** Starts stubs/StandInServer.java on port with the options, its output into out, and waits for its LISTENING. */
	public static Process standIn(File out, int port, String... options) throws Exception {
		// Runs the single source file with the JVM running the tests.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"stubs/StandInServer.java", "--port", "" + port));
		cmd.addAll(Arrays.asList(options));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		try {
			waitFor("the stand-in listening", 30000, () -> lines(out).contains("LISTENING 127.0.0.1:" + port));
		} catch (Throwable e) {
			stop(p);
			throw e;
		}
		return p;
	}

	public static void stop(Process p) throws InterruptedException {
		if (p != null) {
			p.destroy();
			p.waitFor();
		}
	}

	/** Runs rd.runSession(args) under the applet in a started daemon thread; what it throws goes into failure[0] (printed if failure is null). */
	public static Thread session(Rdesktop rd, Exception[] failure, String... args) {
		rd.common.underApplet = true;
		Thread t = new Thread(() -> {
			try {
				rd.runSession(args);
			} catch (Exception e) {
				if (failure == null)
					e.printStackTrace();
				else
					failure[0] = e;
			}
		});
		// Daemon, so a hung session cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	public static void waitFor(String what, long ms, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			// Checked after the condition, so a condition true at the deadline still passes.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	public static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			// A missing or unreadable file reads as empty, so waits keep polling.
			return "";
		}
	}

	/** The whole lines written to f so far. */
	public static List<String> lines(File f) {
		String s = read(f);
		// Cut after the last newline so a line being written is not seen half. An empty file gives
		// one empty line.
		return Arrays.asList(s.substring(0, s.lastIndexOf('\n') + 1).split("\n"));
	}

	/** The n-th whole line of f that starts with prefix, or null. */
	public static String line(File f, String prefix, int n) {
		// n counts from 1; with n of 0 or less nothing matches and null is returned.
		for (String l : lines(f))
			if (l.startsWith(prefix) && --n == 0)
				return l;
		return null;
	}

	/** Equal but for the bits a 16 bpp session loses. */
	public static boolean near(int a, int b) {
		// Each channel may differ by up to 8, the low bits 5 or 6 bits per channel cannot keep.
		for (int s = 0; s < 24; s += 8)
			if (Math.abs(((a >> s) & 0xff) - ((b >> s) & 0xff)) > 8)
				return false;
		return true;
	}
}
