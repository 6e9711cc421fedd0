/*
 * Checked exception that carries only a message and adds nothing to Exception.
 */
package com.quarevan.connectionserver.server;

public class TimeOutException extends Exception {

  public TimeOutException( String message ) {
    super( message );
  }
}
