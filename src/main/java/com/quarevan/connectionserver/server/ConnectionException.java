/*
 * Checked exception that carries only a message and adds nothing to Exception.
 */
package com.quarevan.connectionserver.server;

public class ConnectionException extends Exception {

  public ConnectionException( String message ) {
    super( message );
  }
}
