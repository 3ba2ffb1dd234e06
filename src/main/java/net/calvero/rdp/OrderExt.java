package net.calvero.rdp;

import org.apache.log4j.Logger;

/**
 * Handles the alternate secondary drawing orders the orders update hands on.
 */
public abstract class OrderExt {

	/**
	 * Every subclass logs under the OrderExt category.
	 */
	protected Logger logger = Logger.getLogger(OrderExt.class);

	protected Options options;

	/**
	 * The options are kept by reference, so later changes to them are seen by the handler.
	 */
	public OrderExt(Options options) {
		this.options = options;
	}

	/**
	 * @param data packet positioned after the order's control flags byte
	 * @param flags the order's control flags
	 * @return true when the order was handled
	 */
	public abstract boolean process(RdpPacket_Localised data, int flags) throws OrderException, RdesktopException;
}
