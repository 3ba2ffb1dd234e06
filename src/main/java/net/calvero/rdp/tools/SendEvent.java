package net.calvero.rdp.tools;

import java.awt.Frame;

/**
 * Tool window for sending events (field type only: nothing opens it).
 */
public class SendEvent extends Frame {
}
