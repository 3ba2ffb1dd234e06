package net.calvero.rdp;

/**
 * Turns the bytes counted over the last second into a KB/s figure.
 */
public class KBData {

	private long bytesInSecond = 0;
	private long secondStart = System.currentTimeMillis();
	private long kbsPerSec = 0;

	public KBData() {
	}

	public synchronized long getKBsPerSec() {
		// A second without any traffic shows 0.
		if (System.currentTimeMillis() - secondStart >= 2000)
			kbsPerSec = 0;
		return kbsPerSec;
	}

	/**
	 * Adds bs bytes to the current second; when the second is over its rate becomes the shown one.
	 * @return true when the shown figure changed
	 */
	public synchronized boolean setBs(long bs) {
		long now = System.currentTimeMillis();
		long old = kbsPerSec;
		// The rate is figured only when traffic arrives after the second is over. A gap of 2 s or
		// more shows 0, not the stale count.
		if (now - secondStart >= 1000) {
			// A started KB counts as a whole one, so any traffic shows above 0.
			kbsPerSec = (now - secondStart >= 2000) ? 0 : (bytesInSecond + 1023) / 1024;
			secondStart = now;
			bytesInSecond = 0;
		}
		// bs counts into the second just started.
		bytesInSecond += bs;
		return old != kbsPerSec;
	}
}
