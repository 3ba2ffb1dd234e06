package net.calvero.rdp.tools;

/**
 * class to count input or output Bytes
 */
public class InOutBytesCounter {
	final String[] unitStr = {"Bs ", "KBs", "MBs", "GBs"}; 
	
	private final int  in = 0, inGB=3, out = 4, outGB = 7;
	/**
	 * Cells 0-3 hold input bytes, KB, MB, GB; cells 4-7 hold the same for output.
	 */
	private long  [] sumBytes = new long [4+4]; // 0 for in, 3 in GB, 4 for out, 7 out in GB

	/**
	 * begins a complete new counting
	 */
	public void setZero() {
		for (int ii=0; ii<sumBytes.length; ii++) 
			sumBytes[ii]=0;
	}
	
	/**
	 * add value to input calculation buffer
	 * @param valueBytes
	 */
	public void incInBytes (int valueBytes) {
		incBytes(valueBytes, in);
	}
	
	/**
	 * add value to output calculation buffer
	 * @param valueBytes
	 */
	public void incOutBytes (int valueBytes) {
		incBytes(valueBytes, out);
	}

	/**
	 * @return get sum input bytes 
	 */
	public String getSumInBytes () {
		return toString(in,inGB);
	}
	
	/**
	 * @return get sum output bytes 
	 */
	public String getSumOutBytes () {
		return toString(out,outGB);
	}
	
	/**
	 * @param msg for display 
	 * @return input and output string
	 */
	public String getSumsForm (String msg) {
		return String.format("<<<<<%30s     in: %13s        out: %13s >>>>>>",
				msg, toString(in,inGB), toString(out,outGB));		
	}

	/**
	 * check buffer cell for overrun, if yes, overflow in high order
	 * @param inOut in buffer or out buffer ?
	 * @param limit overrun limit
	 */
	private void checkOverrun(int inOut, long limit) {
		// The GB cell is the top of its group and has no higher cell to carry into.
		if (inOut == inGB || inOut == outGB) 
			return;  
		if (sumBytes[inOut] >= limit) {
			// Carries whole units up one cell and keeps the remainder, e.g. 3000 bytes becomes 2
			// KB and 952 bytes.
			sumBytes[inOut+1] += sumBytes[inOut] / 1024;
			sumBytes[inOut] %= 1024;
		}
		checkOverrun(inOut+1, limit);
	}

	/**
	 * increase input-bytes - amount definite per caller
	 * @param addBytes increase number
	 * @param inOut input buffer or output buffer ?
	 */
	private void incBytes (int addBytes, int inOut) {
		sumBytes[inOut] += addBytes;
		// Carrying only near Integer.MAX_VALUE keeps adds cheap; display does the finer carry.
		checkOverrun (inOut, Integer.MAX_VALUE);
	}
	
	/**
	 * create string for display, offer view 
	 * @param whichSum which sum ? 0 = input, 4 = out
	 * @param toGb to which gb ? 3 = input, 7 = output
	 * @return number in Bs, KBs, MBs or GBs ready for print
	 */
	private String toString(int whichSum, int toGb) {
		// Normalising at 1024 leaves each cell below 1024, except the GB cell, which is never
		// carried, so the fraction digits stay in range.
		checkOverrun (whichSum, 1024); // ensure no one is unchecked overrun
		String str;
		int ii;		
		// Scans down from the GB cell to the highest non-zero unit; the loop body is empty and
		// only ii is wanted.
		for (ii=toGb; ii>whichSum && sumBytes[ii] == 0; ii--);
		if (ii > whichSum) 	 
			str = String.format("%8d,%03d %s", 
					sumBytes[ii],					// KB, MB, GB
					sumBytes[ii-1]*1000 / 1024,		// 3 after . 
					unitStr[ii % 4]);	
		else
			str = String.format("%8d,000 %s",		// no KB, MB, GB
					sumBytes[whichSum],
					unitStr[0]);	
		return str;
	}
}
