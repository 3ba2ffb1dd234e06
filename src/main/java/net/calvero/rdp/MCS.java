package net.calvero.rdp;

/**
 * The MCS layer. TODO(core)
 */
public class MCS {
}
