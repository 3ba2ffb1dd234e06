package net.calvero.rdp;

/**
 * Exception signalling a connection error.
 */
public class ConnectionException extends Exception {
  /**
   * The message goes to Exception and comes back from getMessage().
   */
  public ConnectionException(String message) {
      super( message );
  }
}
