package com.quarevan.webapp.thin.handlers.errors;

/**
 * The exceptions of the thin client whose message is shown to the user.
 */
public class ThinExceptions {

  /** Submitted text does not convert to the attribute's type. */
  public static class InvalidFormatException extends Exception {

    public InvalidFormatException( String message ) {
      super( message );
    }
  }
}
