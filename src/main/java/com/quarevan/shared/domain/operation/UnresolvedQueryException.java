package com.quarevan.shared.domain.operation;

/**
 * Thrown when a query needed to resolve a fact cannot be resolved; its message is logged as is.
 */
public class UnresolvedQueryException extends Exception {

  public UnresolvedQueryException( String message ) {
    super( message );
  }
}
