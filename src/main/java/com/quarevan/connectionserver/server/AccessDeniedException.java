/*
 * Checked exception that ConnectionFactory.login throws for an unknown business space or a refused
 * login.
 */
package com.quarevan.connectionserver.server;

public class AccessDeniedException extends Exception {

  public AccessDeniedException( String message ) {
    super( message );
  }
}
