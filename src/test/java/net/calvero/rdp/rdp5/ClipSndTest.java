package net.calvero.rdp.rdp5;

import static net.calvero.rdp.SessionTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.calvero.rdp.Rdesktop;
import net.calvero.rdp.SessionTests;

import org.junit.After;
import org.junit.Test;

/** The clipboard and sound channels, each in a session through Rdesktop against the stand-in. */
public class ClipSndTest {

	static final int PORT = Integer.getInteger("rdp.test.port.clipsnd", 13385);

	private File out;
	private Process standIn;
	private Rdesktop rdesktop;

	/** Starts the stand-in with a scenario, then a session against it as RdpThread runs one. */
	private void session(String scenario, String... options) throws Exception {
		out = File.createTempFile("clipsnd", ".txt");
		out.deleteOnExit();
		standIn = standIn(out, PORT, scenario);
		rdesktop = new Rdesktop();
		// List.of gives an unmodifiable list, hence the copy.
		List<String> args = new ArrayList<String>(List.of("-u", "tester", "-g", "640x480"));
		args.addAll(List.of(options));
		// Port given in host:port form rather than with -t.
		args.add("127.0.0.1:" + PORT);
		// With a null failure, session exceptions are only printed.
		SessionTests.session(rdesktop, null, args.toArray(new String[0]));
	}

	/** Waits for the n-th stand-in line that starts with prefix. */
	private String await(String prefix, int n) throws InterruptedException {
		String[] l = new String[1];
		// The one-element array lets the lambda hand the found line out.
		waitFor("line " + prefix + " (" + n + ")", 30000, () -> (l[0] = line(out, prefix, n)) != null);
		return l[0];
	}

	@After
	public void end() throws Exception {
		if (rdesktop != null)
			rdesktop.exit("test done", 0, true);
		stop(standIn);
	}

	@Test(timeout = 60000)
	public void clipboardTextGoesBothWays() throws Exception {
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		// Set before the session starts, so the first offer carries it.
		cb.setContents(new StringSelection("copied here 42"), null);
		session("--clip");
		await("CLIP got text \"copied here 42\"", 1);
		String offer = await("CLIP offered text \"", 1);
		// The offered text lies between the first and last quote.
		String text = offer.substring(offer.indexOf('"') + 1, offer.lastIndexOf('"'));
		await("CLIP client requested text, sent " + text.length() + " chars", 1);
		for (int i = 0; i < 50 && !text.equals(cb.getData(DataFlavor.stringFlavor)); i++)
			Thread.sleep(100);
		assertEquals(text, cb.getData(DataFlavor.stringFlavor));
		// copied while the session runs: offered when the canvas gains focus again
		cb.setContents(new StringSelection("copied later 7"), null);
		// Focus is cleared first, so the request that follows is a real gain of focus.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
		EventQueue.invokeAndWait(() -> {}); // the focus loss is dispatched: else the request may find the canvas still owner
		rdesktop.common.frame.canvas.requestFocus();
		await("CLIP got text \"copied later 7\"", 1);
	}

	@Test(timeout = 60000)
	public void soundIsConfirmedWithoutAudioDevice() throws Exception {
		session("--sound", "--redirectSound");
		await("SOUND client formats (2): PCM 22050", 1);
		assertTrue(await("SOUND training confirm", 1).endsWith(": matches"));
		// Waiting for the 4th confirm line means all earlier ones are there.
		String last = await("SOUND wave confirm", 4);
		assertTrue(last, last.endsWith("all 4 confirmed"));
		for (int i = 1; i <= 4; i++)
			assertTrue(await("SOUND wave confirm", i).contains(": matches"));
	}
}
