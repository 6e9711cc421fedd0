/*
 * Carries a database failure message, optionally wrapping the underlying cause for callers to
 * inspect.
 */
package com.quarevan.basserver.persistence;

/**
 * A failure of the database.
 */
public class PersistenceException extends Exception {

  public PersistenceException( String message ) {
    super( message );
  }

  public PersistenceException( String message, Throwable cause ) {
    super( message, cause );
  }
}
