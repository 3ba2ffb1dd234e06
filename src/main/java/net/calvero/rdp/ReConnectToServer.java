package net.calvero.rdp;

/**
 * Data for a reconnection to the server (field type only: nothing starts a reconnection).
 */
class ReConnectToServer {
}
