package net.calvero.rdp;

/**
 * The security layer. TODO(core)
 */
public class Secure {
}
